package com.ralsalor.jsonstore.api;

import com.ralsalor.jsonstore.exceptions.SyncException;
import com.ralsalor.jsonstore.store.SyncCallback;

import org.json.JSONObject;

/**
 * Gets the server's JSON response or the failure cause of a sync.
 */
public interface SyncListener extends SyncCallback {

	void onFailure(SyncException cause);

	void onSuccess(JSONObject response);
}
