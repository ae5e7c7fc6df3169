package com.ralsalor.jsonstore.exceptions;

/**
 * A NoTransactionException, so its handlers catch this too.
 */
public class NotInTransactionException extends NoTransactionException {
	public NotInTransactionException(String message) {
		super(message);
	}
}
