package com.ralsalor.net.support;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * The app's cookie jar for the shared HTTP client: cookies the server sets are kept for the
 * app's lifetime and sent back on matching requests.
 */
public final class ClientSupport implements CookieJar {

    private static ClientSupport instance;
    private final List<Cookie> cookies = new ArrayList<Cookie>();

    private ClientSupport() {
    }

    /**
     * The context is not used; every caller gets the one jar for the whole process.
     */
    public static synchronized ClientSupport fromContext(Context context) {
        if (instance == null) {
            instance = new ClientSupport();
        }
        return instance;
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> received) {
        for (Cookie cookie : received) {
            // A new cookie replaces any stored one with the same name, domain and path. A cookie
            // that has already expired still replaces the old one, and the next load removes it.
            for (int i = cookies.size() - 1; i >= 0; i--) {
                Cookie old = cookies.get(i);
                if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain()) && old.path().equals(cookie.path())) {
                    cookies.remove(i);
                }
            }
            cookies.add(cookie);
        }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> matching = new ArrayList<Cookie>();
        // Walking backwards lets expired cookies be removed without skipping entries. As a result
        // the returned list is newest first.
        for (int i = cookies.size() - 1; i >= 0; i--) {
            Cookie cookie = cookies.get(i);
            if (cookie.expiresAt() < System.currentTimeMillis()) {
                cookies.remove(i);
            } else if (cookie.matches(url)) {
                matching.add(cookie);
            }
        }
        return matching;
    }
}
