package com.ralsalor.http;

import com.ralsalor.auth.NetworkError;

/**
 * Callback passed through RequestManager.registerCallback to the authorization layer.
 */
public interface ResultCallback {
	void onResult(RequestFailure result);
	void onError(NetworkError error);
}
