/*
 * Tests ImageFactory.loadImages on firmware files written into a temporary folder: merged files
 * from OtaExample, a hand-built plain image behind a 512-byte header, and paths it must refuse.
 * Devices come from DeviceInfo(2).parseOtaInfo over short byte arrays, which set the chip type and
 * free banks that loadImages takes into account. Each returned ImageStream is drained by
 * payloadOf, which checks the read used it up exactly and closes it. The second argument acts as a
 * bit mask of wanted images (-1 for all), and the last picks how older versions are treated.
 */
package com.realsil.sdk.dfu.binfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.realsil.sdk.dfu.DfuException;
import com.realsil.sdk.dfu.info.DeviceInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import host.HostRunner;
import host.OtaExample;

/** Reading firmware files: which images a file yields for a device, and the files it refuses. */
@RunWith(HostRunner.class)
@Config(application = Application.class)
public class ImageFactoryTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Turns ints into the bytes parseOtaInfo takes, so values above 127 can be written without
     * casts.
     */
    private static DeviceInfo device(int... info) {
        byte[] b = new byte[info.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) info[i];
        DeviceInfo device = new DeviceInfo(2);
        device.parseOtaInfo(b);
        return device;
    }

    /**
     * Fills size bytes counting up from seed, so bytes(8, 10) holds 10 through 17 and each image's
     * payload is distinct.
     */
    private static byte[] bytes(int size, int seed) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) (seed + i);
        return b;
    }

    private static byte[] payloadOf(ImageStream image) throws Exception {
        // Sizing the buffer by getRemaining, then asserting that the read returns that many bytes
        // and leaves 0, shows the stream length matches the payload.
        byte[] b = new byte[image.getRemaining()];
        assertEquals(b.length, image.read(b, b.length));
        assertEquals(0, image.getRemaining());
        image.close();
        return b;
    }

    @Test
    public void aMergedFileYieldsTheImagesTheIndicatorAndTheFreeBankSelect() throws Exception {
        File file = new File(dir.getRoot(), "merged.BIN");
        OtaExample.writeMerged(file, new int[]{0, 1, 2},
                OtaExample.flashImage(1, 1, bytes(8, 10), 0),
                OtaExample.flashImage(2, 1, bytes(16, 20), 0),
                OtaExample.flashImage(3, 1, bytes(24, 30), 0));
        // app free bank 0: bit 1 (bank 0 app) is taken, bit 2 (bank 1 app) is not
        DeviceInfo flash = device(3, 0, 0x00, 0, 0, 1);

        // With mask -1 and app free bank 0, the images at bits 0 and 1 come back in bit order, and
        // the bit-2 image is left out.
        List<ImageStream> all = ImageFactory.loadImages(file.getPath(), -1, flash, 0);
        assertEquals(2, all.size());
        assertEquals(0, all.get(0).getImageBit());
        assertEquals(1, all.get(0).getImageId());
        assertArrayEquals(bytes(8, 10), payloadOf(all.get(0)));
        assertEquals(1, all.get(1).getImageBit());
        assertArrayEquals(bytes(16, 20), payloadOf(all.get(1)));

        // 0b110 asks for bits 1 and 2 only; bit 2 still drops out, leaving the image with id 2.
        List<ImageStream> appOnly = ImageFactory.loadImages(file.getPath(), 0b110, flash, 0);
        assertEquals(1, appOnly.size());
        assertEquals(2, appOnly.get(0).getImageId());
        appOnly.get(0).close();
    }

    @Test
    public void aPlainImageWithAnMpHeaderIsReadAsOneImageOfTheDevicesFormat() throws Exception {
        // mp header: block 1 (binId 0x2795), then id 0 ends the list; the whole header is 512 bytes
        ByteBuffer mp = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        // Bytes 01 00 then 02 then 95 27 write block 1 with the little-endian value 0x2795, which
        // getBinId must return below.
        mp.put(new byte[]{0x01, 0x00, 0x02}).put((byte) 0x95).put((byte) 0x27);
        // bin head: icType, otaFlag, imageId, imageVersion, crc16, imageSize in 4-byte words
        ByteBuffer head = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        // imageSize 3 counts 4-byte words, so the payload that follows is 12 bytes; icType 4
        // matches the first byte of the device passed below.
        head.put((byte) 4).put((byte) 0).putShort((short) 0x2793).putShort((short) 7).putShort((short) 0).putInt(3);
        File file = new File(dir.getRoot(), "image.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(mp.array());
            out.write(head.array());
            out.write(bytes(12, 40));
        }

        List<ImageStream> images = ImageFactory.loadImages(file.getPath(), -1, device(4, 0, 0, 0, 0, 1), 0);

        assertEquals(1, images.size());
        ImageStream image = images.get(0);
        assertTrue(image instanceof BinImageStream);
        assertEquals(0x2795, image.getBinId());
        assertEquals(0x2793, image.getImageId());
        assertEquals(7, image.getImageVersion());
        assertArrayEquals(bytes(12, 40), payloadOf(image));
    }

    @Test
    public void anOlderImageIsDroppedOrRefusedAsTheVersionCheckSays() throws Exception {
        File file = new File(dir.getRoot(), "app.bin");
        OtaExample.writeMerged(file, new int[]{1}, OtaExample.flashImage(2, 3, bytes(8, 0), 0));
        DeviceInfo device = device(3, 0, 0x00, 0, 0, 1);
        // The device reports app version 5, so the image counts as older: mode 0 keeps it, mode 1
        // drops it, and mode 2 throws error 278.
        device.setAppVersion(5);

        assertEquals(1, ImageFactory.loadImages(file.getPath(), -1, device, 0).size());
        assertTrue(ImageFactory.loadImages(file.getPath(), -1, device, 1).isEmpty());
        try {
            ImageFactory.loadImages(file.getPath(), -1, device, 2);
            fail("an older image passed the strict check");
        } catch (DfuException e) {
            assertEquals(278, e.getErrorCode());
        }
    }

    @Test
    public void aFileWithoutABinNameOrPathIsRefused() {
        DeviceInfo device = device(3, 0, 0, 0, 0, 1);
        // An empty path must give error 4098 and a path ending in .hex 4099; the .hex file is
        // never written, so the name alone is refused.
        for (String path : new String[]{"", new File(dir.getRoot(), "image.hex").getPath()}) {
            try {
                ImageFactory.loadImages(path, -1, device, 0);
                fail("accepted " + path);
            } catch (DfuException e) {
                assertEquals(path.isEmpty() ? 4098 : 4099, e.getErrorCode());
            }
        }
    }
}
