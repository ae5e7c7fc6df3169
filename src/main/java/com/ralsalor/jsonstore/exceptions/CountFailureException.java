package com.ralsalor.jsonstore.exceptions;

/**
 * A count failed; no message or cause is kept.
 */
public class CountFailureException extends RuntimeException {
}
