/*
 * Finishes the challenge flow that a ChallengeCallback starts: its fields supply the manager,
 * scope and original callback. Both outcomes first update the manager's per-scope queue and only
 * then notify the caller.
 */
package com.ralsalor.auth;

import com.ralsalor.config.ClientLogger;
import com.ralsalor.http.Callback;
import com.ralsalor.http.HttpResponse;
import com.ralsalor.http.RequestFailure;

import org.json.JSONException;

import app.bridge2.NativeBridge;

/**
 * Caches the response of the challenge request and routes the outcome to the
 * original callback.
 */
class ChallengeRetryCallback implements Callback {

	final ChallengeCallback parent;


	ChallengeRetryCallback(ChallengeCallback caller) {
		parent = caller;
	}


	@Override
	public void onFailure(RequestFailure result) {
		String tag = NativeBridge.a(10175);
		ClientLogger.enter(ChallengeRetryCallback.class.getSimpleName(), tag);
		// failRequest records the failure under the normalized scope and moves to the next queued
		// request, or resets and re-registers on a first invalid-client error.
		parent.manager.failRequest(parent.scope, result);
		//route back
		parent.callback.onFailure(result);
		ClientLogger.exit(ChallengeRetryCallback.class.getSimpleName(), tag);
	}


	@Override
	public void onSuccess(HttpResponse data) {
		String tag = NativeBridge.a(10176);
		ClientLogger.enter(ChallengeRetryCallback.class.getSimpleName(), tag);
		try {
			// If the response has no JSON body, cacheResponse throws before onSuccess is reached,
			// and the caller gets a failure built from this response instead.
			parent.manager.cacheResponse(data);
			parent.callback.onSuccess(data);
		}
		catch(JSONException e) {
			onFailure(new RequestFailure(data));
		}
		ClientLogger.exit(ChallengeRetryCallback.class.getSimpleName(), tag);
	}

}
