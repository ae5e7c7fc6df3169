/*
 * Downloads a resource zip to a fixed cache file on a background thread, verifies it, and swaps
 * its contents in for the live web resources. doInBackground runs performDownload, verifySignature
 * and unzipAndInstall in that order; each stage signals failure by throwing DownloadException with
 * a status, which runDownload turns into the task result. The download resumes from the bytes
 * already on disk unless restart is set. Installation unzips into a work directory, fills in
 * whitelisted files from the old resources or app assets, then renames directories so the old tree
 * is replaced and removed.
 */
package com.ralsalor.download;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;

import com.ralsalor.config.ClientLogger;
import com.ralsalor.config.RalsalorSettings;
import com.ralsalor.fileutils.FileUtils;
import com.ralsalor.net.TlsSocketFactory;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import app.bridge2.NativeBridge;

public class DownloadTask extends AsyncTask<Context, Long, DownloadStatus> {

  /**
   * Expected size in bytes, used for progress reports and as the minimum byte count a finished
   * download must reach.
   */
  private long totalSize;
  /**
   * The zip being downloaded; it survives a failed transfer so a later task can resume it, and is
   * deleted after install or when verification or install fails.
   */
  private File file;
  private DownloadListener listener;
  private String url;
  /**
   * When true the download starts at byte zero instead of continuing the existing file.
   */
  private boolean restart;
  private static final ClientLogger logger = ClientLogger.getInstance(DownloadTask.class.getName());

  public DownloadTask(String url, long totalSize, boolean restart, DownloadListener listener) {
    this.listener = listener;
    this.totalSize = totalSize;
    this.url = url;
    this.restart = restart;
    this.file = new File(RalsalorSettings.getInstance().getCacheDir() + NativeBridge.get(8209) + NativeBridge.get(8210));
  }

  /**
   * Creates any missing parent directories, copies the stream, then closes both streams.
   */
  private void writeEntry(String entry, InputStream inputStream, File destinationDir) throws IOException {
    File file = new File(destinationDir, entry);
    file.getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream(file);
    FileUtils.copyStream(inputStream, out);
    out.close();
    inputStream.close();
  }

  /**
   * Copies each whitelisted path from the live resources into the new tree; a missing file is
   * logged and skipped, other I/O errors propagate.
   */
  private void copyFromFiles(File sourceDir, File destinationDir, List<String> fileWhitelist) throws IOException {
    for (String entry : fileWhitelist) {
      try {
        File file = new File(sourceDir, entry);
        writeEntry(entry, new FileInputStream(file), destinationDir);
      } catch (FileNotFoundException e) {
        logMissingFile(entry);
      }
    }
  }

  /**
   * Same as copyFromFiles, but reads from the packaged assets under a looked-up prefix.
   */
  private void copyFromAssets(AssetManager assetManager, File destinationDir, List<String> fileWhitelist) throws IOException {
    for (String entry : fileWhitelist) {
      try {
        InputStream inputStream = assetManager.open(NativeBridge.get(8211) + entry);
        writeEntry(entry, inputStream, destinationDir);
      } catch (FileNotFoundException e) {
        logMissingFile(entry);
      }
    }
  }

  /**
   * Returns the running byte count, starting from downloaded. The file is opened in append mode
   * only when downloaded is above zero, so a zero count overwrites it.
   */
  private long downloadBody(Response response, long totalSize, long downloaded) {
    BufferedInputStream in = null;
    FileOutputStream out = null;
    boolean success = false;

    try {
      in = new BufferedInputStream(response.body().byteStream());
      out = new FileOutputStream(file, downloaded > 0);
      byte[] buf = new byte[8192];
      int bytesRead;
      int numTimesRead = 0;
      while ((bytesRead = in.read(buf)) != -1) {
        downloaded += bytesRead;
        // Reports progress every 32 reads, the first report coming on the 33rd read; with full
        // 8192-byte reads that is about every 256 KiB.
        if (numTimesRead == 32) {
          numTimesRead = 0;
          publishProgress(totalSize, downloaded);
        }
        numTimesRead++;
        out.write(buf, 0, bytesRead);
        // Checked after each write, so a cancel keeps the chunk already read and then stops the
        // loop.
        if (isCancelled()) {
          logger.logDebug(NativeBridge.get(8213));
          break;
        }
      }
      // Also reached after a cancel-driven break; the isCancelled check below still takes
      // precedence.
      success = true;
    } catch (Exception ex) {
    } finally {
      try {
        if (out != null) {
          out.close();
        }
        if (in != null) {
          in.close();
        }
      } catch (IOException e) {
        logger.logWarn(NativeBridge.get(8212));
      }
    }

    // Cancellation is checked before success, so a cancelled transfer reports CANCELED even when
    // no error occurred.
    if (isCancelled())
      throw new DownloadException(DownloadStatus.CANCELED);

    if (!success) {
      throw new DownloadException(DownloadStatus.FAILURE_UNKNOWN);
    }

    return downloaded;
  }

