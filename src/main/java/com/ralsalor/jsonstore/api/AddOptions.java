package com.ralsalor.jsonstore.api;

/**
 * No settings of its own; the store options apply as they are.
 */
public class AddOptions extends com.ralsalor.jsonstore.store.StoreOptions {
}
