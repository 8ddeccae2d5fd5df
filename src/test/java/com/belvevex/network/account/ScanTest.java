package com.belvevex.network.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Point;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belvevex.network.AppSession;
import com.belvevex.network.NetworkListActivity;
import com.belvevex.network.activity.drawer.ScanActivity;
import com.belvevex.network.activity.drawer.ScanQrcodeResultActivity;
import com.belvevex.network.scan.camera.CameraManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.taotronics.router.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import host.HostRunner;

/** A8: signing in on the web by scanning its QR code with the phone's camera. */
@RunWith(HostRunner.class)
public class ScanTest {

    /**
     * The camera info and the permission are set before the session starts, so both are in place
     * when the scan screen opens the camera.
     */
    @Test
    public void anIntegratorApprovesAWebSignInByScanningItsCode() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        try (AppSession app = AppSession.start("scan")) {
            app.signIn("integrator@example.com");
            NetworkListActivity networks = app.await(NetworkListActivity.class, 20_000);
            app.click(networks, R.id.activity_network_scan);

            ScanActivity scan = app.await(ScanActivity.class, 10_000);
            Camera camera = showPreview(app, scan);
            // The frame must match the preview resolution the camera manager chose, because the
            // decoder reads the buffer at that width and height.
            Point frame = scan.getCameraManager().getPreviewResolution();
            shadowOf(camera).invokePreviewCallback(qrFrame("https://api.example/v2/auth/qrSignIn?token=web-7",
                    frame.x, frame.y));

            ScanQrcodeResultActivity result = app.await(ScanQrcodeResultActivity.class, 20_000);
            assertEquals(0, result.getIntent().getIntExtra("index", -1));
            assertEquals("integrator@example.com", app.standIns.cloud.qrSignIn("web-7"));
        }
    }

    /** A code the cloud can't serve ends on the failure screen, whose button scans again. */
    @Test
    public void aCodeTheCloudRefusesOffersARescan() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        try (AppSession app = AppSession.start("scan-fail")) {
            app.signIn("integrator@example.com");
            NetworkListActivity networks = app.await(NetworkListActivity.class, 20_000);
            app.click(networks, R.id.activity_network_scan);

            ScanActivity scan = app.await(ScanActivity.class, 10_000);
            Camera camera = showPreview(app, scan);
            Point frame = scan.getCameraManager().getPreviewResolution();
            // The same address without a token, which the cloud refuses, so the result screen
            // opens with index 1.
            shadowOf(camera).invokePreviewCallback(qrFrame("https://api.example/v2/auth/qrSignIn", frame.x, frame.y));

            ScanQrcodeResultActivity result = app.await(ScanQrcodeResultActivity.class, 20_000);
            assertEquals(1, result.getIntent().getIntExtra("index", -1));
            app.click(result, R.id.activity_scan_result_btn);
            ScanActivity again = app.await(ScanActivity.class, 10_000);
            // The rescan button reopens the scanner and passes index 1 along with it.
            assertEquals(1, again.getIntent().getIntExtra("index", -1));
        }
    }

    /** The preview surface comes up, the camera opens on it, and the scan loop asks for a frame. */
    private static Camera showPreview(AppSession app, ScanActivity scan) throws Exception {
        SurfaceView preview = scan.findViewById(R.id.capture_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow
                .extract(preview)).getFakeSurfaceHolder();
        // The callbacks are copied before iterating, so a callback that adds or removes callbacks
        // during surfaceCreated does not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        // The camera manager keeps the opened camera in a private field, so it is read by
        // reflection to reach its shadow.
        Field field = CameraManager.class.getDeclaredField("camera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(scan.getCameraManager());
        assertNotNull("no camera opened", camera);
        assertTrue(app.host.runUntil(() -> shadowOf(camera).isPreviewing(), 5_000));
        // Runs a further 300 ms after the preview starts, giving the scan loop time to ask for a
        // frame before one is delivered.
        app.host.run(300);
        return camera;
    }

    /** An NV21 preview frame (camera orientation) showing the QR code of the text on white. */
    private static byte[] qrFrame(String text, int width, int height) throws Exception {
        // The code fills three quarters of the shorter side and is centred; for 640x480 that gives
        // side 360, left 140 and top 60.
        int side = Math.min(width, height) * 3 / 4;
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        // NV21 stores a full-size luma plane followed by chroma at a quarter of that size, so
        // 640x480 takes 307200 + 153600 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 0xff);
        // The luma is set to white and the chroma to 0x80, which carries no colour; only luma
        // bytes of dark modules are then set to 0, at row (top+y) times width plus column
        // (left+x).
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        int left = (width - side) / 2, top = (height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) frame[(top + y) * width + left + x] = 0;
            }
        }
        return frame;
    }
}
