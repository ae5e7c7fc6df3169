package com.ralsalor.jsonstore.exceptions;

/**
 * Unchecked, with no message or cause; only its type carries information.
 */
public class SyncException extends RuntimeException {
}
