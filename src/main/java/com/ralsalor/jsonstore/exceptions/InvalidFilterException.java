package com.ralsalor.jsonstore.exceptions;

/**
 * No message or cause; the type alone names the failure.
 */
public class InvalidFilterException extends RuntimeException {
}
