package com.belvevex.network.entity.app;

import java.io.Serializable;

/**
 * One row of a parental-control group's detail list. type: 0 device title, 1 device,
 * 2 add device, 3 time title, 4 time period, 5 add time, 6 URL title, 7 URL group, 8 add URL.
 * Rows sort by type, so each section keeps its place; the sort is stable within a type.
 */
public class ParentDetailEntity implements Serializable, Comparable<ParentDetailEntity> {
    private int type;
    private String content; //title, device name or time range
    private int[] times; //week days; for a device row times[0] is its SystemType
    private String desc;
    private String mac;
    private String[] urls;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int[] getTimes() {
        return times;
    }

    public void setTimes(int[] times) {
        this.times = times;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String[] getUrls() {
        return urls;
    }

    public void setUrls(String[] urls) {
        this.urls = urls;
    }

    @Override
    public int compareTo(ParentDetailEntity entity) {
        return Integer.compare(type, entity.type);
    }
}
