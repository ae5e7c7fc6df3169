/*
 * execute handles four decoded actions on the shared MalwareScanner singleton. The scan action
 * loads a malware list for the environment code given as the first argument and scans on a pool
 * thread. Meanwhile it collects permitted apps on the calling thread, then answers with a request
 * built from the names that come back. The second action only registers the package callback, the
 * third replies with a fixed OK string, and the fourth finishes the activity and reports ERROR.
 */
package com.brilatia;

import android.content.Context;

import com.bea.ccbapp.BuildEnvironment;
import com.brilatia.malware.MalwareRequests;
import com.brilatia.malware.MalwareScanner;
import com.brilatia.malware.cache.MalwareListLoader;

import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

import app.bridge2.NativeBridge;

/*
 * Cordova plugin that scans the installed apps against malware lists and reports the results.
 */
public class DeviceSecurityCheck extends CordovaPlugin {

  /**
   * The three indicator groups are public static arrays of decoded strings, filled once when the
   * class loads.
   */
  public final static String[] primaryIndicators = {
          NativeBridge.decode(8845),
          NativeBridge.decode(8846),
          NativeBridge.decode(8847),
          NativeBridge.decode(8848),
          NativeBridge.decode(8849),
          NativeBridge.decode(8850),
  };

  public final static String[] secondaryIndicators = {
          NativeBridge.decode(8851),
          NativeBridge.decode(8852),
          NativeBridge.decode(8853),
          NativeBridge.decode(8854),
          NativeBridge.decode(8855),
          NativeBridge.decode(8856),
          NativeBridge.decode(8857),
          NativeBridge.decode(8858),
          NativeBridge.decode(8859)
  };

  public final static String[] tertiaryIndicators = {
          NativeBridge.decode(8860),
          NativeBridge.decode(8861),
          NativeBridge.decode(8862),
          NativeBridge.decode(8863),
          NativeBridge.decode(8864),
          NativeBridge.decode(8865),
          NativeBridge.decode(8866),
          NativeBridge.decode(8867),
          NativeBridge.decode(8868),
          NativeBridge.decode(8869),
  };

  /**
   * finish is requested before the ERROR result is sent, so the JavaScript side gets an error as
   * the activity closes.
   */
  private void exitApp(CallbackContext callbackContext){
    cordova.getActivity().finish();
    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
  }

  @Override
  public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
    String TAG = NativeBridge.decode(8870) + action;
    Context context = cordova.getActivity().getApplicationContext();

      if (action.equals(NativeBridge.decode(8871))) {
              String env = data.getString(0);
              // The package callback is registered before the scan is queued. It forwards each
              // response to JavaScript through success.
              MalwareScanner.getInstance().setPackageCallback(response -> callbackContext.success(response));

              cordova.getThreadPool().execute(new Runnable() {
                  public void run() {
                      // The list loads inside the pool task, so loading and scanning both run off
                      // the calling thread. fromCode turns the first argument into the
                      // BuildEnvironment the loader needs.
                      MalwareScanner.getInstance().scan(context, new MalwareListLoader(context, BuildEnvironment.fromCode(env)).loadMalwareList());
                  }
              });

              // Runs on the calling thread while the pooled scan may still be running.
              MalwareScanner.getInstance().collectPermittedApps(context);

              // The result handler sends one OK result: an empty request when no names came back,
              // otherwise a request built from the names as a String array. A JSONException while
              // building it sends ERROR instead.
              MalwareScanner.getInstance().waitForResults(names -> {
                  for(int i = 0; i < names.size(); i++) {
                      String name = names.get(i);
                  }
                  try {
                      callbackContext.sendPluginResult(names.isEmpty() ?
                              new PluginResult(PluginResult.Status.OK, MalwareRequests.buildEmptyRequest()) :
                              new PluginResult(PluginResult.Status.OK, MalwareRequests.buildRequest(names.toArray(new String[0]))));

                  } catch (JSONException e) {
                      callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
                      String message = e.getMessage();
                      Objects.requireNonNull(message);
                  }
          });
      } else if (action.equals(NativeBridge.decode(8872))) {
              MalwareScanner.getInstance().setPackageCallback(response -> callbackContext.success(response));
      } else if (action.equals(NativeBridge.decode(8873))) {
              // Replies OK with a fixed decoded string and does nothing else.
              callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, NativeBridge.decode(8875)));
      } else if (action.equals(NativeBridge.decode(8874))) {
              exitApp(callbackContext);
      } else {
              // Unknown actions return false; every matched action returns true, whatever it sent.
              return false;
    }
    return true;
  }
}
