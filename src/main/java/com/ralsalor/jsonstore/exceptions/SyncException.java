package com.ralsalor.jsonstore.exceptions;

public class SyncException extends RuntimeException {
	public SyncException(String message) {
		super(message);
	}
}
