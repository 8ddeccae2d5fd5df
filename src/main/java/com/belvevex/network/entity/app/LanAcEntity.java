/*
 * Describes one LAN access-control entry: IP, host name, MAC and whether the entry is bound. It
 * implements Parcelable so entries can pass between Android components. writeToParcel and the
 * protected Parcel constructor must handle the four fields in the same order, and CREATOR links
 * that constructor to the framework.
 */
package com.belvevex.network.entity.app;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 局域网访问控制实体
 */

public class LanAcEntity  implements Parcelable,Comparable<LanAcEntity>{

    // ip地址
    private String Ip;
    // 主机名
    private String HostName;
    // MAC
    private String Mac;
    // 是否绑定
    private boolean binded;

    public LanAcEntity() {
    }



    public String getIp() {
        return Ip;
    }

    public void setIp(String ip) {
        Ip = ip;
    }

    public String getHostName() {
        return HostName;
    }

    public void setHostName(String hostName) {
        HostName = hostName;
    }

    public String getMac() {
        return Mac;
    }

    public void setMac(String mac) {
        Mac = mac;
    }

    public boolean isBinded() {
        return binded;
    }

    public void setBinded(boolean binded) {
        this.binded = binded;
    }

    /**
     * Sets all four fields at once, whereas the no-argument constructor leaves the strings null
     * and binded false.
     */
    public LanAcEntity(String ip, String hostName, String mac, boolean binded) {
        Ip = ip;
        HostName = hostName;
        Mac = mac;
        this.binded = binded;
    }


    protected LanAcEntity(Parcel in) {
        Ip = in.readString();
        HostName = in.readString();
        Mac = in.readString();
        // A boolean travels as one byte: any non-zero byte reads back as true, which matches the 1
        // written for true.
        binded = in.readByte() != 0;
    }

    public static final Creator<LanAcEntity> CREATOR = new Creator<LanAcEntity>() {
        @Override
        public LanAcEntity createFromParcel(Parcel in) {
            return new LanAcEntity(in);
        }

        @Override
        public LanAcEntity[] newArray(int size) {
            return new LanAcEntity[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Ip);
        dest.writeString(HostName);
        dest.writeString(Mac);
        // Writes 1 for bound and 0 for unbound, the counterpart of the byte read in the Parcel
        // constructor.
        dest.writeByte((byte) (binded ? 1 : 0));
    }

    @Override
    public int compareTo(LanAcEntity o) {
        return 0;
    }
}
