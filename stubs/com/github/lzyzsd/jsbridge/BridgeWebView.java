// Stands in for JsBridge's BridgeWebView: a WebView whose page calls the handlers registered with
// registerHandler through window.WebViewJavascriptBridge.callHandler(name, data, callback); the answer a
// handler gives to its CallBackFunction goes back to that callback.
package com.github.lzyzsd.jsbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {
    static final String NATIVE_NAME = "_nativeBridge";

    /** Defines window.WebViewJavascriptBridge on the loaded page (run by BridgeWebViewClient). */
    static final String PAGE_SCRIPT = "javascript:(function(){"
            + "if(window.WebViewJavascriptBridge){return;}"
            + "var callbacks={},nextId=1;"
            + "window.WebViewJavascriptBridge={"
            + "callHandler:function(name,data,cb){var id='';if(cb){id='cb_'+(nextId++);callbacks[id]=cb;}"
            + NATIVE_NAME + ".callHandler(String(name),data==null?'':(typeof data==='string'?data:JSON.stringify(data)),id);},"
            + "_reply:function(id,data){var cb=callbacks[id];if(cb){delete callbacks[id];cb(data);}}};"
            + "var e=document.createEvent('Events');e.initEvent('WebViewJavascriptBridgeReady');"
            + "e.bridge=window.WebViewJavascriptBridge;document.dispatchEvent(e);})();";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("JavascriptInterface")
    private void init() {
        // The page reaches native code here through addJavascriptInterface, whereas JsBridge's own
        // BridgeWebView passes messages through a custom URL scheme that its WebViewClient catches
        // in shouldOverrideUrlLoading.
        addJavascriptInterface(new NativeBridge(), NATIVE_NAME);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handler != null) {
            handlers.put(handlerName, handler);
        }
    }

    /** Called from the page (on the WebView's bridge thread); the handler runs on the UI thread. */
    private class NativeBridge {
        @JavascriptInterface
        public void callHandler(final String handlerName, final String data, final String callbackId) {
            post(new Runnable() {
                @Override
                public void run() {
                    BridgeHandler handler = handlers.get(handlerName);
                    if (handler == null) {
                        return;
                    }
                    handler.handler(data, new CallBackFunction() {
                        @Override
                        public void onCallBack(final String answer) {
                            if (callbackId == null || callbackId.isEmpty()) {
                                return;
                            }
                            final String script = "javascript:window.WebViewJavascriptBridge._reply("
                                    + JSONObject.quote(callbackId) + "," + JSONObject.quote(answer == null ? "" : answer) + ");";
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    loadUrl(script);
                                }
                            });
                        }
                    });
                }
            });
        }
    }
}
