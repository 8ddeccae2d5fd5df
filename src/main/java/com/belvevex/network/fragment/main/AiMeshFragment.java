/*
 * Marked deprecated; an empty subclass that only inherits the host-activity reference from
 * `BaseFragment`.
 */
package com.belvevex.network.fragment.main;

import com.belvevex.network.fragment.BaseFragment;

@Deprecated
public class AiMeshFragment extends BaseFragment {
}
