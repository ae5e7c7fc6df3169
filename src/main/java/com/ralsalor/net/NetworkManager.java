/*
 * Holds one process-wide set of default headers and dispatches requests on a shared pool. send
 * merges the headers into each request through apply, then queues a RequestTask. reset clears the
 * headers and replaces the shared SecureHttpClient.
 */
package com.ralsalor.net;

import android.content.Context;

import okhttp3.Request;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.bridge2.NativeBridge;

public class NetworkManager {

	private static NetworkManager instance = new NetworkManager();
	/**
	 * Shared by every send, so at most six RequestTasks run at once and the rest wait.
	 */
	private static final ExecutorService executor = Executors
	        .newFixedThreadPool(6);
	private Map<String, String> headers = new HashMap<String, String>();

	private NetworkManager() {
	};

	public static NetworkManager getInstance() {
		return instance;
	}

	/**
	 * Replaces the SecureHttpClient unconditionally, unlike SecureHttpClient.init.
	 */
	public static synchronized void reset(Context context) {
		instance.headers.clear();
		SecureHttpClient.createInstance(context);
	}

	public void putHeader(String name, String value) {
		com.ralsalor.config.ClientLogger.enter(NetworkManager.class.getSimpleName(),
				NativeBridge.getString(599));
		headers.put(name, value);
		com.ralsalor.config.ClientLogger.exit(NetworkManager.class.getSimpleName(),
				NativeBridge.getString(599));
	}

	public Request apply(Request request) {
		com.ralsalor.config.ClientLogger.enter(NetworkManager.class.getSimpleName(),
				NativeBridge.getString(600));
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			final String value = request.header(entry.getKey());
			// addHeader appends, so a request carrying a different value for the name ends up with
			// both; each change builds a new Request.
			if (value == null || !entry.getValue().equals(value)) {
				request = request.newBuilder().addHeader(entry.getKey(), entry.getValue()).build();
			}
		}

		com.ralsalor.config.ClientLogger.exit(NetworkManager.class.getSimpleName(),
				NativeBridge.getString(600));
		return request;
	}

	/**
	 * Returns the live map, so changes made through it reach later apply calls.
	 */
	public Map<String, String> getHeaders() {

		return headers;
	}

	public void removeHeader(String name) {
		com.ralsalor.config.ClientLogger.enter(NetworkManager.class.getSimpleName(),
				NativeBridge.getString(601));
		headers.remove(name);
		com.ralsalor.config.ClientLogger.exit(NetworkManager.class.getSimpleName(),
				NativeBridge.getString(601));
	}

	public void send(ServerRequest serverRequest) {
		com.ralsalor.config.ClientLogger.enter(NetworkManager.class.getSimpleName(),
				NativeBridge.getString(602));
		// Headers are merged now, so later header changes do not affect this request.
		serverRequest.setRequest(apply(serverRequest.getRequest()));
		executor.execute(new RequestTask(serverRequest));
		com.ralsalor.config.ClientLogger.exit(NetworkManager.class.getSimpleName(),
				NativeBridge.getString(602));
	}
}
