package app.webview;

import android.content.Context;
import android.webkit.WebView;

import app.bridge.JsBridgeHandler;

public class WebBridge {
    private JsBridgeHandler handler;

    public WebBridge(Context context, WebView webView) {
        this.handler = new JsBridgeHandler(context, webView);
    }

    public void hasValue(String params) {
        JsBridgeHandler jsBridgeHandler = this.handler;
        if (jsBridgeHandler != null) {
            jsBridgeHandler.handleHas(params);
        }
    }

    public void removeValue(String params) {
        JsBridgeHandler jsBridgeHandler = this.handler;
        if (jsBridgeHandler != null) {
            jsBridgeHandler.handleRemove(params);
        }
    }

    public void handleTokenResponse(String params) {
        JsBridgeHandler jsBridgeHandler = this.handler;
        if (jsBridgeHandler != null) {
            jsBridgeHandler.handleTokenResponse(params);
        }
    }

    public void getValue(String params) {
        JsBridgeHandler jsBridgeHandler = this.handler;
        if (jsBridgeHandler != null) {
            jsBridgeHandler.handleGet(params);
        }
    }

    public void requestToken(String params) {
        JsBridgeHandler jsBridgeHandler = this.handler;
        if (jsBridgeHandler != null) {
            jsBridgeHandler.handleToken(params);
        }
    }
}
