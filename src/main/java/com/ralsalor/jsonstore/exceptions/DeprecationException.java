package com.ralsalor.jsonstore.exceptions;

/**
 * Carries no message or cause; the type alone names it.
 */
public class DeprecationException extends RuntimeException {
}
