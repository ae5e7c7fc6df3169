package com.ralsalor.jsonstore.exceptions;

/**
 * Any handler of TransactionInProgressException catches this as well.
 */
public class TransactionStartedException extends TransactionInProgressException {
	public TransactionStartedException(String message) {
		super(message);
	}
}
