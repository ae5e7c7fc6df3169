package com.ralsalor.jsonstore.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bridge2.NativeBridge;

public class JsonStoreUtils {

	/**
	 * Set by setContext when JsonStoreManager is made (loadNativeLibrary, never called, sets it too); the pref methods need it.
	 */
	private static Context context;

	//strings removed from names by sanitizeName
	private static final String[] replacements = new String[] {
			NativeBridge.getString(1762),
			NativeBridge.getString(1763),
			NativeBridge.getString(1764),
			NativeBridge.getString(1765),
			NativeBridge.getString(1766),
			NativeBridge.getString(1767),
			NativeBridge.getString(1768),
			NativeBridge.getString(1769),
			NativeBridge.getString(1770)
	};

	private static final JsonStoreLogger mainLogger = JsonStoreLogger.getInstance(NativeBridge.getString(1771));
	private static final JsonStoreLogger errorLogger = JsonStoreLogger.getInstance(NativeBridge.getString(1772));

	private static HashSet<String> loadedLibraries = new HashSet<String>();

	/**
	 * Converts a JSONArray to a List<JSONObject>.
	 * <p/>
	 * Elements that are not JSON objects are skipped.
	 */
	public static List<JSONObject> toList(final JSONArray array) {
		// A null array gives an empty list, not null.
		List<JSONObject> ret = new LinkedList<JSONObject>();

		if (array != null) {
			for (int i = 0; i < array.length(); ++i) {
				try {
					ret.add(array.getJSONObject(i));
				} catch (JSONException ignore) {
				}
			}
		}

		return ret;
	}

	/**
	 * Converts a List<JSONObject> to a JSONArray.
	 * <p/>
	 * Null entries are skipped.
	 */
	public static JSONArray toJsonArray(final List<JSONObject> objects) {
		JSONArray ret = new JSONArray();

		if (objects == null)
			return ret;

		for (JSONObject o : objects) {
			if (o != null)
				ret.put(o);
		}

		return ret;
	}

	/**
	 * Copies all data from the input stream to the output stream and flushes the output stream.
	 */
	public static void copyStream(final InputStream in, final OutputStream out) throws IOException {
		// Blocks until in reports end of stream; neither stream is closed here.
		byte[] buf = new byte[/* 8 KiB */8 * 1024];
		int bytesRead;

		while ((bytesRead = in.read(buf)) != -1)
			out.write(buf, 0, bytesRead);

		out.flush();
	}

	/**
	 * Recursively deletes a file or directory.
	 */
	public static boolean deleteRecursively(File file) {
		// Children are deleted first because a directory must be empty before delete succeeds.
		// Individual failures are ignored; only the top-level result is returned.
		if (file.isDirectory()) {
			for (File child : file.listFiles())
				deleteRecursively(child);
		}

		return file.delete();
	}

	/**
	 * Populates a pattern with parameters using Java's MessageFormat.
	 */
	public static String format(String pattern, Object... params) {
		return MessageFormat.format(pattern, params);
	}

	/**
	 * Retrieves the main JsonStoreLogger instance.
	 */
	public static JsonStoreLogger getMainLogger() {
		return mainLogger;
	}

	/**
	 * Returns the error logger.
	 */
	public static JsonStoreLogger getErrorLogger() {
		return errorLogger;
	}

	/**
	 * Removes the listed characters from a name and replaces periods with underscores.
	 *
	 * @param fn a file name (not a path)
	 * @return null if fn is null, or the sanitized alternative to fn
	 */
	public static String sanitizeName(String fn) {
		// Every listed string is removed first, then each '.' becomes '_', so "a.b.c" ends as
		// "a_b_c".
		if (fn == null)
			return null;

		//remove each listed string
		for (String replacement : replacements)
			fn = fn.replace(replacement, NativeBridge.getString(1773));

		//periods become underscores
		fn = fn.replace('.', '_');
		return fn;
	}

	/**
	 * Returns the databases directory.
	 */
	public static final File getDatabaseDir(final Context context) {
		// API 22 and below use the files dir; newer versions use the no-backup dir, which is kept
		// out of backups.
		return Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 ? context.getFilesDir()
				: context.getNoBackupFilesDir();
	}

