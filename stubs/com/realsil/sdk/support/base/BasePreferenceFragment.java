// Stand-in for the OTA SDK's base settings fragment (com.realsil.sdk.support.base.BasePreferenceFragment),
// written from its subclass DevelopmentPreferenceFragment: a PreferenceFragment that calls the
// subclass's loadPreferences() when it is created.
package com.realsil.sdk.support.base;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class BasePreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPreferences();
    }

    public abstract void loadPreferences();
}
