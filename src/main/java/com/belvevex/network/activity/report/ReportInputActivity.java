/*
 * Collects the reporter's name and phone into MeshApplication.currentReport and then opens
 * ReportSceneActivity. The Next button is enabled only while both fields are filled and the phone
 * passes NetValidator.isPhoneNumber. It uses an RxBinding combineLatest over the two fields. On
 * every onStart, and again after the permission result, it looks up the last known location.
 * Geocoder turns that location into an address line, which is stored as the customer location; if
 * location permission is denied or both providers are off, a blocking dialog instead sends the
 * user to settings or closes the screen. TypeHolder events show or dismiss a network dialog when
 * the report type is 0.
 */
package com.belvevex.network.activity.report;

import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.application.MeshApplication;
import com.belvevex.network.dialog.OperateDialog;
import com.belvevex.network.event.TypeHolder;
import com.belvevex.network.net.MqttManager;
import com.belvevex.network.util.ActivityStack;
import com.belvevex.network.util.FormatUtils;
import com.belvevex.network.util.LogUtils;
import com.belvevex.network.util.NetValidator;
import com.belvevex.network.util.NetworkUtils;
import com.belvevex.network.view.LoadingView;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReportInputActivity extends BaseActivity {

    private TextView nextButton;
    private EditText nameEdit, phoneEdit;
    private OperateDialog locationDialog;
    private OperateDialog netDialog;
    private int locationDialogMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //off net dialog
        connectionDialogEnabled = false;

        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setTitle(getResources().getString(R.string.act_report_input_title));
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });

        loadingView = (LoadingView) findViewById(R.id.loading);
        nameEdit = (EditText) findViewById(R.id.activity_report_input_name);
        phoneEdit = (EditText) findViewById(R.id.activity_report_input_phone);

        nextButton = (TextView) findViewById(R.id.activity_report_input_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The fields are copied into the shared report only at click time; editing after
                // that has no effect on the report.
                MeshApplication.currentReport.setUserName(nameEdit.getText().toString());
                MeshApplication.currentReport.setUserPhone(phoneEdit.getText().toString());

                Intent intent = new Intent(ReportInputActivity.this, ReportSceneActivity.class);
                startActivity(intent);
            }
        });
        // Must run after both edit fields and nextButton are bound, because the subscription reads
        // all three.
        updateNextButtonState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (locationDialog != null && locationDialog.isShowing()) {

            locationDialog.dismiss();
        }
        if (netDialog != null && netDialog.isShowing()) {

            netDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 200 is the request code passed to requestPermissions in onStart; only one permission is
        // requested, so grantResults[0] is its result.
        if (requestCode == 200 && grantResults.length > 0) {

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                //allow, check the gps state
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    // Exits when neither location permission is held, so the getLastKnownLocation
                    // calls below are never reached without one.
                    return;
                }

                //check if gps switch open
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                boolean isGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean isNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                if (!isGps && !isNetwork) {

                    //open the gps
                    LogUtils.error("app don't contains location permission...");
                    // Mode 1 makes the dialog's settings button open the system location source
                    // settings.
                    showLocationDialog(1);

                } else {

                    //get the gps location
                    LogUtils.error("app contains location permission...");
                    Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    String address = resolveAddress(gpsLocation);
                    if (TextUtils.isEmpty(address)) {

                        // Falls back to the network provider's last fix when the GPS fix is
                        // missing or does not geocode; unlike onStart, this path does not first
                        // check connectivity.
                        Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        address = resolveAddress(networkLocation);
                    }
                    // The value may be an empty string when neither fix resolves to an address.
                    MeshApplication.currentReport.setCustomerLocation(address);
                    if (locationDialog != null && locationDialog.isShowing()) {

                        locationDialog.dismiss();
                    }
                }
            } else {

                // Mode 0 makes the settings button open this app's details page so the permission
                // can be granted there.
                showLocationDialog(0);
            }
        }
    }

    private void updateNextButtonState() {

        //rxjava
        Observable.combineLatest(RxTextView.textChanges(nameEdit), RxTextView.textChanges(phoneEdit), new BiFunction() {
            @Override
            public Object apply(Object o1, Object o2) {
                // The validity check reads both edit fields directly rather than the emitted
                // values. A phone number must also pass NetValidator.isPhoneNumber.
                return isInputValid((CharSequence) o1, (CharSequence) o2);
            }

            // Returns a Boolean inside an Object, which the consumer below casts back.
            public Object isInputValid(CharSequence name, CharSequence phone) {
                if (TextUtils.isEmpty(nameEdit.getText())) {
                    return false;
                }
                if (TextUtils.isEmpty(phoneEdit.getText())) {
                    return false;
                }
                if (!NetValidator.isPhoneNumber(phoneEdit.getText().toString())) {
                    return false;
                }
                return true;
            }
        }).doOnNext(new Consumer<Object>() {
            @Override
            public void accept(Object o1) {
                // -1 is the colour int for opaque white; the enabled style is applied when the
                // input is valid, and the grey disabled style otherwise.
                if ((Boolean) o1) {
                    nextButton.setEnabled(true);
                    nextButton.setTextColor(-1);
                    nextButton.setBackground(ContextCompat.getDrawable(ReportInputActivity.this,
                            R.drawable.shape_wireless_save));
                } else {
                    nextButton.setEnabled(false);
                    nextButton.setTextColor(Color.parseColor("#B2B2B2"));
                    nextButton.setBackground(ContextCompat.getDrawable(ReportInputActivity.this,
                            R.drawable.shape_send_disable));
                }
            }
        }).subscribe();
        // Applies the disabled look right after subscribing, so the button starts greyed out.
        nextButton.setEnabled(false);
        nextButton.setTextColor(Color.parseColor("#B2B2B2"));
        nextButton.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_send_disable));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs again when the user returns from the settings screens, so this check also
        // covers the result of the settings intent; no onActivityResult is needed for request
        // 0x11.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            //open the permission
            ActivityCompat.requestPermissions(ReportInputActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 200);

        } else {

            //permission granted, check the gps state
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            boolean isGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (!isGps && !isNetwork) {

                //open the gps
                LogUtils.error("app don't contains location permission...");
                showLocationDialog(1);

            } else {

                //get the gps location
                LogUtils.error("app contains location permission...");
                Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                String address = resolveAddress(gpsLocation);
                // Here the network fallback is tried only while a network connection exists.
                if (TextUtils.isEmpty(address) && NetworkUtils.isNetworkConnected(ReportInputActivity.this)) {

                    Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    address = resolveAddress(networkLocation);
                }
                MeshApplication.currentReport.setCustomerLocation(address);
                if (locationDialog != null && locationDialog.isShowing()) {

                    locationDialog.dismiss();
                }
            }
        }
    }

    /**
     * parse the address via the geo
     */
    private String resolveAddress(Location location) {

        // Stays empty when there is no location, when geocoding throws, or when there is no
        // result, so callers always get a non-null string on those paths.
        String addressLine = "";

        List<Address> result = null;

        try {

            if (location != null) {

                LogUtils.error("Latitude:" + location.getLatitude());
                LogUtils.error("Latitude:" + location.getLongitude());

                Geocoder gc = new Geocoder(this, Locale.getDefault());
                result = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } else {

                LogUtils.error("location == null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.error("Exception:" + e.toString());
        }

        if (result != null && result.size() > 0 && result.get(0) != null) {

            LogUtils.error("address:" + result.get(0).toString());

            // Prefers the second address line and uses the first only when the second is empty.
            if (!TextUtils.isEmpty(result.get(0).getAddressLine(1))) {
                addressLine = result.get(0).getAddressLine(1);
            } else {
                addressLine = result.get(0).getAddressLine(0);
            }

            if (FormatUtils.isFeatureDisabledQ()) {

                String compare = getResources().getString(R.string.act_report_input_address_split);
                // Cuts the line at the first split string, keeping only that string's first
                // character; with a one-character split string at index 5, the first 6 characters
                // remain. A line that ends with the split string is left whole.
                if (addressLine.contains(compare) && !addressLine.endsWith(compare)) {

                    addressLine = addressLine.substring(0, addressLine.indexOf(compare) + 1);
                }
            } else {
                if (!TextUtils.isEmpty(addressLine)) {
                    // The other branch strips characters instead of truncating; see
                    // filterSpecialChars.
                    addressLine = filterSpecialChars(addressLine);
                }
            }
            LogUtils.error("addressLine:" + addressLine);
        } else {

            if (result == null) {
                LogUtils.error("result == null");
            } else {
                LogUtils.error("result.get(0) == null");
            }
        }

        return addressLine;
    }

    public static String filterSpecialChars(String src)
    {
        // Keeps the order of the characters that remain; for example, "Main St 12 (B)" becomes
        // "Main St  B".
        StringBuilder stringBuilder = new StringBuilder();
        for (char c: src.toCharArray())
        {
            if (!isSpecialChar(c))
            {
                stringBuilder.append(c);
            }
        }
        return stringBuilder.toString();
    }

    // multi-byte characters, digits and '(' / ')' count as special
    public static boolean isSpecialChar(char c)
    {
        boolean bRet = false;
        try {
            byte[] bytes = String.valueOf(c).getBytes("UTF-8");
            // Any character needing more than one UTF-8 byte is treated as special, as are the
            // range strictly between '/' and ':' (the digits 0 to 9) and the range strictly
            // between a single quote and '*' (the parentheses). For example, 'A' is kept, while
            // '7' and '(' are removed.
            if (bytes.length > 1 || (c>'/' && c<':')||(c>'\'' && c<'*'))
            {
                bRet = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRet;
    }

    private void showLocationDialog(final int mode) {

        //show location dialog
        locationDialogMode = mode;
        if (locationDialog == null) {

            // The dialog is built only once, and its listener reads the mode from the latest call.
            locationDialog = new OperateDialog(this);
            locationDialog.setTitle(getResources().getString(R.string.dialog_location_title));
            // Neither back nor an outside touch can close it, so the user must either leave the
            // screen or go to settings.
            locationDialog.setCancelable(false);
            locationDialog.setCanceledOnTouchOutside(false);
            locationDialog.setEnsureText(getResources().getString(R.string.dialog_location_back));
            locationDialog.setCancelText(getResources().getString(R.string.dialog_location_setting));
            locationDialog.setOperateListener(new OperateDialog.OnOperateListener() {
                @Override
                public void onOperateClicked(boolean isEnsure) {

                    // The ensure button, labelled with the back text, closes this screen. The
                    // cancel button, labelled with the settings text, opens settings as chosen by
                    // the mode.
                    if (isEnsure) {

                        //just return
                        finish();
                    } else {

                        if (locationDialogMode == 0) {
                            //back to the setting...
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        } else {
                            //set the location
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            // The result code 0x11 is not read here; onStart runs again on return
                            // and repeats the location check.
                            startActivityForResult(intent, 0x11);
                        }
                    }
                }
            });
        }
        // Repeated calls while the dialog is showing only update the mode and do not show it
        // again.
        if (locationDialog != null && !locationDialog.isShowing()) {

            locationDialog.show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void Event(TypeHolder TypeHolder) {

        // Only reports of type 0 react; for those, the dialog tracks whether MqttManager reports a
        // local connection.
        if (MeshApplication.currentReport.getType() == 0) {

            if (!MqttManager.getInstance().isLocalConnected()) {

                showNetDialog(true);
            } else {

                showNetDialog(false);
            }
        }
    }

    private void showNetDialog(final boolean isShow) {

        if (isShow) {

            if (netDialog == null) {

                netDialog = new OperateDialog(ReportInputActivity.this);
                netDialog.setTitle(getResources().getString(R.string.dialog_report_net_title));
                // With the ensure button hidden, the remaining cancel-side button, labelled with
                // the ensure text, is the only way out, and its click arrives with isEnsure false.
                netDialog.setEnsureVisibility(View.GONE);
                netDialog.setCancelText(getResources().getString(R.string.ensure));
                netDialog.setOperateListener(new OperateDialog.OnOperateListener() {
                    @Override
                    public void onOperateClicked(boolean isEnsure) {

                        if (!isEnsure) {
                            ActivityStack.finishReportActivities(0);
                        }
                    }
                });
            }
            if (netDialog != null && !netDialog.isShowing()) {

                netDialog.show();
            }
        } else {

            // Hiding is a no-op if the dialog was never built or is already dismissed.
            if (netDialog != null && netDialog.isShowing()) {

                netDialog.dismiss();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_report_input;
    }
}
