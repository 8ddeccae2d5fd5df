package com.realsil.sdk.support;

import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.realsil.sdk.support.file.FileDialogFragment;
import com.realsil.sdk.support.scanner.ScannerActivity;
import com.realsil.sdk.support.scanner.ScannerDialogFragment;
import com.realsil.sdk.support.scanner.ScannerFragment;
import com.realsil.sdk.support.settings.DevelopmentPreferenceFragment;
import com.realsil.sdk.support.ui.HelpActivity;
import com.realsil.sdk.support.ui.LocalActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SupportScreensTest {

    @Test
    public void open() throws Exception {
        LocalActivity a = Robolectric.buildActivity(LocalActivity.class, new Intent("rtk.action.local.DEVICE_INFO")).setup().get();
        LocalActivity b = Robolectric.buildActivity(LocalActivity.class, new Intent("rtk.action.local.DEPENDENCE_INFO")).setup().get();
        HelpActivity h = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ScannerActivity s = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        a.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, new ScannerFragment()).commitNow();
        new ScannerDialogFragment().show(a.getSupportFragmentManager(), "d");
        Bundle args = new Bundle();
        args.putString("fileDir", System.getProperty("java.io.tmpdir"));
        FileDialogFragment f = new FileDialogFragment();
        f.setArguments(args);
        f.show(b.getSupportFragmentManager(), "f");
        b.getFragmentManager().beginTransaction().add(new DevelopmentPreferenceFragment(), "p").commit();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(h);
    }
}
