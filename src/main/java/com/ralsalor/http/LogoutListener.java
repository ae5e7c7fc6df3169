package com.ralsalor.http;

import com.ralsalor.net.http.LogoutCallback;

/**
 * The logout callback that RequestManager's callers hand in.
 */
public interface LogoutListener extends LogoutCallback {
}
