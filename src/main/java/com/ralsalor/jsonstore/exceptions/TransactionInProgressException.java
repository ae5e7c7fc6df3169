package com.ralsalor.jsonstore.exceptions;

/**
 * Unchecked; parent of TransactionStartedException, so catching it covers both.
 */
public class TransactionInProgressException extends RuntimeException {
	public TransactionInProgressException(String message) {
		super(message);
	}
}
