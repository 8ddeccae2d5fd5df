/*
 * Runs DfuThread against an OtaPeer attached for one device address, with firmware written as
 * merged files by OtaExample, and checks both what the callback reports and what the peer saw. Run
 * collects state codes under its lock and releases its latch on state 266 or on any error, so
 * update can wait up to 30 seconds on the started thread; refusal instead calls run() on the
 * calling thread. The cases cover a full transfer followed by activation, a CRC the peer rejects,
 * a truncated file, and parameters refused before any opcode reaches the peer.
 */
package com.realsil.sdk.dfu.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.realsil.sdk.core.checksum.CrcUtils;
import com.realsil.sdk.dfu.info.DfuParams;
import com.realsil.sdk.dfu.info.ImageProgress;
import com.realsil.sdk.dfu.info.TransferStats;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import host.HostRunner;
import host.OtaExample;
import host.OtaPeer;

/** Firmware update over GATT: DfuThread against the stand-in peer. */
@RunWith(HostRunner.class)
@Config(application = Application.class)
public class DfuThreadTest {
    /**
     * The OTA info bytes each peer reports; the first byte gives chip type 3, as DeviceInfoTest
     * reads it.
     */
    private static final byte[] FLASH_DEVICE = {3, 0, 0, 0, 0, 1};

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** What an update reported through its OtaCallback. */
    static class Run extends OtaCallback {
        /**
         * The list is guarded by the Run's monitor: onStateChanged and states() are synchronized,
         * and states() hands out a copy so assertions don't read it while the update thread
         * writes.
         */
        final List<Integer> states = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * These fields are volatile because the callback thread writes them and the test thread
         * reads them after the latch.
         */
        volatile int error;
        volatile int completed;
        volatile int total;
        volatile DfuThread thread;

        @Override
        public synchronized void onStateChanged(int status, TransferStats stats) {
            states.add(status);
            // Only state 266 ends a successful run; failures end it through onError.
            if (status == 266) done.countDown();
        }

        @Override
        public void onConfigRead(ImageProgress progress) {
            completed = progress.getCompleted();
            total = progress.getTotal();
        }

        @Override
        public void onError(int errorCode) {
            error = errorCode;
            done.countDown();
        }

        synchronized List<Integer> states() {
            return new ArrayList<>(states);
        }
    }

    private static byte[] payload(int size) {
        byte[] payload = new byte[size];
        // Because 31 is odd, the first 256 bytes are all different, so a misplaced chunk changes
        // the received image.
        for (int i = 0; i < size; i++) payload[i] = (byte) (i * 31 + 5);
        return payload;
    }

    private File firmware(byte[] image) throws Exception {
        File file = new File(dir.getRoot(), "fw.bin");
        OtaExample.writeMerged(file, new int[]{0}, image);
        return file;
    }

    private static Run update(String address, File file) throws Exception {
        Run run = new Run();
        DfuParams params = OtaExample.params(address, file.getPath());
        run.thread = new DfuThread(RuntimeEnvironment.getApplication(), run, params);
        run.thread.start();
        // Fails the test if neither state 266 nor an error arrives within 30 seconds.
        assertTrue(run.done.await(30, TimeUnit.SECONDS));
        return run;
    }

    @Test
    public void anUpdateSendsTheImageToTheDeviceWhichTakesItOnActivation() throws Exception {
        byte[] payload = payload(100);
        // The header carries the payload's real CRC16, so the peer accepts the image.
        File file = firmware(OtaExample.flashImage(0x0100, 2, payload, CrcUtils.crc16(payload, 0, 100)));
        OtaPeer peer = new OtaPeer("00:11:22:33:44:01", FLASH_DEVICE).attach();

        Run run = update("00:11:22:33:44:01", file);

        assertEquals(0, run.error);
        // These six states run up to 266; activation later appends 267 and 268 at indexes 6 and 7.
        assertEquals(Arrays.asList(257, 258, 260, 261, 265, 266), run.states());
        assertEquals(100, run.total);
        assertEquals(100, run.completed);
        assertArrayEquals(payload, peer.receivedImage());
        // The peer holds the whole image but has not taken it until activateImage is called.
        assertFalse(peer.isActivated());

        assertTrue(run.thread.activateImage(true));
        assertEquals(Arrays.asList(267, 268), run.states().subList(6, 8));
        assertTrue(peer.isActivated());
    }

    @Test
    public void anImageTheDeviceFindsCorruptFailsValidationAndTheDeviceIsReset() throws Exception {
        byte[] payload = payload(40);
        // XOR with 0x0101 flips one bit in each byte of the CRC, so it can never equal the right
        // value.
        int wrongCrc = CrcUtils.crc16(payload, 0, 40) ^ 0x0101;
        File file = firmware(OtaExample.flashImage(0x0100, 2, payload, wrongCrc));
        OtaPeer peer = new OtaPeer("00:11:22:33:44:02", FLASH_DEVICE).attach();

        Run run = update("00:11:22:33:44:02", file);

        assertEquals(517, run.error);
        assertFalse(run.states().contains(266));
        List<Integer> ops = peer.opcodes();
        // The last opcode the peer received is 0x05, 0x04 never arrived, and activateImage then
        // returns false.
        assertEquals(Integer.valueOf(0x05), ops.get(ops.size() - 1));
        assertFalse(ops.contains(0x04));
        assertFalse(run.thread.activateImage(true));
    }

    @Test
    public void aTruncatedFirmwareFileFailsTheUpdateWithAReadError() throws Exception {
        byte[] image = OtaExample.flashImage(0x0100, 2, payload(100), 0);
        // Cutting 40 bytes from the end of a 100-byte payload leaves 60, which is what the peer
        // has received when read error 257 is reported.
        File file = firmware(Arrays.copyOf(image, image.length - 40));
        OtaPeer peer = new OtaPeer("00:11:22:33:44:03", FLASH_DEVICE).attach();

        Run run = update("00:11:22:33:44:03", file);

        assertEquals(257, run.error);
        assertEquals(60, peer.receivedImage().length);
        assertFalse(peer.opcodes().contains(0x03));
    }

    @Test
    public void anUpdateIsRefusedBeforeConnectingWhenItsParametersAreWrong() throws Exception {
        File bin = firmware(OtaExample.flashImage(0x0100, 2, payload(8), 0));
        File txt = new File(dir.getRoot(), "fw.txt");
        // The image is moved to a .txt name, so only its extension is wrong for the first refusal.
        assertTrue(bin.renameTo(txt) || txt.exists());
        OtaPeer peer = new OtaPeer("00:11:22:33:44:04", FLASH_DEVICE).attach();

        assertEquals(4099, refusal("00:11:22:33:44:04", txt.getPath()));
        assertEquals(4100, refusal("00:11:22:33:44:04", new File(dir.getRoot(), "none.bin").getPath()));
        // The bad address is paired with the .txt path yet gives 4112, so the address is checked
        // before the file name.
        assertEquals(4112, refusal("00:11:22:33:44:zz", txt.getPath()));
        // None of the three refusals sent any opcode to the peer.
        assertTrue(peer.opcodes().isEmpty());
    }

    private static int refusal(String address, String path) {
        Run run = new Run();
        // Calls run() on this thread, not start(), so the refusal is complete when it returns and
        // no latch is needed.
        new DfuThread(RuntimeEnvironment.getApplication(), run, OtaExample.params(address, path)).run();
        // Only state 257 is reported before the refusal.
        assertEquals(Arrays.asList(257), run.states());
        return run.error;
    }
}
