/*
 * Holds one row of a wireless coverage result: an access point name with its average signal
 * strength, link rate and average latency, each read and written through plain accessors with no
 * checks.
 */
package com.belvevex.network.entity.report;

/**
 * Description:无线覆盖
 */
public class CoverEntity {

    private String connectName; //连接点名称

    private int rssi; //平均信号强度

    private int connectRate; //接入速率

    private int ping; //平均时延

    /**
     * Leaves the three ints at 0 and the name null until the setters fill them.
     */
    public CoverEntity() {
    }

    public String getConnectName() {
        return connectName;
    }

    public void setConnectName(String connectName) {
        this.connectName = connectName;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getConnectRate() {
        return connectRate;
    }

    public void setConnectRate(int connectRate) {
        this.connectRate = connectRate;
    }

    public int getPing() {
        return ping;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }
}
