// The OTA SDK's example, doing the host app's part under Robolectric: it builds a small firmware file
// in the format the SDK's bin-file parsers read (a merged file holding one flash image), parses it
// with ImageFactory, and runs an update through DfuThread against a stand-in GATT peer (OtaPeer) on
// Robolectric's Bluetooth shadows, printing each state, the progress and the end state. Run it with
// the README's OTA example command.
package host;

import android.app.Application;
import android.os.Parcel;

import com.realsil.sdk.core.checksum.CrcUtils;
import com.realsil.sdk.dfu.binfile.ImageFactory;
import com.realsil.sdk.dfu.binfile.ImageStream;
import com.realsil.sdk.dfu.info.DeviceInfo;
import com.realsil.sdk.dfu.info.DfuParams;
import com.realsil.sdk.dfu.info.ImageProgress;
import com.realsil.sdk.dfu.info.TransferStats;
import com.realsil.sdk.dfu.ota.DfuThread;
import com.realsil.sdk.dfu.ota.OtaCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(HostRunner.class)
@Config(application = Application.class)
public class OtaExample {

    @Test
    public void run() throws Exception {
        // 1. the firmware: image id 0x0100, version 2, 100 bytes of payload
        byte[] payload = new byte[100];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i * 7);
        }
        File file = new File(System.getProperty("java.io.tmpdir"), "ota-example.bin");
        writeMerged(file, new int[]{0}, flashImage(0x0100, 2, payload, CrcUtils.crc16(payload, 0, payload.length)));

        // 2. parse it as the update will (the device is an icType-3 flash device)
        DeviceInfo info = new DeviceInfo(2);
        info.parseOtaInfo(new byte[]{3, 0, 0, 0, 0, 1});
        List<ImageStream> images = ImageFactory.loadImages(file.getPath(), -1, info, 0);
        for (ImageStream image : images) {
            System.out.printf("image: bit %d, id 0x%04x, version %d, %d bytes%n", image.getImageBit(),
                    image.getImageId(), image.getImageVersion(), image.getRemaining());
            image.close();
        }

        // 3. the update, against a peer at 00:11:22:33:44:55
        OtaPeer peer = new OtaPeer("00:11:22:33:44:55", new byte[]{3, 0, 0, 0, 0, 1}).attach();
        CountDownLatch end = new CountDownLatch(1);
        int[] last = new int[2];
        DfuThread thread = new DfuThread(RuntimeEnvironment.getApplication(), new OtaCallback() {
            @Override
            public void onStateChanged(int status, TransferStats stats) {
                System.out.println("state " + status);
                last[0] = status;
                if (status == 266) end.countDown();
            }

            @Override
            public void onConfigRead(ImageProgress progress) {
                System.out.println("progress " + progress.getCompleted() + "/" + progress.getTotal());
            }

            @Override
            public void onError(int errorCode) {
                System.out.println("error " + errorCode);
                last[1] = errorCode;
                end.countDown();
            }
        }, params("00:11:22:33:44:55", file.getPath()));
        thread.start();
        end.await(60, TimeUnit.SECONDS);
        if (last[0] == 266) {
            thread.activateImage(true);
        }
        System.out.println("end state " + last[0] + (last[1] != 0 ? ", error " + last[1] : "")
                + "; the peer holds " + peer.receivedImage().length + " bytes, activated: " + peer.isActivated());
    }

    /**
     * A flash-format image: a 12-byte head (flash address, image id, version, CRC-16 of the payload,
     * size in 4-byte words, each LE 16-bit; OTA flag; extension length), then the payload.
     */
    public static byte[] flashImage(int imageId, int version, byte[] payload, int crc16) {
        ByteBuffer b = ByteBuffer.allocate(12 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) 0).putShort((short) imageId).putShort((short) version).putShort((short) crc16)
                .putShort((short) (payload.length / 4)).put((byte) 0).put((byte) 0).put(payload);
        return b.array();
    }

    /**
     * A merged file: signature 47 4D, total size, 32 header bytes, extension, the sub-file indicator
     * (one bit per image), one 12-byte sub header per image (download address, size), then the images.
     */
    public static void writeMerged(File file, int[] bits, byte[]... images) throws IOException {
        int size = 44 + 12 * images.length;
        int indicator = 0;
        for (int i = 0; i < images.length; i++) {
            size += images[i].length;
            indicator |= 1 << bits[i];
        }
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 0x47).put((byte) 0x4D).putInt(size).put(new byte[32]).putShort((short) 0).putInt(indicator);
        for (byte[] image : images) {
            b.putInt(0).putInt(image.length).putInt(0);
        }
        for (byte[] image : images) {
            b.put(image);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
    }

    /**
     * DfuParams has no setters: the host hands them over as a Parcel in DfuParams' order. Work mode 1
     * (the device is in OTA mode already), all images, no version check, 20-byte packets.
     */
    public static DfuParams params(String address, String filePath) {
        Parcel p = Parcel.obtain();
        p.writeInt(0);
        p.writeString(OtaPeer.DFU_SERVICE.toString());
        p.writeString(OtaPeer.DATA.toString());
        p.writeString(OtaPeer.CONTROL_POINT.toString());
        p.writeString(address);
        p.writeInt(1);
        p.writeString(filePath);
        p.writeInt(-1);
        p.writeInt(0);
        p.writeInt(0);
        p.writeInt(20);
        p.writeInt(256);
        p.writeByte((byte) 0);
        p.writeInt(0);
        p.writeByte((byte) 0);
        p.writeByteArray(new byte[32]);
        p.writeByte((byte) 0);
        p.setDataPosition(0);
        DfuParams params = DfuParams.CREATOR.createFromParcel(p);
        p.recycle();
        return params;
    }
}
