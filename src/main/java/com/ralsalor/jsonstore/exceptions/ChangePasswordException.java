package com.ralsalor.jsonstore.exceptions;

/**
 * Wraps the failure of a password change as its cause.
 */
public class ChangePasswordException extends RuntimeException {
	public ChangePasswordException(Throwable cause) {
		super(cause);
	}
}
