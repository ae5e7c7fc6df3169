package com.ralsalor.jsonstore.types;

import com.ralsalor.jsonstore.database.FieldType;

/**
 * Search field types as the page names them, upper-cased.
 */
public enum SearchFieldType {
	STRING, INTEGER, NUMBER, BOOLEAN;

	public FieldType getFieldType() {
		// Requires FieldType to have a constant of the same name; otherwise valueOf throws
		// IllegalArgumentException.
		return FieldType.valueOf(name());
	}
}
