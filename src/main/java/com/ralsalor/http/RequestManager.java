package com.ralsalor.http;

import java.net.URL;

import org.json.JSONObject;

import app.bridge2.NativeBridge;
import com.ralsalor.auth.AuthorizationManager;
import com.ralsalor.config.ClientLogger;

/**
 * Singleton facade that forwards each call to AuthorizationManager, with trace and entry logs
 * around it.
 */
public class RequestManager {
    private static RequestManager instance = new RequestManager();
    private RequestManager() {}

    /**
     * The instance is created eagerly at class load, so the synchronization only guards the read.
     */
    public static synchronized RequestManager getInstance() {
        return instance;
    }

    public URL getServerUrl() {
        ClientLogger.enter(RequestManager.class.getSimpleName(), NativeBridge.getString(748));
        ClientLogger.exit(RequestManager.class.getSimpleName(), NativeBridge.getString(748));
        return AuthorizationManager.getInstance().getServerUrl();
    }

    /**
     * Despite its name, this starts a login through AuthorizationManager.
     */
    public void sendRequest(String text, JSONObject data, LifecycleListener vc) {
        ClientLogger.enter(RequestManager.class.getSimpleName(), NativeBridge.getString(749));
        AuthorizationManager.getInstance().login(text, data, vc);
        ClientLogger.exit(RequestManager.class.getSimpleName(), NativeBridge.getString(749));
    }

    /**
     * Despite its name, this starts a logout and does not register a listener.
     */
    public void addListener(String text, LogoutListener jc) {
        ClientLogger.enter(RequestManager.class.getSimpleName(), NativeBridge.getString(750));
        AuthorizationManager.getInstance().logout(text, jc);
        ClientLogger.exit(RequestManager.class.getSimpleName(), NativeBridge.getString(750));
    }

    /**
     * Forwards to AuthorizationManager.loadEntry, which gets the callback.
     */
    public void registerCallback(String text, ResultCallback previewService) {
        ClientLogger.enter(RequestManager.class.getSimpleName(), NativeBridge.getString(751));
        AuthorizationManager.getInstance().loadEntry(text, previewService);
        ClientLogger.exit(RequestManager.class.getSimpleName(), NativeBridge.getString(751));
    }

    public void setServerUrl(URL text) {
        ClientLogger.enter(RequestManager.class.getSimpleName(), NativeBridge.getString(752));
        AuthorizationManager.getInstance().setServerUrl(text);
        ClientLogger.exit(RequestManager.class.getSimpleName(), NativeBridge.getString(752));
    }

    /**
     * The value is passed as seconds, unlike the millisecond timeouts used in RequestTask.
     */
    public void setTimeout(int text) {
        ClientLogger.enter(RequestManager.class.getSimpleName(), NativeBridge.getString(753));
        AuthorizationManager.getInstance().setTimeoutSeconds(text);
        ClientLogger.exit(RequestManager.class.getSimpleName(), NativeBridge.getString(753));
    }
}
