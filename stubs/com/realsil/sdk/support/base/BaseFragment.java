// Stand-in for the OTA SDK's base fragment (com.realsil.sdk.support.base.BaseFragment), written from
// its subclasses (DeviceInfoFragment, DependenceFragment, ScannerFragment): a support Fragment whose
// subclasses keep their inflated view in rootView.
package com.realsil.sdk.support.base;

import android.support.v4.app.Fragment;
import android.view.View;

public class BaseFragment extends Fragment {
    protected View rootView;
}
