package com.ralsalor.common.plugin.base;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * A plugin result carrying a JSON array, built from its status.
 */
public class ArrayResult extends PluginResult {

	public ArrayResult(Status status, JSONArray message) {
		super(status, message);
	}
}
