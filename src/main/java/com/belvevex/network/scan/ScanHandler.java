/*
 * Two threads share the work. This handler runs on the main thread. DecodeThread owns its own
 * Looper and the ZXing reader. They talk only through messages: requestPreviewFrame hands the
 * DECODE message with the frame bytes to the decode thread, which answers here with
 * DECODE_SUCCEEDED or DECODE_FAILED. The state field gates the loop. SUCCESS lets a restart
 * request a frame, PREVIEW marks a frame in flight, and DONE, set by quitSynchronously, makes late
 * replies be dropped. The decode thread also watches frame brightness and posts torch hints
 * through EventBus.
 */
package com.belvevex.network.scan;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belvevex.network.activity.drawer.ScanActivity;
import com.belvevex.network.event.EnabledState;
import com.belvevex.network.scan.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.taotronics.router.R;

import org.greenrobot.eventbus.EventBus;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Runs the scan loop of ScanActivity: a decode thread takes one preview frame at a time and
 * decodes it with ZXing. A failed frame asks for the next one at once; a result goes to
 * ScanActivity.handleScanResult, and scanning resumes when the activity sends restart_preview.
 * Decode mode bits: 0x100 one-dimensional barcodes, 0x200 QR codes.
 */
public class ScanHandler extends Handler {

    /**
     * The mode bits can be combined: 0x300 decodes both barcodes and QR codes.
     */
    private static final int BARCODE_MODE = 0x100;
    private static final int QRCODE_MODE = 0x200;

    /**
     * DECODE and QUIT go to the decode thread's handler; the two result codes come back to this
     * one.
     */
    private static final int DECODE = 1;
    private static final int DECODE_SUCCEEDED = 2;
    private static final int DECODE_FAILED = 3;
    private static final int QUIT = 4;

    // An average frame luminance below this counts as dark: the torch control is offered then.
    private static final int DARK_LUMINANCE = 60;

    private enum State {
        PREVIEW, SUCCESS, DONE
    }

    private final ScanActivity activity;
    private final CameraManager cameraManager;
    private final DecodeThread decodeThread;
    private State state;

    public ScanHandler(ScanActivity activity, CameraManager cameraManager, int decodeMode) {
        // Bound to the main looper, so handleMessage and the activity callback run on the UI
        // thread.
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        decodeThread = new DecodeThread(decodeMode);
        decodeThread.start();
        // Starting in SUCCESS lets the restartPreviewAndDecode call below pass its check and
        // request the first frame.
        state = State.SUCCESS;
        cameraManager.startPreview();
        restartPreviewAndDecode();
    }

    @Override
    public void handleMessage(Message message) {
        // A restart only acts in SUCCESS. A restart while a frame is in flight, or after quit,
        // does nothing, which keeps at most one frame request outstanding.
        if (message.what == R.id.restart_preview) {
            restartPreviewAndDecode();
        } else if (message.what == DECODE_SUCCEEDED) {
            // Drops results that were already queued or posted when quitSynchronously ran.
            if (state == State.DONE) return;
            state = State.SUCCESS;
            activity.handleScanResult((Result) message.obj, message.getData());
        } else if (message.what == DECODE_FAILED) {
            if (state == State.DONE) return;
            state = State.PREVIEW;
            // After a failed frame the next one is requested at once, with no wait for a restart.
            cameraManager.requestPreviewFrame(decodeThread.getHandler(), DECODE);
        }
    }

    /**
     * Stops the decode thread and waits for it, so no result arrives afterwards.
     */
    public void quitSynchronously() {
        state = State.DONE;
        // getHandler blocks until the thread has made its handler. QUIT queues behind any pending
        // DECODE, so a frame already queued is still decoded first.
        Message.obtain(decodeThread.getHandler(), QUIT).sendToTarget();
        try {
            // Waits at most 500 ms; if the thread is still busy the method returns anyway, and the
            // DONE check drops anything it posts later.
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }

    private void restartPreviewAndDecode() {
        if (state == State.SUCCESS) {
            state = State.PREVIEW;
            cameraManager.requestPreviewFrame(decodeThread.getHandler(), DECODE);
        }
    }

    private final class DecodeThread extends Thread {

        /**
         * getHandler can be called from the main thread before run has made the handler; this
         * latch holds it until then and makes the assigned handler visible.
         */
        private final CountDownLatch handlerInitLatch = new CountDownLatch(1);
        private final MultiFormatReader multiFormatReader = new MultiFormatReader();
        private Handler handler;
        /**
         * Null until the first frame, so the first frame always posts a light event.
         */
        private Boolean dark;

        DecodeThread(int decodeMode) {
            Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
            if ((decodeMode & BARCODE_MODE) != 0) {
                formats.addAll(EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
                        BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED,
                        BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
                        BarcodeFormat.ITF, BarcodeFormat.CODABAR));
            }
            if ((decodeMode & QRCODE_MODE) != 0) {
                formats.add(BarcodeFormat.QR_CODE);
            }
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
            // Sets the character set used to read text bytes inside a code.
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            multiFormatReader.setHints(hints);
        }

        Handler getHandler() {
            try {
                handlerInitLatch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return handler;
        }

        @Override
        public void run() {
            // The thread needs a Looper before a Handler can be created on it.
            Looper.prepare();
            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message message) {
                    if (message.what == DECODE) {
                        decode((byte[]) message.obj, message.arg1, message.arg2);
                    } else if (message.what == QUIT) {
                        Looper looper = Looper.myLooper();
                        if (looper != null) looper.quit();
                    }
                }
            };
            handlerInitLatch.countDown();
            Looper.loop();
        }

