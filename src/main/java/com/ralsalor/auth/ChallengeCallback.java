package com.ralsalor.auth;

import com.ralsalor.config.ClientLogger;
import com.ralsalor.http.Callback;
import com.ralsalor.http.HttpResponse;
import com.ralsalor.http.RequestFailure;

import app.bridge2.NativeBridge;

/**
 * Resolves the challenge of an authorization response and passes the outcome
 * on to the original callback.
 */
class ChallengeCallback implements Callback {

	/**
	 * The manager that records failures and caches responses for this scope.
	 */
	final AuthorizationManager manager;
	final Callback callback;
	final String scope;

	ChallengeCallback(AuthorizationManager manager, String scope, Callback listener) {
		this.manager = manager;
		this.scope = scope;
		callback = listener;
	}


	@Override
	public void onFailure(RequestFailure result) {
		String tag = NativeBridge.a(2875);
		ClientLogger.enter(ChallengeCallback.class.getSimpleName(), tag);
		// The scope's failure is recorded in the manager first. Only then does the original
		// callback hear of it.
		manager.failRequest(scope, result);
		// route the failure back to the original callback
		callback.onFailure(result);
		ClientLogger.exit(ChallengeCallback.class.getSimpleName(), tag);
	}


	@Override
	public void onSuccess(HttpResponse data) {
		String tag = NativeBridge.a(2876);
		ClientLogger.enter(ChallengeCallback.class.getSimpleName(), tag);
		// The challenge in the response is resolved, and its result flows through
		// ChallengeRetryCallback back to this callback.
		manager.resolveRegistration(scope, data, new ChallengeRetryCallback(this));
		ClientLogger.exit(ChallengeCallback.class.getSimpleName(), tag);
	}

}
