package com.ralsalor.androidgap.jsonstore.dispatchers;

import android.content.Context;

import com.ralsalor.common.plugin.args.Arguments;
import com.ralsalor.common.plugin.base.ArgumentType;
import com.ralsalor.common.plugin.base.DispatchRequest;
import com.ralsalor.jsonstore.api.StoreCollection;
import com.ralsalor.jsonstore.store.JsonStoreManager;

import org.apache.cordova.PluginResult;

/**
 * An action on one collection, whose name is the first argument.
 */
public abstract class CollectionDispatcher extends BaseDispatcher {

	private static final String COLLECTION_NAME = "collectionName";

	/**
	 * Set anew on each call. Calls run one at a time on the plugin's single worker thread, so one
	 * call never sees another's name.
	 */
	private String collectionName;

	protected CollectionDispatcher(String name, Context context) {
		super(name, context);
		// The super constructor runs first, so the collection name is always argument 0. Subclass
		// arguments follow it.
		addArgument(COLLECTION_NAME, true, false, ArgumentType.STRING);
	}

	public String getCollectionName() {
		return collectionName;
	}

	/** The open collection of that name, or null. */
	public StoreCollection getCollection() {
		return (StoreCollection) JsonStoreManager.getInstance(getContext()).getCollection(collectionName);
	}

	@Override
	public PluginResult dispatch(DispatchRequest request) throws Throwable {
		// Must be set before execute, so that getCollection and getCollectionName see this call's
		// name.
		collectionName = request.getString(COLLECTION_NAME);
		return execute(request);
	}

	/**
	 * Subclasses that override this overload skip executeOnCollection.
	 */
	public PluginResult execute(DispatchRequest request) throws Throwable {
		return executeOnCollection(request);
	}

	public PluginResult executeOnCollection(Arguments args) throws Throwable {
		throw new UnsupportedOperationException(getName());
	}
}
