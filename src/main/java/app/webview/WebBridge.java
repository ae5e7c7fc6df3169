package app.webview;

import android.content.Context;
import android.webkit.WebView;

import app.bridge.JsBridgeHandler;

/**
 * Forwards CommandRouter's calls to JsBridgeHandler. Each method does nothing when no handler is
 * set.
 */
public class WebBridge {
    private JsBridgeHandler handler;

    public WebBridge(Context context, WebView webView) {
        this.handler = new JsBridgeHandler(context, webView);
    }

    public void hasValue(String params) {
        if (this.handler != null) {
            this.handler.handleHas(params);
        }
    }

    public void removeValue(String params) {
        if (this.handler != null) {
            this.handler.handleRemove(params);
        }
    }

    public void handleTokenResponse(String params) {
        if (this.handler != null) {
            this.handler.handleTokenResponse(params);
        }
    }

    public void getValue(String params) {
        if (this.handler != null) {
            this.handler.handleGet(params);
        }
    }

    public void requestToken(String params) {
        if (this.handler != null) {
            this.handler.handleToken(params);
        }
    }
}