  private void performDownload() {
    long downloaded = 0;
    // Resumes from the current file length: with 4000 bytes on disk, 4000 is sent with the request
    // and later added to.
    if (!restart) {
      downloaded = file.length();
      logger.logDebug(downloaded + NativeBridge.get(8214));
    } else {
      logger.logDebug(NativeBridge.get(8215));
    }

    Response response = openConnection(downloaded);
    // Any status below 200 or from 400 up fails the download.
    if (response.code() < 200 || response.code() >= 400)
      throw new DownloadException(DownloadStatus.FAILURE_DOWNLOADING);
    // Only a partial response continues the file; any other answer brings the whole file again.
    if (response.code() != 206)
      downloaded = 0;

    // Only logs; a response that is not gzipped is still downloaded.
    if (!isGzipped(response)) {
      logger.logDebug(NativeBridge.get(8216));
      logger.logDebug(NativeBridge.get(8217) + buildLogLine(response));
    }

    long numWritten = downloadBody(response, totalSize, downloaded);
    // numWritten includes resumed bytes: 4000 on disk plus 6000 received meets a totalSize of
    // 10000, while a shorter body fails.
    if (numWritten < totalSize) {
      logger.logDebug(NativeBridge.get(8218) + totalSize + NativeBridge.get(8219)
          + numWritten);
      throw new DownloadException(DownloadStatus.FAILURE_DOWNLOADING);
    }
  }

  private void unzipAndInstall(Context context) {
    logger.logDebug(NativeBridge.get(8220));
    logger.logDebug(NativeBridge.get(8221)
        + file.length());

    // Called directly on the worker thread, unlike download progress, which goes through
    // publishProgress.
    listener.onProgress(DownloadStatus.UNZIP_IN_PROGRESS, totalSize, totalSize);
    File webResources = new File(RalsalorSettings.getInstance().getCacheDirPath());

    File workDir = new File(webResources.getParentFile(), NativeBridge.get(8222));

    logger.logDebug(NativeBridge.get(8223));

    // A work directory left from an earlier attempt must be removed; if that fails the install
    // stops.
    if (workDir.exists()) {
      boolean success = FileUtils.deleteRecursively(workDir);
      if (!success) {
        logger.logWarn(NativeBridge.get(8224)
            + workDir.getAbsolutePath());
        throw new DownloadException(DownloadStatus.FAILURE_UNZIPPING);
      }
    }

    workDir.mkdirs();

    try {
      FileUtils.unzip(new FileInputStream(file), workDir);
    } catch (IOException ex) {
      throw new DownloadException(DownloadStatus.FAILURE_UNZIPPING);
    }

    // If the zip wraps its content in a looked-up top-level folder, its children are moved up into
    // the work directory and the folder is removed.
    File extractedWebResources = new File(workDir, NativeBridge.get(8225));
    if (extractedWebResources.exists()) {
      File[] files = extractedWebResources.listFiles();
      if (files != null) {
        for (File child : files) {
          logger.logDebug(NativeBridge.get(8226)
              + child.getName());
          child.renameTo(new File(workDir, child.getName()));
        }
      }
      FileUtils.deleteRecursively(extractedWebResources);
    }

    // Must run before the swap, while the old resources still exist, since it may copy files out
    // of them.
    runPostUnzipHook(context, webResources, workDir);

    File alternateWebResources = new File(webResources.getParentFile(), NativeBridge.get(8227));

    // The old tree is moved aside first so it can be restored if the new one cannot be renamed
    // into place.
    if (webResources.exists()) {
      boolean movedOldWebResources = webResources.renameTo(alternateWebResources);
      if (!movedOldWebResources) {
        logger.logWarn(NativeBridge.get(8228)
            + webResources.getAbsolutePath());
        deleteAndFail();
      }
    }
    boolean movedNewWebResources = workDir.renameTo(webResources);
    if (!movedNewWebResources) {
      logger.logWarn(NativeBridge.get(8228)
          + workDir.getAbsolutePath());
      // Tries to put the old tree back before failing, so the live directory is not left empty.
      alternateWebResources.renameTo(webResources);
      deleteAndFail();
    }

    // A failure to delete the old tree is only logged; the install still counts as done.
    if (alternateWebResources.exists()) {
      boolean deletedAlternateWebResources = FileUtils.deleteRecursively(alternateWebResources);
      if (!deletedAlternateWebResources) {
        logger.logWarn(NativeBridge.get(8224)
            + alternateWebResources.getAbsolutePath());
      }
    }

    // Get rid of the temporary zip file
    file.delete();

    logger.logDebug(NativeBridge.get(8229));
  }

