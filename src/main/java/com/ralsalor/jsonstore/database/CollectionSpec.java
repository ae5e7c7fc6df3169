package com.ralsalor.jsonstore.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralsalor.jsonstore.exceptions.StoreException;
import com.ralsalor.jsonstore.store.SyncMode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A collection's table: the id, the document's JSON, its dirty mark, then one column per search
 * field, declared with the field's type.
 */
public class CollectionSpec {

	private final String name;
	private final Map<String, FieldType> fields;
	private boolean valid = true;

	public CollectionSpec(String name, Map<String, FieldType> fields, SyncMode mode) {
		this.name = name;
		this.fields = fields;
	}

	public static String quote(String identifier) {
		// Double quotes let names with spaces or SQL keywords be used as identifiers.
		return '"' + identifier + '"';
	}

	/** The stored definition of the table, or null when there is none. */
	static CollectionSpec read(SQLiteDatabase db, String name) {
		Map<String, FieldType> fields = new LinkedHashMap<String, FieldType>();
		CollectionSpec spec = new CollectionSpec(name, fields, null);
		Cursor c = db.rawQuery("PRAGMA table_info(" + quote(name) + ")", null);
		try {
			if (c.getCount() == 0) {
				return null;
			}
			while (c.moveToNext()) {
				if (c.getInt(0) == 1) {
					spec.valid = "_json".equals(c.getString(1));
				} else if (c.getInt(0) > 2) {
					fields.put(c.getString(1), FieldType.ofColumn(c.getString(2)));
				}
			}
		} finally {
			c.close();
		}
		return spec;
	}

	String createSql() {
		// The first three columns must stay in this order, as read relies on their positions.
		StringBuilder sql = new StringBuilder("CREATE TABLE " + quote(name) + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _json TEXT, _dirty INTEGER");
		for (Map.Entry<String, FieldType> field : fields.entrySet()) {
			sql.append(", ").append(quote(field.getKey())).append(' ').append(field.getValue());
		}
		return sql.append(')').toString();
	}

	public String getName() {
		return name;
	}

	public Map<String, FieldType> getFields() {
		return fields;
	}

	/** True when the stored table of that name has one of these fields with another type or not at all. */
	public boolean hasConflict(String name, CollectionSpec spec, Context context) {
		// The name parameter, not spec's own name, picks the stored table.
		CollectionSpec stored = JsonStoreDatabase.getInstance().read(context, name);
		if (stored != null) {
			for (Map.Entry<String, FieldType> field : spec.fields.entrySet()) {
				// A field missing from the stored table reads as null and so counts as a conflict.
				if (field.getValue() != stored.fields.get(field.getKey())) {
					return true;
				}
			}
		}
		return false;
	}

	public void verify() {
		if (!valid) {
			// Thrown when the table's second column is not _json.
			throw new StoreException(name);
		}
	}
}
