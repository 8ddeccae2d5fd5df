/*
 * Describes one client device seen by the network: its names, IP and MAC, group membership, online
 * flag, node serial, system and client type, timestamps, traffic counters and rates, connection
 * time, mesh node name, SSID and a base64 host name. Apart from plain accessors, the only logic is
 * compareTo, which orders devices by the type field in ascending order, and a toString that lists
 * every field. Instances are Serializable so lists of them can be passed or stored whole.
 */
package com.belvevex.network.entity.app;

import java.io.Serializable;

/**
 * 设备实体类
 */

public class DeviceEntity implements Serializable,Comparable<DeviceEntity> {

    /**
     * Sort key for compareTo; smaller values come first.
     */
    private int type;

    private String NickName;

    private String HostName;

    private String Ip;

    private String Mac;

    /**
     * GroupId, GroupName and GroupType together describe the device's group, and nothing in this
     * class keeps them consistent with one another.
     */
    private String GroupId;

    private String GroupName;

    private int GroupType;

    /**
     * AliveOnline is an int flag, not a boolean, so any value the source sends is kept as is.
     */
    private int AliveOnline;

    private String Sn;

    // 系统类型
    private int SystemType;


    /**
     * UpdateTime and CreateTime are longs; their unit and epoch are not fixed by this class.
     */
    private long UpdateTime;


    private long CreateTime;

    private int ClientType;

    /**
     * UpBytes and DownBytes are long totals, while UpRate and DownRate are long rates. None of
     * them is computed here; they are only stored.
     */
    private long UpBytes;

    private long UpRate;

    private long DownBytes;

    private long DownRate;

    /**
     * ConnTime is a long whose unit is not fixed here.
     */
    private long ConnTime;

    private String MeshNodeName;

    private String SSID;

    // 主机名base64编码
    private String EncodeHostName;

    public String getNickName() {
        return NickName;
    }

    public void setNickName(String nickName) {
        NickName = nickName;
    }

    public String getHostName() {
        return HostName;
    }

    public void setHostName(String hostName) {
        HostName = hostName;
    }

    public String getIp() {
        return Ip;
    }

    public void setIp(String ip) {
        Ip = ip;
    }

    public String getMac() {
        return Mac;
    }

    public void setMac(String mac) {
        Mac = mac;
    }

    public String getGroupId() {
        return GroupId;
    }

    public void setGroupId(String groupId) {
        GroupId = groupId;
    }

    public String getGroupName() {
        return GroupName;
    }

    public void setGroupName(String groupName) {
        GroupName = groupName;
    }

    public int getGroupType() {
        return GroupType;
    }

    public void setGroupType(int groupType) {
        GroupType = groupType;
    }

    public int getAliveOnline() {
        return AliveOnline;
    }

    public void setAliveOnline(int aliveOnline) {
        AliveOnline = aliveOnline;
    }

    public String getSn() {
        return Sn;
    }

    public void setSn(String sn) {
        Sn = sn;
    }

    public int getSystemType() {
        return SystemType;
    }

    public void setSystemType(int systemType) {
        SystemType = systemType;
    }

    public long getUpdateTime() {
        return UpdateTime;
    }

    public void setUpdateTime(long updateTime) {
        UpdateTime = updateTime;
    }

    public long getCreateTime() {
        return CreateTime;
    }

    public void setCreateTime(long createTime) {
        CreateTime = createTime;
    }

    public long getUpBytes() {
        return UpBytes;
    }

    public void setUpBytes(long upBytes) {
        UpBytes = upBytes;
    }

    public long getDownBytes() {
        return DownBytes;
    }

    public void setDownBytes(long downBytes) {
        DownBytes = downBytes;
    }

    public int getClientType() {
        return ClientType;
    }

    public void setClientType(int clientType) {
        ClientType = clientType;
    }

    public long getConnTime() {
        return ConnTime;
    }

    public void setConnTime(long connTime) {
        ConnTime = connTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getUpRate() {
        return UpRate;
    }

    public void setUpRate(long upRate) {
        UpRate = upRate;
    }

    public long getDownRate() {
        return DownRate;
    }

    public void setDownRate(long downRate) {
        DownRate = downRate;
    }

    public String getMeshNodeName() {
        return MeshNodeName;
    }

    public void setMeshNodeName(String meshNodeName) {
        MeshNodeName = meshNodeName;
    }

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    /**
     * EncodeHostName is stored as received; no encoding or decoding happens in this class.
     */
    public String getEncodeHostName() {
        return EncodeHostName;
    }

    public void setEncodeHostName(String encodeHostName) {
        EncodeHostName = encodeHostName;
    }

    /**
     * 实现比较器
     */
    @Override
    public int compareTo(DeviceEntity deviceEntity) {
        //type小的排在前,大的排在后
        int pre = getType();
        // Returns this type minus the other's, so devices sort by type ascending. Type 1 against
        // type 3 gives 1 - 3 = -2, so the type-1 device comes first, while equal types give 0. No
        // other field breaks ties, so devices with the same type compare as equal.
        int nex = deviceEntity.getType();
        return pre - nex;
    }

    @Override
    public String toString() {
        // Lists all twenty-two fields for logging, quoting string values so a null shows as
        // 'null'.
        return "DeviceEntity{" +
                "type=" + type +
                ", NickName='" + NickName + '\'' +
                ", HostName='" + HostName + '\'' +
                ", Ip='" + Ip + '\'' +
                ", Mac='" + Mac + '\'' +
                ", GroupId='" + GroupId + '\'' +
                ", GroupName='" + GroupName + '\'' +
                ", GroupType=" + GroupType +
                ", AliveOnline=" + AliveOnline +
                ", Sn='" + Sn + '\'' +
                ", SystemType=" + SystemType +
                ", UpdateTime=" + UpdateTime +
                ", CreateTime=" + CreateTime +
                ", ClientType=" + ClientType +
                ", UpBytes=" + UpBytes +
                ", UpRate=" + UpRate +
                ", DownBytes=" + DownBytes +
                ", DownRate=" + DownRate +
                ", ConnTime=" + ConnTime +
                ", MeshNodeName='" + MeshNodeName + '\'' +
                ", SSID='" + SSID + '\'' +
                ", EncodeHostName='" + EncodeHostName + '\'' +
                '}';
    }
}
