/*
 * Holds the settings for an update run and carries them across Android Parcels. There are no
 * setters: workMode comes from the constructor, and every other field keeps its default unless
 * restored from a Parcel. The Parcel constructor must read fields in exactly the order that
 * writeToParcel writes them.
 */
package com.realsil.sdk.dfu.info;

import android.os.Parcel;
import android.os.Parcelable;

import com.realsil.sdk.dfu.DfuStrings;

public class DfuParams implements Parcelable {
    /**
     * Android calls createFromParcel to rebuild an instance from a Parcel and newArray to allocate
     * typed arrays.
     */
    public static final Creator<DfuParams> CREATOR = new Creator<DfuParams>() {

        @Override
        public DfuParams createFromParcel(Parcel source) {
            return new DfuParams(source);
        }

        @Override
        public DfuParams[] newArray(int size) {
            return new DfuParams[size];
        }
    };
    private int type = 0;
    /**
     * These default UUID strings are passed through the Parcel unchanged and are not parsed in
     * this class.
     */
    private String serviceUuid = "00006287-3c17-d293-8e48-14fe2e4da212";
    private String dataUuid = "00006387-3c17-d293-8e48-14fe2e4da212";
    private String controlPointUuid = "00006487-3c17-d293-8e48-14fe2e4da212";

    /**
     * work mode, default is 0
     */
    private int workMode = 0;
    private String address;

    /**
     * file path
     */
    private String filePath;

    /**
     * file indicator, default is 0xFFFFFFFF
     */
    private int fileIndicator = 0xFFFFFFFF;

    /**
     * version check mechanism
     */
    private int versionCheckMechanism = 0;

    private int batteryCheckMechanism = 0;

    private int maxPacketSize = 20;

    private int maxBufferCheckSize = 256;

    private boolean speedControlEnabled = false;

    private int controlSpeed = 0;

    private boolean retryEnabled = false;

    /**
     * Defaults to a 32-byte array. After unparceling, it is whatever array the Parcel held, with
     * the length taken from the Parcel.
     */
    private byte[] keyData = new byte[32];

    private boolean checkEnabled = false;

    public DfuParams() {
        this(0);
    }

    /**
     * @param mode work mode
     */
    public DfuParams(int mode) {
        workMode = mode;
    }

    /**
     * Reads fields in the same order that writeToParcel writes them, and changing one side without
     * the other shifts every later value. Booleans travel as one byte, where non-zero means true.
     * keyData travels as a length-prefixed array.
     */
    protected DfuParams(Parcel in) {
        type = in.readInt();
        serviceUuid = in.readString();
        dataUuid = in.readString();
        controlPointUuid = in.readString();
        address = in.readString();
        workMode = in.readInt();
        filePath = in.readString();
        fileIndicator = in.readInt();
        versionCheckMechanism = in.readInt();
        batteryCheckMechanism = in.readInt();
        maxPacketSize = in.readInt();
        maxBufferCheckSize = in.readInt();
        speedControlEnabled = in.readByte() != 0;
        controlSpeed = in.readInt();
        retryEnabled = in.readByte() != 0;
        keyData = in.createByteArray();
        checkEnabled = in.readByte() != 0;
    }

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(serviceUuid);
        dest.writeString(dataUuid);
        dest.writeString(controlPointUuid);
        dest.writeString(address);
        dest.writeInt(workMode);
        dest.writeString(filePath);
        dest.writeInt(fileIndicator);
        dest.writeInt(versionCheckMechanism);
        dest.writeInt(batteryCheckMechanism);
        dest.writeInt(maxPacketSize);
        dest.writeInt(maxBufferCheckSize);
        dest.writeByte((byte) (speedControlEnabled ? 1 : 0));
        dest.writeInt(controlSpeed);
        dest.writeByte((byte) (retryEnabled ? 1 : 0));
        dest.writeByteArray(keyData);
        dest.writeByte((byte) (checkEnabled ? 1 : 0));
    }

    /**
     * Prints the UUIDs, address, mode name, path, indicator, check mechanisms and speed settings.
     * The type, retryEnabled, keyData and checkEnabled fields are left out.
     */
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("mServiceUuid=").append(serviceUuid);
        stringBuilder.append(", mDataUuid=").append(dataUuid);
        stringBuilder.append(", mControlPointUuid=").append(controlPointUuid);
        stringBuilder.append("\naddress=").append(address);
        stringBuilder.append(", workMode=").append(DfuStrings.workModeToString(workMode));
        stringBuilder.append("\nfilePath=").append(filePath);

        stringBuilder.append(String.format("\nfileIndicator=0x%08x", fileIndicator));
        // The 0x%02x format prints at least two hex digits, and larger values print in full.
        stringBuilder.append(String.format("\nmVersionCheckMechanism=0x%02x", versionCheckMechanism));
        stringBuilder.append(String.format("\nmBatteryCheckMechanism=0x%02x", batteryCheckMechanism));
        stringBuilder.append(", maxPacketSize=").append(maxPacketSize);
        stringBuilder.append(", maxBufferCheckSize=").append(maxBufferCheckSize);
        stringBuilder.append("\nspeedControlEnabled=").append(speedControlEnabled);
        stringBuilder.append(", controlSpeed=").append(controlSpeed);

        return stringBuilder.toString();
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    public String getDataUuid() {
        return dataUuid;
    }

    public String getControlPointUuid() {
        return controlPointUuid;
    }

    public String getAddress() {
        return address;
    }

    public int getWorkMode() {
        return workMode;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * Unless a Parcel supplied another value, this returns the default 0xFFFFFFFF. As a Java int
     * that is -1, with all 32 bits set.
     */
    public int getFileIndicator() {
        return fileIndicator;
    }

    public int getVersionCheckMechanism() {
        return versionCheckMechanism;
    }

    public int getMaxPacketSize() {
        return maxPacketSize;
    }

    public int getMaxBufferCheckSize() {
        return maxBufferCheckSize;
    }

    public boolean isSpeedControlEnabled() {
        return speedControlEnabled;
    }

    public int getControlSpeed() {
        return controlSpeed;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this object.
     */
    public byte[] getKeyData() {
        return keyData;
    }

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    public boolean isCheckEnabled() {
        return checkEnabled;
    }
}
