/*
 * Holds a node's LED on/off state together with the node's nickname and serial, each through a
 * plain getter and setter.
 */
package com.belvevex.network.entity.app;

/**
 * led状态实体
 */

public class LedEntity {

    private String NickName;
    // 0关 1开
    private int Led;
    private String NodeSn;

    public String getNickName() {
        return NickName;
    }

    public void setNickName(String NickName) {
        this.NickName = NickName;
    }

    public int getLed() {
        return Led;
    }

    /**
     * Stores any int unchecked; only 0 and 1 carry the meanings noted on the field.
     */
    public void setLed(int Led) {
        this.Led = Led;
    }

    public String getNodeSn() {
        return NodeSn;
    }

    public void setNodeSn(String NodeSn) {
        this.NodeSn = NodeSn;
    }

    @Override
    public String toString() {
        return "LedEntity{" +
                "NickName='" + NickName + '\'' +
                ", Led=" + Led +
                ", NodeSn='" + NodeSn + '\'' +
                '}';
    }
}
