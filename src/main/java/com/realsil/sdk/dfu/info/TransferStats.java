/*
 * Carries one snapshot of transfer progress, with packet size, data size, time delta and current
 * and average speed. It can be written to and rebuilt from a Parcel.
 */
package com.realsil.sdk.dfu.info;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class TransferStats implements Parcelable {
    public long packetSize;
    public long dataSize;
    public long deltaTime;
    public float speed;
    public float averageSpeed;

    public TransferStats(long packetSize, long dataSize, long deltaTime, float speed, float averageSpeed) {
        this.packetSize = packetSize;
        this.dataSize = dataSize;
        this.deltaTime = deltaTime;
        this.speed = speed;
        this.averageSpeed = averageSpeed;
    }

    /**
     * Reads the five values in the order writeToParcel writes them, three longs and then two
     * floats; changing one side alone shifts every later value.
     */
    protected TransferStats(Parcel in) {
        packetSize = in.readLong();
        dataSize = in.readLong();
        deltaTime = in.readLong();
        speed = in.readFloat();
        averageSpeed = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(packetSize);
        dest.writeLong(dataSize);
        dest.writeLong(deltaTime);
        dest.writeFloat(speed);
        dest.writeFloat(averageSpeed);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TransferStats> CREATOR = new Creator<TransferStats>() {
        @Override
        public TransferStats createFromParcel(Parcel in) {
            return new TransferStats(in);
        }

        @Override
        public TransferStats[] newArray(int size) {
            return new TransferStats[size];
        }
    };

    /**
     * The text holds only packetSize, deltaTime and speed; dataSize and averageSpeed are left out.
     */
    @Override
    public String toString() {
        String result = "";
        result += String.format(Locale.US, "packetSize=%d, deltaTime=%d, speed=%f",
                packetSize, deltaTime, speed);
        return result;
    }
}
