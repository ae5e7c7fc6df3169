package com.ralsalor.jsonstore.exceptions;

/**
 * A file failure, described by its message only.
 */
public class FileException extends RuntimeException {
	public FileException(String message) {
		super(message);
	}
}