	/**
	 * Synchronized with the loaded-name set, so a name is extracted and loaded only once per
	 * process.
	 */
	public static final synchronized void loadNativeLibrary(final Context context, String name) {

		JsonStoreUtils.context = context;

		//the library may already be loaded
		if (loadedLibraries.contains(name))
			return;

		String nativePath;
		String packageDirName;

		// The property defaults to the value of string 1775 when unset.
		boolean systemLoad = Boolean.parseBoolean(System.getProperty(NativeBridge.getString(1774), NativeBridge.getString(1775)));

		String arch = System.getProperty(NativeBridge.getString(1776));
		mainLogger.info(NativeBridge.getString(1777) + arch);

		//some architectures replace the requested library name
		if (arch != null
				&& (arch.toLowerCase().startsWith(NativeBridge.getString(1778))
				|| arch.toLowerCase().startsWith(NativeBridge.getString(1779)))) {
			if (!arch.toLowerCase().endsWith(NativeBridge.getString(1780))) {
				nativePath = NativeBridge.getString(1781);
				packageDirName = NativeBridge.getString(1782);
			} else {
				name = NativeBridge.getString(1783);
				nativePath = NativeBridge.getString(1784);
				packageDirName = NativeBridge.getString(1785);
			}
		} else if (!arch.toLowerCase().endsWith(NativeBridge.getString(1786))) {
			nativePath = NativeBridge.getString(1787);
			packageDirName = NativeBridge.getString(1788);
		} else {
			name = NativeBridge.getString(1789);
			nativePath = NativeBridge.getString(1790);
			packageDirName = NativeBridge.getString(1791);
		}

		//path of the native library bundle in the app assets
		String assetDirName = NativeBridge.getString(1792) + File.separator + nativePath + File.separator + name;

		new File(getDatabaseDir(context), assetDirName + NativeBridge.getString(1793));

		File packageDir = new File(getDatabaseDir(context), NativeBridge.getString(1794) + File.separator + packageDirName);

		// Any earlier extracted package directory is removed before the assets are unpacked again.
		JsonStoreUtils.deleteRecursively(packageDir);

		//delete the previously extracted library before extracting it again
		File libraryFile = new File(getDatabaseDir(context), name);
		libraryFile.delete();

		mainLogger.info(NativeBridge.getString(1795) + assetDirName);

		//extract the library package from the assets
		try {
			// An I/O failure here is only logged; loading still goes ahead and fails if the file
			// is absent.
			InputStream sqldbIn = context.getAssets().open(assetDirName + NativeBridge.getString(1796));
			try {
				unzip(sqldbIn, libraryFile.getParentFile());
			} finally {
				sqldbIn.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			mainLogger.info(NativeBridge.getString(1797) + e.getMessage());
		}

		mainLogger.info(NativeBridge.getString(1798) + libraryFile.getAbsolutePath());
		mainLogger.info(NativeBridge.getString(1799) + systemLoad);

		//load either by library name or from the extracted file
		if (systemLoad) {
			mainLogger.info(NativeBridge.getString(1800));
			System.loadLibrary(NativeBridge.getString(1801));
		} else {
			mainLogger.info(NativeBridge.getString(1802) + libraryFile.getAbsolutePath());
			System.load(libraryFile.getAbsolutePath());
		}

		// Recorded only after a successful load; an exception from load leaves the name out, so a
		// later call retries.
		loadedLibraries.add(name);
	}

	public static void setContext(final Context context) {
		JsonStoreUtils.context = context;
	}

	public static Boolean getBooleanPref(final String key) {
		return getPref(NativeBridge.getString(1806), key);
	}

	private static Boolean getPref(final String name, final String key) {
		SharedPreferences prefs =
				context.getSharedPreferences(name, Context.MODE_PRIVATE);

		// Missing keys read as false.
		return prefs.getBoolean(key, false);
	}

	/**
	 * Splits into consecutive sublists of at most n: 7 items with n=3 give [3,3,1]. The sublists
	 * are views backed by the input list. A list no longer than n is returned as-is in one
	 * element.
	 */
	public static List<List<Integer>> partition(final List<Integer> list, final int n) {
		final List<List<Integer>> ret = new LinkedList<List<Integer>>();
		final int listSize = list.size();

		if (listSize <= n) {
			ret.add(list);
		} else {
			int offset = 0;

			for (int i = listSize; i > 0; i -= n) {
				ret.add(list.subList(offset, offset + Math.min(n, list.size() - offset)));
				offset += n;
			}
		}

		return ret;
	}

	public static void unzip(final InputStream in, final File dst) throws IOException {

		ZipInputStream zin = new ZipInputStream(in);
		ZipEntry entry = null;

		while ((entry = zin.getNextEntry()) != null) {
			String name = entry.getName();
			// A name starting with either prefix has its first character dropped, so it resolves
			// under dst.
			if (name.startsWith(NativeBridge.getString(1804))
					|| name.startsWith(NativeBridge.getString(1805)))
				name = name.substring(1);

			File path = new File(dst.getPath() + File.separator + name);

			if (entry.isDirectory()) {
				if (!path.exists())
					path.mkdirs();
			} else {
				File containingDir = path.getParentFile();

				if (!containingDir.exists())
					containingDir.mkdirs();

				OutputStream out =
						new BufferedOutputStream(new FileOutputStream(path));

				// Copies only the current entry, because the zip stream reports end of stream at
				// each entry boundary.
				copyStream(zin, out);

				out.flush();
				out.close();
			}
		}
		zin.close();
	}

	public static void setBooleanPref(final String key,
									  final Boolean val) {
		putPref(NativeBridge.getString(1806), key, val);
	}

	private static void putPref(final String name,
								final String key,
								final Boolean val) {
		SharedPreferences prefs =
				context.getSharedPreferences(name, Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean(key, val);
		// commit writes synchronously and blocks until the write is done.
		editor.commit();
	}
}
