/*
 * Routes Cordova calls that register, configure, answer or cancel per-realm challenge handlers to
 * the shared ChallengeHandlerRegistry. execute takes the realm name from args[0] and matches the
 * action against decoded strings. Two actions register a new ChallengeRegistration or
 * ChallengeHandler for that realm and hand it the callbackContext. The other actions look up the
 * object already registered under that realm, so a registering action must come first for the same
 * realm. Returning true only tells Cordova that the action matched.
 */
package com.ralsalor.androidgap.plugin;

import com.ralsalor.config.ClientLogger;
import com.ralsalor.http.ChallengeHandlerRegistry;
import com.ralsalor.core.http.settings.Defaults;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static app.bridge2.NativeBridge.decode;

public class ChallengeHandlerPlugin extends CordovaPlugin {
    private static final ClientLogger logger = ClientLogger.getInstance(ChallengeHandlerPlugin.class.getName());

    @SuppressWarnings("unchecked")
    private Map<String, String> toStringMap(JSONObject json) throws JSONException {
        Map<String, String> map = new HashMap<String, String>();
        for (Iterator<String> keys = json.keys(); keys.hasNext();) {
            String key = keys.next();
            map.put(key, json.getString(key));
        }
        return map;
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        logger.logDebug(decode(3663) + action);

        // A missing or null realm name at index 0 rejects every action, including unknown ones,
        // before any matching is done.
        if (args.isNull(0))
            return false;
        String realmName = args.getString(0);

        if (action.equals(decode(3664))) {
            logger.logDebug(decode(3665));
            ChallengeHandlerRegistry.getInstance().register(new ChallengeRegistration(realmName, callbackContext));
            
        } else if (action.equals(decode(3666))) {
            logger.logDebug(decode(3667));
            ChallengeHandlerRegistry.getInstance().register(new ChallengeHandler(realmName, callbackContext));
            
        } else if (action.equals(decode(3668))) {
            logger.logDebug(decode(3669));
            // args[1] must be a JSON object; otherwise the JSONException propagates out of execute
            // to Cordova.
            JSONObject parameters = args.getJSONObject(1);
            // The realm must already have been registered by one of the first two actions, since
            // the lookup result is used directly.
            ChallengeHandlerRegistry.getInstance().getChallengeHandler(realmName).setParameters(parameters);
            
        } else if (action.equals(decode(3670))) {
            logger.logDebug(decode(3671));
            ChallengeHandlerRegistry.getInstance().getChallengeHandler(realmName).clear();
            
        } else if (action.equals(decode(3672))) {
            // complete takes the boolean at args[1] and the string at args[2]; the cast requires
            // the realm to have been registered through the ChallengeHandler branch.
            logger.logDebug(decode(3673) + args.getBoolean(1));
            ((ChallengeHandler) ChallengeHandlerRegistry.getInstance().getChallengeHandler(realmName)).complete(args.getBoolean(1), args.getString(2));
            
        } else if (action.equals(decode(3674))) {
            logger.logDebug(decode(3675));
            ((ChallengeHandler) ChallengeHandlerRegistry.getInstance().getChallengeHandler(realmName)).cancel();
            
        } else if (action.equals(decode(3676))) {
            logger.logDebug(decode(3677));

            // An answer is required; without one the call is logged as an error and rejected, and
            // nothing is submitted.
            if (args.isNull(1)) {
                logger.logError(decode(3678));
                return false;
            }
            String answer = args.getString(1);

            Map<String, String> headers = null;
            Map<String, String> parameters = null;
            // Headers and parameters stay null and the timeout stays Defaults.TIMEOUT unless the
            // optional options object at args[2] supplies them; each option is tested and read
            // under the same decoded key.
            int timeout = Defaults.TIMEOUT;

            if (!args.isNull(2)) {
                JSONObject options = args.getJSONObject(2);

                if (!options.isNull(decode(3679)))
                    headers = toStringMap(options.getJSONObject(decode(3679)));

                if (!options.isNull(decode(3680)))
                    parameters = toStringMap(options.getJSONObject(decode(3680)));

                if (!options.isNull(decode(3681)))
                    timeout = options.getInt(decode(3681));                
            }

            ((ChallengeHandler) ChallengeHandlerRegistry.getInstance().getChallengeHandler(realmName)).submit(answer, parameters, headers, timeout, decode(3682));

        } else {
            return false;
        }

        return true;
    }
}
