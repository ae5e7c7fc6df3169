/*
 * Fetches documents from one collection by numeric id. The id array is read into a list of ints
 * and passed to getById, and the returned documents are copied into a JSON array in the order the
 * list gives them. An uninitialized store or a missing collection returns -50, and an
 * InvalidJsonException is logged with the collection name and returned as 22.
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
import com.ralsalor.common.plugin.args.JsonPluginResult;
import com.ralsalor.jsonstore.exceptions.InvalidJsonException;
import com.ralsalor.jsonstore.exceptions.StoreNotInitializedException;
import com.ralsalor.jsonstore.store.StoreCollection;

import app.bridge2.aB;

public class GetByIdDispatcher extends CollectionDispatcher{
	
	public GetByIdDispatcher(Context context){
		super(aB.a(8494), context);
		addArgument(aB.a(8495), true, ArgType.ARRAY);
	}
	
	@Override
	public PluginResult executeOnCollection(Arguments args) throws JSONException {
		JSONArray ids = args.getJSONArray(aB.a(8495));
		List<Integer> idList = new LinkedList<Integer>();
		
		for(int i=0; i < ids.length(); i++){
			// getInt also accepts numeric strings, so "7" becomes 7. A value such as "x" throws
			// JSONException, which leaves the method before the collection is looked up.
			idList.add(ids.getInt(i));
		}
		
		StoreCollection collection = getCollection();
		if(collection == null) return new PluginResult(PluginResult.Status.ERROR, -50);
		
		try{
			List<JSONObject> result = collection.getById(idList);
			
			JSONArray jsonResult = new JSONArray();
			
			for(JSONObject json : result){
				jsonResult.put(json);
			}
			
			return new JsonPluginResult(PluginResult.Status.OK, jsonResult);
			
		}catch(StoreNotInitializedException e){
			return new PluginResult(PluginResult.Status.ERROR, -50);
		}catch(InvalidJsonException jsone){
			String collectionName = getCollectionName();
			// The collection name may be null, in which case aB.a(8497) is used in the logged
			// message instead.
			if (collectionName == null) collectionName = aB.a(8497);
			String errString = aB.a(8498)+collectionName+aB.a(8499);
			Logger.error(errString, jsone);
			return new PluginResult(PluginResult.Status.ERROR, 22);
		}
	}
}
