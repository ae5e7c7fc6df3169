/*
 * Maps HTTP method names to enum constants by a case-insensitive match, and hands the request-body
 * rule to OkHttp's own method check.
 */
package com.ralsalor.net;

import com.ralsalor.config.ClientLogger;

public enum HttpMethod {

	GET("GET"),
	POST("POST"),
	PUT("PUT"),
	DELETE("DELETE"),
	HEAD("HEAD"),
	OPTIONS("OPTIONS"),
	TRACE("TRACE");
	
	private String value;
	
	HttpMethod(String value) {
		this.value = value;
	}
	
	/**
	 * Scans the constants in declaration order, so "post" returns POST; an unmatched name gives
	 * null, and a null argument throws NullPointerException from equalsIgnoreCase.
	 */
	public static HttpMethod fromValue(String value) {
		for (HttpMethod httpMethod : values()) {
			if (value.equalsIgnoreCase(httpMethod.value)) {
				return httpMethod;
			}
		}
		
		return null;
	}
	
	/**
	 * Whether a request with this method name must carry a body.
	 */
	public static boolean requiresRequestBody(String method) {
		return okhttp3.internal.http.HttpMethod.requiresRequestBody(method);
	}

	@Override
	public String toString() {
		ClientLogger.enter(HttpMethod.class.getSimpleName(), "toString");
		ClientLogger.exit(HttpMethod.class.getSimpleName(), "toString");
		return value;
	}
}
