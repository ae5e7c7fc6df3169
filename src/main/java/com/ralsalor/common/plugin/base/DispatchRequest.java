package com.ralsalor.common.plugin.base;

import com.ralsalor.common.plugin.args.Arguments;

import java.util.Map;

public class DispatchRequest extends Arguments {

	public DispatchRequest(Map<String, Object> values) {
		super(values);
	}

	/** The value as parsed from JSON (a JSONObject, JSONArray, String, Boolean or Number), or null. */
	public Object getValue(String name) {
		return values.get(name);
	}

	public Boolean getBoolean(String name) {
		Object value = values.get(name);
		return value instanceof Boolean ? (Boolean) value : null;
	}

	public Integer getInteger(String name) {
		Object value = values.get(name);
		// Any Number is narrowed with intValue, so 2.9 reads as 2; the string "2" reads as null.
		return value instanceof Number ? ((Number) value).intValue() : null;
	}
}
