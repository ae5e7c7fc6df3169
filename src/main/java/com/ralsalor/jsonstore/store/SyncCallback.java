package com.ralsalor.jsonstore.store;

/**
 * Receives the outcome of a collection's sync with the server.
 */
public interface SyncCallback {
}
