package com.ralsalor.http;

/**
 * An encryption or decryption that failed.
 */
public class CryptoException extends Exception {

    public CryptoException(String message) {
        super(message);
    }

    /**
     * Keeps the lower-level failure as the cause for callers and logs.
     */
    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
