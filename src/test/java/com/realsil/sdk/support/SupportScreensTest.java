/*
 * Drives the support library's screens under Robolectric through HostRunner and checks what each
 * one shows or returns. Activities are built and set up with Robolectric. Fragments are attached
 * to a Host activity, which records the file and device pickers' choices in one list. Scan results
 * are delivered with helpers from ScanControllerTest, then the main looper is idled so the posted
 * work reaches the views. The device list is measured and laid out by hand so its rows exist to
 * click. The other tests check the info and help WebViews, the log switch against ShadowLog, and
 * the VerticalSeekBar's key handling.
 */
package com.realsil.sdk.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.SwitchPreference;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import static com.realsil.sdk.core.scan.ScanControllerTest.RECORD;
import static com.realsil.sdk.core.scan.ScanControllerTest.advertise;
import static com.realsil.sdk.core.scan.ScanControllerTest.result;

import com.realsil.sdk.core.logger.Logger;
import com.realsil.sdk.core.scan.ScanResult2;
import com.realsil.sdk.support.file.FileDialogFragment;
import com.realsil.sdk.support.scanner.DeviceListAdapter;
import com.realsil.sdk.support.scanner.ScannerActivity;
import com.realsil.sdk.support.scanner.ScannerDialogFragment;
import com.realsil.sdk.support.scanner.ScannerFragment;
import com.realsil.sdk.support.settings.DevelopmentPreferenceFragment;
import com.realsil.sdk.support.ui.HelpActivity;
import com.realsil.sdk.support.ui.LocalActivity;
import com.realsil.sdk.support.view.VerticalSeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import host.HostRunner;

/** The SDK's screens: device picker, file picker, info and help screens, development settings, views. */
@RunWith(HostRunner.class)
@Config(application = Application.class)
public class SupportScreensTest {

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards; the file dialog test
     * creates its two files here.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** A host screen that takes the pickers' choices, as an app using the SDK would. */
    public static class Host extends LocalActivity
            implements FileDialogFragment.FileSelectListener, ScannerFragment.OnDeviceSelectedListener {
        /**
         * Filled in the order the listeners fire, so the embedded-picker test finds the device at
         * index 0 and the file at index 1.
         */
        final List<Object> picked = new ArrayList<>();

        @Override
        public void onFileSelected(File file) {
            picked.add(file);
        }

        @Override
        public void onDeviceSelected(ScanResult2 device) {
            picked.add(device);
        }
    }

    /**
     * Runs the tasks queued on the main looper, so work the scanner or a dialog has posted reaches
     * its views before the asserts read them.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lays the list out at a fixed 480 by 800 pixels so the RecyclerView binds view holders, then
     * returns the first row whose view type is a device row, skipping rows of any other type; if
     * no device row is bound it returns null.
     */
    private static View deviceRow(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == DeviceListAdapter.ItemType.ITEM_TYPE_DEVICE.ordinal()) {
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        return null;
    }

    @Test
    public void theDevicePickerListsScannedDevicesAndReturnsThePickedOne() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        // with Bluetooth off it asks to turn it on, and closes when the user declines
        shadowOf(adapter).setEnabled(false);
        // setup() takes the activity through create, start and resume; with the adapter disabled,
        // the picker starts ACTION_REQUEST_ENABLE for a result, which the shadow records.
        ScannerActivity off = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        org.robolectric.shadows.ShadowActivity.IntentForResult ask = shadowOf(off).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        // Answering that request with RESULT_CANCELED is how the user's refusal reaches the
        // picker, which must then finish.
        shadowOf(off).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertTrue(off.isFinishing());

        // A second picker is built after the adapter is enabled, because the first one is already
        // finishing.
        shadowOf(adapter).setEnabled(true);
        ScannerActivity picker = Robolectric.buildActivity(ScannerActivity.class).setup().get();

        // simple mode: the local address is shown
        TextView address = picker.findViewById(SupportResources.Id.tv_device_bluetooth_address);
        assertTrue(address.getText().toString().startsWith("Bluetooth address: "));

