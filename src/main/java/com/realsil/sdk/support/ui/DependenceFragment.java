/*
 * Shows the dependencies registered with the DependencyManager singleton as an HTML table in a
 * WebView. onCreateView inflates the layout, finds the WebView and builds the page once through
 * reload. Each entry's groupId, artifactId and version are formatted into a row through a string
 * resource.
 */
package com.realsil.sdk.support.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.realsil.sdk.core.dependency.DependencyManager;
import com.realsil.sdk.support.SupportResources;
import com.realsil.sdk.support.base.BaseFragment;

import java.util.Map;

/**
 * 依赖库Fragment
 */
public class DependenceFragment extends BaseFragment {
    private WebView webView;


    /**
     * Factory that attaches an empty argument bundle to a new fragment.
     */
    public static DependenceFragment newInstance() {
        DependenceFragment fragment = new DependenceFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        // Reuses the device info layout; this screen needs only its WebView.
        rootView = inflater.inflate(SupportResources.Layout.rtk_fragment_device_info, container, false);
        webView = (WebView) rootView.findViewById(SupportResources.Id.webview);
        reload();

        return rootView;
    }

    private void reload() {

        DependencyManager dependencyManager = DependencyManager.getInstance();

        Map<String, DependencyManager.DependencyInfo> dependencies = dependencyManager.getDependencies();

        StringBuilder builder = new StringBuilder();
        builder.append("<body><table>");
        // A null or empty map still produces a table, just one with no rows.
        if (dependencies != null && dependencies.size() > 0) {
            for (DependencyManager.DependencyInfo dependencyInfo : dependencies.values()) {
                builder.append(
                        getString(SupportResources.StringRes.rtk_td_dependence_lib_item, dependencyInfo.groupId, dependencyInfo.artifactId,
                                dependencyInfo.version));
            }
        }

        builder.append("</table></body>");

        // loadData renders the built markup as text/html in UTF-8.
        webView.loadData(builder.toString(), "text/html", "utf-8");
    }
}
