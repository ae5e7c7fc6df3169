package com.ralsalor.jsonstore.exceptions;

/**
 * An InvalidSearchFieldException, so its handlers catch this too.
 */
public class CollectionInitException extends InvalidSearchFieldException {
	public CollectionInitException(String message, Throwable cause) {
		super(message, cause);
	}
}
