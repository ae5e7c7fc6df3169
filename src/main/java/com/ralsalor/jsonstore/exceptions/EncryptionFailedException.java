package com.ralsalor.jsonstore.exceptions;

/**
 * Base of SecureStoreException; always built with message and cause.
 */
public class EncryptionFailedException extends RuntimeException {
	public EncryptionFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
