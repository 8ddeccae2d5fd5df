// Stand-in for the OTA SDK's per-image version record (com.realsil.sdk.dfu.model.ImageBitVersion),
// written from its callers DeviceInfo and ImageFactory: the image's bit number, its flag field and
// its version, parcelable so DeviceInfo can carry a list of them.
package com.realsil.sdk.dfu.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class ImageBitVersion implements Parcelable {
    private final int bitNumber;
    private final int flag;
    private final int version;

    public ImageBitVersion(int bitNumber, int flag, int version) {
        this.bitNumber = bitNumber;
        this.flag = flag;
        this.version = version;
    }

    protected ImageBitVersion(Parcel in) {
        bitNumber = in.readInt();
        flag = in.readInt();
        version = in.readInt();
    }

    public int getBitNumber() {
        return bitNumber;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(bitNumber);
        dest.writeInt(flag);
        dest.writeInt(version);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageBitVersion> CREATOR = new Creator<ImageBitVersion>() {
        @Override
        public ImageBitVersion createFromParcel(Parcel in) {
            return new ImageBitVersion(in);
        }

        @Override
        public ImageBitVersion[] newArray(int size) {
            return new ImageBitVersion[size];
        }
    };

    @Override
    public String toString() {
        return String.format(Locale.US, "ImageBitVersion{bitNumber=%d, flag=%d, version=0x%08x}",
                bitNumber, flag, version);
    }
}
