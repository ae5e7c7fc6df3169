package com.ralsalor.jsonstore.exceptions;

/**
 * Closing all failed; no message or cause is kept.
 */
public class CloseAllFailureException extends RuntimeException {
}
