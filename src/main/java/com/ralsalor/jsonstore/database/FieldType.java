package com.ralsalor.jsonstore.database;

/**
 * Type of a search field; its name is the declared type of the field's column.
 */
public enum FieldType {
	TEXT, INTEGER, NUMBER, BOOLEAN
}
