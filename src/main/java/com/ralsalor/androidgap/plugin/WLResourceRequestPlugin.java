/*
 * Performs HTTP requests for the web layer and returns the response or failure as JSON. execute
 * accepts one decoded action, queues a RequestTask on Cordova's thread pool and returns true at
 * once. The task builds an HttpRequest from the configuration object and sends it. Its
 * ResponseCallback then converts the outcome with toJson or toJsonWithRequestInfo and completes
 * the same CallbackContext. Configuration errors reach that context as a plain error string rather
 * than a JSON object.
 */
package com.ralsalor.androidgap.plugin;

import com.ralsalor.config.ClientLogger;
import com.ralsalor.http.Callback;
import com.ralsalor.http.HttpRequest;
import com.ralsalor.http.HttpResponse;
import com.ralsalor.http.RequestFailure;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static app.bridge2.NativeBridge.decode;

public class WLResourceRequestPlugin extends CordovaPlugin {
	static final ClientLogger logger = ClientLogger.getInstance(WLResourceRequestPlugin.class.getName());

	@SuppressWarnings("unchecked")
    final JSONObject toJsonWithRequestInfo(RequestFailure failure) throws JSONException {
		JSONObject json = toJson(failure);
		json.put(decode(5892), failure.getRequestUrl());
		json.put(decode(5893), failure.getRequestMethod());
		return json;
	}

	@SuppressWarnings("unchecked")
    final JSONObject toJson(HttpResponse response) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(decode(5894), response.getStatusCode());
		json.put(decode(5895), response.getMessage());
        json.put(decode(5896), response.getBody());
		if (response.getJson() != null) {
			json.put(decode(5897), response.getJson());
		}
		Map<String, List<String>> responseHeaders = response.getHeaders();
		JSONObject jsonHeader = new JSONObject();
		for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
			// headers whose lowercased name contains the filtered marker are left out
			if(!(header.getKey().toLowerCase().contains(decode(5898)))){
				jsonHeader.put(header.getKey(), joinValues(decode(5899), header.getValue()));
			}
		}
		json.put(decode(5900), jsonHeader);
		return json;
	}

	/**
	 * The separator goes only between elements: ["a","b","c"] with ", " gives "a, b, c"; a single
	 * value comes back unchanged and an empty list gives "".
	 */
	public static String joinValues(String separator, List<String> values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			sb.append(values.get(i));
			if (i != values.size() - 1) {
				sb.append(separator);
			}
		}
		return sb.toString();
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		logger.logDebug(decode(5901) + action);
		// Any other action returns false so Cordova treats it as unknown; for this one, true means
		// only that the request was queued, because the result arrives later through
		// callbackContext.
		if (action.equals(decode(5902))) {
			cordova.getThreadPool().execute(new RequestTask(this, args, callbackContext));
			return true;
		}
		return false;
	}

	/**
	 * Holds the plugin, the raw arguments and the callback context so that both the background run
	 * and the later response callback can reach all three.
	 */
	static class RequestTask implements Runnable {
		final WLResourceRequestPlugin plugin;
		final JSONArray args;
		final CallbackContext callbackContext;

		RequestTask(WLResourceRequestPlugin plugin, JSONArray args, CallbackContext callbackContext) {
			this.plugin = plugin;
			this.args = args;
			this.callbackContext = callbackContext;
		}

		@Override
		public void run() {
            // Keys into the configuration object; each optional key is read only when isNull
            // reports it present and non-null.
            final String TIMEOUT = decode(4512);
            final String PARAMETERS = decode(4513);
            final String HEADERS = decode(4514);
            final String SCOPE = decode(4515);
            final String BODY = decode(4516);

			JSONObject configuration;
			URI uri;
			HttpRequest request;
			try {
				// The configuration is args[0]; its URL and method entries are required, and a
				// missing one or a malformed URI ends in the catch below.
				configuration = args.getJSONObject(0);
				uri = new URI(configuration.getString(decode(4517)));
				String method = configuration.getString(decode(4518)); 
				// A scope, when given, selects the three-argument HttpRequest constructor.
				if (!configuration.isNull(SCOPE)) {
					String scope = configuration.getString(SCOPE);
					request = new HttpRequest(uri, method, scope); 
			    } else {
					request = new HttpRequest(uri, method);
				}
                // Entries from HEADERS go through addHeader before the PARAMETERS entries are
                // applied with setQueryParameter.
                if (!configuration.isNull(HEADERS)) {
                    JSONObject headers = configuration.getJSONObject(HEADERS);
                    for (Iterator<String> iterator = headers.keys(); iterator.hasNext();) {
                        String key = iterator.next();
                        request.addHeader(key, headers.getString(key));
                    }
                }
				if (!configuration.isNull(PARAMETERS)) {
					JSONObject parameters = configuration.getJSONObject(PARAMETERS);
					for (Iterator<String> iterator = parameters.keys(); iterator.hasNext();) {
						String key = iterator.next();
						request.setQueryParameter(key, parameters.getString(key));
					}
				}
				// getInt needs a value coercible to int; otherwise a JSONException skips the send
				// and goes to the catch.
				if (!configuration.isNull(TIMEOUT)) {
					request.setTimeout(configuration.getInt(TIMEOUT));
				}

				// Each task gets its own callback, so a response completes only this task's
				// context.
				Callback callback = new ResponseCallback(this);

	            // A non-empty body goes through post, any other through get; both keep the method.
	            if (!configuration.isNull(BODY) && !configuration.getString(BODY).isEmpty())
	                request.post(configuration.getString(BODY), callback);
				else
	                request.get(callback);
			} catch (URISyntaxException | JSONException e) {
				// Only JSON and URI errors land here; the context receives a fixed decoded message
				// rather than a JSON object.
				logger.logErrorWithThrowable(decode(4519), e);
				callbackContext.error(decode(4520));
			}
		}

		/**
		 * Turns the asynchronous outcome of the request into a single success or error call on the
		 * task's context.
		 */
		static class ResponseCallback implements Callback {
			final RequestTask requestTask;

			ResponseCallback(RequestTask requestTask) {
				this.requestTask = requestTask;
			}

			@Override
			public void onFailure(RequestFailure httpRequestFailure) {
				logger.logDebug(decode(7031));
				try {
					// Failure JSON carries the request URL and method on top of the usual response
					// fields.
					requestTask.callbackContext.error(requestTask.plugin.toJsonWithRequestInfo(httpRequestFailure));
				} catch (JSONException e) {
					logger.logErrorWithThrowable(decode(7032), e);
					// If the failure JSON cannot be built, the context still receives a plain
					// error string, so it is completed either way.
					requestTask.callbackContext.error(decode(7033));
				}			
			}

			@Override
			public void onSuccess(HttpResponse httpResponse) {
				logger.logDebug(decode(7034));
				try {
					requestTask.callbackContext.success(requestTask.plugin.toJson(httpResponse));
				} catch (JSONException e) {
					logger.logErrorWithThrowable(decode(7035), e);
					// A success whose JSON cannot be built is reported as an error, never as a
					// partial success.
					requestTask.callbackContext.error(decode(7036));
				}			
			}
		}
	}
}
