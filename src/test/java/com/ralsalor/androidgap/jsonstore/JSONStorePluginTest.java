package com.ralsalor.androidgap.jsonstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.bea.ccbapp.PluginHarness;
import com.ralsalor.androidgap.jsonstore.security.SecureKeyStore;
import com.ralsalor.config.ClientLogger;
import com.ralsalor.fileutils.FileUtils;
import com.ralsalor.jsonstore.database.JsonStoreDatabase;
import com.ralsalor.jsonstore.store.JsonStoreManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.bridge2.NativeBridge;
import app.bridge2.aB;

/** The JSON store's jobs through Cordova's PluginManager; results read "status message" (1 = OK, 9 = ERROR). */
@RunWith(RobolectricTestRunner.class)
public class JSONStorePluginTest {

	/**
	 * The declared field types decide matching: name is compared as text and age as a number.
	 */
	private static final String OPEN = "[\"people\", {\"name\":\"string\",\"age\":\"integer\"}, {\"s8971\":\"ann\"}]";

	private static final String PEOPLE = "[\"people\"]";
	/**
	 * Ids follow the insertion order in seed, so carlos is 1 and carla is 2.
	 */
	private static final String CARLOS = "{\"s9029\":1,\"json\":{\"name\":\"carlos\",\"age\":10}}";
	private static final String CARLA = "{\"s9029\":2,\"json\":{\"name\":\"carla\",\"age\":20}}";

	private PluginHarness app;

	/** The store's singletons keep the first test's context: each test starts from none. */
	@Before
	public void start() throws Exception {
		for (Class<?> type : new Class<?>[] { JsonStoreManager.class, JsonStoreDatabase.class, SecureKeyStore.class }) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		// Starting after the reset lets the plugin's first call build the singletons against this
		// test's context.
		app = PluginHarness.start();
	}

	private String call(String action, String args) {
		PluginResult result = app.await(app.exec("JSONStorePlugin", action, args));
		return result.getStatus() + " " + result.getMessage();
	}

	private String open() {
		return call(NativeBridge.getString(8950), OPEN);
	}

	/** Opens the collection with carlos (10), carla (20) and tim (10) in it. */
	private void seed() {
		open();
		call(NativeBridge.getString(9035), "[\"people\", [{\"name\":\"carlos\",\"age\":10},{\"name\":\"carla\",\"age\":20},{\"name\":\"tim\",\"age\":10}]]");
	}

	@Test
	public void missingRequiredArgumentAnswersItsName() {
		assertEquals("9 \"s8595: s8596\"", call(aB.a(8595), "[]"));
	}

	@Test
	public void openAnswersWhetherTheCollectionWasThere() {
		// The answer is 0 when the collection was created and 1 when it already existed.
		assertEquals("1 0", open());
		assertEquals("1 1", open());
	}

	@Test
	public void addTakesOneDocumentOrMany() {
		open();
		assertEquals("1 1", call(NativeBridge.getString(9035), "[\"people\", {\"name\":\"carlos\"}]"));
		assertEquals("1 2", call(NativeBridge.getString(9035), "[\"people\", [{\"name\":\"carla\"},{\"name\":\"tim\"}]]"));
		// This second add action also answers the number of documents in its array.
		assertEquals("1 1", call(aB.a(8929), "[\"people\", [{\"name\":\"zoe\"}]]"));
		// The count is 4, from 1 + 2 + 1 adds.
		assertEquals("1 4", call(aB.a(8659), PEOPLE));
	}

	@Test
	public void findMatchesPartsOfValuesUnlessExact() {
		seed();
		// A partial match on carl finds carlos and carla, and tim is left out.
		assertEquals("1 [" + CARLOS + "," + CARLA + "]", call(aB.a(8683), "[\"people\", [{\"name\":\"carl\"}], null]"));
		// With the exact flag only whole values match, so carl finds nothing and carla finds only
		// itself.
		assertEquals("1 [" + CARLA + "]", call(aB.a(8683), "[\"people\", [{\"name\":\"carla\"},{\"name\":\"carl\"}], {\"s8688\":true}]"));
		assertEquals("1 [" + CARLA + "]", call(NativeBridge.getString(8905), "[\"people\", {\"name\":\"rla\"}]"));
		// A field outside the schema fails: one find form answers 28 and the other answers -51.
		assertEquals("9 28", call(aB.a(8683), "[\"people\", [{\"color\":\"red\"}]]"));
		assertEquals("9 -51", call(NativeBridge.getString(8905), "[\"people\", {\"color\":\"red\"}]"));
	}

