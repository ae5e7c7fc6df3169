package com.ralsalor.jsonstore.store;

/**
 * One store file: its name, size and whether it is encrypted; as a log entry, its name at the
 * time it was listed.
 */
public class CollectionInfo implements LogEntry {

	private final String name;
	private final long size;
	private final boolean encrypted;
	/**
	 * Taken when the info is built, so entries of one listing share roughly the listing's time.
	 */
	private final long timestamp = System.currentTimeMillis();

	public CollectionInfo(String name, long size, boolean encrypted) {
		this.name = name;
		this.size = size;
		this.encrypted = encrypted;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	@Override
	public String getMessage() {
		return name;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String getLevel() {
		// There is no level, so readers of log entries must accept null here.
		return null;
	}
}
