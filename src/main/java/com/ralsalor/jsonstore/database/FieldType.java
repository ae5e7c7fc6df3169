package com.ralsalor.jsonstore.database;

/**
 * Type of a search field; its text is the declared type of the field's column.
 */
public enum FieldType {
	STRING, INTEGER, NUMBER, BOOLEAN;

	/** Strings are declared TEXT: SQLite gives a STRING column numeric affinity ("007" would be kept as 7). */
	@Override
	public String toString() {
		return this == STRING ? "TEXT" : name();
	}

	static FieldType ofColumn(String declared) {
		// Reverses toString: TEXT maps back to STRING; an unknown declared type throws.
		return "TEXT".equals(declared) ? STRING : valueOf(declared);
	}
}
