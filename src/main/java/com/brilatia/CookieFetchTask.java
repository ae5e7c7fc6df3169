/*
 * Starts a cookie fetch for a plugin call. Argument 0 is the URL to fetch and the optional
 * argument 1 is an initialize URL. The host's fetchCookies reports back through a
 * CookieFetchCallback, which finishes the call.
 */
package com.brilatia;

import java.io.IOException;
import java.net.URL;

import app.bridge2.NativeBridge;

class CookieFetchTask implements Runnable {
    final NativeWebview.PluginCall callback;
    final NativeWebview host;

    CookieFetchTask(NativeWebview host, NativeWebview.PluginCall callback) {
        this.host = host;
        this.callback = callback;
    }

    public void run() {
        if (this.callback != null) {
            try {
                // A missing argument makes getString throw JSONException, which lands in the
                // general catch below.
                String sourceUrl = this.callback.data.getString(0);
                // A malformed URL throws MalformedURLException, an IOException, so it gets the I/O
                // error reply rather than the general one.
                URL targetUrl = new URL(sourceUrl);
                String initUrl = null;
                if (this.callback.data.length() > 1) {
                    initUrl = this.callback.data.getString(1);
                }
                this.host.log(NativeBridge.getString(613) + sourceUrl);
                this.host.fetchCookies(targetUrl, new CookieFetchCallback(this, initUrl));
                return;
            } catch (IOException e) {
                this.host.log(NativeBridge.getString(615));
                e.printStackTrace();
                this.callback.callbackContext.error(NativeBridge.getString(616));
                return;
            } catch (Exception e) {
                e.printStackTrace();
                this.callback.callbackContext.error(NativeBridge.getString(614));
                return;
            }
        }
        return;
    }
}
