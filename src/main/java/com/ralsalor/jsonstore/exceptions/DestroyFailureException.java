package com.ralsalor.jsonstore.exceptions;

/**
 * Base of DatabaseException; catching it catches database failures too.
 */
public class DestroyFailureException extends RuntimeException {
	public DestroyFailureException(String message) {
		super(message);
	}
	public DestroyFailureException(String message, Throwable cause) {
		super(message, cause);
	}
}
