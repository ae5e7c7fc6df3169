/*
 * Checks that a URL is reachable over a TLS context trusting only bundled certificates, then loads
 * it on the UI thread. run builds that context, passes it to NativeWebview.testConnection, and
 * posts ShowResultTask when the result is null or empty or LoadUrlTask otherwise. Both posted
 * tasks read this task's fields.
 */
package com.brilatia;

import android.text.TextUtils;
import android.webkit.WebView;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import app.bridge2.NativeBridge;

class UrlLoadTask implements Runnable {
    final NativeWebview.PluginCall callback;
    final NativeWebview host;
    /**
     * When true, param is sent as the POST body; otherwise the load ignores it.
     */
    final boolean isPost;
    final String param;
    final WebView targetView;
    final String url;

    UrlLoadTask(NativeWebview host, String url, String param, NativeWebview.PluginCall callback, boolean isPost, WebView targetView) {
        this.host = host;
        this.url = url;
        this.param = param;
        this.callback = callback;
        this.isPost = isPost;
        this.targetView = targetView;
    }

    public void run() {
        String request = this.url + NativeBridge.getString(815) + this.param;
        try {
            // Certificate asset names for the pinned trust store
            List<String> certificateAssets = new ArrayList();
            certificateAssets.add(NativeBridge.getString(816));
            certificateAssets.add(NativeBridge.getString(817));
            certificateAssets.add(NativeBridge.getString(818));
            certificateAssets.add(NativeBridge.getString(819));
            certificateAssets.add(NativeBridge.getString(820));
            certificateAssets.add(NativeBridge.getString(821));
            certificateAssets.add(NativeBridge.getString(814));
            certificateAssets.add(NativeBridge.getString(814));
            certificateAssets.add(NativeBridge.getString(822));
            certificateAssets.add(NativeBridge.getString(823));
            // The trust store is rebuilt from the assets on every run.
            if (TextUtils.isEmpty(NativeWebview.testConnection(this.url, SslCertificateHelper.create(this.host.activity, certificateAssets).getSslContext()))) {
                this.host.activity.runOnUiThread(new ShowResultTask(this));
            } else {
                this.host.activity.runOnUiThread(new LoadUrlTask(this));
            }
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
