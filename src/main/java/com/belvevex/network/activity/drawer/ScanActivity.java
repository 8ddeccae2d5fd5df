/*
 * Scans QR codes through a camera preview in one of two modes chosen by the int "index" extra. The
 * camera opens once a preview surface exists, either directly in onResume or later in
 * surfaceCreated; a ScanHandler then drives decoding, and handleScanResult receives each result.
 * Mode 0 extracts a serial number from the scanned text and opens GuidePosActivity with it. Mode 1
 * sends the text through ApiClient.requestUrl and waits for an ApiEvent of type 46 to open
 * ScanQrcodeResultActivity. Both modes share the torch toggle, the animated scan line and a crop
 * rectangle mapped from screen to camera-resolution coordinates.
 */
package com.belvevex.network.activity.drawer;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.Result;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.activity.guide.GuidePosActivity;
import com.belvevex.network.api.ApiClient;
import com.belvevex.network.api.ApiEvent;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.dialog.QrCodeDialog;
import com.belvevex.network.event.EnabledState;
import com.belvevex.network.scan.InactivityTimer;
import com.belvevex.network.scan.ScanHandler;
import com.belvevex.network.scan.camera.CameraManager;
import com.belvevex.network.util.LogUtils;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.util.ToastUtils;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.io.IOException;
import java.lang.reflect.Field;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScanActivity extends BaseActivity implements SurfaceHolder.Callback {

    /**
     * Set from the intent in getLayoutId. 0 and 1 select the modes; any other value gets the
     * second layout with no mode-specific wiring and no action on scan results.
     */
    private int type;
    /**
     * True between surfaceCreated and surfaceDestroyed; decides whether onResume can open the
     * camera directly.
     */
    private boolean hasSurface;
    private boolean flashOn;

    private ImageView lightImgOn, lightImg;
    private View flashLayout;
    private TextView lightText;
    private SurfaceView previewView = null;
    private RelativeLayout container;
    private RelativeLayout cropView;
    private ImageView scanLine;
    private ScanHandler captureHandler;
    private Rect cropRect = null;
    /**
     * Lets the type 46 handler act only once, even if several replies arrive.
     */
    private boolean resultHandled = false;
    private QrCodeDialog tipDialog;

    private InactivityTimer inactivityTimer;
    private CameraManager cameraManager;

    /**
     * captureHandler is null until the camera has opened successfully, and again after onPause.
     */
    public Handler getHandler() {
        return captureHandler;
    }

    public CameraManager getCameraManager() {
        return cameraManager;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Keeps the screen on while scanning.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        connectionDialogEnabled = false;
        // Asks for the camera permission only if it is not yet granted. The views are set up
        // either way, and a denial is handled in onRequestPermissionsResult.
        requestCameraPermission();
        initViews();
    }

    @Override
    protected int getLayoutId() {
        // type is assigned here rather than in onCreate, so initViews depends on getLayoutId
        // having run first.
        type = getIntent().getIntExtra("index", -1);
        if (type == 0) {
            return R.layout.activity_capture;
        }
        return R.layout.activity_capture1;
    }

    private void initViews() {
        flashLayout = findViewById(R.id.activity_add_net_qrcode_Ly);
        // Flips flashOn, sets the torch to match, and swaps the off and on icons and the label.
        flashLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flashOn = !flashOn;
                cameraManager.setTorch(flashOn);
                lightImg.setVisibility(flashOn ? View.GONE : View.VISIBLE);
                lightImgOn.setVisibility(flashOn ? View.VISIBLE : View.GONE);
                lightText.setText(flashOn ? getResources().getString(R.string.touch_close) : getResources().getString(R.string.touch_light));
            }
        });
        lightImg = findViewById(R.id.activity_add_net_qrcode_lightImg);
        lightImgOn = findViewById(R.id.activity_add_net_qrcode_lightImg1);
        lightText = findViewById(R.id.activity_add_net_qrcode_lightText);
        if (type == 0) {
            findViewById(R.id.activity_add_net_qrcode_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            findViewById(R.id.activity_add_net_qrcode_tip).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTipDialog();
                }
            });
        } else if (type == 1) {
            titleView = findViewById(R.id.titleView);
            titleView.setTitle(getResources().getString(R.string.act_scan_qrcode_title));
            titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
                @Override
                public void onLeftClicked() {
                    finish();
                }
            });
        }
        previewView = findViewById(R.id.capture_preview);
        container = findViewById(R.id.capture_container);
        cropView = findViewById(R.id.capture_crop_view);
        scanLine = findViewById(R.id.capture_scan_line);
        inactivityTimer = new InactivityTimer(this);
        // Moves the scan line vertically from 1.02 parent heights above its place down to its
        // place over 2 seconds. The animation restarts forever, since -1 is an infinite repeat
        // count.
        TranslateAnimation mAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -1.02f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        mAnimation.setDuration(2000);
        mAnimation.setRepeatCount(-1);
        mAnimation.setRepeatMode(Animation.RESTART);
        scanLine.startAnimation(mAnimation);
    }

    /**
     * Builds the tip dialog once, reuses it, and shows it only if it is not already visible.
     */
    private void showTipDialog() {
        if (tipDialog == null) {
            tipDialog = new QrCodeDialog(this);
        }
        if (!tipDialog.isShowing()) {
            tipDialog.show();
        }
    }

    private void showScanError() {
        ToastUtils.showToast(this, getResources().getString(R.string.scan_result));
    }

    /**
     * Request code 17 matches the check in onRequestPermissionsResult.
     */
    private void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 17);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 17) {
            // An empty result counts as a denial, so the dialog also appears when the request was
            // interrupted.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showPermissionDialog() {
        OperateDialog operateDialog = new OperateDialog(this);
        operateDialog.setTitle(getResources().getString(R.string.dialog_bluetooth_title));
        operateDialog.setEnsureText(getResources().getString(R.string.dazoo_cancel));
        operateDialog.setCancelText(getResources().getString(R.string.dialog_bluetooth_content));
        operateDialog.setCancelable(true);
        operateDialog.setCanceledOnTouchOutside(false);
        // Only a false result opens this app's details page in system settings, where the
        // permission can be granted.
        operateDialog.setOperateListener(new OperateDialog.OnOperateListener() {
            @Override
            public void onOperateClicked(boolean isOperate) {
                if (!isOperate) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            }
        });
        operateDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // captureHandler is cleared so that initCamera2 builds a fresh ScanHandler for this
        // resume.
        cameraManager = CameraManager.get(getApplication());
        captureHandler = null;
        // If the surface already exists, no surfaceCreated callback will come, so the camera opens
        // now; otherwise opening waits for surfaceCreated.
        if (hasSurface) {
            initCamera2(previewView.getHolder());
        } else {
            previewView.getHolder().addCallback(this);
        }
        inactivityTimer.onResume();
    }

    @Override
    protected void onPause() {
        // Shuts the handler down before the preview stops, and nulls it so the next onResume
        // creates a new one.
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
        }
        inactivityTimer.onPause();
        cameraManager.stopPreview();
        if (!hasSurface) {
            previewView.getHolder().removeCallback(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Shuts down the inactivity timer, drops queued handler messages and dismisses a visible
        // tip dialog before the window goes away.
        inactivityTimer.shutdown();
        super.onDestroy();
        if (captureHandler != null) {
            captureHandler.removeCallbacksAndMessages(null);
        }
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == null) {
            LogUtils.warn("*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // Guards against opening the camera twice when the callback repeats; onResume's direct
        // path covers a surface that already exists.
        if (!hasSurface) {
            hasSurface = true;
            initCamera2(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /**
     * Each result reports activity to the inactivity timer and schedules a preview restart 2000 ms
     * later, so scanning resumes if this screen stays open. In mode 0, empty text, or no serial
     * number from NetValidator.extractSerialNumber, shows the error toast. Otherwise it opens
     * GuidePosActivity with index 1 and the serial number under "tag", then finishes.
     */
    public void handleScanResult(Result rawResult, Bundle bundle) {
        inactivityTimer.onActivity();
        restartPreviewDelayed(2000);
        String scannedUrl = rawResult.getText();
        if (type == 0) {
            if (TextUtils.isEmpty(scannedUrl)) {
                showScanError();
            } else {
                String serialNum = NetValidator.extractSerialNumber(scannedUrl);
                if (TextUtils.isEmpty(serialNum)) {
                    showScanError();
                } else {
                    Intent intent = new Intent(this, GuidePosActivity.class);
                    intent.putExtra("index", 1);
                    intent.putExtra("tag", serialNum);
                    startActivity(intent);
                    finish();
                }
            }
        } else if (type == 1) {
            // The loading dialog serves as a busy flag: while it is showing, further scans send no
            // request.
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                showLoadingWithTitle(getResources().getString(R.string.logining));
                ApiClient.getInstance().requestUrl(scannedUrl);
            }
        }
    }

    /**
     * Throws for a null holder and returns early if the camera is already open. Errors from
     * openDriver are only logged, leaving captureHandler null and cropRect unchanged.
     */
    private void initCamera2(SurfaceHolder surfaceHolder) {
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager.isOpen()) {
            LogUtils.warn("initCamera() while already open -- late SurfaceView callback?");
            return;
        }
        try {
            cameraManager.openDriver(surfaceHolder);
            if (captureHandler == null) {
                captureHandler = new ScanHandler(this, cameraManager, 768);
            }
            calculateCropRect();
        } catch (IOException ioe) {
            LogUtils.warn(ioe.toString());
        } catch (RuntimeException e) {
            LogUtils.warn("Unexpected error initializing camera");
        }
    }

    /**
     * Does nothing when no handler exists, for example after a failed camera open or after
     * onPause.
     */
    public void restartPreviewDelayed(long delayMS) {
        if (captureHandler != null) {
            captureHandler.sendEmptyMessageDelayed(R.id.restart_preview, delayMS);
        }
    }

    /**
     * Null until calculateCropRect has run after a successful camera open.
     */
    public Rect getCropRect() {
        return cropRect;
    }

    /**
     * Scales the crop view's window position and size from container pixels to camera resolution,
     * pairing container width with resolution y and container height with resolution x. Example:
     * cropLeft 180, resolution y 1920 and container width 1080 give x = 180*1920/1080 = 320.
     * Integer division truncates each value.
     */
    private void calculateCropRect() {
        int previewHeight = cameraManager.getScreenResolution().y;
        int previewWidth = cameraManager.getScreenResolution().x;
        int[] location = new int[2];
        cropView.getLocationInWindow(location);
        int cropLeft = location[0];
        // Window coordinates include the status bar, so its height is subtracted to measure the
        // top from below it.
        int cropTop = location[1] - getStatusBarHeight();
        int cropWidth = cropView.getWidth();
        int cropHeight = cropView.getHeight();
        int containerWidth = container.getWidth();
        int containerHeight = container.getHeight();
        int x = cropLeft * previewHeight / containerWidth;
        int y = cropTop * previewWidth / containerHeight;
        int width = cropWidth * previewHeight / containerWidth;
        int height = cropHeight * previewWidth / containerHeight;
        cropRect = new Rect(x, y, width + x, height + y);
    }

    /**
     * Looks up the framework's status_bar_height dimension id by reflection and converts it to
     * pixels. Any failure prints the stack trace and returns 0, so cropTop is then not shifted.
     */
    private int getStatusBarHeight() {
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object o = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(o).toString());
            return getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Shows the flash control when enabled. When disabled, it stays visible only while the torch
     * is on, so the lit torch keeps its control.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Event(EnabledState e) {
        if (e.enabled) {
            flashLayout.setVisibility(View.VISIBLE);
        } else {
            if (flashOn) {
                flashLayout.setVisibility(View.VISIBLE);
            } else {
                flashLayout.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void Event(ApiEvent event) {
        // Type 46 opens ScanQrcodeResultActivity with index 0 for status 200 and 1 for any other
        // status, then finishes. resultHandled lets only the first such event do this.
        if (event.type == 46) {
            if (resultHandled) {
                return;
            }
            resultHandled = true;
            dismissLoading();
            Intent intent = new Intent(this, ScanQrcodeResultActivity.class);
            intent.putExtra("index", event.status == 200 ? 0 : 1);
            startActivity(intent);
            finish();
        }
    }

}
