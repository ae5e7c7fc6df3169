package com.ralsalor.jsonstore.exceptions;

/**
 * A DeleteDatabaseException, caught with the other delete failures.
 */
public class FileDeleteException extends DeleteDatabaseException {
	public FileDeleteException(String message) {
		super(message);
	}
}
