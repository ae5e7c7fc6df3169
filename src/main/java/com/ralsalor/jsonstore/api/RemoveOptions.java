package com.ralsalor.jsonstore.api;

/**
 * No settings of its own; the store options apply as they are.
 */
public class RemoveOptions extends com.ralsalor.jsonstore.store.StoreOptions {
}
