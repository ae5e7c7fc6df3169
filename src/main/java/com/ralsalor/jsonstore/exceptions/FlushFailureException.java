package com.ralsalor.jsonstore.exceptions;

/**
 * A flush failed; no message or cause is kept.
 */
public class FlushFailureException extends RuntimeException {
}
