/*
 * Describes one Ethernet port: its Index, Pvid, Tag and Speed, all plain ints with getters and
 * setters. It is Serializable so port lists can be passed or stored whole.
 */
package com.belvevex.network.entity.app;

import java.io.Serializable;

/**
 * 以太网口实体类
 */

public class PortEntity implements Serializable{


    /**
     * Index : 0
     * Pvid : 0
     * Tag : 0
     * Speed : 0
     */

    private int Index;
    /**
     * Each int defaults to 0 when unset, the same value shown for every key in the sample.
     */
    private int Pvid;
    private int Tag;
    private int Speed;

    public int getIndex() {
        return Index;
    }

    public void setIndex(int Index) {
        this.Index = Index;
    }

    public int getPvid() {
        return Pvid;
    }

    public void setPvid(int Pvid) {
        this.Pvid = Pvid;
    }

    public int getTag() {
        return Tag;
    }

    public void setTag(int Tag) {
        this.Tag = Tag;
    }

    public int getSpeed() {
        return Speed;
    }

    public void setSpeed(int Speed) {
        this.Speed = Speed;
    }

    @Override
    public String toString() {
        return "PortEntity{" +
                "Index=" + Index +
                ", Pvid=" + Pvid +
                ", Tag=" + Tag +
                ", Speed=" + Speed +
                '}';
    }
}
