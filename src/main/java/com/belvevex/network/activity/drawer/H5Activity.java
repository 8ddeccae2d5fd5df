/*
 * Shows a web page, whose address comes from the "tag" extra, in a WebView under a title bar. The
 * title bar's left button closes the screen, and each non-empty page title reported by
 * WebChromeClient replaces the bar's title. H5WebClient logs when each page starts and finishes,
 * and keeps navigation inside the WebView.
 */
package com.belvevex.network.activity.drawer;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belvevex.network.activity.BaseActivity;
import com.belvevex.network.util.LogUtils;
import com.belvevex.network.view.TitleView;
import com.taotronics.router.R;

public class H5Activity extends BaseActivity {

    private String url;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_h5;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionDialogEnabled = false;
        getIntent().getIntExtra("index", -1);
        titleView = (TitleView) findViewById(R.id.titleView);
        titleView.setLeftClickedListener(new TitleView.LeftClickListener() {
            @Override
            public void onLeftClicked() {
                finish();
            }
        });
        // The address is used exactly as passed in and is logged before loading.
        url = getIntent().getStringExtra("tag");
        WebView web = (WebView) findViewById(R.id.activity_h5_web);
        LogUtils.error("url:" + url);
        web.loadUrl(url);
        web.setWebViewClient(new H5WebClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Empty titles are ignored, so the bar keeps its previous text.
                if (!TextUtils.isEmpty(title)) {
                    titleView.setTitle(title);
                }
            }
        });
    }

    class H5WebClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            LogUtils.error("start loading...");
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            LogUtils.error("end loading...");
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning false lets this WebView load the requested page itself instead of handing
            // the link to another app.
            return false;
        }
    }

}
