package com.ralsalor.jsonstore.exceptions;

/**
 * A DestroyFailureException, so its handlers catch this too.
 */
public class DatabaseException extends DestroyFailureException {
	public DatabaseException(String message) {
		super(message);
	}
	public DatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
