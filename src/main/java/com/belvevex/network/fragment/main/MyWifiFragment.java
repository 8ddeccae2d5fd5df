/*
 * Declares a deprecated fragment type with no members of its own beyond BaseFragment.
 */
package com.belvevex.network.fragment.main;

import com.belvevex.network.fragment.BaseFragment;

@Deprecated
public class MyWifiFragment extends BaseFragment {
}
