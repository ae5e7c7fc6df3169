package com.ralsalor.jsonstore.exceptions;

/**
 * JsonStoreCollection.database() throws this, with the collection's name, once the collection is
 * closed.
 */
public class StoreNotOpenException extends StoreNotInitializedException {
	public StoreNotOpenException() {
	}
	public StoreNotOpenException(String message) {
		super(message);
	}
}
