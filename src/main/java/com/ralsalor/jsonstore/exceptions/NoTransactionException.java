package com.ralsalor.jsonstore.exceptions;

/**
 * Base of NotInTransactionException, so it catches that too.
 */
public class NoTransactionException extends RuntimeException {
	public NoTransactionException(String message) {
		super(message);
	}
}
