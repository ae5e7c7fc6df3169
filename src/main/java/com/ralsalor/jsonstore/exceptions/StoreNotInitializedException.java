package com.ralsalor.jsonstore.exceptions;

/**
 * Root of StoreNotOpenException and StoreNotReadyException, so catching it catches all three.
 */
public class StoreNotInitializedException extends RuntimeException {
	public StoreNotInitializedException() {
	}
	public StoreNotInitializedException(String message) {
		super(message);
	}
}
