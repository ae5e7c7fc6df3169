/*
 * Receives the DownloadListener events together with the Cordova callback they belong to.
 */
package com.ralsalor.download;

import org.apache.cordova.CallbackContext;

public interface CallbackHandler {
  void onFinished(CallbackContext callback, DownloadStatus status);
  void onProgress(CallbackContext callback, DownloadStatus status, long totalSize, long progress);
  void onStart(CallbackContext callback, long totalSize);
}
