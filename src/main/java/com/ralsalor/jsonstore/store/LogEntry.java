package com.ralsalor.jsonstore.store;

public interface LogEntry {

	String getMessage();

	long getTimestamp();

	/**
	 * May be null; CollectionInfo always returns null.
	 */
	String getLevel();
}
