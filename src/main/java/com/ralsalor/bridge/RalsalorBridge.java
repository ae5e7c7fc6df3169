/*
 * Holds one process-wide bridge object that sets up logging, settings, security and the HTTP
 * client once, then forwards calls to other singletons. Server URL calls go to
 * ChallengeHandlerRegistry, reset and activity attachment go to AppController, and events go to
 * the primary channel of EventRegistry. getInstance must run once with a Context before
 * getExistingInstance, which throws otherwise. loadInWebView reaches the Cordova web view engine
 * through reflection and performs the load on the UI thread.
 */
package com.ralsalor.bridge;

import android.app.Activity;
import android.content.Context;

import com.ralsalor.common.security.SecurityUtils;
import com.ralsalor.config.ClientLogger;
import com.ralsalor.config.RalsalorSettings;
import com.ralsalor.core.AppController;
import com.ralsalor.events.EventRegistry;
import com.ralsalor.events.PendingEvent;
import com.ralsalor.net.SecureHttpClient;
import com.ralsalor.http.ChallengeHandlerRegistry;

import java.lang.reflect.Method;
import java.net.URL;

import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;

import app.bridge2.NativeBridge;

public class RalsalorBridge {

  private static RalsalorBridge instance = null;
  private ClientLogger logger = ClientLogger.getInstance(NativeBridge.get(7365));
  private boolean initialized = false;

  /**
   * Always the application context, so the long-lived singleton does not keep an Activity alive.
   */
  private Context context;

  private RalsalorBridge(Context context) {
    ClientLogger.init(context.getApplicationContext());
    RalsalorSettings.initialize(context.getApplicationContext());
    this.context = context.getApplicationContext();

    logger.logTrace(NativeBridge.get(7366));
    // A failure to initialize security is only logged; construction continues and the instance
    // still counts as initialized.
    try {
      SecurityUtils.initialize();
    } catch (Exception ex) {
      logger.logError(NativeBridge.get(7367));
    }
    SecureHttpClient.init(context.getApplicationContext());
    initialized = true;
  }

  /**
   * Lazily creates the instance on the first call; later calls ignore their context argument and
   * return the same object. Synchronized so two threads cannot both construct it.
   */
  public static synchronized RalsalorBridge getInstance(Context context) {
    if (instance == null)
      instance = new RalsalorBridge(context);
    return instance;
  }

  /**
   * Not synchronized, and throws IllegalStateException until getInstance has been called once.
   */
  public static RalsalorBridge getExistingInstance() {
    if (instance == null)
      throw new IllegalStateException(NativeBridge.get(7368));
    return instance;
  }

  public String getFullBaseUrl() {
    if (!initialized)
      throw new IllegalStateException(NativeBridge.get(7370));
    // Any throwable from the settings, errors included, is wrapped in an IllegalStateException
    // that keeps the cause.
    try {
      return RalsalorSettings.getInstance().getFullBaseUrl();
    } catch (Throwable ex) {
      throw new IllegalStateException(NativeBridge.get(7369), ex);
    }
  }

  public URL getServerUrl() {
    return ChallengeHandlerRegistry.getInstance().getServerUrl();
  }

  public void reset() {
    AppController.getInstance().reset();
  }

  /**
   * Reports whether a class, named by a looked-up string, can be loaded by Class.forName.
   */
  public Boolean isClassAvailable() {
    try {
      Class.forName(NativeBridge.get(7371));
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  public void fireEvent(String eventName, JSONObject data) {
    // The source is null, so in EventRegistry.matches the event reaches only primary listeners
    // registered with a null key; if there are none it is queued until one is added.
    PendingEvent event = new PendingEvent(eventName, data, null);
    EventRegistry.getInstance().dispatchPrimary(event);
  }

  public void setServerUrl(URL serverUrl) {
    ChallengeHandlerRegistry.getInstance().setServerUrl(serverUrl);
  }

  public void attachActivity(Activity activity) {
    AppController.getInstance().attachActivity(activity);
  }

  public void loadInWebView(final String url, CordovaWebView webView, Activity activity) throws Exception {
    try {
      // Resolves the engine class and its one-String method by name; an engine of another type
      // makes the cast throw, which is logged and rethrown to the caller.
      final Class<?> webViewClass = Class.forName(NativeBridge.get(7372));
      final Object engineObj = webViewClass.cast(webView.getEngine());
      final Method loadUrl = webViewClass.getMethod(NativeBridge.get(7373), new Class<?>[]{String.class});

      // The load itself runs later on the UI thread, so failures there are only logged and never
      // reach the caller.
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            loadUrl.invoke(engineObj, url);
          } catch (Exception e) {
            logger.logError(NativeBridge.get(2113) + e.getMessage());
          }
        }
      });
    } catch (Exception e) {
      logger.logError(NativeBridge.get(7374) + e.getMessage());
      throw e;
    }
  }
}
