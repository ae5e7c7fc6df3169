/*
 * Builds a JSON array with one object per collection that the store manager lists, keeping the
 * manager's list order. Nothing is caught, so a failure from listCollections or from building the
 * JSON propagates out of execute, which declares Throwable.
 */
package com.ralsalor.androidgap.jsonstore.dispatchers;

import android.content.Context;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

import com.ralsalor.common.plugin.args.ArgType;
import com.ralsalor.common.plugin.args.Arguments;
import com.ralsalor.common.plugin.args.JsonPluginResult;
import com.ralsalor.jsonstore.store.CollectionInfo;
import com.ralsalor.jsonstore.store.JsonStoreManager;

import app.bridge2.aB;

/*
 * Lists the collections of the JsonStoreManager
 * @returns PluginResult, containing a JSONArray with one object per collection,
 * 						holding its name, size and encryption flag
 */
public class ListCollectionsDispatcher extends BaseDispatcher {

	public  ListCollectionsDispatcher(Context context) {
		super(aB.a(8678), context);
		addArgument(aB.a(8679), false, ArgType.OBJECT);
	}
	
	@Override
	public PluginResult execute(Arguments args) throws Throwable {
		JsonStoreManager storemanager = JsonStoreManager.getInstance(getContext());
		List<CollectionInfo> collectionsList = storemanager.listCollections();
		
		JSONArray collectionsArray = new JSONArray();
		// An empty collection list produces an empty array, which is still returned as OK.
		for(CollectionInfo collectionInfo : collectionsList) {
			JSONObject collectionInfoObj = new JSONObject();
			// Each object holds the name, size and encryption flag under the keys aB.a(8680),
			// aB.a(8681) and aB.a(8682).
			collectionInfoObj.put(aB.a(8680), collectionInfo.getName());
			collectionInfoObj.put(aB.a(8681), collectionInfo.getSize());
			collectionInfoObj.put(aB.a(8682), collectionInfo.isEncrypted());
			collectionsArray.put(collectionInfoObj);
		}
		
		return new JsonPluginResult(PluginResult.Status.OK, collectionsArray);
	}

}
