/*
 * Carries one speed-test report for a node: whether the test is still running or finished, when it
 * ran and for how long, the ping delay, download and upload speeds in kbps, and a result code. It
 * only holds values; nothing here converts units or checks that Result and type agree.
 */
package com.belvevex.network.entity.app;

/**
 * 测速实体类
 */

public class SpeedEntity {

    /**
     * 0正在测速 1本次测速结束
     */
    private int type;

    /**
     * nodesn
     */
    private String NodeSn;

    /**
     * 测速时间戳
     */
    private long Timestamp;

    /**
     * 测速时间
     */
    private int Time;

    /**
     * ping延时
     */
    private int Ping;

    /**
     * 下载速度kbps
     */
    private int DownSpeed;

    /**
     * 上传速度kbps
     */
    private int UpSpeed;

    /**
     * 测速结果 0未测速成功 1成功 2参数错误
     */
    private int Result;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Timestamp is a long while Time is an int; the unit of Time is not fixed here.
     */
    public long getTimestamp() {
        return Timestamp;
    }

    public void setTimestamp(long timestamp) {
        Timestamp = timestamp;
    }

    public String getNodeSn() {
        return NodeSn;
    }

    public void setNodeSn(String NodeSn) {
        this.NodeSn = NodeSn;
    }

    public int getTime() {
        return Time;
    }

    public void setTime(int Time) {
        this.Time = Time;
    }

    public int getPing() {
        return Ping;
    }

    public void setPing(int Ping) {
        this.Ping = Ping;
    }

    public int getDownSpeed() {
        return DownSpeed;
    }

    public void setDownSpeed(int DownSpeed) {
        this.DownSpeed = DownSpeed;
    }

    public int getUpSpeed() {
        return UpSpeed;
    }

    public void setUpSpeed(int UpSpeed) {
        this.UpSpeed = UpSpeed;
    }

    /**
     * An unset Result reads as 0, the same value as a failed test.
     */
    public int getResult() {
        return Result;
    }

    public void setResult(int Result) {
        this.Result = Result;
    }
}
