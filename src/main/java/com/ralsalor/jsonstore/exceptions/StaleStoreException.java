package com.ralsalor.jsonstore.exceptions;

/**
 * A DeleteDatabaseException, caught with the other delete failures.
 */
public class StaleStoreException extends DeleteDatabaseException {
	public StaleStoreException(String message) {
		super(message);
	}
}
