/*
 * Runs at most one DownloadTask at a time and gates it on free storage. startDownload checks the
 * listener, any running task and space, records the sync timestamp to decide whether a partial
 * file is kept, builds the URL from the server URL and resource, calls onStart, then executes the
 * task. However the task ends, onTaskFinished updates settings on success and then reports the
 * status.
 */
package com.ralsalor.download;

import android.content.Context;
import android.os.AsyncTask;

import com.ralsalor.config.ClientLogger;
import com.ralsalor.config.RalsalorSettings;
import com.ralsalor.crypto.DigestUtil;
import com.ralsalor.fileutils.FileUtils;

import app.bridge2.NativeBridge;

public class DownloadManager {

  private DownloadTask currentTask = null;
  private static final ClientLogger logger = ClientLogger.getInstance(DownloadManager.class.getName());
  /**
   * Created eagerly when the class loads, so getInstance never returns null.
   */
  private static DownloadManager instance = new DownloadManager();

  private DownloadManager() {
  }

  public static synchronized DownloadManager getInstance() {
    return instance;
  }

  /**
   * A task counts as running until AsyncTask marks it FINISHED, which happens after onPostExecute
   * or onCancelled; a null task means none was ever started.
   */
  private boolean isDownloading() {
    return currentTask != null && !(currentTask.getStatus() == AsyncTask.Status.FINISHED);
  }

  /**
   * Strictly greater: with assetSize 100 MB and buffer 20 MB, storage must exceed 120 MB, and
   * exactly 120 MB fails.
   */
  private boolean hasEnoughSpace(long assetSize, long buffer) {
    return FileUtils.getAvailableStorage() > assetSize + buffer;
  }

  /**
   * Returns true when the timestamp differs from the stored one, storing the new value; that true
   * becomes the task's restart flag, so a new version discards any partial file instead of
   * resuming it.
   */
  private boolean updateStoredVersion(long timestamp) {
    if (timestamp != RalsalorSettings.getInstance().getSessionTimestamp()) {
      RalsalorSettings.getInstance().storeSessionTimestamp(timestamp);
      return true;
    }
    return false;
  }

  /**
   * Runs on the main thread from the task's completion callbacks. Only SUCCESS updates settings,
   * and the checksum is recomputed only in one environment; the listener is told in every case.
   */
  private void onTaskFinished(DownloadListener downloadListener, DownloadStatus status) {
    if (status == DownloadStatus.SUCCESS) {
      String env = RalsalorSettings.getInstance().getEnvironment();
      if (NativeBridge.get(7859).equals(env)) {
        logger.logDebug(NativeBridge.get(7860));
        updateChecksum();
      }
      RalsalorSettings.getInstance().setBooleanSetting(true);
      RalsalorSettings.getInstance().setFlag(true);
    }

    downloadListener.onFinished(status);
  }

  /**
   * Hashes the decimal string of the cache directory checksum with a looked-up algorithm and
   * stores the hex result.
   */
  private void updateChecksum() {
    String checksum = Long.toString(FileUtils.checksumDirectory(RalsalorSettings.getInstance().getCacheDirPath()));
    String hash = DigestUtil.hexDigest(checksum, NativeBridge.get(7861));
    RalsalorSettings.getInstance().setResourcesChecksum(hash);
  }

  public void startDownload(Context context, String resource, long syncTimestamp, long assetSize, long buffer, DownloadListener downloadListener) {
    synchronized (this) {
      // Checked before anything else, so a null listener throws even while a download is running.
      if (downloadListener == null)
        throw new NullPointerException(NativeBridge.get(7865));
      if (isDownloading()) {
        logger.logWarn(NativeBridge.get(7862));
        // These two early failures call onFinished directly on the caller's thread and never call
        // onStart.
        downloadListener.onFinished(DownloadStatus.FAILURE_ALREADY_IN_PROGRESS);
        return;
      }

      if (!hasEnoughSpace(assetSize, buffer)) {
        logger.logWarn(NativeBridge.get(7863));
        downloadListener.onFinished(DownloadStatus.FAILURE_NOT_ENOUGH_SPACE);
        return;
      }

      final boolean restart = updateStoredVersion(syncTimestamp);
      final String toDownload = RalsalorSettings.getInstance().getServerUrl() + NativeBridge.get(7864) + resource;

      downloadListener.onStart(assetSize);
      // Both overrides keep the superclass behaviour and then hand the status to onTaskFinished,
      // so success, failure and cancellation all end on one path.
      currentTask = new DownloadTask(toDownload, assetSize, restart, downloadListener) {

        @Override
        protected void onCancelled(DownloadStatus status) {
          super.onCancelled(status);
          onTaskFinished(downloadListener, status);
        }

        @Override
        protected void onPostExecute(DownloadStatus status) {
          super.onPostExecute(status);
          onTaskFinished(downloadListener, status);
        }
      };
      currentTask.execute(context);
    }
  }

  /**
   * cancel(true) also interrupts the worker; the task sees isCancelled after its next write and
   * ends with CANCELED.
   */
  public synchronized void cancelDownload() {
    if (isDownloading()) {
      currentTask.cancel(true);
    } else {
      logger.logWarn(NativeBridge.get(7866));
    }
  }
}