  /**
   * Does nothing unless the unzipped tree holds a whitelist file. With the secure setting the
   * listed files come from the old resources directory, otherwise from app assets. The whitelist
   * file is deleted afterwards so it is not installed.
   */
  private void runPostUnzipHook(Context context, File webResources, File workDir) throws DownloadException {
    File whitelistFile = new File(workDir, NativeBridge.get(8230));
    List<String> fileWhitelist = null;
    if (whitelistFile.exists()) {
      logger.logDebug(NativeBridge.get(8231));
      try {
        fileWhitelist = readManifest(whitelistFile);
      } catch (IOException e) {
        logger.logWarn(NativeBridge.get(8232)
            + whitelistFile.getAbsolutePath());
        deleteAndFail();
      }
      try {
        if (RalsalorSettings.getInstance().isSecure())
          copyFromFiles(webResources, workDir, fileWhitelist);
        else
          copyFromAssets(context.getAssets(), workDir, fileWhitelist);
      } catch (IOException e) {
        logger.logErrorWithThrowable(NativeBridge.get(8233), e);
        deleteAndFail();
      }
      whitelistFile.delete();
    }
  }

  private boolean isGzipped(Response response) {
    return NativeBridge.get(8235).equals(response.header(NativeBridge.get(8234)));
  }

  /**
   * Keeps only lines starting with a looked-up prefix and drops their first five characters; all
   * other lines are ignored.
   */
  private List<String> readManifest(File manifestFile) throws IOException {
    List<String> fileWhitelist = new ArrayList<String>();
    FileReader manifestFileReader = new FileReader(manifestFile);
    BufferedReader manifestReader = new BufferedReader(manifestFileReader);
    String line;
    while ((line = manifestReader.readLine()) != null)
      if (line.startsWith(NativeBridge.get(8236)))
        fileWhitelist.add(line.substring(5));
    manifestReader.close();
    manifestFileReader.close();
    return fileWhitelist;
  }

  private String buildLogLine(Response response) {
    String result = NativeBridge.get(8237);
    result += NativeBridge.get(8238) + response.header(NativeBridge.get(8239));
    result += NativeBridge.get(8240);
    result += NativeBridge.get(8241) + response.header(NativeBridge.get(8242));
    result += NativeBridge.get(8240);
    result += NativeBridge.get(8243) + response.header(NativeBridge.get(8244));
    result += NativeBridge.get(8240);
    return result;
  }