        // The scan result is built and delivered with ScanControllerTest's helpers; idling
        // afterwards lets the list update before the row is searched for.
        advertise(result("00:11:22:33:44:CC", -50,
RECORD));
        idle();
        View row = deviceRow(picker.findViewById(SupportResources.Id.devices_list));
        assertNotNull(row);
        // Clicking a device row picks that device and should end the picker with RESULT_OK.
        row.performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent data = shadowOf(picker).getResultIntent();
        // The chosen BluetoothDevice comes back under the "device" extra; the test expects the
        // device_hogp flag to be true for this RECORD.
        assertEquals("00:11:22:33:44:CC", ((BluetoothDevice) data.getParcelableExtra("device")).getAddress());
        assertTrue(data.getBooleanExtra("device_hogp", false));
    }

    @Test
    public void theEmbeddedPickersHandTheChoiceToTheirScreen() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Host host = Robolectric.buildActivity(Host.class).setup().get();

        // device list fragment
        host.getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_content, new ScannerFragment()).commitNow();
        // commitNow above attached the fragment at once, so its list already exists when this
        // result is delivered.
        advertise(result("00:11:22:33:44:DD", -60,
RECORD));
        idle();
        deviceRow(host.findViewById(SupportResources.Id.devices_list)).performClick();
        // The fragment hands the ScanResult2 to its activity through OnDeviceSelectedListener, so
        // Host has recorded it as its first pick.
        assertEquals("00:11:22:33:44:DD", ((ScanResult2) host.picked.get(0)).device.getAddress());

        // the device dialog opens on the same screen
        new ScannerDialogFragment().show(host.getSupportFragmentManager(), "devices");
        // show() commits its transaction asynchronously, so the looper must run before the dialog
        // can be found by its tag.
        idle();
        assertTrue(((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("devices")).getDialog().isShowing());
        ((DialogFragment) host.getSupportFragmentManager().findFragmentByTag("devices")).dismiss();

        // file dialog: only the files with the asked extension, any case
        assertTrue(new File(dir.getRoot(), "fw.BIN").createNewFile());
        // Under the extension "bin", only fw.BIN may be listed, which shows the match ignores
        // case; notes.txt must be filtered out, giving a count of 1.
        assertTrue(new File(dir.getRoot(), "notes.txt").createNewFile());
        Bundle args = new Bundle();
        // The dialog reads the folder and the extension from these argument keys.
        args.putString("fileDir", dir.getRoot().getPath());
        args.putString("fileExtension", "bin");
        FileDialogFragment files = new FileDialogFragment();
        files.setArguments(args);
        files.show(host.getSupportFragmentManager(), "files");
        idle();
        ListView list = files.getDialog().findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // A click at position 0 with a null view chooses the only listed file; FileSelectListener
        // then passes it to Host.
        list.performItemClick(null, 0, 0);
        idle();
        // File equality compares paths, so a new File built from the same folder and name equals
        // the one that was picked.
        assertEquals(new File(dir.getRoot(), "fw.BIN"), host.picked.get(1));
        // After a choice the dialog is either gone or no longer showing; either state passes.
        assertFalse(files.getDialog() != null && files.getDialog().isShowing());
    }

    @Test
    public void theInfoAndHelpScreensShowTheirPages() {
        // The intent's action picks the page LocalActivity shows; this page is HTML passed to
        // loadData, whose data the WebView shadow keeps.
        LocalActivity info = Robolectric.buildActivity(LocalActivity.class,
                new Intent("rtk.action.local.DEVICE_INFO")).setup().get();
        String html = shadowOf((WebView) info.findViewById(SupportResources.Id.webview)).getLastLoadData().data;
        assertTrue(html, html.contains("Bluetooth Low Energy supported"));

        LocalActivity libraries = Robolectric.buildActivity(LocalActivity.class,
                new Intent("rtk.action.local.DEPENDENCE_INFO")).setup().get();
        // The dependence page is expected to be HTML that opens with a table directly inside the
        // body.
        String table = shadowOf((WebView) libraries.findViewById(SupportResources.Id.webview)).getLastLoadData().data;
        assertTrue(table, table.startsWith("<body><table>"));

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // Help loads a bundled asset URL; the pattern accepts any html- folder named with
        // lower-case letters.
        String url = shadowOf((WebView) help.findViewById(R.id.help_contents)).getLastLoadedUrl();
        assertTrue(url, url.matches("file:///android_asset/html-[a-z]+/index.html"));
    }

    @Test
    public void theLogSwitchTurnsTheSdkLogOffAndOn() {
        LocalActivity screen = Robolectric.buildActivity(LocalActivity.class).setup().get();
        DevelopmentPreferenceFragment settings = new DevelopmentPreferenceFragment();
        // DevelopmentPreferenceFragment is used with the framework fragment manager, not the
        // support one, and this plain commit only takes effect once idle() runs it.
        screen.getFragmentManager().beginTransaction().add(android.R.id.content, settings).commit();
        idle();
        SwitchPreference log = (SwitchPreference) settings.findPreference("switch_log");
        // Starting checked makes the first click a turn-off, whatever the stored setting was.
        log.setChecked(true);
        ListView list = settings.getView().findViewById(android.R.id.list);

        // A click at list position 0 toggles the switch, so the log switch is expected to be the
        // first row.
        list.performItemClick(null, 0, 0);
        assertFalse(log.isChecked());
        // Clearing ShadowLog keeps only what is logged from here on: the message sent while off
        // must be dropped and the one sent while on written, so exactly one entry appears under
        // the RealsilSdk tag.
        ShadowLog.clear();
        Logger.e("while off");
        list.performItemClick(null, 0, 0);
        assertTrue(log.isChecked());
        Logger.e("while on");
        assertEquals(1, ShadowLog.getLogsForTag("RealsilSdk").size());
    }

    @Test
    public void aVerticalSeekBarMovesWithTheKeysOfItsAngle() {
        VerticalSeekBar bar = new VerticalSeekBar(RuntimeEnvironment.getApplication());
        bar.setMax(10);
        // At 270 degrees DPAD_UP raises the progress from 5 to 6; at 90 degrees the same key
        // lowers it from 6 back to 5, so the key's direction follows the angle.
        bar.setRotationAngle(270);
        bar.setProgress(5);
        assertTrue(bar.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)));
        assertEquals(6, bar.getProgress());
        bar.setRotationAngle(90);
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(5, bar.getProgress());
        // DPAD_LEFT moves neither way, so onKeyDown returns false and leaves the key to other
        // handlers.
        assertFalse(bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
    }
}
