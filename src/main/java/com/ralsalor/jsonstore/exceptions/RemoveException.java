package com.ralsalor.jsonstore.exceptions;

import java.util.List;

import org.json.JSONObject;

/**
 * Carries the documents that could not be removed, as it was given them.
 */
public class RemoveException extends RuntimeException {
	private final List<JSONObject> failedDocuments;

	public RemoveException(List<JSONObject> failedDocuments) {
		this.failedDocuments = failedDocuments;
	}

	public List<JSONObject> getFailedDocuments() {
		return failedDocuments;
	}
}
