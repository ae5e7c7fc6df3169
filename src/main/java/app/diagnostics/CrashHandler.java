/*
 * Records uncaught exceptions to a log file and lets the user share that file. getInstance builds
 * one instance bound to the application context and captures the default uncaught-exception
 * handler that is set at that moment. On a crash, uncaughtException has saveCrashLog append a
 * timestamp, the device and app details from buildAppInfo, and the stack trace. It then passes the
 * error on to the captured handler, or kills the process if there is none. saveCrashLog and
 * shareCrashLog resolve the log path by the same steps, so shareCrashLog attaches the file that
 * crashes write to.
 */
package app.diagnostics;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;

import androidx.core.content.FileProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import app.bridge2.NativeBridge;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Volatile, so the double-checked locking in getInstance never lets another thread see a
     * half-built instance.
     */
    private static volatile CrashHandler instance = null;
    private Context context = null;
    /**
     * Handler that was the default before this one existed; uncaughtException forwards every error
     * to it so the normal crash handling still happens.
     */
    private Thread.UncaughtExceptionHandler defaultHandler = null;

    private CrashHandler(Context context) {
        this.context = context;
        // Read once, when getInstance first runs, so a default handler installed later is never
        // chained to.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /**
     * Joins one text block of labelled values: app version name and code, OS release and SDK
     * level, manufacturer, model and ABIs. A value separator sits between paired values and an
     * entry separator between entries, all taken from NativeBridge. Throws NameNotFoundException
     * if the package lookup fails; saveCrashLog catches it.
     */
    private String buildAppInfo() throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

        String versionPrefix = NativeBridge.getString(6911);
        String valueSeparator = NativeBridge.getString(6912);
        String entrySeparator = NativeBridge.getString(6913);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(versionPrefix);
        stringBuilder.append(info.versionName);
        stringBuilder.append(valueSeparator);
        stringBuilder.append(info.versionCode);
        stringBuilder.append(entrySeparator);
        stringBuilder.append(NativeBridge.getString(6914));
        stringBuilder.append(Build.VERSION.RELEASE);
        stringBuilder.append(valueSeparator);
        stringBuilder.append(Build.VERSION.SDK_INT);
        stringBuilder.append(entrySeparator);
        stringBuilder.append(NativeBridge.getString(6915));
        stringBuilder.append(Build.MANUFACTURER);
        stringBuilder.append(entrySeparator);
        stringBuilder.append(NativeBridge.getString(6916));
        stringBuilder.append(Build.MODEL);
        stringBuilder.append(entrySeparator);
        stringBuilder.append(NativeBridge.getString(6917));
        // SUPPORTED_ABIS exists only from API 21 and gives a bracketed list such as "[arm64-v8a,
        // armeabi-v7a]"; older devices report the single CPU_ABI value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stringBuilder.append(Arrays.toString(Build.SUPPORTED_ABIS));
        } else {
            stringBuilder.append(Build.CPU_ABI);
        }
        return stringBuilder.toString();
    }

    /**
     * Build/retrieve the singleton CrashHandler instance
     * and bind it to the application context.
     *
     * @precondition   null != context
     * @postcondition  null != instance
     *
     * @param   context Context to be bound to the Handler.
     * @return  The singleton 'CrashHandler' instance.
     */
    public static CrashHandler getInstance(Context context) {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both passed the outer check from each building one.
        if (null == instance) {
            synchronized (CrashHandler.class) {
                if (null == instance) {
                    // Only the first caller's context is bound; later arguments are ignored.
                    instance = new CrashHandler(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    private void saveCrashLog(final Throwable ex) {
        String status = Environment.getExternalStorageState();
        final String readyState = NativeBridge.getString(6918);
        String directoryPath = NativeBridge.getString(6919);

        // Uses the app-specific external files directory when the storage state matches the
        // NativeBridge string, otherwise a subfolder of internal storage.
        if (status.equals(readyState)) {
            directoryPath = context.getExternalFilesDir(directoryPath).getAbsolutePath();
        } else {
            directoryPath = context.getFilesDir().getAbsolutePath() + File.separator + directoryPath;
        }

        File logDirectory = new File(directoryPath);

        // The mkdirs result is not checked; the isDirectory test below covers a failed create or a
        // plain file at that path, and in that case nothing is logged.
        if (!logDirectory.exists()) {
            logDirectory.mkdirs();
        }

        if (!logDirectory.isDirectory()) {
            return;
        }

        String suffix = NativeBridge.getString(6920);

        if (!directoryPath.endsWith(suffix)) {
            directoryPath += suffix;
        }

        File logFile = new File(directoryPath, NativeBridge.getString(6921));
        SimpleDateFormat dateFormatter = new SimpleDateFormat(NativeBridge.getString(6922));

        String date = dateFormatter.format(new Date());

        PrintWriter printWriter = null;

        try {
            // Opened in append mode, so each crash adds a new entry after earlier ones instead of
            // replacing them.
            printWriter = new PrintWriter(new BufferedWriter(new FileWriter(logFile, true)));
            printWriter.println(date);
            printWriter.println(buildAppInfo());
            ex.printStackTrace(printWriter);
            // Closing flushes the BufferedWriter; without it the buffered text can be lost when
            // the process dies right after.
            printWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Start the sharing activity to share crash logs.
     *
     * @return  'true' If the activity was able to be launched successfully.
     */
    public boolean shareCrashLog() {
        String status = Environment.getExternalStorageState();
        final String readyState = NativeBridge.getString(6918);
        String directoryPath = NativeBridge.getString(6919);

        if (status.equals(readyState)) {
            directoryPath = context.getExternalFilesDir(directoryPath).getAbsolutePath();
        } else {
            directoryPath = context.getFilesDir().getAbsolutePath() + File.separator + directoryPath;
        }

        File folder = new File(directoryPath);

        if (!folder.exists()) {
            folder.mkdirs();
        }

        if (!folder.isDirectory()) {
            return false;
        }

        final String suffix = NativeBridge.getString(6920);
        if (!directoryPath.endsWith(suffix)) {
            directoryPath += suffix;
        }

        final File logFile = new File(directoryPath, NativeBridge.getString(6921));

        if (logFile.exists()) {
            Intent intent = new Intent(NativeBridge.getString(6927));
            intent.setType(NativeBridge.getString(6928));
            // The authority is package name + ".fileprovider"; it must match a FileProvider
            // declared for a path that holds the log, or getUriForFile throws
            // IllegalArgumentException.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", logFile));
            // Needed because the bound context is the application context, not an Activity, and
            // starting an activity from such a context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, NativeBridge.getString(6929));
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
            return true;
        }

        return false;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable uncaughtError) {
        // Any failure while writing the log is caught so that the error is still passed on below.
        try {
            saveCrashLog(uncaughtError);
        } catch (Exception e) {
            e.printStackTrace();
        }

        uncaughtError.printStackTrace();

        // Chaining lets the platform's own handler finish the crash; without one, the process is
        // killed so it can't run on after the failure.
        if (null != defaultHandler) {
            defaultHandler.uncaughtException(thread, uncaughtError);
        } else {
            Process.killProcess(Process.myPid());
        }
    }
}
