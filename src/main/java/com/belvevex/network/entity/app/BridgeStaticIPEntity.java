/*
 * Carries a node's bridge static-IP settings: run state, node serial, nickname, IP address,
 * netmask, gateway and DNS. It implements Parcelable so it can be passed between Android
 * components. writeToParcel flattens the seven fields in a fixed order, and CREATOR rebuilds an
 * instance through the protected Parcel constructor, which reads them back in that same order. The
 * public no-argument constructor leaves every string null and BrState at 0 until the setters fill
 * them.
 */
package com.belvevex.network.entity.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 桥接静态IP实体类
 */

public class BridgeStaticIPEntity implements Parcelable {

    /**
     * BrState : 0
     * NodeSn : ASAS12121
     */

    // 运行状态 0未连接 1连接
    private int BrState;

    // 节点sn
    private String NodeSn;

    // 昵称
    private String NickName;

    // ip地址
    private String IpAddr;

    // 子网掩码
    private String NetMask;

    // 网关地址
    private String Gateway;

    // 域名系统地址
    private String Dns;

    public int getBrState() {
        return BrState;
    }

    public void setBrState(int brState) {
        BrState = brState;
    }

    public String getNodeSn() {
        return NodeSn;
    }

    public void setNodeSn(String nodeSn) {
        NodeSn = nodeSn;
    }

    public String getNickName() {
        return NickName;
    }

    public void setNickName(String nickName) {
        NickName = nickName;
    }

    public String getIpAddr() {
        return IpAddr;
    }

    public void setIpAddr(String ipAddr) {
        IpAddr = ipAddr;
    }

    public String getNetMask() {
        return NetMask;
    }

    public void setNetMask(String netMask) {
        NetMask = netMask;
    }

    public String getGateway() {
        return Gateway;
    }

    public void setGateway(String gateway) {
        Gateway = gateway;
    }

    public String getDns() {
        return Dns;
    }

    public void setDns(String dns) {
        Dns = dns;
    }

    @Override
    public String toString() {
        return "BridgeStaticIPEntity{" +
                "BrState=" + BrState +
                ", NodeSn='" + NodeSn + '\'' +
                ", NickName='" + NickName + '\'' +
                ", IpAddr='" + IpAddr + '\'' +
                ", NetMask='" + NetMask + '\'' +
                ", Gateway='" + Gateway + '\'' +
                ", Dns='" + Dns + '\'' +
                '}';
    }

    public BridgeStaticIPEntity() {
    }

    /**
     * Reads in exactly the order writeToParcel writes, the int first and then six strings;
     * reordering either side alone would shift every value into the wrong field.
     */
    protected BridgeStaticIPEntity(Parcel in) {
        BrState = in.readInt();
        NodeSn = in.readString();
        NickName = in.readString();
        IpAddr = in.readString();
        NetMask = in.readString();
        Gateway = in.readString();
        Dns = in.readString();
    }

    /**
     * Android looks up this static field to recreate instances and typed arrays when unparcelling;
     * newArray returns an array of nulls of the requested size.
     */
    public static final Creator<BridgeStaticIPEntity> CREATOR = new Creator<BridgeStaticIPEntity>() {
        @Override
        public BridgeStaticIPEntity createFromParcel(Parcel source) {
            return new BridgeStaticIPEntity(source);
        }

        @Override
        public BridgeStaticIPEntity[] newArray(int size) {
            return new BridgeStaticIPEntity[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor or other special object.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor: BrState as an int, then NodeSn, NickName,
        // IpAddr, NetMask, Gateway and Dns as strings. The flags argument is not used.
        dest.writeInt(this.BrState);
        dest.writeString(this.NodeSn);
        dest.writeString(this.NickName);
        dest.writeString(this.IpAddr);
        dest.writeString(this.NetMask);
        dest.writeString(this.Gateway);
        dest.writeString(this.Dns);
    }
}
