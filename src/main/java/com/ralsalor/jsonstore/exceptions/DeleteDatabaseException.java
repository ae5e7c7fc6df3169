package com.ralsalor.jsonstore.exceptions;

/**
 * Base of the file, stale and store delete failures.
 */
public class DeleteDatabaseException extends RuntimeException {
	public DeleteDatabaseException(String message) {
		super(message);
	}
}
