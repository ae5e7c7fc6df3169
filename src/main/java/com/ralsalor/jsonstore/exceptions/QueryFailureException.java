package com.ralsalor.jsonstore.exceptions;

/**
 * A query failed; no message or cause is kept.
 */
public class QueryFailureException extends RuntimeException {
}
