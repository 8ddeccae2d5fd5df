/*
 * Builds an HTML report on the phone and shows it in a WebView: a Hardware table of Build fields,
 * a Bluetooth Low Energy table of capability queries, and a Screen table of display metrics.
 * onCreateView inflates the layout, finds the WebView and calls loadDeviceInfo once. Each row
 * formats a label and a value into a string resource. A capability that is absent, or that cannot
 * be queried on the running API level, uses the warn variant of that resource. After the page is
 * loaded, further build and local Bluetooth details are written to the debug log rather than
 * shown.
 */
package com.realsil.sdk.support.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.realsil.sdk.core.bluetooth.BluetoothSupport;
import com.realsil.sdk.core.logger.Logger;
import com.realsil.sdk.support.SupportResources;
import com.realsil.sdk.support.base.BaseFragment;

import java.util.Arrays;
import java.util.Locale;

/**
 * 设备信息
 */

public class DeviceInfoFragment extends BaseFragment {
    private WebView webView;


    /**
     * Factory that attaches an empty argument bundle to a new fragment.
     */
    public static DeviceInfoFragment newInstance() {
        DeviceInfoFragment fragment = new DeviceInfoFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        rootView = inflater.inflate(SupportResources.Layout.rtk_fragment_device_info, container, false);
        webView = (WebView) rootView.findViewById(SupportResources.Id.webview);

        loadDeviceInfo();

        return rootView;
    }

    private void loadDeviceInfo() {
        StringBuilder builder = new StringBuilder();
        // Each section is its own table that opens with a left-aligned header row; the rows follow
        // in the order the code appends them.
        builder.append("<body><table>");
        builder.append("<tr><th align='left'>Hardware</th></tr>");
        // Every row is formatted with the label as the first argument and the value as the second.
        builder.append(getString(SupportResources.StringRes.rtk_td_device_info_item, "Device name",
                Build.DEVICE));
        builder.append(getString(SupportResources.StringRes.rtk_td_device_info_item, "Android Version",
                Build.VERSION.RELEASE));
        builder.append(getString(SupportResources.StringRes.rtk_td_device_info_item, "Manufacture",
                Build.MANUFACTURER));
        builder.append(
                getString(SupportResources.StringRes.rtk_td_device_info_item, "Model", Build.MODEL));
        builder.append(getString(SupportResources.StringRes.rtk_td_device_info_item, "Build version",
                Build.DISPLAY));
        builder.append(
                getString(SupportResources.StringRes.rtk_td_device_info_item, "Board", Build.BOARD));
        builder.append(getString(SupportResources.StringRes.rtk_td_device_info_item, "Product",
                Build.PRODUCT));
        builder.append(
                getString(SupportResources.StringRes.rtk_td_device_info_item, "Brand", Build.BRAND));
        builder.append(
                getString(SupportResources.StringRes.rtk_td_device_info_item, "Bootloader", Build.BOOTLOADER));
        builder.append(
                getString(SupportResources.StringRes.rtk_td_device_info_item, "Hardware", Build.HARDWARE));
        // The three branches are exclusive. API 26 and up adds a Serial row only when
        // READ_PHONE_STATE is granted and shows no ABI row. API 21 to 25 lists
        // Build.SUPPORTED_ABIS, and older releases show Build.CPU_ABI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Build.getSerial requires READ_PHONE_STATE, so without that permission the row is
            // skipped rather than queried.
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                builder.append(getString(SupportResources.StringRes.rtk_td_device_info_item, "Serial",
                        Build.getSerial()));
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.append(getString(SupportResources.StringRes.rtk_td_device_info_item, "SUPPORTED_ABIS",
                    Arrays.toString(Build.SUPPORTED_ABIS)));
        } else {
            builder.append(
                    getString(SupportResources.StringRes.rtk_td_device_info_item, "cupABI", Build.CPU_ABI));
        }
        builder.append("</table><br><br>");

        // getDefaultAdapter returns null on hardware without Bluetooth, which is why every adapter
        // query below sits behind a null check.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        builder.append("<table>");
        builder.append("<tr><th align='left'>Bluetooth Low Energy</th></tr>");

