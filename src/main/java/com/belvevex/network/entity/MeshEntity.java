/*
 * Describes one mesh group membership for a user: its state, group id, control value, nickname,
 * SSID, master or slave authority, last change time, master user, mode and report flag. Each value
 * has a plain getter and setter with no checks. Instances are Serializable so they can be passed
 * or stored whole. They order themselves by state through compareTo, with the highest state first.
 */
package com.belvevex.network.entity;

import java.io.Serializable;

/**
 * Mesh实体类
 */

public class MeshEntity implements Serializable, Comparable<MeshEntity> {

    /**
     * 状态 1已添加 0待添加 2移除 -1未添加
     */
    private int state;

    /**
     * mesh组id
     */
    private String meshId;

    /**
     * 控制
     */
    private int control;

    /**
     * 用户id
     */
    private String userId;

    /**
     * 用户昵称
     */
    private String alias;

    /**
     * group ssid
     */
    private String ssid;

    /**
     * 权限 0主 1从
     */
    private int authority;

    /**
     * 最后操作时间
     */
    private long lastStateTime;

    /**
     * 组主用户id
     */
    private String masterUserId;

    /**
     * 模式混合0 路由1 中继2
     */
    private int mode;

    /**
     * 是否已上报给endpoint 1 已上报 0 未上报
     */
    private int report;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getMeshId() {
        return meshId;
    }

    public void setMeshId(String meshId) {
        this.meshId = meshId;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public int getAuthority() {
        return authority;
    }

    public void setAuthority(int authority) {
        this.authority = authority;
    }

    public long getLastStateTime() {
        return lastStateTime;
    }

    public void setLastStateTime(long lastStateTime) {
        this.lastStateTime = lastStateTime;
    }

    public int getControl() {
        return control;
    }

    public void setControl(int control) {
        this.control = control;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getMasterUserId() {
        return masterUserId;
    }

    public void setMasterUserId(String masterUserId) {
        this.masterUserId = masterUserId;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getReport() {
        return report;
    }

    public void setReport(int report) {
        this.report = report;
    }

    @Override
    public String toString() {
        // Builds a one-line debug string; string fields are wrapped in single quotes, so a null
        // field prints as 'null'.
        return "MeshEntity{" +
                "state=" + state +
                ", meshId='" + meshId + '\'' +
                ", control=" + control +
                ", userId='" + userId + '\'' +
                ", alias='" + alias + '\'' +
                ", ssid='" + ssid + '\'' +
                ", authority=" + authority +
                ", lastStateTime='" + lastStateTime + '\'' +
                ", masterUserId='" + masterUserId + '\'' +
                '}';
    }

    /**
     * 实现比较器
     */
    @Override
    public int compareTo(MeshEntity entity) {
        // Subtracts this state from the other's, which gives a descending order. Comparing this
        // state 0 with another of state 1 yields 1 - 0 = 1, so this entity sorts after it, and
        // states 1, 0, 2, -1 sort as 2, 1, 0, -1. Equal states return 0, and no other field breaks
        // the tie.
        return entity.getState() - getState();//降序为entity-this
    }
}
