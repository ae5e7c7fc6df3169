package com.ralsalor.jsonstore.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralsalor.androidgap.jsonstore.security.SecureKeyStore;
import com.ralsalor.jsonstore.exceptions.InvalidCollectionException;
import com.ralsalor.jsonstore.exceptions.StoreNotReadyException;
import com.ralsalor.jsonstore.store.SyncMode;

import java.io.File;

import app.bridge2.NativeBridge;

/**
 * The store of the current user: one SQLite file in the store folder, named after the user.
 * It runs on android.database.sqlite, as the encrypted engine's native library cannot load here:
 * setKey unlocks the user's key, so a wrong password fails there, and the file itself stays
 * unencrypted, so the key is not kept.
 */
public class JsonStoreDatabase {

	/**
	 * Made lazily under the class lock, one per process.
	 */
	private static JsonStoreDatabase instance;

	private String username;
	private File file;
	private SQLiteDatabase database;

	public static synchronized JsonStoreDatabase getInstance() {
		if (instance == null) {
			instance = new JsonStoreDatabase();
		}
		return instance;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * Only unlocks the key, so a wrong password throws here; the database is not opened with it.
	 */
	public void setKey(Context context, String password, String user) throws Exception {
		SecureKeyStore.getInstance(context).unlockKey(password, user);
	}

	private static File folder(Context context) {
		return context.getDatabasePath(NativeBridge.a(3572));
	}

	private SQLiteDatabase open(Context context) {
		if (database == null) {
			// The file name is fixed at first open; a null username gives a "null" prefix, and a
			// later username waits for close.
			file = new File(folder(context), username + NativeBridge.a(3616));
			database = SQLiteDatabase.openOrCreateDatabase(file, null);
		}
		return database;
	}

	CollectionSpec read(Context context, String name) {
		return CollectionSpec.read(open(context), name);
	}

	/** Creates the collection's table unless it is there (with reInit, it is made anew); true when created. */
	public boolean createCollection(Context context, CollectionSpec spec, boolean reInit, SyncMode mode) {
		String name = spec.getName();
		// reInit drops the table first, so all its documents are lost.
		if (reInit) {
			open(context).execSQL("DROP TABLE IF EXISTS " + CollectionSpec.quote(name));
		}
		if (read(context, name) != null) {
			return false;
		}
		// database is open here, since read above went through open.
		database.execSQL(spec.createSql());
		return true;
	}

	public CollectionSpec openCollection(String name) {
		// Needs an earlier open through createCollection; otherwise StoreNotReadyException.
		CollectionSpec spec = CollectionSpec.read(openSession().getDatabase(), name);
		if (spec == null) {
			throw new InvalidCollectionException(name);
		}
		return spec;
	}

	public boolean isReady() {
		return database != null && database.isOpen();
	}

	public DbSession openSession() {
		if (!isReady()) {
			throw new StoreNotReadyException();
		}
		return new DbSession(database);
	}

	/**
	 * A second call finds database null and does nothing.
	 */
	public void close() {
		if (database != null) {
			database.close();
		}
		database = null;
	}

	/** Forgets the user, so that another user may open the store. */
	public void unlock() {
		// Leaves the database open; close must still be called.
		username = null;
	}

	public void deleteDatabase() {
		// Deletes only the file opened last; file keeps its value after close.
		if (file != null) {
			SQLiteDatabase.deleteDatabase(file);
		}
	}

	public void prepare(Context context) {
		// An existing folder is fine; the result of mkdirs is not checked.
		folder(context).mkdirs();
	}

	/** The store has one layout only: nothing to migrate. */
	public void migrate(Context context) {
	}

	/** Deletes every file in the store folder; answers how many could not be deleted. */
	public int dropAll(Context context) {
		// Counts failures instead of throwing; a missing folder gives 0.
		int left = 0;
		File[] files = folder(context).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			left += files[i].delete() ? 0 : 1;
		}
		return left;
	}
}
