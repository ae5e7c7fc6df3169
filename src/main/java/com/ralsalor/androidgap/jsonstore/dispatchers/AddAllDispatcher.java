/*
 * Adds a batch of JSON documents to one collection. The array argument is copied element by
 * element into a list and handed to the collection's addAll, and the integer that addAll returns
 * becomes the OK payload. A missing collection and an uninitialized store both return -50, and
 * invalid data returns 15.
 */
package com.ralsalor.androidgap.jsonstore.dispatchers;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ralsalor.common.plugin.args.ArgType;
import com.ralsalor.common.plugin.args.Arguments;
import com.ralsalor.jsonstore.exceptions.InvalidDataException;
import com.ralsalor.jsonstore.exceptions.StoreNotInitializedException;
import com.ralsalor.jsonstore.store.StoreCollection;

import app.bridge2.aB;

public class AddAllDispatcher extends CollectionDispatcher {
	
	public AddAllDispatcher(Context context){
		super(aB.a(8929), context);
		addArgument(aB.a(8930), true, ArgType.ARRAY);

		addArgument(aB.a(8931), false, ArgType.OBJECT);
	}

	@Override
	public PluginResult executeOnCollection(Arguments args) throws JSONException {
		JSONArray docArray = args.getJSONArray(aB.a(8930));
		
		StoreCollection collection = getCollection();
		if (collection == null) return new PluginResult(PluginResult.Status.ERROR, -50);
		
		List<JSONObject> jsonList = new LinkedList<JSONObject>();

		// getJSONObject throws JSONException for any element that is not an object, so one bad
		// element ends the call before anything reaches addAll.
		for(int i = 0; i < docArray.length(); i++){
			jsonList.add(docArray.getJSONObject(i));
		}

		int result;
		
		try {
			result = collection.addAll(jsonList);
			
		} catch (InvalidDataException e) {
			e.printStackTrace();
			return new PluginResult(PluginResult.Status.ERROR, 15);
			
		} catch (StoreNotInitializedException e) {
			e.printStackTrace();
			return new PluginResult(PluginResult.Status.ERROR, -50);
		
		}

		return new PluginResult(PluginResult.Status.OK, result);
	}

}
