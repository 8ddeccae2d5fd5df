/*
 * Holds the state a device reports for over-the-air firmware update and decodes it from raw bytes.
 * parseOtaInfo reads the device info bytes in one of two layouts, chosen by otaVersion, and calls
 * setMode. setMode splits the mode byte into flags and derives the update mechanism from those
 * flags, otaVersion and otaTempBufferSize. parsePnpId fills the vendor and product fields, and
 * setImageVersionValues feeds per-image version bytes to parseImageVersions, which needs
 * imageVersionIndicator from parseOtaInfo to be set first. The whole state can be written to and
 * rebuilt from a Parcel, with reads and writes kept in the same field order.
 */
package com.realsil.sdk.dfu.info;

import android.os.Parcel;
import android.os.Parcelable;

import com.realsil.sdk.core.bluetooth.BluetoothHelper;
import com.realsil.sdk.core.logger.Logger;
import com.realsil.sdk.core.utility.DataConverter;
import com.realsil.sdk.dfu.model.ImageBitVersion;
import com.realsil.sdk.dfu.model.DataEntry;
import com.realsil.sdk.dfu.utils.DataFormatter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DeviceInfo implements Parcelable {
    public int icType;
    public int otaVersion;
    public int secureVersion;

    public int appFreeBank;
    public int patchFreeBank;

    /**
     * Two bits per image for 16 images, read little endian from bytes 8 to 11 when otaVersion is
     * nonzero.
     */
    public int imageVersionIndicator;
    /**
     * 0 when no image is marked, otherwise 1 or 2; written by parseOtaInfo on otaVersion 0 and
     * recomputed from the indicator bits by parseImageVersions.
     */
    public int updateIndicator;
    /**
     * Set only by setMode: 1 when the update image flag is clear, 2 when it is set, and 3 when it
     * is set on a nonzero otaVersion with a nonzero otaTempBufferSize.
     */
    protected int mUpdateMechanism;

    public int mode;
    private boolean bufferCheckEnabled;
    private boolean aesEncryptEnabled;
    private int aesEncryptMode;

    private boolean copyImageEnabled;
    private int updateImageFlag;
    public int maxBufferChecksize;
    public int otaTempBufferSize;

    public int appData0;
    public int appData1;
    public int appData2;
    public int appData3;

    private byte[] deviceMac;
    private int patchVersion;
    private int appVersion;
    private int patchExtensionVersion;
    private int extraValue;
    private int vendorIdSource;
    private int vendorId;
    private int productId;
    private int productVersion;
    public boolean imageVersionValid;
    private List<DataEntry> dataEntries;
    /**
     * Raw version bytes, four little-endian bytes for each image whose indicator bits are nonzero,
     * in slot order.
     */
    public byte[] imageVersionValues;
    /**
     * Sixteen entries after parseImageVersions, one per indicator slot; null on a newly built
     * object before that runs.
     */
    private List<ImageBitVersion> imageVersionInfos;


    public int getUpdateMechanism() {
        return mUpdateMechanism;
    }

    public DeviceInfo() {
        icType = 0x03;
        otaVersion = 0;
        appFreeBank = 0;
        patchFreeBank = 0;
        // mode is assigned directly without setMode, so the flag fields keep their Java defaults
        // and aesEncryptMode stays 1 until setMode runs.
        mode = 2;
        aesEncryptMode = 1;
        updateImageFlag = 0;
        maxBufferChecksize = 0x0100;
        otaTempBufferSize = 0x00;

        updateIndicator = 0;
        mUpdateMechanism = 1;
    }

    /**
     * @param mode OTA mode
     */
    public DeviceInfo(int mode) {
        icType = 0x03;
        otaVersion = 0;
        appFreeBank = 0;
        patchFreeBank = 0;
        this.mode = 2;
        aesEncryptMode = 1;
        updateImageFlag = 0;
        maxBufferChecksize = 0x0100;
        otaTempBufferSize = 0x00;

        updateIndicator = 0;
        mUpdateMechanism = 1;
        // otaVersion is still 0 here, so the mechanism comes only from bit 4 of mode: 1 or 2,
        // never 3.
        setMode(mode);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added to only one side
     * makes every later value come from the wrong position.
     */
    protected DeviceInfo(Parcel in) {
        icType = in.readInt();
        otaVersion = in.readInt();
        secureVersion = in.readInt();

        appFreeBank = in.readInt();
        patchFreeBank = in.readInt();
        this.mode = in.readInt();
        // Booleans travel as one byte, with nonzero meaning true.
        bufferCheckEnabled = in.readByte() != 0;
        aesEncryptEnabled = in.readByte() != 0;
        aesEncryptMode = in.readInt();
        copyImageEnabled = in.readByte() != 0;
        updateImageFlag = in.readInt();
        maxBufferChecksize = in.readInt();
        otaTempBufferSize = in.readInt();

        appData0 = in.readInt();
        appData1 = in.readInt();
        appData2 = in.readInt();
        appData3 = in.readInt();

        deviceMac = in.createByteArray();
        patchVersion = in.readInt();
        appVersion = in.readInt();
        patchExtensionVersion = in.readInt();

        imageVersionIndicator = in.readInt();
        updateIndicator = in.readInt();
        mUpdateMechanism = in.readInt();

        imageVersionValid = in.readByte() != 0;
        imageVersionValues = in.createByteArray();

        // A list written as null by writeTypedList comes back null here.
        imageVersionInfos = in.createTypedArrayList(ImageBitVersion.CREATOR);

        dataEntries = in.createTypedArrayList(DataEntry.CREATOR);

        extraValue = in.readInt();
        vendorIdSource = in.readInt();
        vendorId = in.readInt();
        productId = in.readInt();
        productVersion = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(icType);
        dest.writeInt(otaVersion);
        dest.writeInt(secureVersion);
        dest.writeInt(appFreeBank);
        dest.writeInt(patchFreeBank);
        dest.writeInt(mode);
        dest.writeByte((byte) (bufferCheckEnabled ? 1 : 0));
        dest.writeByte((byte) (aesEncryptEnabled ? 1 : 0));
        dest.writeInt(aesEncryptMode);
        dest.writeByte((byte) (copyImageEnabled ? 1 : 0));
        dest.writeInt(updateImageFlag);
        dest.writeInt(maxBufferChecksize);
        dest.writeInt(otaTempBufferSize);

        dest.writeInt(appData0);
        dest.writeInt(appData1);
        dest.writeInt(appData2);
        dest.writeInt(appData3);

        dest.writeByteArray(deviceMac);
        dest.writeInt(patchVersion);
        dest.writeInt(appVersion);
        dest.writeInt(patchExtensionVersion);

        dest.writeInt(imageVersionIndicator);
        dest.writeInt(updateIndicator);
        dest.writeInt(mUpdateMechanism);

        dest.writeByte((byte) (imageVersionValid ? 1 : 0));
        dest.writeByteArray(imageVersionValues);
        dest.writeTypedList(imageVersionInfos);

        dest.writeTypedList(dataEntries);

        dest.writeInt(extraValue);
        dest.writeInt(vendorIdSource);
        dest.writeInt(vendorId);
        dest.writeInt(productId);
        dest.writeInt(productVersion);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by the Parcelable machinery to rebuild instances through the Parcel constructor.
     */
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    /**
     * Parses the OTA device info bytes (little endian); a single byte only carries the free banks.
     */
    public void parseOtaInfo(byte[] data) {
        // Null or empty input returns before touching any field.
        if (null == data)
            return;
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int len = buffer.remaining();
        if (len <= 0) {
            return;
        }

        try {
            // One byte: the low nibble is appFreeBank and the high nibble patchFreeBank; 0x21
            // gives 1 and 2, while 0xFF gives 0x0f for both and marks the versions invalid.
            if (len <= 1) {
                icType = 0x03;
                otaVersion = 0;
                appFreeBank = (byte) (buffer.get(0) & 0x0f);
                patchFreeBank = (byte) (((buffer.get(0)) & 0xf0) >> 4);
                if (appFreeBank == 0x0f && patchFreeBank == 0x0f) {
                    imageVersionValid = false;
                } else {
                    imageVersionValid = true;
                }
                // otaVersion was just reset to 0, so setMode(2) sets only the AES flag and picks
                // mechanism 1.
                setMode(2);
            } else {
                icType = buffer.get(0);
                // Only the low nibble of byte 1 selects the layout, so a byte of 0x10 still counts
                // as otaVersion 0.
                otaVersion = (byte) (buffer.get(1) & 0x0f);
                if (otaVersion == 0) {
                    // Layout for otaVersion 0: byte 2 free banks, byte 3 mode, bytes 4-5 max
                    // buffer check size, bytes 6-13 four 16-bit app data words, each low byte
                    // first; fields past the received length keep their old values.
                    if (len >= 3) {
                        appFreeBank = (byte) (buffer.get(2) & 0x0f);
                        patchFreeBank = (byte) (((buffer.get(2)) & 0xf0) >> 4);
                    }
                    if (len >= 4) {
                        setMode(buffer.get(3));
                    }
                    if (len >= 6) {
                        // Bytes 00 01 at offsets 4 and 5 give 0x0100.
                        maxBufferChecksize = (buffer.get(5) & 0xff) << 8 | (buffer.get(4) & 0xff);
                    }
                    // Cleared after setMode; on otaVersion 0 the mechanism never depends on it.
                    otaTempBufferSize = 0;
                    if (len >= 14) {
                        appData0 = (buffer.get(7) & 0xff) << 8 | (buffer.get(6) & 0xff);
                        appData1 = (buffer.get(9) & 0xff) << 8 | (buffer.get(8) & 0xff);
                        appData2 = (buffer.get(11) & 0xff) << 8 | (buffer.get(10) & 0xff);
                        appData3 = (buffer.get(13) & 0xff) << 8 | (buffer.get(12) & 0xff);
                    }
                    if (appFreeBank == 0x0f && patchFreeBank == 0x0f) {
                        imageVersionValid = false;
                        updateIndicator = 0;
                    } else {
                        imageVersionValid = true;
                        // A bank value of 1 on either side gives 2, so appFreeBank 1 with
                        // patchFreeBank 0x0f yields updateIndicator 2.
                        if (appFreeBank == 0x01 || patchFreeBank == 0x01) {
                            updateIndicator = 2;
                        } else {
                            updateIndicator = 1;
                        }
                    }
                } else {
                    if (len >= 3) {
                        // Read as a signed byte, so 0x80 becomes -128; otaTempBufferSize below is
                        // read the same way.
                        secureVersion = buffer.get(2);
                    }
                    if (len >= 7) {
                        otaTempBufferSize = buffer.get(6);
                    }
                    if (len >= 4) {
                        // This branch reads otaTempBufferSize from byte 6 before calling setMode,
                        // so the mechanism sees the value from this data.
                        setMode(buffer.get(3));
                    }
                    if (len >= 6) {
                        // Little-endian unsigned short at offset 4.
                        maxBufferChecksize = buffer.getShort(4) & 0xffff;
                    }
                    if (len >= 12) {
                        // Bytes 8-11 little endian: 09 00 00 00 gives 0x00000009.
                        imageVersionIndicator = buffer.getInt(8);
                    }
                    // With fewer than 12 bytes the indicator keeps its previous value, and that
                    // value decides validity here.
                    if (imageVersionIndicator == 0) {
                        imageVersionValid = false;
                    } else {
                        imageVersionValid = true;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed; fields written before it keep their new
            // values.
            Logger.e(e.toString());
        }
    }

    /**
     * Splits mode into bit flags: 0x13 sets bufferCheckEnabled and aesEncryptEnabled,
     * aesEncryptMode 0, copyImageEnabled false and updateImageFlag 1. It reads otaVersion and
     * otaTempBufferSize, so callers set those first; for 0x13 the mechanism is 2 on otaVersion 0,
     * 3 on a nonzero otaVersion with otaTempBufferSize 4, and 2 there with otaTempBufferSize 0.
     */
    public void setMode(int mode) {
        //setting mode
        this.mode = mode;
        bufferCheckEnabled = ((mode & 0x01) != 0);
        aesEncryptEnabled = (((mode & 0x02) >> 1) != 0);
        aesEncryptMode = (mode & 0x04) >> 2;
        copyImageEnabled = (((mode & 0x08) >> 3) != 0);
        updateImageFlag = (mode & 0x10) >> 4;

        //update mechanism
        if (otaVersion == 0) {
            if (updateImageFlag == 1) {
                mUpdateMechanism = 2;
            } else {
                mUpdateMechanism = 1;
            }
        } else {
            if (updateImageFlag == 1) {
                if (otaTempBufferSize != 0) {
                    mUpdateMechanism = 3;
                } else {
                    mUpdateMechanism = 2;
                }
            } else {
                mUpdateMechanism = 1;
            }
        }
    }

    /**
     * PnP ID: vendor id source, then vendor id, product id and product version, each low byte first.
     */
    public void parsePnpId(byte[] data) {
        // Anything shorter than seven bytes clears all four fields rather than reading part of
        // them.
        if (null == data || data.length < 7) {
            vendorIdSource = 0;
            vendorId = 0;
            productId = 0;
            productVersion = 0;
            return;
        }
        // The source is a signed byte; the others combine two bytes, so 34 12 at offsets 1 and 2
        // give vendorId 0x1234.
        vendorIdSource = data[0];
        vendorId = (data[2] & 0xff) << 8 | (data[1] & 0xff);
        productId = (data[4] & 0xff) << 8 | (data[3] & 0xff);
        productVersion = (data[6] & 0xff) << 8 | (data[5] & 0xff);
    }

    /**
     * Keeps the given array itself and reparses at once, so imageVersionIndicator must already
     * hold the device's value.
     */
    public void setImageVersionValues(byte[] data) {
        this.imageVersionValues = data;
        parseImageVersions();
    }

    /**
     * Walks the 16 two-bit slots of imageVersionIndicator from the lowest bits, adding one
     * ImageBitVersion per slot and rebuilding updateIndicator and imageVersionValid from scratch.
     */
    public void parseImageVersions() {
        Logger.v(String.format("imageVersionIndicator=0x%08x", imageVersionIndicator));
        Logger.v("imageVersionValues: " + DataConverter.bytes2Hex(imageVersionValues));

        int valueIndex = 0;
        // Reset so a value from parseOtaInfo or an earlier parse does not carry into the result.
        updateIndicator = 0;
        List<ImageBitVersion> imageBitVersions = new ArrayList<>();

        // two indicator bits per image; every present image takes four little endian bytes of imageVersionValues
        for (int i = 0; i < 16; i++) {
            int flag = (imageVersionIndicator >> (i * 2)) & 0x3;
            // Flag 0 consumes no version bytes; the image gets version 0.
            if (flag == 0) {
                ImageBitVersion ibv = new ImageBitVersion(i, flag, 0);
                Logger.trace(false, ibv.toString());
                imageBitVersions.add(ibv);
            } else {
                // Flag 2 always sets 1 while flag 1 sets 2 only if nothing is set yet, so flag 2
                // wins: indicator 0x9 gives slot 0 flag 1 (indicator 2), then slot 1 flag 2
                // (indicator 1). Flag 3 takes version bytes but leaves the indicator unchanged.
                if (flag == 1) {
                    if (updateIndicator == 0) {
                        updateIndicator = 2;
                    }
                } else if (flag == 2) {
                    updateIndicator = 1;
                }
                // Needs four bytes left: with 8 bytes, valueIndex 4 passes (7 < 8) and valueIndex
                // 8 fails. Once bytes run out, every later present image gets version 0 because
                // valueIndex stops advancing.
                if (imageVersionValues != null && (valueIndex + 3) < imageVersionValues.length) {
                    // The masks after each shift strip sign extension from the signed bytes; 01 02
                    // 03 04 gives 0x04030201.
                    int imageVersion = (imageVersionValues[valueIndex + 3] << 24 & 0xff000000) |
                            (imageVersionValues[valueIndex + 2] << 16 & 0x00ff0000) |
                            (imageVersionValues[valueIndex + 1] << 8 & 0x0000ff00) |
                            (imageVersionValues[valueIndex] & 0x000000ff);
                    ImageBitVersion ibv = new ImageBitVersion(i, flag, imageVersion);
                    Logger.trace(false, ibv.toString());
                    imageBitVersions.add(ibv);
                    valueIndex += 4;
                } else {
                    Logger.d(false, "imageVersionInfos loss, offset=" + valueIndex);

                    ImageBitVersion ibv = new ImageBitVersion(i, flag, 0);
                    Logger.trace(false, ibv.toString());
                    imageBitVersions.add(ibv);
                }
            }
        }
        imageVersionInfos = imageBitVersions;
        // True only when some slot had flag 1 or 2; slots with flag 3 alone leave it false.
        imageVersionValid = updateIndicator != 0;
    }

    public List<ImageBitVersion> getImageVersionInfos() {
        return imageVersionInfos;
    }

    public boolean isBufferCheckEnabled() {
        return bufferCheckEnabled;
    }

    public boolean isAesEncryptEnabled() {
        return aesEncryptEnabled;
    }

    public int getAesEncryptMode() {
        return aesEncryptMode;
    }

    /**
     * Returns the stored array itself; setDeviceMac likewise keeps the caller's array.
     */
    public byte[] getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(byte[] deviceMac) {
        this.deviceMac = deviceMac;
    }

    public int getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
    }

    public int getPatchVersion() {
        return patchVersion;
    }

    public void setPatchVersion(int patchVersion) {
        this.patchVersion = patchVersion;
    }

    public int getPatchExtensionVersion() {
        return patchExtensionVersion;
    }

    public void setPatchExtensionVersion(int patchExtensionVersion) {
        this.patchExtensionVersion = patchExtensionVersion;
    }

    public void setExtraValue(int extraValue) {
        this.extraValue = extraValue;
    }

    public int getVendorId() {
        return vendorId;
    }

    /**
     * Prints PnP fields, mode flags and buffer sizes, then either bank and version fields for
     * otaVersion 0 or secure version and image indicator otherwise, followed by each data entry as
     * key and formatted bytes.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DeviceInfo:\n");
        builder.append("PnP_ID:\n");
        builder.append("\tvendorIdSource=" + vendorIdSource);
        builder.append("\n");
        builder.append(String.format(Locale.US, "\tvendorId=0x%04x(%d)\n", vendorId, vendorId));
        builder.append(String.format(Locale.US, "\tproductId=0x%04x(%d)\n", productId, productId));
        builder.append(String.format(Locale.US, "\tproductVersion=0x%04x(%d)\n", productVersion, productVersion));

        builder.append(String.format("icType=0x%02x\n", icType));
        builder.append(String.format("otaVersion=0x%02x\n", otaVersion));
        builder.append(String.format("deviceMac: %s\n", BluetoothHelper.formatAddress(deviceMac)));
        builder.append(String.format("mode=0x%02x\n", mode));

        builder.append("\tbufferCheckEnabled=" + bufferCheckEnabled);
        builder.append("\n");
        builder.append("\taesEncryptEnabled=" + aesEncryptEnabled);
        builder.append("\n");
        builder.append(String.format("\taesEncryptMode=0x%02x\n", aesEncryptMode));
        builder.append(String.format("\tcopyImageEnabled=%b\n", copyImageEnabled));
        builder.append(String.format("\tupdateImageFlag=0x%02x\n", updateImageFlag));

        builder.append(String.format(Locale.US, "maxBufferchecksize=0x%04x(%d)\n", maxBufferChecksize, maxBufferChecksize));
        builder.append(String.format(Locale.US, "otaTempBufferSize=0x%02x(%d)\n", otaTempBufferSize, otaTempBufferSize));
        builder.append(String.format("mUpdateMechanism=0x%02x", mUpdateMechanism));

        if (otaVersion == 0) {
            builder.append("patchVersion=" + patchVersion);
            builder.append("\n");
            builder.append(String.format("patchFreeBankk=0x%02x\n", patchFreeBank));
            builder.append("appVersion=" + appVersion);
            builder.append("\n");
            builder.append(String.format("appFreeBank=0x%02x\n", appFreeBank));
            builder.append("patchExtensionVersion=" + patchExtensionVersion);
            builder.append("\n");
            // appData fields appear only for icType above 0x03.
            if (icType > 0x03) {
                builder.append("appData0=" + appData0);
                builder.append("\n");
                builder.append("appData1=" + appData1);
                builder.append("\n");
                builder.append("appData2=" + appData2);
                builder.append("\n");
                builder.append("appData3=" + appData3);
                builder.append("\n");
            }
        } else {
            builder.append(String.format(Locale.US, "secureVersion=0x%02x(%d)\n", secureVersion, secureVersion));
            builder.append(String.format(Locale.US, "imageVersionIndicator=0x%08x(%d)\n", imageVersionIndicator, imageVersionIndicator));
            builder.append(String.format(Locale.US, "updateIndicator=0x%02x(%d)\n", updateIndicator, updateIndicator));
        }

        if (null != dataEntries && dataEntries.size() > 0) {
            for (DataEntry dataEntry : dataEntries) {
                builder.append(String.format(Locale.US, "\t0x%04x: (%s)\n", dataEntry.key, DataFormatter.formatBytes(dataEntry.data)));
            }
        }

        return builder.toString();
    }
}
