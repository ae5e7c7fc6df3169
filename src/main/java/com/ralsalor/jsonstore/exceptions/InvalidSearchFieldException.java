package com.ralsalor.jsonstore.exceptions;

/**
 * Base of CollectionInitException; keeps the underlying cause.
 */
public class InvalidSearchFieldException extends RuntimeException {
	public InvalidSearchFieldException(String message, Throwable cause) {
		super(message, cause);
	}
}
