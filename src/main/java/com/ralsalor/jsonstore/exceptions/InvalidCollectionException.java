package com.ralsalor.jsonstore.exceptions;

/**
 * openCollection throws it with the collection name as message.
 */
public class InvalidCollectionException extends RuntimeException {
	public InvalidCollectionException(String message) {
		super(message);
	}
}
