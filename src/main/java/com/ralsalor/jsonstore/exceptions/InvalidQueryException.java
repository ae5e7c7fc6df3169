package com.ralsalor.jsonstore.exceptions;

/**
 * Base of InvalidQueryPartException, so it catches bad parts too.
 */
public class InvalidQueryException extends RuntimeException {
	public InvalidQueryException(String message) {
		super(message);
	}
}
