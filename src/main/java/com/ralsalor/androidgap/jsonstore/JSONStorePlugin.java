package com.ralsalor.androidgap.jsonstore;

import android.content.Context;

import com.ralsalor.androidgap.jsonstore.dispatchers.*;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * The JSON store's Cordova plugin: each action is the dispatcher of that name. The work runs off
 * the web view's thread, on one thread of its own, because a store transaction (begun by one
 * action and ended by another) belongs to the thread that began it.
 */
public class JSONStorePlugin extends CordovaPlugin {

	private final Map<String, BaseDispatcher> dispatchers = new HashMap<String, BaseDispatcher>();
	/**
	 * One thread runs the actions one at a time, in the order they arrive. A begin, the calls
	 * inside its transaction and the commit therefore share a thread.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	@Override
	protected void pluginInitialize() {
		Context c = cordova.getActivity().getApplicationContext();
		BaseDispatcher[] all = { new AddAllDispatcher(c), new AddDispatcher(c), new CloseAllDispatcher(c),
				new RollbackTransactionDispatcher(c), new ConfigureSecurityDispatcher(c), new CountDispatcher(c),
				new CloseCollectionDispatcher(c), new DestroyStoreDispatcher(c), new BeginTransactionDispatcher(c),
				new FindDispatcher(c), new FindDocumentsDispatcher(c), new FlushDispatcher(c), new GetByIdDispatcher(c),
				new GetCountDispatcher(c), new HasCredentialsDispatcher(c), new InitDispatcher(c),
				new IsCollectionOpenDispatcher(c), new ListCollectionsDispatcher(c), new RemoveDispatcher(c),
				new ChangePasswordDispatcher(c), new ResetDispatcher(c), new CommitTransactionDispatcher(c) };
		for (BaseDispatcher dispatcher : all) {
			// Dispatchers are keyed by their own name. A later dispatcher with the same name
			// replaces an earlier one.
			dispatchers.put(dispatcher.getName(), dispatcher);
		}
	}

	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
		final BaseDispatcher dispatcher = dispatchers.get(action);
		if (dispatcher == null) {
			// Returning false lets Cordova answer the unknown action itself. No result is sent
			// from here.
			return false;
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				PluginResult result;
				try {
					result = dispatcher.dispatch(dispatcher.parse(args));
				} catch (Throwable t) {
					// Argument failures from parse land here as well. A null message becomes the
					// text "null".
					result = new PluginResult(PluginResult.Status.ERROR, String.valueOf(t.getMessage()));
				}
				callbackContext.sendPluginResult(result);
			}
		});
		// True is returned before the work has run. The result reaches the page later through
		// callbackContext.
		return true;
	}
}
