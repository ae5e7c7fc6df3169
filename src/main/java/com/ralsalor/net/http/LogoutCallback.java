package com.ralsalor.net.http;

import com.ralsalor.http.RequestFailure;

/**
 * The outcome of a logout.
 */
public interface LogoutCallback {

    void onLogout();

    /**
     * Called instead of onLogout when the logout fails.
     */
    void onFailure(RequestFailure failure);
}
