package com.ralsalor.jsonstore.database;

import android.database.sqlite.SQLiteDatabase;

public class DbSession {

	private final SQLiteDatabase database;

	/**
	 * Made by openSession around the shared database; it has no close of its own.
	 */
	DbSession(SQLiteDatabase database) {
		this.database = database;
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}
}
