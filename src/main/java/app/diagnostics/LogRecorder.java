/*
 * Copies this process's log output into a date-named file and can share that file as a
 * password-protected AES zip. start picks a log directory, choosing external or internal storage
 * by storage state. It stores that directory in the static logDirectory and starts a LogcatReader
 * thread. The reader runs an external command built around the process id and appends each
 * non-empty line that contains the id. stop only signals the reader, which then closes its process
 * and files itself. shareEncryptedLogs and clearLogs both work on the directory that start set.
 */
package app.diagnostics;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import androidx.core.content.FileProvider;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.bridge2.NativeBridge;

public class LogRecorder {

    private static LogRecorder         instance     = null;
    private static String              logDirectory = null;
    private        LogcatReader        logcatReader = null;
    /**
     * Its pattern comes from NativeBridge; it formats the date embedded in both the log file name
     * and the zip name.
     */
    private        SimpleDateFormat    dateFormat   = new SimpleDateFormat(NativeBridge.getString(6970));
    private        SimpleDateFormat    timeFormat   = new SimpleDateFormat(NativeBridge.getString(6971));
    /**
     * Captured when the singleton is built; LogcatReader uses it both in its command and as the
     * filter text for lines.
     */
    private        int                 processId    = android.os.Process.myPid();

    private LogRecorder() {}

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static LogRecorder getInstance() {
        if (null == instance) {
            instance = new LogRecorder();
        }

        return instance;
    }

    /**
     * Creates the folder if needed and throws IllegalArgumentException if the path still isn't a
     * directory. Otherwise it appends the NativeBridge suffix when missing and stores the result
     * in the static field that all other methods read.
     */
    private void setLogDirectory(String directoryPath) {
        File folder = new File(directoryPath);

        if (!folder.exists()) {
            folder.mkdirs();
        }

        if (!folder.isDirectory()) {
            throw new IllegalArgumentException(NativeBridge.getString(6973) + directoryPath);
        }

        if (!directoryPath.endsWith(NativeBridge.getString(6972))) {
            directoryPath += NativeBridge.getString(6972);
        }

        logDirectory = directoryPath;
    }

    /**
     * Deletes each entry directly inside the log directory, including earlier zips and the file
     * the reader may still be appending to. File.delete results are ignored, and any exception is
     * printed rather than thrown.
     */
    public void clearLogs() {
        File folder = new File(logDirectory);

        try {
            for (File file  : folder.listFiles()) {
                String logPath = NativeBridge.getString(6974) + file.toString();
                file.delete();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks for the log named from today's formatted date, built from the same strings
     * LogcatReader uses. It finds the reader's file only while the formatted date is unchanged
     * since the reader was created. Returns false if that file is missing or zipping fails.
     */
    public boolean shareEncryptedLogs(Context context) {
        final String prefix = NativeBridge.getString(6975);
        File logFile = new File(logDirectory, NativeBridge.getString(1855) + dateFormat.format(new Date()) + NativeBridge.getString(1856));

        File zipFile = new File(logDirectory, prefix + dateFormat.format(new Date()) +  NativeBridge.getString(6977));

        if (logFile.exists()) {
            // Each added file is encrypted with AES at 128-bit key strength.
            ZipParameters parameters = new ZipParameters();
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.AES);
            parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_128);

            // The archive password is a NativeBridge string.
            ZipFile zipper = new ZipFile(zipFile, NativeBridge.getString(6978).toCharArray());

            try {
                zipper.addFile(logFile, parameters);
            } catch (ZipException e) {
                e.printStackTrace();
                return false;
            }

            Intent intent = new Intent(NativeBridge.getString(6979));
            intent.setType(NativeBridge.getString(6980));
            // Same FileProvider authority form as the crash log; the zip must lie under a path
            // that provider exposes.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", zipFile));

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(intent, NativeBridge.getString(6981));
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
            return true;
        }

        return false;
    }

    /**
     * Choosing the directory can fail; the error is printed and no reader is started.
     */
    public void start(Context appContext) {
        String state = Environment.getExternalStorageState();
        String directoryPath = null;
        final String logFolder = NativeBridge.getString(6983);

        if (state.equals(NativeBridge.getString(6982))) {
            directoryPath = appContext.getExternalFilesDir(logFolder).getAbsolutePath();
        } else {
            directoryPath = appContext.getFilesDir().getAbsolutePath() + File.separator + logFolder;
        }

        try {
            setLogDirectory(directoryPath);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        // A reader is made only when none exists, so repeated start calls reuse one thread and one
        // output file.
        if (null == logcatReader) {
            logcatReader = new LogcatReader(String.valueOf(processId), LogRecorder.logDirectory);
        }

        // A Thread can be started only once, so start() again while the reader exists leaves it be.
        if (logcatReader.getState() == Thread.State.NEW) {
            logcatReader.start();
        }
    }

    /**
     * Clearing the field lets a later start build a fresh thread, since a finished Thread can't be
     * restarted.
     */
    public void stop() {
        if (null != logcatReader) {
            logcatReader.stopReading();
            logcatReader = null;
        }
    }

    /**
     * Inner class, so it shares the outer dateFormat to name its file the same way
     * shareEncryptedLogs does.
     */
    private class LogcatReader extends Thread {
        private Process            logcatProcess = null;
        private BufferedReader     reader        = null;
        /**
         * Volatile, so the reader thread sees stopReading() at its next line.
         */
        private volatile boolean   running       = true;
        String                     command       = null;
        private FileOutputStream   output        = null;
        private String             processId     = null;

        public LogcatReader(String processId, String logDirectory) {
            this.processId = processId;

            try {
                // Opened in append mode. If the open fails, output stays null and run still reads
                // the command's output but writes nothing.
                output = new FileOutputStream(new File(logDirectory, NativeBridge.getString(1855) + dateFormat.format(new Date()) + NativeBridge.getString(1856)), true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // The command is two NativeBridge strings placed around the process id.
            command = NativeBridge.getString(1857) + processId + NativeBridge.getString(1858);
        }

        public void stopReading() {
            running = false;
        }

        @Override
        public void run() {
            try {
                logcatProcess = Runtime.getRuntime().exec(command);
                reader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()), 1024);
                String line = null;

                // readLine blocks, so a stop takes effect only when the next line arrives or the
                // stream ends. The check inside the loop drops a line that arrived after
                // stopReading was called.
                while (running && (null != (line = reader.readLine()))) {
                    if (!running) {
                        break;
                    } else if (0 == line.length()) {
                        continue;
                    }

                    // Substring match: with process id 1234, any line containing "1234" anywhere
                    // in its text is kept.
                    if ((null != output) && line.contains(processId)) {
                        // readLine strips the line ending, so a NativeBridge terminator is added
                        // back; getBytes uses the platform default charset.
                        output.write((line + NativeBridge.getString(1859)).getBytes());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != logcatProcess) {
                    // Destroying the child process keeps the command from running on after the
                    // thread ends, whether it stopped normally or on an IOException.
                    logcatProcess.destroy();
                    logcatProcess = null;
                }

                if (null != reader) {
                    try {
                        reader.close();
                        reader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (null != output) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    output = null;
                }
            }
        }
    }
}