	@Test
	public void stringFieldsKeepNumberLikeText() {
		open();
		call(NativeBridge.getString(9035), "[\"people\", {\"name\":\"007\"}]");
		// Because name is declared string, 007 is kept as text and its leading zeros survive.
		assertEquals("1 [{\"s9029\":1,\"json\":{\"name\":\"007\"}}]", call(NativeBridge.getString(8905), "[\"people\", {\"name\":\"007\"}]"));
	}

	@Test
	public void findByIdAnswersThatDocument() {
		seed();
		assertEquals("1 [" + CARLOS + "]", call(aB.a(8494), "[\"people\", [1]]"));
	}

	@Test
	public void countMatchesPartsOfValuesUnlessExact() {
		seed();
		assertEquals("1 2", call(aB.a(8733), "[\"people\", {\"name\":\"carl\"}]"));
		// An exact count of carl is 0, because no name equals it.
		assertEquals("1 0", call(aB.a(8733), "[\"people\", {\"name\":\"carl\"}, {\"s8738\":true}]"));
		// A null query counts every document.
		assertEquals("1 3", call(aB.a(8733), "[\"people\", null]"));
	}

	@Test
	public void removeDeletesTheMatchedDocuments() {
		seed();
		// This removes carlos and tim, the two aged 10.
		assertEquals("1 2", call(NativeBridge.getString(9022), "[\"people\", {\"age\":10}]"));
		assertEquals("1 [" + CARLA + "]", call(aB.a(8683), "[\"people\", null]"));
	}

	@Test
	public void flushMarksTheDocumentsClean() {
		seed();
		// After the flush, the _dirty column sums to 0 over every row.
		assertEquals("1 0", call(aB.a(8676), PEOPLE));
		SQLiteDatabase db = JsonStoreDatabase.getInstance().openSession().getDatabase();
		assertEquals(0, DatabaseUtils.longForQuery(db, "SELECT SUM(_dirty) FROM people", null));
	}

	@Test
	public void closedCollectionsAreNotOpen() {
		open();
		String isOpen = "[\"people\", {\"s8503\":0}]";
		// The check answers 1 while the collection is open and 0 once it is closed.
		assertEquals("1 1", call(aB.a(8500), isOpen));
		assertEquals("1 0", call(aB.a(8693), PEOPLE));
		assertEquals("1 0", call(aB.a(8500), isOpen));
		assertEquals("1 0", call(aB.a(8718), "[]"));
		// After the last action the same check fails with -50, because no store is open.
		assertEquals("9 -50", call(aB.a(8500), isOpen));
	}

	@Test
	public void listNamesTheStoreFiles() {
		open();
		// Whether a file is encrypted is told by its header against the hidden text of 3617.
		assertTrue(call(aB.a(8678), "[]").startsWith("1 [{\"s8680\":\"ann\",\"s8681\":"));
	}

	@Test
	public void destroyDeletesTheStoreFiles() {
		open();
		assertEquals("1 0", call(aB.a(8711), "[]"));
		assertEquals("1 []", call(aB.a(8678), "[]"));
	}

	/**
	 * Reset deletes the files, then stops at its last step: a RalsalorSettings write, and the SDK
	 * start could not set the settings up (their encoding name, aB 5381, is hidden).
	 */
	@Test
	public void resetDeletesTheStoreFiles() {
		open();
		// Reset of the open store ann answers 25, yet its files are already gone.
		assertEquals("9 25", call(aB.a(8660), "[\"ann\"]"));
		assertEquals("1 []", call(aB.a(8678), "[]"));
		open();
		// Reset without a name fails with s5399 and still leaves no files.
		assertEquals("9 \"s5399\"", call(aB.a(8660), "[]"));
		assertEquals("1 []", call(aB.a(8678), "[]"));
	}