        // This row is written on every API level, with YES or NO as reported by BluetoothSupport.
        builder.append(
                getString(SupportResources.StringRes.rtk_td_device_info_item,
                        "Bluetooth Low Energy supported",
                        yesNo(BluetoothSupport.isBleSupported(getContext()))));
        // The scanner, advertiser and offload queries exist from API 21, hence the combined
        // adapter and version check.
        if (adapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The template is chosen by the same null test as the value, so a missing advertiser
            // shows NO in the warn style.
            builder.append(
                    getString(adapter.getBluetoothLeAdvertiser() != null
                                    ? SupportResources.StringRes.rtk_td_device_info_item
                                    : SupportResources.StringRes.rtk_td_device_info_item_warn,
                            "Lollipop advertiser API supported",
                            yesNo(adapter.getBluetoothLeAdvertiser() != null)));
            if (adapter.getBluetoothLeScanner() != null) {
                builder.append(
                        getString(SupportResources.StringRes.rtk_td_device_info_item,
                                "Lollipop scanner API supported", "YES"));
            } else {
                builder.append(
                        getString(SupportResources.StringRes.rtk_td_device_info_item_warn,
                                "Lollipop scanner API supported", "NO"));
            }
            // Each capability from here on follows one pattern: YES uses the normal template and
            // NO uses the warn template.
            if (adapter.isOffloadedFilteringSupported()) {
                builder.append(
                        getString(SupportResources.StringRes.rtk_td_device_info_item, "Offloaded Filtering supported"
                                , "YES"));
            } else {
                builder.append(
                        getString(SupportResources.StringRes.rtk_td_device_info_item_warn,
                                "Offloaded Filtering supported", "NO"));
            }
            if (adapter.isOffloadedScanBatchingSupported()) {
                builder.append(
                        getString(SupportResources.StringRes.rtk_td_device_info_item, "Offloaded Scan Batching supported",
                                "YES"));
            } else {
                builder.append(
                        getString(SupportResources.StringRes.rtk_td_device_info_item_warn,
                                "Offloaded Scan Batching supported", "NO"));
            }

            if (adapter.isMultipleAdvertisementSupported()) {
                builder.append(
                        getString(SupportResources.StringRes.rtk_td_device_info_item, "Multiple advertisement supported",
                                "YES"));
            } else {
                builder.append(
                        getString(SupportResources.StringRes.rtk_td_device_info_item_warn,
                                "Multiple advertisement supported", "NO"));
            }
        } else {
            // Below API 21, or without an adapter, these APIs are absent, so each row is written
            // as NO without a query.
            builder.append(
                    getString(SupportResources.StringRes.rtk_td_device_info_item_warn, "Lollipop scanner API supported"
                            , "NO"));
            builder.append(
                    getString(SupportResources.StringRes.rtk_td_device_info_item_warn, "Offloaded Filtering supported"
                            , "NO"));
            builder.append(
                    getString(SupportResources.StringRes.rtk_td_device_info_item_warn, "Offloaded Scan Batching supported",
                            "NO"));
            builder.append(
                    getString(SupportResources.StringRes.rtk_td_device_info_item_warn,
                            "Multiple advertisement supported", "NO"));
        }

