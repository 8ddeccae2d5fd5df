/*
 * Base thread for an OTA session, holding the state a concrete session shares: the callback, the
 * selected images, progress config, status flags, and a lock used to park and wake the worker.
 * Status changes go through updateStatus, which logs them and forwards them with transfer
 * statistics to the callback. resumeOta sets notified and wakes every thread waiting on lock. The
 * statistics tracker is created on first use; config is created in the constructor and created
 * again by getConfig if it is null.
 */
package com.realsil.sdk.dfu.ota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.realsil.sdk.core.logger.Logger;
import com.realsil.sdk.dfu.DfuStrings;
import com.realsil.sdk.dfu.binfile.ImageStream;
import com.realsil.sdk.dfu.info.ImageProgress;
import com.realsil.sdk.dfu.utils.AesJni;
import com.realsil.sdk.dfu.utils.OtaStatistics;

import java.util.ArrayList;
import java.util.List;

public abstract class OtaThread extends Thread {

    protected OtaCallback callback;
    private OtaStatistics statsTracker;

    protected BluetoothAdapter bluetoothAdapter;
    protected BluetoothManager bluetoothManager;

    protected AesJni aesJni;
    protected ImageProgress config;
    protected boolean otaStarted;
    protected boolean otaFinished;
    protected boolean otaPaused;
    protected ImageStream currentImage;
    protected ImageStream pendingImage;
    protected int imageIndex;
    protected List<ImageStream> images = new ArrayList<>();

    protected byte[] encryptionKey = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    protected void updateStep(int step) {
        // Only logs the step; unlike updateStatus it does not notify the callback.
        this.step = step;
        Logger.d(">> " + DfuStrings.stepToString(step));
    }

    protected void updateStatus(int status) {
        this.status = status;
        Logger.d(true, ">> " + DfuStrings.statusToString(this.status));
        if (callback != null) {
            // Statistics are read through getStatsTracker, so a tracker exists even if none was
            // created earlier.
            callback.onStateChanged(this.status, getStatsTracker().getTransferStats());
        }
    }

    protected void wakeWaiters() {
        // notifyAll has to hold the lock's monitor, or it throws IllegalMonitorStateException.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public boolean resumeOta() {
        // notified is set before the wake-up, so a waiter that tests it on waking sees the resume
        // request. The method always returns true.
        notified = true;
        wakeWaiters();
        return true;
    }

    protected OtaStatistics getStatsTracker() {
        if (statsTracker == null) {
            statsTracker = new OtaStatistics();
        }
        return statsTracker;
    }

    protected ImageProgress getConfig() {
        if (config == null) {
            config = new ImageProgress();
        }
        return config;
    }

    protected int state2 = 0x00;

    protected boolean isStateComplete() {
        // 0x10 is the only state2 value that counts as complete.
        return state2 == 0x10;
    }

    /**
     * volatile makes writes from other threads visible to this thread without taking lock.
     */
    protected volatile int state;
    protected volatile boolean aborted;
    protected volatile int status;
    protected boolean cancelled;
    protected boolean notified;
    protected int step;
    protected int currentStep = -1;
    protected int retryCount = 0;
    protected boolean finished = false;
    protected Context mContext;
    /**
     * Monitor shared by wakeWaiters and by any code that waits for a resume.
     */
    protected final Object lock = new Object();

    public OtaThread(Context context, OtaCallback callback) {
        this.mContext = context;
        this.callback = callback;
        this.config = new ImageProgress();
    }

    @Override
    public void run() {
        // Thread.run only runs a Runnable passed to the Thread constructor, and none is passed
        // here. So this does nothing unless a subclass overrides it.
        super.run();

    }
}