	@Test
	public void rollbackDropsTheTransactionsDocuments() {
		// Before any open this action fails with -50. A second call in a row fails with -41.
		assertEquals("9 -50", call(NativeBridge.getString(8911), "[]"));
		open();
		assertEquals("1 0", call(NativeBridge.getString(8911), "[]"));
		assertEquals("9 -41", call(NativeBridge.getString(8911), "[]"));
		call(NativeBridge.getString(9035), "[\"people\", {\"name\":\"tim\",\"age\":10}]");
		assertEquals("1 1", call(aB.a(8659), "[\"people\"]"));
		// The document added after the start is dropped, so the count returns to 0.
		assertEquals("1 0", call(NativeBridge.getString(8876), "[]"));
		assertEquals("1 0", call(aB.a(8659), "[\"people\"]"));
		// With nothing left to undo, the call fails with -42, as the commit test does.
		assertEquals("9 -42", call(NativeBridge.getString(8876), "[]"));
	}

	@Test
	public void commitKeepsTheTransactionsDocuments() {
		open();
		assertEquals("9 -42", call("commitTransaction", "[]"));
		call(NativeBridge.getString(8911), "[]");
		call(NativeBridge.getString(9035), "[\"people\", {\"name\":\"tim\"}]");
		// The document added inside the transaction survives the close and reopen, so the count is
		// 1.
		assertEquals("1 0", call("commitTransaction", "[]"));
		call(aB.a(8718), "[]");
		assertEquals("1 1", open());
		assertEquals("1 1", call(aB.a(8659), PEOPLE));
	}

	@Test
	public void credentialsStopWhereTheKeyIsDerived() {
		// Before any store is open, changing credentials fails with -50. After an open it fails
		// with 24.
		assertEquals("9 -50", call(aB.a(8811), "[\"old\", \"new\", \"ann\"]"));
		assertEquals("1 0", call(aB.a(8595), "[\"ann\"]"));
		open();
		assertEquals("1 0", call(aB.a(8595), "[\"ann\"]"));
		// Keeping a key derives it in CipherUtil.deriveSecretKey, whose algorithm (NativeBridge 590) is hidden.
		String withPassword = "[\"people\", {\"name\":\"string\"}, {\"s8971\":\"ann\", \"s8973\":\"pw\"}]";
		assertEquals("9 -2", call(NativeBridge.getString(8950), withPassword));
		// Any error status is accepted here, and only the leading 9 is checked.
		assertTrue(call(NativeBridge.getString(8913), "[\"people\", \"ann\", \"key\", \"pw\", false]").startsWith("9 "));
		assertEquals("1 0", call(aB.a(8595), "[\"ann\"]"));
		assertEquals("9 24", call(aB.a(8811), "[\"old\", \"new\", \"ann\"]"));
	}

	@Test
	public void findWithTheSingleFlagAndAnArrayAnswersAnInvalidQuery() {
		open();
		// The single-result flag takes one query object, so an array is an invalid query.
		assertEquals("9 -51", call(NativeBridge.getString(8905), "[\"people\", [{\"name\":\"carl\"}], {\"s8910\":true}]"));
	}

	@Test
	public void resetOfAnotherStoreKeepsTheOpenOne() {
		open();
		call(aB.a(8660), "[\"bob\"]");
		// Resetting bob leaves ann's files in the list.
		assertTrue(call(aB.a(8678), "[]").startsWith("1 [{\"s8680\":\"ann\""));
	}

	/** At level WARN the store's warnings are written with their tag and source, and its debug lines are not. */
	@Test
	public void storeLogsKeepTheirLevelTagAndSource() throws Exception {
		ClientLogger.setLevel(ClientLogger.LogLevel.WARN);
		open();
		Field appContext = ClientLogger.class.getDeclaredField("appContext");
		appContext.setAccessible(true);
		File dir = FileUtils.getFilesDirectory((Context) appContext.get(null)).getParentFile();
		String written = "";
		// The files are written off the test thread, so they are reread every 20 ms for up to 5 s
		// until the warning text appears.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !written.contains("s3571"); Thread.sleep(20)) {
			written = "";
			for (File file : dir.listFiles()) {
				written += file.getName().contains(NativeBridge.decode(5139)) ? new String(Files.readAllBytes(file.toPath())) : "";
			}
		}
		assertTrue(written.contains("\"s3894\":\"s1771\",\"s3895\":\"s1691\""));
		// A debug line is below WARN and must be absent.
		assertFalse(written.contains("s8961ann"));
	}
}
