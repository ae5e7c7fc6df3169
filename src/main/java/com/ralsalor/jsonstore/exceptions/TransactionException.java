package com.ralsalor.jsonstore.exceptions;

/**
 * A TransactionFailureException, so handlers of that type also catch this one.
 */
public class TransactionException extends TransactionFailureException {
	public TransactionException(String message) {
		super(message);
	}
	public TransactionException(Throwable cause) {
		super(cause);
	}
}
