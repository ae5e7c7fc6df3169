/*
 * Receives the cookies the host fetched for a URL and copies each one into both the global
 * CookieManager and the host webview's cookie manager. It then records the URL and the resulting
 * cookie header on the host. With an initialize URL it hands everything to the host's session
 * setup; otherwise it answers the plugin call with an OK result that keeps the callback open.
 */
package com.brilatia;

import android.webkit.CookieManager;

import java.io.IOException;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bridge2.NativeBridge;

class CookieFetchCallback implements NativeWebview.PageResultListener {
    final String initializeUrl;
    final CookieFetchTask owner;

    CookieFetchCallback(CookieFetchTask owner, String initializeUrl) {
        this.owner = owner;
        this.initializeUrl = initializeUrl;
    }

    public void onResult(String url, List<String> cookies) {
        // With no callback there is no one to answer, so nothing is stored at all, not even the
        // cookie domain.
        if (this.owner.callback != null) {
            try {
                JSONArray list = new JSONArray();
                // An empty list skips the loop, but the domain is still recorded and an empty
                // array is reported.
                if (cookies.size() > 0) {
                    for (int i = 0; i < cookies.size(); i++) {
                        String item = cookies.get(i);
                        list.put(cookies.get(i));
                        CookieManager.getInstance().setCookie(url, item);
                        this.owner.host.webView.getCookieManager().setCookie(url, item);
                        this.owner.host.log(NativeBridge.getString(1371) + url + NativeBridge.getString(1372) + item);
                    }
                }
                this.owner.host.cookieDomain = url;
                // This is read back from the global CookieManager after the writes, so it holds
                // the combined header for the URL, including cookies set earlier.
                this.owner.host.expectedCookie = CookieManager.getInstance().getCookie(this.owner.host.cookieDomain);
                if (this.initializeUrl != null) {
                    this.owner.host.initSession(this.initializeUrl, url, list, this.owner.callback);
                    return;
                }
                this.owner.host.log(NativeBridge.getString(1373));
                JSONObject result = new JSONObject();
                result.put(NativeBridge.getString(1374), list);
                result.put(NativeBridge.getString(1375), NativeBridge.getString(1376));
                result.put(NativeBridge.getString(1377), url);
                result.put(NativeBridge.getString(1378), true);
                PluginResult r = new PluginResult(PluginResult.Status.OK, result);
                // Keeping the callback lets later results reach the same JavaScript callback.
                r.setKeepCallback(true);
                this.owner.callback.callbackContext.sendPluginResult(r);
            } catch (JSONException e) {
                this.owner.host.log(NativeBridge.getString(1370));
                e.printStackTrace();
                this.owner.callback.callbackContext.error(NativeBridge.getString(1380));
            } catch (IOException e) {
                this.owner.host.log(NativeBridge.getString(1370));
                e.printStackTrace();
                this.owner.callback.callbackContext.error(NativeBridge.getString(1379));
            }
        }
    }
}
