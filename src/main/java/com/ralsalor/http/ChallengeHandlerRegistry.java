package com.ralsalor.http;

import android.content.Context;

import com.ralsalor.auth.AuthorizationManager;
import com.ralsalor.net.http.challenge.ChallengeDataHandler;

import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's challenge handlers, one per realm (the challenge name the server uses).
 */
public class ChallengeHandlerRegistry {

    private static ChallengeHandlerRegistry instance;

    private final Map<String, ChallengeDataHandler> handlers = new ConcurrentHashMap<String, ChallengeDataHandler>();

    private ChallengeHandlerRegistry() {
    }

    /**
     * Each call makes a new registry, dropping all handlers registered before; the context is not
     * used.
     */
    public static synchronized void createInstance(Context context) {
        instance = new ChallengeHandlerRegistry();
    }

    /**
     * Throws until createInstance has run once.
     */
    public static synchronized ChallengeHandlerRegistry getInstance() {
        if (instance == null) {
            throw new RuntimeException("ChallengeHandlerRegistry.createInstance has not been called");
        }
        return instance;
    }

    /**
     * A handler registered later for the same realm replaces the earlier one.
     */
    public void register(ChallengeDataHandler handler) {
        handlers.put(handler.getRealm(), handler);
    }

    public ChallengeDataHandler getChallengeHandler(String realm) {
        return handlers.get(realm);
    }

    public Collection<ChallengeDataHandler> getHandlers() {
        // A live view of the map, so later registrations show through.
        return handlers.values();
    }

    /**
     * The first handler that takes over the response, or null.
     */
    public ChallengeDataHandler findHandler(HttpResponse response) {
        // ConcurrentHashMap keeps no order, so when several handlers can handle a response, which
        // one is returned is not fixed.
        for (ChallengeDataHandler handler : handlers.values()) {
            if (handler.canHandle(response)) {
                return handler;
            }
        }
        return null;
    }

    public boolean isHandled(HttpResponse response) {
        return findHandler(response) != null;
    }

    public URL getServerUrl() {
        // The URL is held by AuthorizationManager; both accessors only forward to it.
        return AuthorizationManager.getInstance().getServerUrl();
    }

    public void setServerUrl(URL url) {
        AuthorizationManager.getInstance().setServerUrl(url);
    }
}
