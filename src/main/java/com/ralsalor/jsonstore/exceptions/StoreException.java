package com.ralsalor.jsonstore.exceptions;

/**
 * CollectionSpec.verify throws it with the collection name as message.
 */
public class StoreException extends RuntimeException {
	public StoreException(String message) {
		super(message);
	}
	public StoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
