/*
 * Keeps small named files in the private files directory of every package that runs under this
 * app's Linux user id, so that apps sharing a user id see the same values. The constructor records
 * in a static flag whether this package declares a shared user id. deleteFile, readFile and
 * writeBytes each walk the packages for the uid, build the file path through sanitizeName, and do
 * nothing to a package's file while that flag is false. readFile returns the first readable copy
 * and first rewrites it to every package through writeString and writeBytes, so the copies end up
 * in step.
 */
package com.ralsalor.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import app.bridge2.NativeBridge;
import com.ralsalor.fileutils.FileUtils;

public class SharedFileManager {
    /**
     * One logger for the whole class, keyed by its fully qualified name.
     */
    private static final ClientLogger logger = ClientLogger.getInstance(SharedFileManager.class.getName());
    private final Context context;
    /**
     * Static, so every instance shares it and each constructor call overwrites it; it stays false
     * until a constructor has run and found a non-empty sharedUserId.
     */
    private static boolean hasSharedUserId = false;

    public SharedFileManager(Context context) {
        this.context = context;
        try {
            // Flag 0 asks for no extra package data; sharedUserId is filled from the manifest as
            // it is. On any exception the flag keeps whatever value it had before.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String sharedUserId = pInfo.sharedUserId;
            hasSharedUserId = (sharedUserId != null) && (!sharedUserId.isEmpty());
        } catch (Exception e) {
        }
    }

    private String sanitizeName(String name) {
        final String METHOD_NAME = NativeBridge.getString(5572);
        ClientLogger.enter(SharedFileManager.class.getSimpleName(), METHOD_NAME);
        ClientLogger.exit(SharedFileManager.class.getSimpleName(), METHOD_NAME);
        // replaceAll treats the first bridge string as a regular expression and puts the second in
        // place of every match, so the stored name can differ from the one callers pass.
        return name.replaceAll(NativeBridge.getString(5573), NativeBridge.getString(5574));
    }

    public void deleteFile(String name) {
        final String METHOD_NAME = NativeBridge.getString(5575);
        ClientLogger.enter(SharedFileManager.class.getSimpleName(), METHOD_NAME);
        // Every package with the same uid is returned here, this app included, so the loop below
        // also touches its own files directory.
        String packageForUid[] = context.getPackageManager().getPackagesForUid(context.getApplicationInfo().uid);
        for (String packageName : packageForUid) {
            try {
                // createPackageContext gives that package's files directory; a package that cannot
                // be found is logged in the catch and the loop goes on to the next one.
                File file = new File(context.createPackageContext(packageName, 0).getFilesDir().getAbsolutePath() + NativeBridge.getString(5576) + sanitizeName(name));
                // check for file existence, only files can be shared (not directories)
                if (!file.exists() || !file.isFile()) {
                    continue;
                }

                if(!hasSharedUserId) {
                    continue;
                }

                logger.logDebug(NativeBridge.getString(5577) + file.getPath() + NativeBridge.getString(5578) + packageName);
                // The boolean result of delete is not checked, so a failed delete goes unreported.
                file.delete();
            } catch (PackageManager.NameNotFoundException e) {
                logger.logErrorWithThrowable(NativeBridge.getString(5579) + name + NativeBridge.getString(5580) + packageName, e);
            }
        }
        ClientLogger.exit(SharedFileManager.class.getSimpleName(), METHOD_NAME);
    }

