package com.ralsalor.jsonstore.exceptions;

/**
 * An EncryptionFailedException, so its handlers catch this too.
 */
public class SecureStoreException extends EncryptionFailedException {
	public SecureStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
