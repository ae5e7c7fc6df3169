package com.ralsalor.jsonstore.exceptions;

/**
 * The failure is told by a numeric code, not a message.
 */
public class DocumentException extends RuntimeException {
	private final int errorCode;

	public DocumentException(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
