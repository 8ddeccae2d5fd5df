/*
 * Gives every subclass a `mainActivity` reference, set in `onAttach` by casting the host context.
 * Attaching to any host that is not `MainActivity` therefore throws `ClassCastException`.
 */
package com.belvevex.network.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.belvevex.network.MainActivity;

public class BaseFragment extends Fragment {

    protected MainActivity mainActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mainActivity = (MainActivity) context;
    }
}
