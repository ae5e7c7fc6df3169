package com.ralsalor.jsonstore.exceptions;

/**
 * The most specific of the three; a catch of either parent also takes it.
 */
public class StoreNotReadyException extends StoreNotOpenException {
	public StoreNotReadyException() {
	}
	public StoreNotReadyException(String message) {
		super(message);
	}
}
