/*
 * A Cordova plugin that maps JavaScript action names to native helpers: cached image download
 * returned as Base64, cache check and clearing, the app name, log and crash-log sharing, and echo.
 * execute picks the handler by comparing the action with looked-up names. Slow work runs on
 * Cordova's thread pool, and every result goes back through sendSuccess, sendError or
 * sendBooleanResult. Images are stored in a single cache directory and named by md5 of their URL,
 * so the fetch, check and clear paths all work on the same files.
 */
package com.bea.plugin.beanativeutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.diagnostics.CrashHandler;
import app.diagnostics.LogRecorder;

import com.bea.ccbapp.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

import app.bridge2.NativeBridge;

public class BeaNativeUtils extends CordovaPlugin {

  /**
   * Executes the request.
   *
   * @param action          The action to execute.
   * @param args            The exec() arguments.
   * @param callbackContext The callback context used when calling back into
   *                        JavaScript.
   * @return Whether the action was valid.
   */
  @Override
  public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext)
      throws JSONException {
    String message = NativeBridge.lookup(7445) + action;
    // Names are tried in this order and the first equal one runs; an unmatched action returns
    // false, which Cordova reports to JavaScript as an invalid action.
    if (action.equals(NativeBridge.lookup(7454))) {
      reportStatus(args, callbackContext);
    } else if (action.equals(NativeBridge.lookup(7453))) {
      clearLogs(callbackContext);
    } else if (action.equals(NativeBridge.lookup(7452))) {
      clearCache(callbackContext);
    } else if (action.equals(NativeBridge.lookup(7451))) {
      shareEncryptedLogs(callbackContext);
    } else if (action.equals(NativeBridge.lookup(7450))) {
      checkImageExists(args, callbackContext);
    } else if (action.equals(NativeBridge.lookup(7449))) {
      sendAppName(callbackContext);
    } else if (action.equals(NativeBridge.lookup(7448))) {
      fetchImage(args, callbackContext);
    } else if (action.equals(NativeBridge.lookup(7447))) {
      shareCrashLog(callbackContext);
    } else if (action.equals(NativeBridge.lookup(7446))) {
      echoArg(args, callbackContext);
    } else {
      return false;
    }
    return true;
  }

  /**
   * Runs on the thread pool, so execute returns before the files are deleted and the result
   * arrives later.
   */
  private void clearCache(final CallbackContext callbackContext) {
    cordova.getThreadPool().execute(new Runnable() {
      @Override
      public void run() {
        File imageDir;
        Context appContext = cordova.getActivity().getApplicationContext();
        int sdkVersion = Build.VERSION.SDK_INT;
        // From KitKat on, the external cache directory is used, and below it the internal one;
        // getImageCacheFile picks the same way, so both reach the same folder.
        if (sdkVersion >= Build.VERSION_CODES.KITKAT)
          imageDir = new File(appContext.getExternalCacheDir(), NativeBridge.lookup(7429));
        else
          imageDir = new File(appContext.getCacheDir(), NativeBridge.lookup(7429));
        // True only when the path does not exist, since a missing path is never a directory; a
        // missing folder counts as already cleared.
        if (!imageDir.exists() && !imageDir.isDirectory()) {
          sendSuccess(NativeBridge.lookup(842), callbackContext);
          return;
        }
        try {
          // If the path exists but is a plain file, listFiles returns null, and the loop's
          // exception is caught below and reported as an error.
          File[] files = imageDir.listFiles();
          // Only direct entries are removed, and delete results are ignored, so a file that fails
          // to delete still ends in success.
          for (File eachFile : files) {
            boolean result = eachFile.delete();
          }
          sendSuccess(NativeBridge.lookup(843), callbackContext);
        } catch (Exception err) {
          sendError(NativeBridge.lookup(844), callbackContext);
        }

      }
    });

  }

  private void echoArg(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    // getString throws JSONException when there is no first argument, and execute passes that
    // exception on to Cordova.
    final String echoValue = args.getString(0);
    sendSuccess(NativeBridge.lookup(7444) + echoValue, callbackContext);
  }

  private void sendAppName(final CallbackContext callbackContext) {
    final String appName = cordova.getActivity().getApplicationContext().getResources().getString(R.string.app_name);
    Log.i(NativeBridge.lookup(7433), appName);
    sendSuccess(appName, callbackContext);
  }

  private void fetchImage(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    // The URL is trimmed before the empty check and before hashing, so surrounding spaces do not
    // produce a second cache entry.
    String imgUrl = args.getString(0);
    if (imgUrl == null || NativeBridge.lookup(7434).equals(imgUrl.trim())) {
      sendError(NativeBridge.lookup(7435), callbackContext);
      return;
    }
    cacheAndSendImage(imgUrl.trim(), callbackContext);
  }

  private void checkImageExists(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    String imgUrl = args.getString(0);
    if (imgUrl == null || NativeBridge.lookup(7436).equals(imgUrl.trim())) {
      sendError(NativeBridge.lookup(7437), callbackContext);
      return;
    }
    final File imgFile = getImageCacheFile(imgUrl, callbackContext);
    boolean imageExistsInBase64 = imgFile.exists();
    // Reports only whether the cache file exists; nothing is downloaded and the file is not
    // opened.
    sendBooleanResult(imageExistsInBase64, callbackContext);
  }

  private void cacheAndSendImage(final String url, final CallbackContext callbackContext) {

    // The cache path is worked out on the calling thread, and that lookup also creates the
    // directory if it is missing.
    final File imgFile = getImageCacheFile(url, callbackContext);

    if (!imgFile.exists()) {
      String message = NativeBridge.lookup(7438) + url;
      cordova.getThreadPool().execute(new Runnable() {
        @Override
        public void run() {
          String fileName = null;
          try {
            // On any download failure the partial file is deleted, so a later call downloads again
            // instead of reading broken data, and fileName stays null, which leads to the error
            // result.
            downloadFile(url, imgFile);
            fileName = imgFile.getAbsolutePath();
          } catch (Exception e) {
            imgFile.delete();
            e.printStackTrace();
          }
          String result = NativeBridge.lookup(838) + fileName;

          if (fileName != null) {
            try {
              // Encoding can fail after a good download, for example when the bytes are not an
              // image, which gives a separate error result.
              String encodedImage = encodeImageBase64(fileName);
              sendSuccess(encodedImage, callbackContext);
            } catch (Exception err) {
              sendError(NativeBridge.lookup(839), callbackContext);
            }
          } else {
            sendError(NativeBridge.lookup(840), callbackContext);
          }
        }
      });
    } else {
      String message = NativeBridge.lookup(7439) + url + NativeBridge.lookup(7440) + imgFile.getAbsolutePath();
      cordova.getThreadPool().execute(new Runnable() {
        @Override
        public void run() {
          try {
            // A cached file is encoded again on every call; no encoded text is stored.
            String encodedImage = encodeImageBase64(imgFile.getAbsolutePath());
            sendSuccess(encodedImage, callbackContext);
          } catch (Exception err) {
            sendError(NativeBridge.lookup(2524), callbackContext);
          }
        }
      });
    }
  }

  private File getImageCacheFile(final String url, final CallbackContext callbackContext) {
    File imageDir;
    Context appContext = cordova.getActivity().getApplicationContext();
    int sdkVersion = Build.VERSION.SDK_INT;
    if (sdkVersion >= Build.VERSION_CODES.KITKAT)
      imageDir = new File(appContext.getExternalCacheDir(), NativeBridge.lookup(7429));
    else
      imageDir = new File(appContext.getCacheDir(), NativeBridge.lookup(7429));

    String message = NativeBridge.lookup(7430) + imageDir.getAbsolutePath();
    // mkdirs creates any missing parent folders as well; its result is not checked, so a failure
    // only shows up later when the file is written.
    if (!imageDir.exists() && !imageDir.isDirectory()) {
      boolean isCreated = imageDir.mkdirs();
      message = NativeBridge.lookup(7431) + imageDir.getAbsolutePath();
    }
    // The name is the directory, a looked-up separator and md5 of the URL, so the same URL always
    // maps to the same file.
    String imageName = imageDir.getAbsolutePath() + NativeBridge.lookup(7432) + md5(url);
    return new File(imageName);
  }

  private void downloadFile(String url, File imgFile) throws IOException {
    String message = NativeBridge.lookup(7426) + url;
    message = NativeBridge.lookup(7427) + imgFile.getAbsolutePath();
    URL source = new URL(url);
    String protocol = source.getProtocol();
    // Only http and https URLs are fetched; any other scheme fails before a connection or file is
    // opened, and the caller turns that failure into an error result.
    if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
      throw new IOException("Unsupported protocol: " + protocol);
    }
    // Both streams are closed at the end, also when read or write throws.
    try (InputStream inputStream = source.openStream();
         FileOutputStream fileOutputStream = new FileOutputStream(imgFile)) {
      int bufferSize = 1024;
      byte[] buffer = new byte[bufferSize];
      int length = 0;
      // read returns -1 at end of stream; with a 1024-byte buffer it never returns 0, so the loop
      // stops only at the end.
      while ((length = inputStream.read(buffer)) > 0) {
        fileOutputStream.write(buffer, 0, length);
      }
    }
  }

  public static String encodeImageBase64(String imagePath) {
    // decodeFile returns null for data it cannot decode, and the compress call then throws; every
    // caller catches this and sends an error.
    Bitmap bm = BitmapFactory.decodeFile(imagePath);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // The image is always re-encoded as JPEG at quality 100 and never sent as its raw file bytes,
    // so the output format does not depend on the cached file.
    bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);

    byte[] b = baos.toByteArray();
    // Base64.DEFAULT adds line breaks every 76 characters, and the looked-up prefix comes before
    // the encoded text.
    String encodedImage = new StringBuffer().append(NativeBridge.lookup(7428)).append(Base64.encodeToString(b, Base64.DEFAULT)).toString();
    return encodedImage;
  }

  public static void sendBooleanResult(final Boolean result, final CallbackContext callbackContext) {

    // Unboxes the argument, so a null Boolean would throw here.
    PluginResult successResult = new PluginResult(PluginResult.Status.OK, result.booleanValue());
    callbackContext.sendPluginResult(successResult);

  }

  public static void sendError(final String errorMsg, final CallbackContext callbackContext) {

    PluginResult errorResult = new PluginResult(PluginResult.Status.ERROR, errorMsg);
    callbackContext.sendPluginResult(errorResult);

  }

  public static void sendSuccess(final String successMsg, final CallbackContext callbackContext) {

    PluginResult successResult = new PluginResult(PluginResult.Status.OK, successMsg);
    callbackContext.sendPluginResult(successResult);
  }

  public static String md5(String string) {
    // isEmpty is true for null and for "", and both return the same default value as a failed
    // digest.
    if (TextUtils.isEmpty(string)) {
      return NativeBridge.lookup(7441);
    }
    String result = NativeBridge.lookup(7441);
    MessageDigest md5 = null;
    try {
      md5 = MessageDigest.getInstance(NativeBridge.lookup(7442));
      // getBytes uses the platform default charset, so the hash depends on that encoding.
      byte[] bytes = md5.digest(string.getBytes());
      StringBuffer buffer = new StringBuffer();
      for (byte b : bytes) {
        // values below 16 get a separate prefix, all others the default one
        String prefix = (b & 0xff) < 16 ? NativeBridge.lookup(7443) : result;
        // result still holds its default at this point, because it is only reassigned after the
        // loop; byte 0x0a gives hex "a" with the 7443 prefix, and byte 0xab gives "ab" with the
        // default prefix.
        buffer.append(prefix + Integer.toHexString(b & 0xff));
      }
      result = buffer.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return result;
  }

  private void shareCrashLog(final CallbackContext callbackContext) {
    cordova.getThreadPool().execute(new Runnable() {
      @Override
      public void run() {

        // The shared result comes from CrashHandler, and false becomes an error result.
        boolean crashLogShared = CrashHandler.getInstance(cordova.getActivity().getApplicationContext()).shareCrashLog();
        if (!crashLogShared) {
          sendError(NativeBridge.lookup(2525), callbackContext);
          return;
        }
        sendSuccess(NativeBridge.lookup(2526), callbackContext);
      }
    });
  }

  private void shareEncryptedLogs(final CallbackContext callbackContext) {
    cordova.getThreadPool().execute(new Runnable() {
      @Override
      public void run() {

        boolean logsShared = LogRecorder.getInstance().shareEncryptedLogs(cordova.getActivity().getApplicationContext());
        if (!logsShared) {
          sendError(NativeBridge.lookup(2516), callbackContext);
          return;
        }
        sendSuccess(NativeBridge.lookup(2517), callbackContext);
      }
    });
  }

  private void clearLogs(final CallbackContext callbackContext) {
    cordova.getThreadPool().execute(new Runnable() {
      @Override
      public void run() {
        // Clearing is not checked, so success is sent whenever clearLogs returns without throwing.
        LogRecorder.getInstance().clearLogs();

        sendSuccess(NativeBridge.lookup(2528), callbackContext);
      }
    });
  }

  private void reportStatus(final JSONArray args, final CallbackContext callbackContext) throws JSONException {
    // The arguments are ignored, and a fixed success message is always sent.
    sendSuccess(NativeBridge.lookup(7425), callbackContext);
  }
}