        /**
         * Decodes one NV21 frame in camera orientation (width is the long side). The frame is
         * turned to portrait first, since the crop rectangle is in portrait coordinates.
         */
        private void decode(byte[] data, int width, int height) {
            // Only the Y plane, the first width*height bytes, is used. A shorter buffer is
            // reported as a failed frame, so the loop keeps going.
            if (data == null || data.length < width * height) {
                ScanHandler.this.obtainMessage(DECODE_FAILED).sendToTarget();
                return;
            }
            reportLight(data, width * height);
            byte[] rotated = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Rotates 90 degrees clockwise: source pixel (x, y) lands in row x, column
                    // height-1-y. For a 4x2 frame, pixel (0,0) goes to rotated[0*2+2-0-1] =
                    // rotated[1].
                    rotated[x * height + height - y - 1] = data[x + y * width];
                }
            }
            int rotatedWidth = height;
            int rotatedHeight = width;
            Rect rect = cropRect(rotatedWidth, rotatedHeight);
            Result rawResult = null;
            try {
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(rotated, rotatedWidth,
                        rotatedHeight, rect.left, rect.top, rect.width(), rect.height(), false);
                rawResult = multiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (ReaderException | IllegalArgumentException e) {
                // Nothing readable in this frame.
            } finally {
                // Resets the reader in every case, so state from this frame does not carry into
                // the next one.
                multiFormatReader.reset();
            }
            if (rawResult != null) {
                ScanHandler.this.obtainMessage(DECODE_SUCCEEDED, rawResult).sendToTarget();
            } else {
                ScanHandler.this.obtainMessage(DECODE_FAILED).sendToTarget();
            }
        }

        /**
         * The activity's crop rectangle, scaled from screen to frame size and kept inside the
         * frame. Without one the whole frame is read.
         */
        private Rect cropRect(int frameWidth, int frameHeight) {
            Rect crop = activity.getCropRect();
            Point screen = cameraManager.getScreenResolution();
            if (crop == null || screen == null || screen.x <= 0 || screen.y <= 0) {
                return new Rect(0, 0, frameWidth, frameHeight);
            }
            // Scales screen coordinates by integer division: crop.left 200 with frameWidth 720 and
            // screen.y 1080 gives 200*720/1080 = 133.
            int left = Math.max(0, crop.left * frameWidth / screen.y);
            int top = Math.max(0, crop.top * frameHeight / screen.x);
            int right = Math.min(frameWidth, crop.right * frameWidth / screen.y);
            int bottom = Math.min(frameHeight, crop.bottom * frameHeight / screen.x);
            // An empty or inverted rectangle after clamping falls back to reading the whole frame.
            if (right <= left || bottom <= top) {
                return new Rect(0, 0, frameWidth, frameHeight);
            }
            return new Rect(left, top, right, bottom);
        }

        /**
         * Posts EnabledState(true) when the scene turns dark and EnabledState(false) when it turns
         * light again, from the average luminance of the frame.
         */
        private void reportLight(byte[] data, int size) {
            long sum = 0;
            int count = 0;
            // Samples every 16th luminance byte; a 640x480 frame gives 307200/16 = 19200 samples.
            for (int i = 0; i < size; i += 16) {
                // Masking turns the signed byte into its 0 to 255 luminance.
                sum += data[i] & 0xff;
                count++;
            }
            boolean nowDark = count > 0 && sum / count < DARK_LUMINANCE;
            // Posts only on a change, so subscribers get one event per dark or light transition
            // instead of one per frame.
            if (dark == null || dark != nowDark) {
                dark = nowDark;
                EventBus.getDefault().post(new EnabledState(nowDark));
            }
        }
    }
}
