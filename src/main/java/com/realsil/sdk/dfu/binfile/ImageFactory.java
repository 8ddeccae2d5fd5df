/*
 * Turns a .bin file into a list of ImageStream objects for OTA. loadImages first picks an OTA
 * mechanism (1 flash, 2 bin, 3 secure) from the device's icType. It then tries to open the file as
 * a merged bin and, if that works, keeps sub-images that pass the fileIndicator bitmask, the bank
 * rule and checkVersion. If the file is not merged, it opens the whole file as one image through
 * openImage. openImage and openImageAt map a mechanism number to the matching ImageStream
 * subclass.
 */
package com.realsil.sdk.dfu.binfile;

import android.text.TextUtils;

import com.realsil.sdk.core.logger.Logger;
import com.realsil.sdk.core.utility.FileUtils;
import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.info.DeviceInfo;
import com.realsil.sdk.dfu.model.ImageBitVersion;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ImageFactory {

    /**
     * Opens the whole file as one image of the given mechanism. Any number other than 1 to 3
     * closes the file and returns null. The head is read during construction, so a file that
     * cannot be read throws IOException here.
     */
    public static ImageStream openImage(int otaMechanism, String filePath) throws IOException {
        Logger.v(String.format(Locale.US, "filePath=%s, format=%d", filePath, otaMechanism));
        ImageStream stream;
        FileInputStream fileInputStream = new FileInputStream(filePath);
        switch (otaMechanism) {
            case 1:
                stream = new FlashImageStream(fileInputStream);
                break;
            case 2:
                stream = new BinImageStream(fileInputStream);
                break;
            case 3:
                stream = new SecureImageStream(fileInputStream);
                break;
            default:
                fileInputStream.close();
                stream = null;
                break;
        }


        return stream;
    }

    /**
     * Works like openImage for an image embedded in a larger file: startAddr bytes are skipped
     * before the subclass constructor reads the head from that position.
     */
    public static ImageStream openImageAt(String filePath, int startAddr, int format, int imageType) throws IOException {
        Logger.v(String.format(Locale.US, "filePath=%s, startAddr=%d, format=%d, imageType=%d",
                filePath, startAddr, format, imageType));
        ImageStream stream;
        InputStream inputStream = new FileInputStream(filePath);
        inputStream.skip(startAddr);
        if (format == 1) {
            stream = new FlashImageStream(inputStream);
        } else if (format == 3) {
            stream = new SecureImageStream(inputStream);
        } else if (format == 2) {
            stream = new BinImageStream(inputStream);
        } else {
            inputStream.close();
            stream = null;
        }
        return stream;
    }

    /**
     * Throws DfuException 4098 for an empty path and 4099 when the extension is not BIN, compared
     * case-insensitively. An IOException while opening a non-merged file is caught, and the list
     * comes back empty. A version check with versionCheckMechanism 2 can still throw.
     */
    public static List<ImageStream> loadImages(String filePath, int fileIndicator,
                                               DeviceInfo deviceInfo, int versionCheckMechanism) throws DfuException {

        if (TextUtils.isEmpty(filePath)) {
            throw new DfuException("laod image file error", 4098);
        }
        if (!"BIN".equalsIgnoreCase(FileUtils.getFileExtensionFromUrl(filePath))) {
            throw new DfuException("the file extension is not right", 4099);
        }

        Logger.v(String.format(Locale.US, "fileIndicator=0x%08x, filePath=%s, versionCheckMechanism=0x%02x",
                fileIndicator, filePath, versionCheckMechanism));

        List<ImageStream> images = new ArrayList<>();

        // The defaults are otaVersion 0 and mechanism 4. Mechanism 4 is kept only when deviceInfo
        // has an icType above 5; in the non-merged path openImage then returns null and no image
        // is added.
        int otaVerion = 0;
        int otaMechanism = 4;
        if (deviceInfo != null) {
            Logger.v(deviceInfo.toString());
            otaVerion = deviceInfo.otaVersion;
            // icType 0 to 3 maps to flash (1), 4 to bin (2) and 5 to secure (3). For example,
            // icType 4 fails the first two tests and lands on the third.
            if (deviceInfo.icType <= 3) {
                otaMechanism = 1;
            } else if (deviceInfo.icType == 5) {
                otaMechanism = 3;
            } else if (deviceInfo.icType <= 4) {
                otaMechanism = 2;
            }
        } else {
            // Without device info the flash format is assumed and otaVersion stays 0. The sub-file
            // path below then runs with no bank check, and checkVersion passes every image.
            otaMechanism = 1;
        }

        // A null result means the file is not read as a merged bin, and the fallback at the end
        // opens it as a single image.
        MergedBinInputStream mergedBinInputStream = MergedBinInputStream.open(filePath, otaMechanism);

        if (mergedBinInputStream != null) {

            // Devices with otaVersion 0 use the merged file's sub-file table. Other devices locate
            // images by bit number through imageVersionIndicator.
            if (otaVerion == 0) {
                List<SubFileInfo> subFiles = mergedBinInputStream.getSubFiles();
                if ((subFiles != null) && (subFiles.size() > 0)) {
                    for (int i = 0; i < subFiles.size(); i++) {
                        ImageStream image = null;
                        SubFileInfo subFileInfo = subFiles.get(i);
                        Logger.v(subFileInfo.toString());
                        int bitNumber = subFileInfo.bitNumber;
                        // An image whose bit is clear in fileIndicator is skipped before it is
                        // opened.
                        if (!BitUtil.isBitSet(fileIndicator, bitNumber)) {
                            Logger.w("image file disable: bitNumber=" + bitNumber);
                            continue;
                        }

                        if (deviceInfo != null && bitNumber == 1) {
                            // With device info, bits 1 and 2 are opened only for appFreeBank 0 and 1
                            // respectively. Any other bank value skips both.
                            if (deviceInfo.appFreeBank == 0) {
                                image = subFileInfo.openInputStream(otaMechanism);
                            } else {
                                Logger.d("ignore subfile, appFreeBank=" + deviceInfo.appFreeBank);
                            }
                        } else if (deviceInfo != null && bitNumber == 2) {
                            if (deviceInfo.appFreeBank == 1) {
                                image = subFileInfo.openInputStream(otaMechanism);
                            } else {
                                Logger.d("ignore subfile, appFreeBank=" + deviceInfo.appFreeBank);
                            }
                        } else {
                            // All other bit numbers are opened without a bank check. So are bits 1
                            // and 2 when deviceInfo is null.
                            image = subFileInfo.openInputStream(otaMechanism);
                        }

                        // Version check
                        if ((image != null) && checkVersion(bitNumber, subFileInfo.version, deviceInfo, versionCheckMechanism)) {
                            // Records the slot bit on the accepted image; getImageBit returns -1
                            // until this is set.
                            image.setImageBit(subFileInfo.bitNumber);
                            images.add(image);
                        }
                    }
                }
            } else {
                // deviceInfo is non-null in this branch, because otaVersion is nonzero only when
                // device info was supplied. For example, imageVersionIndicator 0x04 gives slot 1
                // the indicator 01, so its bit number is 17. Slot 0 gets 00, so it uses bit 0, or
                // bit 16 when updateIndicator is 2.
                for (int i = 0; i < 16; i++) {
                    // two indicator bits per image select its bit number
                    int indicator = ((deviceInfo.imageVersionIndicator >> (i * 2)) & 0x03);
                    int bitNumber;
                    if (indicator == 0x00) {
                        if (deviceInfo.updateIndicator == 2) {
                            bitNumber = i + 16;

                        } else {
                            bitNumber = i;
                        }
                    } else if (indicator == 0x01) {
                        bitNumber = i + 16;
                    } else {
                        // Indicator values 2 and 3 both use bit number i.
                        bitNumber = i;
                    }
                    if (!BitUtil.isBitSet(fileIndicator, bitNumber)) {
                        Logger.w("image file disable: bitNumber=" + bitNumber);
                        continue;
                    }

                    // A null stream means the merged file has no image for that bit, and the slot
                    // is skipped.
                    ImageStream stream = mergedBinInputStream.getBinInputStreamByType(bitNumber);
                    // Version check
                    if ((stream != null) && checkVersion(bitNumber, stream.imageVersion, deviceInfo, versionCheckMechanism)) {
                        stream.setImageBit(bitNumber);
                        images.add(stream);
                    }
                }
            }

            try {
                // The merged stream is closed once selection is done. A failure to close is only
                // logged and does not fail the load.
                mergedBinInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                Logger.e(e.toString());
            }
        } else {
            try {
                // Fallback path: the whole file becomes at most one image, with no bit-number or
                // version filtering.
                ImageStream stream = openImage(otaMechanism, filePath);
                if (stream != null) {
                    images.add(stream);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return images;
    }

    /**
     * Returns true to keep an image and false to drop it. It throws DfuException 278 instead when
     * the image is older than the device's version and versionCheckMechanism is 2; any other
     * nonzero mechanism just drops the image. Only a strictly lower version is rejected, so an
     * equal version passes.
     */
    private static boolean checkVersion(int bitNumber, int imageVersion, DeviceInfo deviceInfo,
                                        int versionCheckMechanism) throws DfuException {
        if (versionCheckMechanism == 0 || deviceInfo == null) {
            // disabled, or no device versions to compare against
            return true;
        }

        // deviceInfo is already known to be non-null here, so this reads its otaVersion.
        int otaVersion = deviceInfo != null ? deviceInfo.otaVersion : 0;

        // Legacy devices compare by fixed bit number: bit 0 against the patch version, bits 1 and
        // 2 against the app version, and bit 4 against the patch extension version. Any other bit
        // passes.
        if (otaVersion == 0) {
            switch (bitNumber) {
                case 0:
                    if (imageVersion < deviceInfo.getPatchVersion()) {
                        Logger.w("0x0115-ERROR_VERSION_CHECK_LOW, imagePatchVersion: " + imageVersion
                                + " mOriginalPatchVersion: " + deviceInfo.getPatchVersion());

                        if (versionCheckMechanism == 2) {
                            // abort OTA
                            throw new DfuException("patch image version low", 278);
                        } else {
                            // filter this bin file
                            return false;
                        }
                    } else {
                        Logger.d("version validate ok: " + imageVersion);
                    }
                    break;

                case 1:
                case 2:
                    if (imageVersion < deviceInfo.getAppVersion()) {
                        Logger.w("0x0115-ERROR_VERSION_CHECK_LOW, app version low: originalVersion: "
                                + imageVersion + " mOriginalAppVersion: " + deviceInfo.getAppVersion());

                        if (versionCheckMechanism == 2) {
                            // abort OTA
                            throw new DfuException("app image version low", 278);
                        } else {
                            // filter this bin file
                            return false;
                        }
                    } else {
                        Logger.d("version validate ok: " + imageVersion);
                    }
                    break;
                case 4:
                    // For icType above 3 the patch extension check is skipped, and the image is
                    // kept.
                    if (deviceInfo.icType > 3) {
                        Logger.i("OTA_PATCH_EXTENSION_VERSION_CHARACTERISTIC_UUID only used for Bee1");
                        break;
                    }
                    if (imageVersion < deviceInfo.getPatchExtensionVersion()) {
                        Logger.w("0x0115-ERROR_VERSION_CHECK_LOW, imagePatchVersion: " + imageVersion
                                + " mOriginalPatchExtensionVersion: " + deviceInfo.getPatchExtensionVersion());

                        if (versionCheckMechanism == 2) {
                            // abort OTA
                            throw new DfuException("patch extension image version low", 278);
                        } else {
                            // filter this bin file
                            return false;
                        }
                    } else {
                        Logger.d("version validate ok: " + imageVersion);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Newer devices supply a version list per bit. A bit with no entry passes, and so does
            // every image when the list is null or empty.
            List<ImageBitVersion> versionInfoList = deviceInfo.getImageVersionInfos();
            if (versionInfoList != null && versionInfoList.size() > 0) {
                for (ImageBitVersion info : versionInfoList) {
                    if (info.getBitNumber() == bitNumber) {
                        if (imageVersion < info.getVersion()) {
                            Logger.w("0x0115-ERROR_VERSION_CHECK_LOW, app version low: originalVersion: "
                                    + imageVersion + " bitNumber: " + info.getBitNumber()
                                    + " mOriginalAppVersion: " + info.getVersion());

                            if (versionCheckMechanism == 2) {
                                // abort OTA
                                throw new DfuException("image version low", 278);
                            } else {
                                // filter this bin file
                                return false;
                            }
                        } else {
                            Logger.d("version validate ok: " + imageVersion);
                        }
                        // only the first entry for this bit number is checked
                        break;
                    }
                }
            }
        }
        return true;
    }

}
