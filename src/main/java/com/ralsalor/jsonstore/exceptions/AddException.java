package com.ralsalor.jsonstore.exceptions;

import java.util.List;

import org.json.JSONObject;

/**
 * Carries the documents that could not be added.
 */
public class AddException extends RuntimeException {
	private final List<JSONObject> failedDocuments;

	public AddException(List<JSONObject> failedDocuments) {
		this.failedDocuments = failedDocuments;
	}

	public List<JSONObject> getFailedDocuments() {
		return failedDocuments;
	}
}
