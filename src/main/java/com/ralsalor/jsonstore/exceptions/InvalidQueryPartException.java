package com.ralsalor.jsonstore.exceptions;

/**
 * An InvalidQueryException narrowed to a single query part.
 */
public class InvalidQueryPartException extends InvalidQueryException {
	public InvalidQueryPartException(String message) {
		super(message);
	}
}
