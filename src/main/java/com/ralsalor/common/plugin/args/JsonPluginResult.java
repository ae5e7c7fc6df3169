package com.ralsalor.common.plugin.args;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * A plugin result whose message is a JSON array.
 */
public class JsonPluginResult extends PluginResult {

	public JsonPluginResult(Status status, JSONArray message) {
		super(status, message);
	}
}
