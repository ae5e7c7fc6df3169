package com.ralsalor.common.plugin.base;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Argument types of the dispatchers, each with the JSON value class it accepts.
 */
public enum ArgumentType {
	OBJECT(JSONObject.class), ARRAY(JSONArray.class), STRING(String.class), BOOLEAN(Boolean.class), INTEGER(Number.class);

	private final Class<?> valueClass;

	ArgumentType(Class<?> valueClass) {
		this.valueClass = valueClass;
	}

	/**
	 * INTEGER accepts any Number, so 1.5 passes too; null is never accepted.
	 */
	public boolean accepts(Object value) {
		return valueClass.isInstance(value);
	}
}
