/*
 * Asks the security manager whether credentials exist for the given username and returns the
 * answer as an integer OK payload: 1 for yes, 0 for no.
 */
package com.ralsalor.androidgap.jsonstore.dispatchers;

import android.content.Context;

import org.apache.cordova.PluginResult;

import com.ralsalor.common.plugin.args.ArgType;
import com.ralsalor.common.plugin.args.Arguments;
import com.ralsalor.androidgap.jsonstore.security.SecurityManager;

import app.bridge2.aB;

/**
 * This dispatcher is used to check whether credentials for a given user exist in the system or not.
 */
public class HasCredentialsDispatcher extends BaseDispatcher {
	
	public HasCredentialsDispatcher(Context context){
		
		super(aB.a(8595), context);
		addArgument(aB.a(8596), true, true, ArgType.STRING);
	}
	
	private String getUsername(Arguments args) {
		return args.getString(aB.a(8596));
	}

	@Override
	public PluginResult execute(Arguments args) throws Throwable {
		
		String username = getUsername(args);
		boolean hasCredentials;
		// Nothing is caught here. Because execute declares Throwable, any failure from the
		// security manager propagates to the caller instead of becoming an error code.
		hasCredentials = SecurityManager.getInstance(getContext()).hasCredentials(username);
		
		return new PluginResult(PluginResult.Status.OK, hasCredentials ? 1 : 0);
	}
	
	
}
