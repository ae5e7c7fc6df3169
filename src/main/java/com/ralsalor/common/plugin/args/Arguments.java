package com.ralsalor.common.plugin.args;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The arguments of one call, by the names the dispatcher declared; a missing or other-typed value
 * reads as null.
 */
public class Arguments {

	/**
	 * The map is kept as given, so later changes to it show through every getter.
	 */
	protected final Map<String, Object> values;

	public Arguments(Map<String, Object> values) {
		this.values = values;
	}

	public JSONArray getJSONArray(String name) {
		Object value = values.get(name);
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	public JSONObject getJSONObject(String name) {
		Object value = values.get(name);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	public String getString(String name) {
		Object value = values.get(name);
		// Unlike the typed getters, any non-null value is accepted and read as its text, e.g. the
		// number 5 reads as "5".
		return value == null ? null : value.toString();
	}
}
