package com.ralsalor.jsonstore.exceptions;

/**
 * An InvalidCollectionException, so its handlers catch this too.
 */
public class CollectionExistsException extends InvalidCollectionException {
	public CollectionExistsException(String message) {
		super(message);
	}
}
