/*
 * Describes one network node: its serial, online state, nickname, client count, role, uptime,
 * model, connection mode, timestamps, flags, negotiated speed and ping values, plus a list-item
 * type. It implements Parcelable. writeToParcel writes all sixteen fields in a fixed order, the
 * protected Parcel constructor reads them back in that same order, and CREATOR connects that
 * constructor to Android's unparceling.
 */
package com.belvevex.network.entity.wifi;

import android.os.Parcel;
import android.os.Parcelable;

public class NodeEntity implements Parcelable {

    /**
     * Not part of the node data, yet it is parceled first, ahead of NodeSn, so its position must
     * stay the same on both the write side and the read side.
     */
    private int type;       // 列表项类型

    private String NodeSn;  // 节点序列号
    private int OnLine;     // 在线状态
    private String NickName;// 用户自定义设备昵称
    private int ClientNum;  // 这个节点连接的终端数
    private String Role;    // 节点类型
    private int Uptime;     // 开机时长
    private String Model;   // 设备型号
    private int LocalConn;  // 设备连接方式
    /**
     * AddTime and Timestamp are longs and must go through writeLong/readLong. An int read there
     * would misalign every later field.
     */
    private long AddTime;   // 节点添加时的时间戳
    private long Timestamp; // 时间戳
    private int TheLastOne; // 是否最后一个节点
    private int DualBand;   // 是否为双频配对
    private int Speed;      // 协商速率
    /**
     * Ping and PingMax are kept as text, not numbers, so any arithmetic needs a parse by the
     * caller.
     */
    private String Ping;    // ping值
    private String PingMax; // 最大ping值

    public NodeEntity() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getNodeSn() {
        return NodeSn;
    }

    public void setNodeSn(String nodeSn) {
        NodeSn = nodeSn;
    }

    public int getOnLine() {
        return OnLine;
    }

    public void setOnLine(int onLine) {
        OnLine = onLine;
    }

    public String getNickName() {
        return NickName;
    }

    public void setNickName(String nickName) {
        NickName = nickName;
    }

    public int getClientNum() {
        return ClientNum;
    }

    public void setClientNum(int clientNum) {
        ClientNum = clientNum;
    }

    public String getRole() {
        return Role;
    }

    public void setRole(String role) {
        Role = role;
    }

    public int getUptime() {
        return Uptime;
    }

    public void setUptime(int uptime) {
        Uptime = uptime;
    }

    public String getModel() {
        return Model;
    }

    public void setModel(String model) {
        Model = model;
    }

    public int getLocalConn() {
        return LocalConn;
    }

    public void setLocalConn(int localConn) {
        LocalConn = localConn;
    }

    public long getAddTime() {
        return AddTime;
    }

    public void setAddTime(long addTime) {
        AddTime = addTime;
    }

    public long getTimestamp() {
        return Timestamp;
    }

    public void setTimestamp(long timestamp) {
        Timestamp = timestamp;
    }

    public int getTheLastOne() {
        return TheLastOne;
    }

    public void setTheLastOne(int theLastOne) {
        TheLastOne = theLastOne;
    }

    public int getDualBand() {
        return DualBand;
    }

    public void setDualBand(int dualBand) {
        DualBand = dualBand;
    }

    public int getSpeed() {
        return Speed;
    }

    public void setSpeed(int speed) {
        Speed = speed;
    }

    public String getPing() {
        return Ping;
    }

    public void setPing(String ping) {
        Ping = ping;
    }

    public String getPingMax() {
        return PingMax;
    }

    public void setPingMax(String pingMax) {
        PingMax = pingMax;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, with matching types:
     * readInt for writeInt, readLong for writeLong, readString for writeString. A Parcel carries
     * no field names. Swapping two lines, or adding a field on only one side, shifts every later
     * value; for example, an int would be read where a long was written.
     */
    protected NodeEntity(Parcel in) {
        type = in.readInt();
        NodeSn = in.readString();
        OnLine = in.readInt();
        NickName = in.readString();
        ClientNum = in.readInt();
        Role = in.readString();
        Uptime = in.readInt();
        Model = in.readString();
        LocalConn = in.readInt();
        AddTime = in.readLong();
        Timestamp = in.readLong();
        TheLastOne = in.readInt();
        DualBand = in.readInt();
        Speed = in.readInt();
        Ping = in.readString();
        PingMax = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(NodeSn);
        dest.writeInt(OnLine);
        dest.writeString(NickName);
        dest.writeInt(ClientNum);
        dest.writeString(Role);
        dest.writeInt(Uptime);
        dest.writeString(Model);
        dest.writeInt(LocalConn);
        dest.writeLong(AddTime);
        dest.writeLong(Timestamp);
        dest.writeInt(TheLastOne);
        dest.writeInt(DualBand);
        dest.writeInt(Speed);
        dest.writeString(Ping);
        dest.writeString(PingMax);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * Android finds this public static field by the name CREATOR when rebuilding NodeEntity
     * objects. createFromParcel delegates to the protected constructor, and newArray returns an
     * array of the requested size with every slot null.
     */
    public static final Creator<NodeEntity> CREATOR = new Creator<NodeEntity>() {
        @Override
        public NodeEntity createFromParcel(Parcel in) {
            return new NodeEntity(in);
        }

        @Override
        public NodeEntity[] newArray(int size) {
            return new NodeEntity[size];
        }
    };
}
