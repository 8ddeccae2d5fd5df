/*
 * Shows locale-specific HTML help pages from the app's assets in a WebView under a toolbar with an
 * up arrow. Links open inside the same WebView. Both the up arrow and the back key step back
 * through page history before leaving the screen. The history is saved into the instance-state
 * bundle and restored on recreation instead of reloading the index page.
 */
package com.realsil.sdk.support.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.realsil.sdk.support.R;
import com.realsil.sdk.support.base.BaseActivity;
import com.realsil.sdk.support.util.AssetLocale;

public final class HelpActivity extends BaseActivity {

    /**
     * Computed once when the class loads, so a locale change while the process lives does not
     * change which html- asset folder is used.
     */
    static private final String baseUrl = "file:///android_asset/html-"
            + AssetLocale.getLocaleName() + "/";
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rtk_activity_help);

        Toolbar appbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
        appbar.setTitle(R.string.rtk_title_help);
        setSupportActionBar(appbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        appbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // webView is read at click time, by which point the assignment below has run.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    onBackPressed();
                }
            }
        });

        webView = (WebView) findViewById(R.id.help_contents);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps every navigation in this WebView
                // rather than handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });

        if (savedInstanceState == null) {
            webView.loadUrl(baseUrl + "index.html");
        } else {
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is taken, and only while there is page history; otherwise the key goes
        // to the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

}
