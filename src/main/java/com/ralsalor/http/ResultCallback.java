package com.ralsalor.http;

import com.ralsalor.auth.AuthorizationEntry;

/**
 * Callback passed through RequestManager.loadEntry to the authorization layer.
 */
public interface ResultCallback {
	void onFailure(RequestFailure failure);
	void onSuccess(AuthorizationEntry entry);
}
