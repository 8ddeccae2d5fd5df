/*
 * Represents one device entry with a nickname, host name, MAC, system type, a selected flag and an
 * encoded host name. It can be parcelled between Android components and sorted. The parcel
 * constructor reads fields in the same order writeToParcel writes them. compareTo hands all
 * ordering to FormatUtils, so Collections.sort or a sorted collection uses that helper's rule.
 */
package com.belvevex.network.entity.app;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvevex.network.util.FormatUtils;

public class WhiteEntity implements Parcelable, Comparable<WhiteEntity> {


    private String NickName;
    private String HostName;
    private String Mac;
    private int SystemType;
    /**
     * selected lives on the entity and is parcelled with it, so the choice survives the object
     * being passed along.
     */
    private boolean selected;
    private String EncodeHostName;

    public WhiteEntity() {
    }

    protected WhiteEntity(Parcel in) {
        NickName = in.readString();
        HostName = in.readString();
        Mac = in.readString();
        SystemType = in.readInt();
        // A Parcel here carries the boolean as a byte: it is written as 1 or 0, and any nonzero
        // byte reads back as true.
        selected = in.readByte() != 0;
        EncodeHostName = in.readString();
    }

    public static final Creator<WhiteEntity> CREATOR = new Creator<WhiteEntity>() {
        @Override
        public WhiteEntity createFromParcel(Parcel in) {
            return new WhiteEntity(in);
        }

        @Override
        public WhiteEntity[] newArray(int size) {
            return new WhiteEntity[size];
        }
    };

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

    public String getMac() {
        return Mac;
    }

    public void setMac(String mac) {
        Mac = mac;
    }

    public int getSystemType() {
        return SystemType;
    }

    public void setSystemType(int systemType) {
        SystemType = systemType;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }


    public String getEncodeHostName() {
        return EncodeHostName;
    }

    public void setEncodeHostName(String encodeHostName) {
        EncodeHostName = encodeHostName;
    }

    @Override
    public String toString() {
        return "WhiteEntity{" +
                "NickName='" + NickName + '\'' +
                ", HostName='" + HostName + '\'' +
                ", Mac='" + Mac + '\'' +
                ", SystemType=" + SystemType +
                ", selected=" + selected +
                ", EncodeHostName='" + EncodeHostName + '\'' +
                '}';
    }

    @Override
    public int compareTo(WhiteEntity whiteEntity) {
        return FormatUtils.compareWhiteEntities(this, whiteEntity);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(NickName);
        dest.writeString(HostName);
        dest.writeString(Mac);
        dest.writeInt(SystemType);
        // This byte must stay between the SystemType int and EncodeHostName to match the read
        // order in the constructor.
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeString(EncodeHostName);
    }
}
