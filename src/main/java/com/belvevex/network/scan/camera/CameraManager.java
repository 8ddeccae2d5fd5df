package com.belvevex.network.scan.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/**
 * The back camera behind the QR scanner. The preview runs in portrait (turned by 90 degrees), and
 * single preview frames are handed to the decoder on request.
 */
public class CameraManager {

    private static CameraManager cameraManager;

    private final Context context;
    private Camera camera;
    private boolean previewing;
    private Point screenResolution;
    private Point previewResolution;

    private Handler previewHandler;
    private int previewMessage;

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Handler handler = previewHandler;
            Point resolution = previewResolution;
            if (handler != null && resolution != null) {
                handler.obtainMessage(previewMessage, resolution.x, resolution.y, data).sendToTarget();
                previewHandler = null;
            }
        }
    };

    private CameraManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CameraManager get(Context context) {
        if (cameraManager == null) {
            cameraManager = new CameraManager(context);
        }
        return cameraManager;
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /**
     * Opens the camera and shows its preview on the given surface.
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        Camera theCamera = camera;
        if (theCamera == null) {
            theCamera = Camera.open();
            if (theCamera == null) {
                throw new IOException("No camera could be opened");
            }
            camera = theCamera;
        }
        try {
            theCamera.setPreviewDisplay(holder);
            configure(theCamera);
        } catch (IOException | RuntimeException e) {
            camera = null;
            theCamera.release();
            throw e;
        }
    }

    private void configure(Camera theCamera) {
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The camera sensor is landscape, so the long side is x.
        screenResolution = new Point(Math.max(size.x, size.y), Math.min(size.x, size.y));

        Camera.Parameters parameters = theCamera.getParameters();
        Camera.Size best = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            // The preview size closest in area to the screen, among those of the screen's shape.
            float screenRatio = (float) screenResolution.x / screenResolution.y;
            long screenArea = (long) screenResolution.x * screenResolution.y;
            for (Camera.Size s : sizes) {
                if (best == null || score(s, screenRatio, screenArea) < score(best, screenRatio, screenArea)) {
                    best = s;
                }
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
        }
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        theCamera.setParameters(parameters);
        theCamera.setDisplayOrientation(90);
        Camera.Size previewSize = theCamera.getParameters().getPreviewSize();
        previewResolution = previewSize == null ? new Point(screenResolution)
                : new Point(previewSize.width, previewSize.height);
    }

    private static double score(Camera.Size s, float ratio, long area) {
        float r = (float) Math.max(s.width, s.height) / Math.min(s.width, s.height);
        return Math.abs(r - ratio) * 10 + Math.abs((double) s.width * s.height - area) / area;
    }

    /**
     * The screen size in camera orientation: x is the long side.
     */
    public Point getScreenResolution() {
        return screenResolution;
    }

    /**
     * The size of the preview frames, in camera orientation.
     */
    public Point getPreviewResolution() {
        return previewResolution;
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    /**
     * Stops the preview and releases the camera, so the next resume opens it again.
     */
    public synchronized void stopPreview() {
        if (camera != null) {
            if (previewing) {
                camera.stopPreview();
            }
            previewHandler = null;
            previewing = false;
            camera.release();
            camera = null;
        }
    }

    /**
     * Sends the next preview frame to the handler as message `what`: arg1/arg2 are its width and
     * height, obj its NV21 bytes.
     */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing) {
            previewHandler = handler;
            previewMessage = what;
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    public synchronized void setTorch(boolean on) {
        if (camera == null) return;
        Camera.Parameters parameters = camera.getParameters();
        List<String> flashModes = parameters.getSupportedFlashModes();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        if (flashModes != null && flashModes.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }
}
