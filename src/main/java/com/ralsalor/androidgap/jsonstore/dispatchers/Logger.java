package com.ralsalor.androidgap.jsonstore.dispatchers;

import com.ralsalor.jsonstore.log.JsonStoreUtils;

/**
 * A static shortcut that sends a message and its throwable to the store's error logger.
 */
public class Logger {

	public static void error(String message, Throwable t) {
		JsonStoreUtils.getErrorLogger().error(message, t);
	}
}
