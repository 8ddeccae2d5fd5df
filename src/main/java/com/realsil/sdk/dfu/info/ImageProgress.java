/*
 * Tracks transfer progress across several images and carries it across Android Parcels. start()
 * begins an image and resets its completed count, advance() adds transferred bytes, and
 * nextImage() moves the image index. The percentage is recomputed only inside setCompleted.
 */
package com.realsil.sdk.dfu.info;

import android.os.Parcel;
import android.os.Parcelable;

import com.realsil.sdk.core.logger.Logger;

import java.util.Locale;

public class ImageProgress implements Parcelable {
    public static final Creator<ImageProgress> CREATOR = new Creator<ImageProgress>() {
        @Override
        public ImageProgress createFromParcel(Parcel source) {
            return new ImageProgress(source);
        }

        @Override
        public ImageProgress[] newArray(int size) {
            return new ImageProgress[size];
        }
    };
    private int progress = 0;
    private int total;
    private int completed;
    protected int imageCount = 0;
    protected int imageIndex = 0;
    protected int imageId;
    protected int imageVersion;
    private int transferredBytes;
    private int status;

    public ImageProgress() {
        imageCount = 0;
        imageIndex = 0;
        completed = 0;
    }

    protected ImageProgress(Parcel in) {
        total = in.readInt();
        completed = in.readInt();
        progress = in.readInt();
        imageCount = in.readInt();
        imageIndex = in.readInt();
        imageId = in.readInt();
        imageVersion = in.readInt();
        transferredBytes = in.readInt();
        status = in.readInt();
    }

    /**
     * Sets the image identity and total, and resets completed and the percentage to 0. imageIndex
     * and transferredBytes are left unchanged.
     */
    public void start(int imageId, int version, int total) {
        this.imageId = imageId;
        this.imageVersion = version;

        this.total = total;
        setCompleted(0);

        Logger.v(this.toString());
    }

    /**
     * Both completed and transferredBytes grow by the same amount. start() resets only completed,
     * so transferredBytes keeps counting across images.
     */
    public void advance(int size) {
        final int tCompleted = this.completed + size;
        setCompleted(tCompleted);

        transferredBytes += size;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
        // Float division followed by a cast truncates: 50 of 200 gives 25, and 1 of 3 gives 33.
        // With total 0, 0/0 is NaN and casts to 0, while any positive completed gives Infinity and
        // casts to Integer.MAX_VALUE.
        progress = (int) ((completed * 100.0f) / total);
    }

    public int getCompleted() {
        return completed;
    }

    /**
     * Changing the total does not recompute progress; it is updated on the next setCompleted or
     * advance.
     */
    public void setTotal(int total) {
        this.total = total;
    }

    public void addTotal(int num) {
        setTotal(total + num);
    }

    public int getTotal() {
        return total;
    }

    /**
     * check if upload end image
     */
    public boolean isLastImage() {
        // imageIndex counts from 0, and toString shows it plus one. With imageCount 3, this
        // becomes true only when the index reaches 3, which takes three nextImage() calls from 0.
        return imageIndex >= imageCount;
    }

    public boolean isComplete() {
        return completed >= total;
    }

    /**
     * The result is negative once completed exceeds total.
     */
    public int getRemaining() {
        return total - completed;
    }

    public void setImageCount(int imageCount) {
        this.imageCount = imageCount;
    }

    public int getImageCount() {
        return imageCount;
    }

    public int getImageIndex() {
        return imageIndex;
    }

    public void setImageIndex(int imageIndex) {
        this.imageIndex = imageIndex;
    }

    public void nextImage() {
        this.imageIndex++;
    }

    public int getImageId() {
        return imageId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(String.format(Locale.US, "image: %d/%d", imageIndex + 1, imageCount));
        stringBuilder.append(String.format(Locale.US, "\t{imageId=0x%04x, version=%d}", imageId, imageVersion));
        stringBuilder.append(String.format(Locale.US, "\tprogress: %d%%(%d/%d)", progress, completed, total));

        return stringBuilder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes fields in the order the Parcel constructor reads them, so the two must be kept in
     * step.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(total);
        dest.writeInt(completed);
        dest.writeInt(progress);
        dest.writeInt(imageCount);
        dest.writeInt(imageIndex);
        dest.writeInt(imageId);
        dest.writeInt(imageVersion);
        dest.writeInt(transferredBytes);
        dest.writeInt(status);
    }
}
