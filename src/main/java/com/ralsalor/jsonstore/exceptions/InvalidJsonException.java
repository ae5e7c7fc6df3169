package com.ralsalor.jsonstore.exceptions;

/**
 * Bad JSON; keeps the underlying parse failure as cause.
 */
public class InvalidJsonException extends RuntimeException {
	public InvalidJsonException(String message, Throwable cause) {
		super(message, cause);
	}
}
