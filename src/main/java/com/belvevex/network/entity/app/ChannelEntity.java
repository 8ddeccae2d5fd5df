/*
 * A Serializable value holder that carries one node's name, serial number and three integer
 * settings. Fields stay null or 0 until their setters run.
 */
package com.belvevex.network.entity.app;

import java.io.Serializable;

/**
 * One node's advanced radio settings. selection1-3 hold Channel2G/Channel5G1/Channel5G2,
 * Power (selection1 only) or Bw2G/Bw5G1/Bw5G2, depending on the screen.
 */
public class ChannelEntity implements Serializable {
    private String nickName;
    private String nodeSn;
    /**
     * An int field that reads 0 until set, so an unset selection cannot be told apart from a real
     * 0.
     */
    private int selection1;
    private int selection2;
    /**
     * When only selection1 is used, as for Power, this stays 0 unless set.
     */
    private int selection3;

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getNodeSn() {
        return nodeSn;
    }

    public void setNodeSn(String nodeSn) {
        this.nodeSn = nodeSn;
    }

    public int getSelection1() {
        return selection1;
    }

    public void setSelection1(int selection1) {
        this.selection1 = selection1;
    }

    public int getSelection2() {
        return selection2;
    }

    public void setSelection2(int selection2) {
        this.selection2 = selection2;
    }

    public int getSelection3() {
        return selection3;
    }

    public void setSelection3(int selection3) {
        this.selection3 = selection3;
    }
}
