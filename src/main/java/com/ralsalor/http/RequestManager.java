/*
 * Thin facade that forwards server URL, timeout, login, logout and entry-loading calls to the
 * AuthorizationManager singleton. Each call is wrapped in ClientLogger enter and exit calls keyed
 * by this class's simple name and a per-method label. It keeps no state beyond its single
 * instance, so all configuration lives in AuthorizationManager.
 */
package com.ralsalor.http;

import java.net.URL;

import org.json.JSONObject;

import app.bridge2.NativeBridge;
import com.ralsalor.auth.AuthorizationManager;
import com.ralsalor.config.ClientLogger;

public class RequestManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null. The private
     * constructor below stops any other instance from being made.
     */
    private static RequestManager instance = new RequestManager();
    private RequestManager() {}

    public static synchronized RequestManager getInstance() {
        return instance;
    }

    public URL getServerUrl() {
        ClientLogger.enter(RequestManager.class.getSimpleName(), NativeBridge.getString(748));
        ClientLogger.exit(RequestManager.class.getSimpleName(), NativeBridge.getString(748));
        // The exit log is written before this lookup runs, so it appears even if
        // AuthorizationManager throws here.
        return AuthorizationManager.getInstance().getServerUrl();
    }

    /**
     * Starts a login through AuthorizationManager.
     */
    public void login(String realm, JSONObject data, LifecycleListener listener) {
        ClientLogger.enter(RequestManager.class.getSimpleName(), NativeBridge.getString(749));
        AuthorizationManager.getInstance().login(realm, data, listener);
        ClientLogger.exit(RequestManager.class.getSimpleName(), NativeBridge.getString(749));
    }

    /**
     * Starts a logout; the listener hears its outcome.
     */
    public void logout(String scope, LogoutListener listener) {
        ClientLogger.enter(RequestManager.class.getSimpleName(), NativeBridge.getString(750));
        AuthorizationManager.getInstance().logout(scope, listener);
        ClientLogger.exit(RequestManager.class.getSimpleName(), NativeBridge.getString(750));
    }

    /**
     * The callback is passed straight through: this class never calls onSuccess or onFailure
     * itself.
     */
    public void loadEntry(String scope, ResultCallback callback) {
        ClientLogger.enter(RequestManager.class.getSimpleName(), NativeBridge.getString(751));
        AuthorizationManager.getInstance().loadEntry(scope, callback);
        ClientLogger.exit(RequestManager.class.getSimpleName(), NativeBridge.getString(751));
    }

    public void setServerUrl(URL url) {
        ClientLogger.enter(RequestManager.class.getSimpleName(), NativeBridge.getString(752));
        AuthorizationManager.getInstance().setServerUrl(url);
        ClientLogger.exit(RequestManager.class.getSimpleName(), NativeBridge.getString(752));
    }

    public void setTimeout(int seconds) {
        ClientLogger.enter(RequestManager.class.getSimpleName(), NativeBridge.getString(753));
        // The value is forwarded unchanged and with no range check, so zero or negative seconds
        // reach AuthorizationManager as given.
        AuthorizationManager.getInstance().setTimeoutSeconds(seconds);
        ClientLogger.exit(RequestManager.class.getSimpleName(), NativeBridge.getString(753));
    }
}
