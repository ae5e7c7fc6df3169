package com.ralsalor.jsonstore.exceptions;

/**
 * Unchecked; built from either a message or an underlying cause.
 */
public class TransactionFailureException extends RuntimeException {
	public TransactionFailureException(String message) {
		super(message);
	}
	public TransactionFailureException(Throwable cause) {
		super(cause);
	}
}
