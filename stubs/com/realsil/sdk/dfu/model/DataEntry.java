// Stand-in for the OTA SDK's key/data record (com.realsil.sdk.dfu.model.DataEntry), written from its
// caller DeviceInfo: a public int key and byte[] data, parcelable so DeviceInfo can carry a list
// (nothing in the code creates one other than through its Parcel).
package com.realsil.sdk.dfu.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DataEntry implements Parcelable {
    public int key;
    public byte[] data;

    protected DataEntry(Parcel in) {
        key = in.readInt();
        data = in.createByteArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(key);
        dest.writeByteArray(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DataEntry> CREATOR = new Creator<DataEntry>() {
        @Override
        public DataEntry createFromParcel(Parcel in) {
            return new DataEntry(in);
        }

        @Override
        public DataEntry[] newArray(int size) {
            return new DataEntry[size];
        }
    };
}