        // The PHY, periodic, extended advertising and maximum-length queries exist from API 26.
        // Below that, or without an adapter, they all read NO.
        if (adapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (adapter.isLe2MPhySupported()) {
                builder.append(
                        getString(SupportResources.StringRes.rtk_td_device_info_item, "High speed(PHY 2M) supported",
                                "YES"));
            } else {
                builder.append(
                        getString(SupportResources.StringRes.rtk_td_device_info_item_warn,
                                "High speed(PHY 2M) supported", "NO"));
            }
            if (adapter.isLeCodedPhySupported()) {
                builder.append(
                        getString(SupportResources.StringRes.rtk_td_device_info_item, "Long range(PHY Codec) supported",
                                "YES"));
            } else {
                builder.append(
                        getString(SupportResources.StringRes.rtk_td_device_info_item_warn,
                                "Long range(PHY Codec) supported", "NO"));
            }
            if (adapter.isLePeriodicAdvertisingSupported()) {
                builder.append(
                        getString(SupportResources.StringRes.rtk_td_device_info_item, "Periodic advertisement supported",
                                "YES"));
            } else {
                builder.append(
                        getString(SupportResources.StringRes.rtk_td_device_info_item_warn,
                                "Periodic advertisement supported", "NO"));
            }
            if (adapter.isLeExtendedAdvertisingSupported()) {
                builder.append(
                        getString(SupportResources.StringRes.rtk_td_device_info_item, "Extended advertisement supported",
                                "YES"));
            } else {
                builder.append(
                        getString(SupportResources.StringRes.rtk_td_device_info_item_warn,
                                "Extended advertisement supported", "NO"));
            }
            // A reported maximum advertising data length of zero shows as NO; any non-zero length
            // counts as YES.
            if (adapter.getLeMaximumAdvertisingDataLength() != 0) {
                builder.append(
                        getString(SupportResources.StringRes.rtk_td_device_info_item, "Maximum Advertising supported",
                                "YES"));
            } else {
                builder.append(
                        getString(SupportResources.StringRes.rtk_td_device_info_item_warn,
                                "Maximum Advertising supported", "NO"));
            }
        } else {
            builder.append(
                    getString(SupportResources.StringRes.rtk_td_device_info_item_warn, "High speed(PHY 2M) supported"
                            , "NO"));
            builder.append(
                    getString(SupportResources.StringRes.rtk_td_device_info_item_warn, "Long range(PHY Codec) supported"
                            , "NO"));
            builder.append(
                    getString(SupportResources.StringRes.rtk_td_device_info_item_warn,
                            "Periodic advertisement supported", "NO"));
            builder.append(
                    getString(SupportResources.StringRes.rtk_td_device_info_item_warn,
                            "Extended advertisement supported", "NO"));
            builder.append(
                    getString(SupportResources.StringRes.rtk_td_device_info_item_warn, "Maximum Advertising supported",
                            "NO"));
        }
        builder.append("</table><br><br>");

        // Sizes come from the resources' DisplayMetrics in pixels. The dp row divides by density
        // and truncates, e.g. 1080 x 1920 px at density 3.0 gives 360 x 640 dp.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        builder.append("<table>");
        builder.append("<tr><th align='left'>Screen</th></tr>");
        // Locale.US keeps the formatted digits ASCII whatever the device locale.
        builder.append(getString(SupportResources.StringRes.rtk_td_device_info_item, "Dimensions(px)",
                String.format(Locale.US, "%d x %d", width, height)));
        builder.append(getString(SupportResources.StringRes.rtk_td_device_info_item, "Dimensions(dp)",
                String.format(Locale.US, "%d x %d", (int) (width / dm.density),
                        (int) (height / dm.density))));
        builder.append(getString(SupportResources.StringRes.rtk_td_device_info_item, "Density",
                String.valueOf(dm.density)));
        builder.append(getString(SupportResources.StringRes.rtk_td_device_info_item, "DensityDpi",
                String.valueOf(dm.densityDpi)));
        builder.append("</table></body>");

        // The page is loaded only after all three tables are closed.
        webView.loadData(builder.toString(), "text/html", "utf-8");

        // These details go only to the debug log; the name and address print as null when there is
        // no adapter.
        String buildInfo = "";
        buildInfo += "\n Local Bluetooth Name: " + (adapter != null ? adapter.getName() : null);
        buildInfo += "\n Local Bluetooth Addr: " + (adapter != null ? adapter.getAddress() : null);
        buildInfo += "\n TAGS: " + Build.TAGS;
        buildInfo += "\n VERSION_CODES.BASE: " + Build.VERSION_CODES.BASE;
        buildInfo += "\n SDK_INT: " + Build.VERSION.SDK_INT;
        buildInfo += "\n FINGERPRINT: " + Build.FINGERPRINT;
        buildInfo += "\n ID: " + Build.ID;
        buildInfo += "\n USER: " + Build.USER;
        Logger.d(buildInfo);
    }

    /**
     * Turns a capability flag into the YES or NO text used by the rows.
     */
    private String yesNo(boolean yes) {
        return yes ? "YES" : "NO";
    }
}
