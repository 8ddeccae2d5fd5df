/*
 * Builds a settings screen for development options from the preferences_development XML and stores
 * them in the shared preferences file named "development". Tapping the switch_log switch sets the
 * LogManager singleton's log level to 7 when the switch reads checked and to -1 otherwise. Every
 * tap, on that switch or on any other preference, is still passed to the superclass handler.
 */
package com.realsil.sdk.support.settings;

import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;

import com.realsil.sdk.core.logger.LogManager;
import com.realsil.sdk.support.SupportResources;
import com.realsil.sdk.support.base.BasePreferenceFragment;

public class DevelopmentPreferenceFragment extends BasePreferenceFragment {

    @Override
    public void loadPreferences() {
        // The file name must be set before addPreferencesFromResource, so that the inflated
        // preferences read and write that file.
        getPreferenceManager().setSharedPreferencesName("development");
        addPreferencesFromResource(SupportResources.Xml.preferences_development);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        if ("switch_log".equals(key)) {
            SwitchPreference logSwitch = (SwitchPreference) findPreference("switch_log");
            if (logSwitch != null) {
                if (logSwitch.isChecked()) {
                    LogManager manager = LogManager.getInstance();
                    manager.setLogLevel(7);
                } else {
                    LogManager manager = LogManager.getInstance();
                    manager.setLogLevel(-1);
                }
            }
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
