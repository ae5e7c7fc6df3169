package com.ralsalor.jsonstore.store;

import android.database.sqlite.SQLiteDatabase;

import com.ralsalor.jsonstore.database.CollectionSpec;
import com.ralsalor.jsonstore.database.FieldType;
import com.ralsalor.jsonstore.database.JsonStoreDatabase;
import com.ralsalor.jsonstore.exceptions.StoreNotOpenException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named collection of JSON documents with its search fields, open between initialize and close.
 */
public class JsonStoreCollection {

	private final String name;
	private final Map<String, FieldType> schema = new LinkedHashMap<String, FieldType>();
	private boolean open;
	private boolean alreadyOpen;

	public JsonStoreCollection(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Map<String, FieldType> getSchema() {
		return schema;
	}

	public void initialize(JsonStoreManager manager, CollectionSpec spec, boolean doInit, SyncMode mode,
			SyncCallback callback, String tag) {
		// doInit means the table is new. Otherwise it already existed, and wasAlreadyOpen reports
		// that.
		alreadyOpen = !doInit;
		open = true;
	}

	/** True when the collection's table was there before it was opened. */
	public boolean wasAlreadyOpen() {
		return alreadyOpen;
	}

	public void addField(String field, FieldType type) {
		// The column is added only when the table lacks it, so a known field runs no second ALTER.
		// The schema entry is updated either way.
		if (!JsonStoreDatabase.getInstance().openCollection(name).getFields().containsKey(field)) {
			database().execSQL("ALTER TABLE " + CollectionSpec.quote(name) + " ADD COLUMN "
					+ CollectionSpec.quote(field) + " " + type);
		}
		schema.put(field, type);
	}

	public void resetDirty() {
		database().execSQL("UPDATE " + CollectionSpec.quote(name) + " SET _dirty = 0");
	}

	public void release(String name) {
		open = false;
	}

	public void close() {
		open = false;
	}

	public boolean isOpen(int transaction) {
		return open;
	}

	protected SQLiteDatabase database() {
		// Every SQL access passes through here, so a closed collection throws before the database
		// is touched.
		if (!open) {
			throw new StoreNotOpenException(name);
		}
		return JsonStoreDatabase.getInstance().openSession().getDatabase();
	}
}