    public String readFile(String name) {
        final String beforePath = NativeBridge.getString(5581);
        final String beforePackage = NativeBridge.getString(5582);
        final String errorPrefix = NativeBridge.getString(5583);
        final String METHOD_NAME = NativeBridge.getString(5584);
        ClientLogger.enter(SharedFileManager.class.getSimpleName(), METHOD_NAME);
        // Packages are tried in the order the package manager returns them. The first one holding
        // a regular file wins, and the rest are only reached after an IOException or a missing
        // package.
        String packageForUid[] = context.getPackageManager().getPackagesForUid(context.getApplicationInfo().uid);
        for (String packageName : packageForUid) {
            try {
                File file = new File(context.createPackageContext(packageName, 0).getFilesDir().getAbsolutePath() + NativeBridge.getString(5585) + sanitizeName(name));
                // check for file existence, only files can be shared (not directories)
                if (!file.exists() || !file.isFile()) {
                    continue;
                }

                if(!hasSharedUserId) {
                    continue;
                }

                FileInputStream input = null;
                try {
                    logger.logDebug(NativeBridge.getString(5586) + name + beforePackage + packageName + beforePath + file.getPath());
                    input = new FileInputStream(file);
                    String record = FileUtils.readTextLimited(input);
                    // Copy the value to the shared files of every package with this user id.
                    writeString(name, record);
                    ClientLogger.exit(getClass().getSimpleName(), METHOD_NAME);
                    // Only the returned copy is trimmed; the copies written just above keep their
                    // whitespace.
                    return record == null ? null : record.trim();
                } catch (IOException e) {
                    logger.logErrorWithThrowable(errorPrefix + name + beforePackage + packageName + beforePath + file.getPath(), e);
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (IOException e) {
                            // Ignore
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                logger.logErrorWithThrowable(errorPrefix + name + NativeBridge.getString(5587) + packageName, e);
            }
        }
        ClientLogger.exit(SharedFileManager.class.getSimpleName(), METHOD_NAME);
        // Reached when no package held a readable file, or when the shared user id flag is false.
        return null;
    }

    public void writeString(String name, String value) {
        final String METHOD_NAME = NativeBridge.getString(5588);
        ClientLogger.enter(SharedFileManager.class.getSimpleName(), METHOD_NAME);
        // getBytes uses the platform default charset.
        writeBytes(name, value == null ? null : value.getBytes());
        ClientLogger.exit(SharedFileManager.class.getSimpleName(), METHOD_NAME);
    }

    public void writeBytes(String name, byte[] value) {
        final String beforePath = NativeBridge.getString(5589);
        final String errorPrefix = NativeBridge.getString(5590);
        final String METHOD_NAME = NativeBridge.getString(5591);
        ClientLogger.enter(SharedFileManager.class.getSimpleName(), METHOD_NAME);
        // This placeholder is written in place of a null value, so it cannot also serve as a file
        // name.
        String NULL_BYTES_VALUE = NativeBridge.getString(5592);
        // skip names that are null or equal to the placeholder written for null values
        if (name == null || name.trim().equals(NULL_BYTES_VALUE)) {
            logger.logError(NativeBridge.getString(5597));
            ClientLogger.exit(SharedFileManager.class.getSimpleName(), METHOD_NAME);
            return;
        }
        String packageForUid[] = context.getPackageManager().getPackagesForUid(context.getApplicationInfo().uid);
        for (String packageName : packageForUid) {
            final String attemptPrefix = NativeBridge.getString(5593);
            final String beforePackage = NativeBridge.getString(5594);
            logger.logDebug(attemptPrefix + name + beforePackage + packageName);
            FileOutputStream output = null;
            try {
                String safeName = sanitizeName(name);
                File file = new File(context.createPackageContext(packageName, 0).getFilesDir().getAbsolutePath() + NativeBridge.getString(5595) + safeName);
                // check for file existence, only files can be shared (not directories)
                if (file.exists() && !file.isFile()) {
                    continue;
                }

                // An empty sanitized name would leave only the directory path plus separator, so
                // nothing is written for it.
                if (safeName.length() > 0) {
                    if(!hasSharedUserId) {
                        continue;
                    }

                    try {
                        output = new FileOutputStream(file);
                        // A null value writes the placeholder bytes rather than an empty file, and
                        // any existing content is replaced, not appended.
                        output.write(value == null ? NULL_BYTES_VALUE.getBytes() : value);
                        output.close();
                        logger.logDebug(NativeBridge.getString(5596) + name + beforePackage + packageName + beforePath + file.getPath());
                    } catch (IOException e) {
                        logger.logErrorWithThrowable(errorPrefix + name + beforePackage + packageName + beforePath + file.getPath(), e);
                    } finally {
                        // This close only matters when write threw before the explicit close;
                        // after a normal write it closes the stream a second time.
                        if (output != null)
                            try {
                                output.close();
                            } catch (IOException e) {
                            }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                logger.logErrorWithThrowable(errorPrefix + name + beforePackage + packageName, e);
            }
        }
        ClientLogger.exit(SharedFileManager.class.getSimpleName(), METHOD_NAME);
    }
}
