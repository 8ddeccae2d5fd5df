/*
 * Carries the details of one system update for a device and can be handed between Android
 * components as a Parcelable. The values are written in a fixed order by writeToParcel, and the
 * parcel constructor reads them back in that same order. The CREATOR field lets the framework
 * rebuild instances and arrays. Apart from parcelling, the class only gets and sets fields, with
 * no checks on any value.
 */
package com.belvevex.network.entity.app;

import android.os.Parcel;
import android.os.Parcelable;

public class SystemUpdateEntity implements Parcelable {


    private int RouterType;
    private String DeviceSn;
    private String NickName;//名称
    private String OldVersion;//旧的版本号
    private String NewVersion;//新的版本号
    private String ChangeLog;//更新内容
    private String DownLoadUrl;//下载地址
    private String Md5;
    private String CreateTime;

    /**
     * Status and updateResult are plain ints, so an instance made with the no-argument constructor
     * holds 0 in both until a setter runs.
     */
    private int Status;
    private int updateResult;//更新结果

    public SystemUpdateEntity() {
    }

    /**
     * Reads values in exactly the order writeToParcel wrote them: DeviceSn comes before
     * RouterType, even though the fields are declared the other way round. Any new field must be
     * added at the same position in both methods. A mismatch shifts every later read, for example
     * taking an int where a string was written.
     */
    protected SystemUpdateEntity(Parcel in) {
        DeviceSn = in.readString();
        RouterType = in.readInt();
        NickName = in.readString();
        OldVersion = in.readString();
        NewVersion = in.readString();
        ChangeLog = in.readString();
        DownLoadUrl = in.readString();
        Md5 = in.readString();
        CreateTime = in.readString();
        Status = in.readInt();
        updateResult = in.readInt();
    }

    /**
     * Android's Parcelable contract requires this public static CREATOR field to rebuild objects
     * from a parcel; newArray returns an array whose slots are all null.
     */
    public static final Creator<SystemUpdateEntity> CREATOR = new Creator<SystemUpdateEntity>() {
        @Override
        public SystemUpdateEntity createFromParcel(Parcel in) {
            return new SystemUpdateEntity(in);
        }

        @Override
        public SystemUpdateEntity[] newArray(int size) {
            return new SystemUpdateEntity[size];
        }
    };

    public String getDeviceSn() {
        return DeviceSn;
    }

    public void setDeviceSn(String deviceSn) {
        DeviceSn = deviceSn;
    }

    public int getRouterType() {
        return RouterType;
    }

    public void setRouterType(int routerType) {
        RouterType = routerType;
    }

    public String getNickName() {
        return NickName;
    }

    public void setNickName(String nickName) {
        NickName = nickName;
    }

    public String getOldVersion() {
        return OldVersion;
    }

    public void setOldVersion(String oldVersion) {
        OldVersion = oldVersion;
    }

    public String getNewVersion() {
        return NewVersion;
    }

    public void setNewVersion(String newVersion) {
        NewVersion = newVersion;
    }

    public String getChangeLog() {
        return ChangeLog;
    }

    public void setChangeLog(String changeLog) {
        ChangeLog = changeLog;
    }

    public String getDownLoadUrl() {
        return DownLoadUrl;
    }

    public void setDownLoadUrl(String downLoadUrl) {
        DownLoadUrl = downLoadUrl;
    }

    public String getMd5() {
        return Md5;
    }

    public void setMd5(String md5) {
        Md5 = md5;
    }

    public String getCreateTime() {
        return CreateTime;
    }

    public void setCreateTime(String createTime) {
        CreateTime = createTime;
    }

    public int getUpdateResult() {
        return updateResult;
    }

    public void setUpdateResult(int updateResult) {
        this.updateResult = updateResult;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(DeviceSn);
        dest.writeInt(RouterType);
        dest.writeString(NickName);
        dest.writeString(OldVersion);
        dest.writeString(NewVersion);
        dest.writeString(ChangeLog);
        dest.writeString(DownLoadUrl);
        dest.writeString(Md5);
        dest.writeString(CreateTime);
        dest.writeInt(Status);
        dest.writeInt(updateResult);
    }
}
