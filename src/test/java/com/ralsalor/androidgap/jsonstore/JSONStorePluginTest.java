package com.ralsalor.androidgap.jsonstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bea.ccbapp.PluginHarness;
import com.ralsalor.androidgap.jsonstore.security.SecureKeyStore;
import com.ralsalor.jsonstore.database.JsonStoreDatabase;
import com.ralsalor.jsonstore.store.JsonStoreManager;

import java.lang.reflect.Field;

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

	private static final String OPEN = "[\"people\", {\"name\":\"string\",\"age\":\"integer\"}, {\"s8971\":\"ann\"}]";

	private PluginHarness app;

	/** The store's singletons keep the first test's context: each test starts from none. */
	@Before
	public void start() throws Exception {
		for (Class<?> type : new Class<?>[] { JsonStoreManager.class, JsonStoreDatabase.class, SecureKeyStore.class }) {
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		app = PluginHarness.start();
	}

	private String call(String action, String args) {
		PluginResult result = app.await(app.exec("JSONStorePlugin", action, args));
		return result.getStatus() + " " + result.getMessage();
	}

	@Test
	public void missingRequiredArgumentAnswersItsName() {
		assertEquals("9 \"s8595: s8596\"", call(aB.a(8595), "[]"));
	}

	@Test
	public void documentsAreAddedFoundCountedAndRemoved() {
		assertEquals("1 0", call(NativeBridge.getString(8950), OPEN));
		assertEquals("1 1", call(NativeBridge.getString(8950), OPEN));
		assertEquals("1 1", call(NativeBridge.getString(9035), "[\"people\", {\"name\":\"carlos\",\"age\":10}]"));
		assertEquals("1 2", call(NativeBridge.getString(9035), "[\"people\", [{\"name\":\"carla\",\"age\":20},{\"name\":\"tim\",\"age\":10}]]"));
		assertEquals("1 1", call(aB.a(8929), "[\"people\", [{\"name\":\"zoe\",\"age\":30}]]"));
		String carlos = "{\"s9029\":1,\"json\":{\"name\":\"carlos\",\"age\":10}}";
		String carla = "{\"s9029\":2,\"json\":{\"name\":\"carla\",\"age\":20}}";
		assertEquals("1 [" + carlos + "," + carla + "]", call(aB.a(8683), "[\"people\", [{\"name\":\"carl\"}], null]"));
		assertEquals("1 [" + carla + "]", call(aB.a(8683), "[\"people\", [{\"name\":\"carla\"},{\"name\":\"carl\"}], {\"s8688\":true}]"));
		assertEquals("1 [" + carla + "]", call(NativeBridge.getString(8905), "[\"people\", {\"name\":\"rla\"}]"));
		assertEquals("1 [" + carlos + "]", call(aB.a(8494), "[\"people\", [1]]"));
		assertEquals("1 2", call(aB.a(8733), "[\"people\", {\"age\":10}, {\"s8738\":true}]"));
		assertEquals("1 4", call(aB.a(8733), "[\"people\", null]"));
		assertEquals("1 2", call(NativeBridge.getString(9022), "[\"people\", {\"age\":10}]"));
		assertEquals("1 2", call(aB.a(8659), "[\"people\"]"));
		assertEquals("1 0", call(aB.a(8676), "[\"people\"]"));
		assertEquals("9 28", call(aB.a(8683), "[\"people\", [{\"color\":\"red\"}]]"));
		assertEquals("9 -51", call(NativeBridge.getString(8905), "[\"people\", {\"color\":\"red\"}]"));
	}

	@Test
	public void collectionsCloseAndStoreFilesGo() {
		call(NativeBridge.getString(8950), OPEN);
		assertEquals("1 1", call(aB.a(8500), "[\"people\", {\"s8503\":0}]"));
		assertEquals("1 0", call(aB.a(8693), "[\"people\"]"));
		assertEquals("1 0", call(aB.a(8500), "[\"people\", {\"s8503\":0}]"));
		assertEquals("1 0", call(aB.a(8718), "[]"));
		assertEquals("9 -50", call(aB.a(8500), "[\"people\", {\"s8503\":0}]"));
		// Whether a file is encrypted is told by its header against the hidden text of 3617.
		assertTrue(call(aB.a(8678), "[]").startsWith("1 [{\"s8680\":\"ann\",\"s8681\":"));
		call(NativeBridge.getString(8950), OPEN);
		assertEquals("1 0", call(aB.a(8711), "[]"));
		assertEquals("1 []", call(aB.a(8678), "[]"));
		// Reset deletes the files, then stops at its last step: a RalsalorSettings write, and the SDK
		// start could not set the settings up (their encoding name, aB 5381, is hidden).
		call(NativeBridge.getString(8950), OPEN);
		assertEquals("9 25", call(aB.a(8660), "[\"ann\"]"));
		assertEquals("1 []", call(aB.a(8678), "[]"));
		call(NativeBridge.getString(8950), OPEN);
		assertEquals("9 \"s5399\"", call(aB.a(8660), "[]"));
		assertEquals("1 []", call(aB.a(8678), "[]"));
	}

	@Test
	public void rollbackDropsTheTransactionsDocuments() {
		assertEquals("9 -50", call(NativeBridge.getString(8911), "[]"));
		call(NativeBridge.getString(8950), OPEN);
		assertEquals("1 0", call(NativeBridge.getString(8911), "[]"));
		assertEquals("9 -41", call(NativeBridge.getString(8911), "[]"));
		call(NativeBridge.getString(9035), "[\"people\", {\"name\":\"tim\",\"age\":10}]");
		assertEquals("1 1", call(aB.a(8659), "[\"people\"]"));
		assertEquals("1 0", call(NativeBridge.getString(8876), "[]"));
		assertEquals("1 0", call(aB.a(8659), "[\"people\"]"));
		assertEquals("9 -42", call(NativeBridge.getString(8876), "[]"));
	}

	@Test
	public void credentialsStopWhereTheKeyIsDerived() {
		assertEquals("9 -50", call(aB.a(8811), "[\"old\", \"new\", \"ann\"]"));
		assertEquals("1 0", call(aB.a(8595), "[\"ann\"]"));
		call(NativeBridge.getString(8950), OPEN);
		assertEquals("1 0", call(aB.a(8595), "[\"ann\"]"));
		// Keeping a key derives it in CipherUtil.deriveSecretKey, whose algorithm (NativeBridge 590) is hidden.
		String withPassword = "[\"people\", {\"name\":\"string\"}, {\"s8971\":\"ann\", \"s8973\":\"pw\"}]";
		assertEquals("9 -2", call(NativeBridge.getString(8950), withPassword));
		assertTrue(call(NativeBridge.getString(8913), "[\"people\", \"ann\", \"key\", \"pw\", false]").startsWith("9 "));
		assertEquals("1 0", call(aB.a(8595), "[\"ann\"]"));
		assertEquals("9 24", call(aB.a(8811), "[\"old\", \"new\", \"ann\"]"));
	}
}
