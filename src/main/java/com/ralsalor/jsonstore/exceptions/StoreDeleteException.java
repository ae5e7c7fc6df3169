package com.ralsalor.jsonstore.exceptions;

/**
 * A DeleteDatabaseException, caught with the other delete failures.
 */
public class StoreDeleteException extends DeleteDatabaseException {
	public StoreDeleteException(String message) {
		super(message);
	}
}
