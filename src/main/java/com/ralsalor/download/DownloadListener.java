package com.ralsalor.download;

/**
 * Listener to be notified of progress and completion of download process
 */
public interface DownloadListener {
  /**
   * Notify listener of download process starting. Notice that listener will not be notified in case of
   * FAILURE_ALREADY_IN_PROGRESS, FAILURE_NOT_ENOUGH_SPACE
   */
  void onStart(long totalSize);

  /**
   * Notify listener periodically as to the download progress. Listener may also be notified of stages in the download,
   * process, for example when unzipping starts
   */
  void onProgress(DownloadStatus status, long totalSize, long progress);

  /**
   * Notify listener when download finished, either with status DownloadStatus.SUCCESS, DownloadStatus.CANCELED or one
   * of the FAILURE statuses
   *
   * @see DownloadStatus
   */
  void onFinished(DownloadStatus status);
}