  /**
   * Builds a new client for each call. Any exception while connecting, not only I/O, becomes
   * FAILURE_NETWORK_PROBLEM; the status code is checked by the caller.
   */
  private Response openConnection(long downloaded) {
    Response response;
    try {
      OkHttpClient.Builder builder = new OkHttpClient.Builder();

      // On KitKat and older a TlsSocketFactory is set; if it cannot be created the error is logged
      // and the default factory is used.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
        try {
          logger.logDebug(NativeBridge.get(8246));
          builder.sslSocketFactory(new TlsSocketFactory()).build();
        } catch (KeyManagementException e) {
          logger.logErrorWithThrowable(NativeBridge.get(8245), e);
          e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
          logger.logErrorWithThrowable(NativeBridge.get(8245), e);
          e.printStackTrace();
        }
      }

      // The header carries the number of bytes already on disk, so the server can answer with a
      // partial response.
      Request request = new Request.Builder().url(url).header(NativeBridge.get(8247), NativeBridge.get(8248) + String.valueOf(downloaded) + NativeBridge.get(8249)
      ).build();
      response = builder.build().newCall(request).execute();
    } catch (Exception ex) {
      throw new DownloadException(DownloadStatus.FAILURE_NETWORK_PROBLEM);
    }
    return response;
  }

  /**
   * Order matters: the signature is checked on the complete file before anything is unzipped.
   * Unexpected throwables become FAILURE_UNKNOWN.
   */
  private DownloadStatus runDownload(Context context) {
    try {
      performDownload();
      verifySignature();
      unzipAndInstall(context);
    } catch (DownloadException ex) {
      return ex.getStatus();
    } catch (Throwable ex) {
      return DownloadStatus.FAILURE_UNKNOWN;
    }
    return DownloadStatus.SUCCESS;
  }

  /**
   * Always throws, so code after a call is never reached. The zip is deleted so the next attempt
   * downloads from the start.
   */
  private void deleteAndFail() throws DownloadException {
    if (!file.delete())
      logger.logError(NativeBridge.get(8250)
          + file.getAbsolutePath());
    throw new DownloadException(DownloadStatus.FAILURE_UNZIPPING);
  }

  private void verifySignature() {
    final RalsalorSettings settings = RalsalorSettings.getInstance();
    final String key = settings.getSecret();
    // With no key configured, verification is skipped and install goes ahead.
    if (key == null || key.isEmpty()) {
      logger.logInfo(NativeBridge.get(8256));
      return;
    }

    PublicKey publicKey;
    Signature signature;
    try {
      final KeyFactory keyFactory = KeyFactory.getInstance(NativeBridge.get(8251));

      // The key is Base64 of X.509-encoded public key bytes; any decoding or algorithm failure
      // deletes the zip and ends with FAILURE_INTEGRITY.
      final byte[] keyBytes = Base64.decode(key, Base64.DEFAULT);
      final X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
      publicKey = keyFactory.generatePublic(keySpec);
      signature = Signature.getInstance(NativeBridge.get(8252));
    } catch (Exception ex) {
      file.delete();
      logger.logError(NativeBridge.get(8255));
      throw new DownloadException(DownloadStatus.FAILURE_INTEGRITY);
    }

    final SignatureVerifier verifier = new SignatureVerifier(signature, publicKey);
    if (verifier.verify(file)) {
      logger.logDebug(NativeBridge.get(8253));
    } else {
      // Deleting the rejected file makes the next attempt download afresh instead of resuming it.
      file.delete();
      logger.logError(NativeBridge.get(8254));
      throw new DownloadException(DownloadStatus.FAILURE_INTEGRITY);
    }
  }

  private void logMissingFile(String entry) {
    logger.logWarn(NativeBridge.get(8257) + entry + NativeBridge.get(8258));
  }

  @Override
  protected void onProgressUpdate(Long... values) {
    // values holds totalSize then the downloaded count, in the order passed to publishProgress.
    listener.onProgress(DownloadStatus.DOWNLOAD_IN_PROGRESS, values[0], values[1]);
  }

  @Override
  protected DownloadStatus doInBackground(Context... params) {
    // DownloadManager passes exactly one Context through execute.
    return runDownload(params[0]);
  }

  /**
   * Extends Error, so it is not caught by catch (Exception) handlers and reaches the catch in
   * runDownload.
   */
  public class DownloadException extends Error {

    private DownloadStatus status;

    public DownloadException(DownloadStatus status) {
      this.status = status;
    }

    public DownloadStatus getStatus() {
      return status;
    }
  }
}
