/*
 * Adapts DownloadListener calls to a CallbackHandler, passing along the Cordova CallbackContext
 * given at construction.
 */
package com.ralsalor.download;

import org.apache.cordova.CallbackContext;

public class CallbackDownloadListener implements DownloadListener {
  private CallbackContext callback;
  private CallbackHandler handler;

  /**
   * Neither argument is checked; each event is forwarded as is, together with the stored callback.
   */
  public CallbackDownloadListener(CallbackContext callback, CallbackHandler handler) {
    this.callback = callback;
    this.handler = handler;
  }

  @Override
  public void onFinished(DownloadStatus status) {
    handler.onFinished(callback, status);
  }

  @Override
  public void onProgress(DownloadStatus status, long totalSize, long progress) {
    handler.onProgress(callback, status, totalSize, progress);
  }

  @Override
  public void onStart(long totalSize) {
    handler.onStart(callback, totalSize);
  }
}
