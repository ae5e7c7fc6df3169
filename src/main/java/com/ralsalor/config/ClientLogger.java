/*
 * Collects log calls from any thread and runs them one at a time on a single-thread executor. Each
 * call is filtered by a global level and by per-logger overrides, written as one JSON line to a
 * rotating file, and echoed to Android logcat. Most settings are kept both in static fields and in
 * SharedPreferences. Before init the fields are used alone; after init the stored values win and
 * are read back on each use. Log files and in-memory buffers (method enter/exit traces, analytics
 * events) are uploaded to the server by a throttled one-shot timer, a periodic timer or a direct
 * call, and a CrashHandler logs uncaught exceptions. fetchServerConfig turns on the remote trace
 * and analytics switches.
 */
package com.ralsalor.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralsalor.fileutils.FileUtils;
import com.ralsalor.support.LogBridgeHandler;
import com.ralsalor.support.PrefsConfig;
import com.ralsalor.net.HttpMethod;
import com.ralsalor.net.ResponseCallback;
import com.ralsalor.net.ServerRequest;
import com.ralsalor.auth.AuthorizationManager;
import com.ralsalor.http.ChallengeHandlerRegistry;
import com.ralsalor.http.ConnectOptions;
import com.ralsalor.http.ErrorCode;
import com.ralsalor.http.HttpResponse;
import com.ralsalor.http.RequestFailure;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bridge2.NativeBridge;

/**
 * LOG LEVEL USAGE: fatal error warn info log debug trace analytics
 * 
 */
public final class ClientLogger {

    /**
     * One queued log call. The caller's thread builds it, and run() executes later on the executor
     * thread, where it decides whether the entry is loggable, writes it to file, echoes it to
     * logcat and finally wakes threads waiting on the owning ClientLogger.
     */
    private static final class LogTask implements Runnable {

        private ClientLogger logger;
        private LogLevel level;
        private String message;
        private JSONObject data;
        private Throwable throwable;
        /**
         * Set when the log method is called, not when the task runs, so entries keep the moment of
         * the call even when the queue is backed up.
         */
        private long timestamp;

        public LogTask(final LogLevel level, final String message, final long timestamp, final JSONObject data, final Throwable throwable, final ClientLogger logger) {
            this.level = level;
            this.message = message;
            this.timestamp = timestamp;
            this.data = data;
            this.throwable = throwable;
            this.logger = logger;
        }

        /**
         * Returns the tail of msg from the first occurrence of the primary token, else from the
         * first occurrence of the secondary token, else msg unchanged. For example, with tokens P
         * and S, "abcPdef" gives "Pdef". The primary token wins even when the secondary one
         * appears earlier in the text.
         */
        private String trimToToken(String msg) {

            String primaryToken = NativeBridge.decode(6188);
            String secondaryToken = NativeBridge.decode(6189);
            String parsedMessage = msg;

            if (msg.contains(primaryToken)) {
                parsedMessage = msg.substring(msg.indexOf(primaryToken), msg.length());
            }

            else if (msg.contains(secondaryToken)) {
                parsedMessage = msg.substring(msg.indexOf(secondaryToken), msg.length());
            }

            if (msg.contains(primaryToken) || msg.contains(secondaryToken)) {
                return parsedMessage;
            }

            else {
                return msg;
            }

        }

        @Override
        public void run() {

            boolean loggable = false;

            // The overrides are reloaded from preferences for every task, so a stored change
            // applies from the next processed entry without a restart.
            HashMap<String, LogLevel> levelOverrides = ClientLogger.loadLevelOverrides();

            // When the overrides map holds anything, the global level from getLogLevel is not
            // consulted for this entry at all.
            if (levelOverrides != null && levelOverrides.size() > 0) {
                if (levelOverrides.containsKey(logger.loggerName)) {
                    // A lower priority number is more severe. Example: with an override of WARN
                    // (200) for this logger, an INFO entry (300) gives 300 > 200 and is dropped,
                    // while an ERROR entry (100) is kept.
                    loggable = (this.level.getPriority() > levelOverrides.get(logger.loggerName).getPriority()) ? false : true;
                }
            }
            else {
                // isLoggable compares against the global threshold. A null level is never loggable
                // here.
                loggable = this.level != null && this.level.isLoggable();
            }

            // ANALYTICS entries go on to writeToFile whatever the filters decided; writeToFile
            // still applies its own enable switches.
            if (loggable || this.level == LogLevel.ANALYTICS) {
                // The file entry is built from the raw message. The context prefix added by
                // formatMessage below only affects the text sent to logcat.
                ClientLogger.writeToFile(ClientLogger.buildEntry(this.level, this.logger.loggerName, this.message, this.timestamp, this.data, this.throwable), this.level);

                // A null message is replaced by a decoded default before formatting, so the
                // android.util.Log calls below always get a non-null message.
                String messageToLog = (this.message == null) ? NativeBridge.decode(6190) : this.message;

                messageToLog = ClientLogger.formatMessage(messageToLog, this.data);

                // The logcat switch is read per entry, from preferences once initialized.
                if (ClientLogger.isLogcatEnabled()) {
                    // Each level maps to one android.util.Log method, FATAL and ERROR sharing
                    // Log.e. The overload that takes a throwable is used only when one was passed.
                    switch (this.level) {
                    case FATAL: // these levels should use the same call
                    case ERROR:
                        if (this.throwable == null) {
                            Log.e(logger.loggerName, messageToLog);
                        }
                        else {
                            Log.e(logger.loggerName, messageToLog, this.throwable);
                        }
                        break;
                    case WARN:
                        if (this.throwable == null) {
                            Log.w(logger.loggerName, messageToLog);
                        }
                        else {
                            Log.w(logger.loggerName, messageToLog, this.throwable);
                        }
                        break;
                    case INFO:
                        if (this.throwable == null) {
                            Log.i(logger.loggerName, messageToLog);
                        }
                        else {
                            Log.i(logger.loggerName, messageToLog, this.throwable);
                        }
                        break;
                    case LOG:
                        if (this.throwable == null) {
                            Log.v(logger.loggerName, messageToLog);
                        }
                        else {
                            Log.v(logger.loggerName, messageToLog, this.throwable);
                        }
                        break;
                    case DEBUG:
                    case TRACE:
                        if (this.logger.loggerName == NativeBridge.decode(6191)) {
                            messageToLog = trimToToken(messageToLog);
                        }
                        break;
                    default:
                        break;
                    }
                }

            }
            // wake threads waiting on this logger

            synchronized (this.logger) {
                // Runs whether or not the entry was logged, so a thread waiting on this logger's
                // monitor wakes once per processed task. The monitor must be held for notifyAll to
                // be legal.
                this.logger.notifyAll();
            }

        }
    }

    /**
     * Wraps the caller's callback for one upload. With a file it serves uploadFiles; without one
     * it serves uploadBuffers. Only status 201 counts as success. Any other status reaching
     * onSuccess is handed on as a RequestFailure built from the response.
     */
    static class UploadCallback implements ResponseCallback {

        /**
         * Created during class initialization through getInstance, so it shares the per-name
         * logger map with the rest of the code.
         */
        private static final ClientLogger logger = getInstance(UploadCallback.class.getName());

        /**
         * Selects which in-progress flag clearUploadFlag resets: the trace flag when true, the log
         * flag when false.
         */
        private boolean traceUpload = false;
        private final File file;
        private ResponseCallback callback;

        public UploadCallback(final File file, final ResponseCallback callback, final boolean traceUpload) {
            this.file = file;
            this.callback = callback;
            this.traceUpload = traceUpload;
        }

        /**
         * Buffer-mode constructor. file stays null, so the completion paths never touch the upload
         * flags or the lock.
         */
        public UploadCallback(ResponseCallback callback) {
            this.callback = callback;
            this.file = null;
        }

        @Override
        public void onFailure(RequestFailure failure) {

            // The caller's callback runs before the flag is cleared, so a callback that starts a
            // new upload of the same type returns early, because the in-progress flag is still
            // set.
            if (this.callback != null) {
                this.callback.onFailure(failure);
            }

            // A file upload clears its flag and wakes waiters on failure. A buffer upload (no
            // file) sets no flag, so neither happens.
            if (file != null) {
                clearUploadFlag(traceUpload);
                synchronized (lock) {
                    lock.notifyAll();
                }
            }

        }

        @Override
        public void onSuccess(HttpResponse response) {

            // Buffer mode. The result is reported and a stored boolean is reset to false whatever
            // the status. commit() writes it synchronously.
            if (file == null) {
                if (response.getStatusCode() == 201) {
                    logger.logTrace(NativeBridge.decode(5151) + response.getStatusCode());
                    if (this.callback != null) {
                        this.callback.onSuccess(response);
                    }
                }
                else {
                    logger.logError(NativeBridge.decode(5152) + response.getStatusCode());
                    if (this.callback != null) {
                        this.callback.onFailure(new RequestFailure(response));
                    }
                }

                appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean(NativeBridge.decode(5153), false).commit();
            }

            else {
                try {
                    // The file is deleted before the status is checked, so it is gone after any
                    // reply that reaches onSuccess. Only the onFailure path leaves it on disk,
                    // where the next uploadFiles run finds the processing file and sends it again.
                    file.delete();
                    if (response.getStatusCode() == 201) {
                        logger.logTrace(
                            NativeBridge.decode(5154) + file + NativeBridge.decode(5155) + NativeBridge.decode(5156) + NativeBridge.decode(5157) + response.getStatusCode());
                        if (this.callback != null) {
                            this.callback.onSuccess(response);
                        }
                    }
                    else {
                        logger.logError(NativeBridge.decode(5158) + file + NativeBridge.decode(5159) + response.getStatusCode());
                        if (this.callback != null) {
                            this.callback.onFailure(new RequestFailure(response));
                        }
                    }

                    // The same stored boolean as in buffer mode is reset after a file upload.
                    appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean(NativeBridge.decode(5160), false).commit();
                }

                finally {

                    // Clear the upload flag when complete
                    clearUploadFlag(traceUpload);
                    // In the finally block, so the flag is cleared and waiters on lock are woken
                    // even when the wrapped callback throws; otherwise uploadLogs or uploadTraces
                    // would return early from then on.
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            }
        }

    }

    /**
     * Installed by init as the process-wide default handler. It records the crash, then hands the
     * exception to whatever handler was the default before it.
     */
    private static class CrashHandler implements Thread.UncaughtExceptionHandler {

        private final Thread.UncaughtExceptionHandler defaultHandler;

        private CrashHandler() {
            // Captured at construction, which is why init builds this object before calling
            // setDefaultUncaughtExceptionHandler; built afterwards, it would capture itself.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        @Override
        public final void uncaughtException(Thread t, Throwable e) {
            if (appContext != null) {
                // commit() writes the crash flag synchronously, before the rest of the crash
                // handling runs.
                appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean(NativeBridge.decode(5307), true).commit();
            }

            ClientLogger logger = ClientLogger.getInstance(ClientLogger.CrashHandler.class.getName());

            JSONObject logdata = new JSONObject();
            String crashMessage = NativeBridge.decode(5308);
            // logFatal only enqueues. The entry is written later on the executor thread, while
            // this thread goes on to the analytics report and the previous handler.
            logger.logFatal(crashMessage, logdata, e);

            Analytics.reportCrash(e);

            // Delegation comes last, after the crash flag, the fatal entry and the analytics
            // report.
            defaultHandler.uncaughtException(t, e);
        }

    }

    /**
     * A java.util.logging Logger that appends JSON entries to files in the app's files directory,
     * opening and closing a FileHandler for every write. Its fields are static and writeLog always
     * writes through the static instance, so defaultInstance also writes once create() has built
     * instance.
     */
    private static class FileLogger extends BaseLogger {

        /**
         * Set at most once, by the first create() call made after appContext is set. Before that,
         * writeLog is a no-op on every object.
         */
        private static FileLogger instance;

        private static String logFilePath;

        private static MessageFormatter formatter;

        private static FileLogger defaultInstance = new FileLogger(null, null);

        /**
         * Emits only the record's message, with no date, level or line break added, so each file
         * holds exactly the text writeLog logs.
         */
        private static class MessageFormatter extends Formatter {

            @Override
            public String format(LogRecord record) {
                return record.getMessage();
            }

        }

        private FileLogger(String name, String resourceBundleName) {
            super(name, resourceBundleName);

        }

        /**
         * Copies in 1024-byte chunks until read returns -1, then closes the input. The output is
         * left open for the caller to collect.
         */
        private static void copyStream(InputStream in, OutputStream out) throws IOException {
            final int buffSize = 1024;
            byte[] inBytes = new byte[buffSize];
            int numBytes = -1;

            while ((numBytes = in.read(inBytes, 0, buffSize)) != -1) {
                out.write(inBytes, 0, numBytes);
            }
            in.close();
        }

        /**
         * Only the name of the file is used; it is resolved inside the files directory. A missing
         * file or a read error yields the bytes of a decoded fallback string in a decoded charset
         * instead of null, and a bad charset name throws UnsupportedEncodingException.
         */
        private byte[] readFileBytes(String filename) throws UnsupportedEncodingException {
            File file = new File(FileUtils.getFilesDirectory(appContext), filename);
            if (file.exists()) {
                try {
                    InputStream in = new FileInputStream(file);
                    // The file length is only the starting capacity. The cast truncates for very
                    // large files, and the stream grows as needed either way.
                    ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
                    copyStream(in, out);
                    return out.toByteArray();
                }
                catch (IOException e) {
                    Log.e(tag, NativeBridge.decode(6194) + file.toString(), e);
                }
            }
            return NativeBridge.decode(6195).getBytes(NativeBridge.decode(6196));
        }

        /**
         * Called before init, this returns defaultInstance and leaves instance unset, so a later
         * call from init can still build the real one. After that first build, every call returns
         * defaultInstance.
         */
        public static FileLogger create() {
            if ((instance != null) || (appContext == null)) {
                return defaultInstance;
            }
            else {

                instance = new FileLogger(null, null);
                logFilePath = FileUtils.getFilesDirectory(appContext) + System.getProperty(NativeBridge.decode(6197)) + NativeBridge.decode(6198);
                formatter = new MessageFormatter();
                // Level.ALL lets the FINEST records logged in writeLog pass the logger's own level
                // check.
                instance.setLevel(Level.ALL);
                return instance;
            }
        }

        @Override
        public byte[] readLogFile(File file) throws UnsupportedEncodingException {
            // Delegates to readFileBytes, which keeps only the name of the given file.
            return readFileBytes(file.getName());

        }

        @Override
        public synchronized void writeLog(JSONObject entry, String suffix) throws SecurityException, IOException {
            if (instance != null) {

                FileHandler handler = null;
                // The path is rebuilt on every write from the files directory and the suffix, so
                // log and analytics entries go to different files.
                logFilePath = FileUtils.getFilesDirectory(appContext) + System.getProperty(NativeBridge.decode(6199)) + suffix;
                // Limit getMaxFileSize() bytes, two generations, append mode. With the default
                // 100000, java.util.logging rotates once a file reaches about 100000 bytes and
                // keeps at most two files per suffix, which is why uploadFiles looks for two
                // indexes.
                handler = new FileHandler(logFilePath, getMaxFileSize(), 2, true);

                handler.setFormatter(formatter);
                instance.addHandler(handler);
                // FINEST passes because the level is ALL. The line written is the entry's JSON
                // text followed by a decoded terminator.
                instance.log(Level.FINEST, entry.toString() + NativeBridge.decode(6200));
                // Closing flushes the text and releases the handler's file lock. Removing the
                // handler lets the next write open a fresh one. Index 0 is the handler just added
                // as long as no other handler is attached.
                instance.getHandlers()[0].close();
                instance.removeHandler(handler);
            }
        }

    }

    /**
     * Each level carries a priority where a smaller number is more severe. ANALYTICS has the
     * smallest value, 25, so isLoggable accepts it under any configured threshold.
     */
    public enum LogLevel {

        ANALYTICS {
            @Override
            protected int getPriority() {
                return 25;
            }
        },
        FATAL {
            @Override
            protected int getPriority() {
                return 50;
            }
        },
        ERROR {
            @Override
            protected int getPriority() {
                return 100;
            }
        },
        WARN {
            @Override
            protected int getPriority() {
                return 200;
            }
        },
        INFO {
            @Override
            protected int getPriority() {
                return 300;
            }
        },
        LOG {
            @Override
            protected int getPriority() {
                return 400;
            }
        },
        DEBUG {
            @Override
            protected int getPriority() {
                return 500;
            }
        },
        TRACE {
            @Override
            protected int getPriority() {
                return 600;
            }
        };

        /**
         * Matches names case-insensitively by upper-casing. An unknown name, or a null that throws
         * on toUpperCase, returns null instead of throwing. Example: "warn" gives WARN and
         * "verbose" gives null.
         */
        public static LogLevel fromString(String level) {

            LogLevel logLevel = null;

            try {
                logLevel = LogLevel.valueOf(level.toUpperCase());
            }
            catch (Exception e) {
                return logLevel;
            }

            return logLevel;

        }

        protected abstract int getPriority();

        /**
         * Compares the configured threshold with this level. Example: with threshold INFO (300),
         * WARN (200) is loggable and DEBUG (500) is not. When getLogLevel returns null, for
         * example because the stored text no longer parses, nothing is loggable.
         */
        protected boolean isLoggable() {

            LogLevel level = getLogLevel();

            return level != null && level.getPriority() >= this.getPriority();
        }

    }

    // must run before any string of this class is decoded
    static {
        // Static initializers run in textual order, so this block must stay above the first field
        // initializer that calls decode, such as notInitMessage.
        NativeBridge.register(ClientLogger.class, 98);
    }

    /**
     * Null until init runs. Many methods treat null as "not initialized" and then use only the
     * in-memory fields or warn once.
     */
    private static Context appContext;

    /**
     * A public monitor notified after file uploads, config fetches and changes to the upload
     * settings. It also guards the preference writes in setUploadEnabled.
     */
    public final static Object lock = new Object();

    private static final String notInitMessage = ClientLogger.class.getName() + NativeBridge.decode(5032);

    /**
     * Makes warnNotInitialized log its message at most once per process.
     */
    private static boolean warnedNotInit = false;

    public static final String prefsName = ClientLogger.class.getName();

    private final String loggerName;

    private static BaseLogger fileLogger;

    /**
     * Time of the last scheduled flush in milliseconds. It starts at 0, so the first
     * scheduleUpload call always schedules.
     */
    private static long lastTimerTime = 0;

    /**
     * One-shot timer used by scheduleUpload. Each new schedule cancels the previous one.
     */
    private static Timer flushTimer;

    /**
     * Repeating timer started by startPeriodicUpload and cancelled whenever the upload settings
     * change.
     */
    private static Timer periodicTimer;

    private static int intervalSeconds = 60;

    /**
     * Null means not set in memory. The getters treat null as enabled, and init treats a non-null
     * value as one set before init that must be persisted.
     */
    private static Boolean logEnabled = null;
    private static Boolean analyticsEnabled = null;

    private static Boolean logcatEnabled = null;

    private static Boolean sendEnabled;

    /**
     * Null means the default of 100000 bytes applies, as getMaxFileSize shows.
     */
    private static Integer maxFileSize = null;

    private static LogLevel logLevel = null;

    private static LogBridgeHandler logHandler = new LogBridgeHandler();
    /**
     * Per-logger level overrides keyed by logger name. Values set before init are persisted by
     * init; after init, loadLevelOverrides reads the stored copy.
     */
    private static HashMap<String, LogLevel> levelOverrides = null;

    private static CrashHandler crashHandler = null;

    /**
     * Keys are held weakly, so an entry can vanish once its name string is otherwise unreferenced,
     * and the next getInstance then makes a new logger with the same name.
     */
    private static WeakHashMap<String, ClientLogger> instances = new WeakHashMap<String, ClientLogger>();

    /**
     * One worker thread and a bounded queue of 1000 tasks. Tasks run one at a time in submission
     * order, so entries reach the file in the order they were logged and the upload settings tasks
     * run after entries already queued.
     */
    private final static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 100, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(1000));
    static {
        executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {
            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                // block until the queue has room
                try {
                    // Instead of throwing, a full queue makes the submitting thread block in put
                    // until the worker frees a slot. If that thread is interrupted while waiting,
                    // the task is dropped without notice.
                    executor.getQueue().put(r);
                }
                catch (InterruptedException e) {
                }
            }
        });
    }

    private static final String tag = null; // set null to allow local runtime determination

    /**
     * Only the first call, made while appContext is null, does anything; later calls are ignored.
     * The steps run in order: attach the bridge handler, store the context, create the file
     * logger, ensure the challenge registry, apply the stored settings, then install the crash
     * handler.
     */
    public static void init(Context context) {

        if (appContext == null) {

            final String bridgeLoggerName = NativeBridge.decode(5102);
            int errorCounter = 0;
            // Adding the handler is tried up to three times, 10 ms apart, when it throws
            // ConcurrentModificationException. After the third failure init carries on without it.
            while (errorCounter < 3) {
                try {
                    Logger.getLogger(bridgeLoggerName).addHandler(logHandler);
                    break;
                }
                catch (ConcurrentModificationException e) {
                    ClientLogger.getInstance(tag).logError(NativeBridge.decode(5103) + e);
                    try {
                        Thread.sleep(10);
                    }
                    catch (InterruptedException ie) {
                        ClientLogger.getInstance(tag).logError(NativeBridge.decode(5104) + ie);
                    }
                    errorCounter++;
                }
            }

            Logger.getLogger(bridgeLoggerName).setLevel(Level.ALL);

            // The application context is stored instead of the context that was passed in, so this
            // static field does not hold on to the caller's context.
            appContext = context.getApplicationContext();
            // Swaps the default FileLogger created before init for the real one. A fileLogger of
            // another BaseLogger subclass is left in place.
            if (ClientLogger.fileLogger == null || ClientLogger.fileLogger instanceof FileLogger) {
                ClientLogger.fileLogger = FileLogger.create();
            }

            // create the shared instance if it does not exist yet
            try {
                // When getInstance throws a RuntimeException, the registry is created with the
                // application context.
                ChallengeHandlerRegistry.getInstance();
            }
            catch (RuntimeException r) {
                ChallengeHandlerRegistry.createInstance(appContext);
            }

            SharedPreferences prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

            // Each setting follows the same pattern: a value set before init wins and is written
            // to preferences; otherwise the stored value is applied, with a default. Example: with
            // no stored level, defaultLogLevel gives FATAL.
            if (logLevel != null) {
                setLevel(logLevel);
            }
            else {
                setLevel(LogLevel.fromString(prefs.getString(NativeBridge.decode(5114), ClientLogger.defaultLogLevel().toString())));
            }

            if (maxFileSize != null) {
                setMaxFileSize(maxFileSize);
            }
            else {
                setMaxFileSize(prefs.getInt(NativeBridge.decode(5116), 100000));
            }

            final String enabledKey = NativeBridge.decode(5100);

            if (logEnabled != null) {
                setLogEnabled(logEnabled);
            }
            else {
                setLogEnabled(prefs.getBoolean(enabledKey, true));
            }

            if (logcatEnabled != null) {
                setLogcatEnabled(logcatEnabled);
            }
            else {
                setLogcatEnabled(prefs.getBoolean(NativeBridge.decode(5117), true));
            }

            if (ClientLogger.sendEnabled != null) {
                // Uses the intervalSeconds field, which is 60 unless an earlier setUploadEnabled
                // changed it. When uploads are enabled, this call also starts the periodic timer.
                ClientLogger.setUploadEnabled(ClientLogger.sendEnabled, intervalSeconds);
            }
            else {
                ClientLogger.setUploadEnabled(prefs.getBoolean(NativeBridge.decode(5098), true), prefs.getInt(NativeBridge.decode(5099), intervalSeconds));

            }

            // Overrides set before init are kept and persisted; otherwise the stored ones are read.
            if (levelOverrides != null) {
                setLevelOverrides(levelOverrides);
            }
            else {
                try {
                    // Falls back to a decoded default text when nothing is stored. If the JSON
                    // fails to parse, the overrides stay null.
                    JSONObject levelsJSON = new JSONObject(prefs.getString(NativeBridge.decode(5112), NativeBridge.decode(5111)));

                    setLevelOverrides(jsonToLevels(levelsJSON));
                }
                catch (JSONException e) {
                }
            }

            // Installed last, so it captures whatever default handler exists at this point.
            crashHandler = new CrashHandler();
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);

        }
    }

    /**
     * Returns one logger per name, creating it on first use, under instanceLock. A null name is a
     * valid key.
     */
    public static ClientLogger getInstance(String name) {

        synchronized (instanceLock) {
            ClientLogger logger;
            logger = instances.get(name);
            if (logger == null) {
                logger = new ClientLogger(name);
                instances.put(name, logger);
            }
            return logger;
        }
    }

    /**
     * Must be initialized before the first getInstance call made during class initialization, such
     * as the traceLogger field further down. Static fields initialize in textual order, so it has
     * to stay above those fields.
     */
    private static final Object instanceLock = new Object();

    /**
     * Before init, returns the in-memory map itself, which may be null. After init, returns a new
     * map parsed from the stored JSON, falling back to the in-memory map's JSON when nothing is
     * stored. A JSON error also leaves the in-memory map as the result.
     */
    public static HashMap<String, LogLevel> loadLevelOverrides() {

        HashMap<String, LogLevel> levels = ClientLogger.levelOverrides;

        if (appContext != null) {
            SharedPreferences prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

            try {
                levels = jsonToLevels(new JSONObject(prefs.getString(NativeBridge.decode(5112), levelsToJson(levels).toString())));
            }
            catch (JSONException e) {
            }
        }

        return levels;
    }

    /**
     * The in-memory level, or FATAL, is only the fallback. After init the stored value wins, and a
     * stored value that does not parse yields null.
     */
    public static LogLevel getLogLevel() {

        LogLevel logLevel = ClientLogger.logLevel;

        if (logLevel == null) {
            logLevel = ClientLogger.defaultLogLevel();
        }

        if (appContext != null) {
            SharedPreferences prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

            logLevel = LogLevel.fromString(prefs.getString(NativeBridge.decode(5114), logLevel.toString()));
        }
        return logLevel;
    }

    /**
     * After init, the stored value takes precedence over the field, which only serves as the
     * default for the read.
     */
    public static boolean isLogEnabled() {

        boolean log = ClientLogger.logEnabled == null ? true : ClientLogger.logEnabled;
        if (appContext != null) {
            SharedPreferences prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            log = prefs.getBoolean(NativeBridge.decode(5100), log);
        }
        return log;
    }

    /**
     * Kept in memory only; it is not written to or read from preferences.
     */
    public static boolean isAnalyticsEnabled() {
        return ClientLogger.analyticsEnabled == null ? true : ClientLogger.analyticsEnabled;
    }

    public static boolean isLogcatEnabled() {

        boolean logcat = ClientLogger.logcatEnabled == null ? true : ClientLogger.logcatEnabled;
        if (appContext != null) {
            SharedPreferences prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            logcat = prefs.getBoolean(NativeBridge.decode(5117), logcat);
        }
        return logcat;
    }

    /**
     * Always FATAL. It warns once when called before init.
     */
    public static LogLevel defaultLogLevel() {
        if (appContext == null) {
            warnNotInitialized();
        }
        return LogLevel.FATAL;
    }

    private static void warnNotInitialized() {
        if (!warnedNotInit) {
            Log.w(tag, notInitMessage);
            warnedNotInit = true;
        }
    }

    public static int getMaxFileSize() {
        return ClientLogger.maxFileSize == null ? 100000 : ClientLogger.maxFileSize;
    }

    /**
     * Writes the value, then reads it back, so the field mirrors what preferences actually hold.
     */
    public static void setLogEnabled(boolean enabled) {
        ClientLogger.logEnabled = enabled;
        if (appContext != null) {
            SharedPreferences prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            prefs.edit().putBoolean(NativeBridge.decode(5100), ClientLogger.logEnabled).commit();
            ClientLogger.logEnabled = prefs.getBoolean(NativeBridge.decode(5100), ClientLogger.logEnabled);
        }
    }

    public static void setAnalyticsEnabled(boolean enabled) {
        ClientLogger.analyticsEnabled = enabled;
    }

    public static void setLogcatEnabled(boolean enabled) {
        ClientLogger.logcatEnabled = enabled;
        if (appContext != null) {
            SharedPreferences prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            prefs.edit().putBoolean(NativeBridge.decode(5117), ClientLogger.logcatEnabled).commit();
            ClientLogger.logcatEnabled = prefs.getBoolean(NativeBridge.decode(5117), ClientLogger.logcatEnabled);
        }
    }

    /**
     * A null level is ignored. Otherwise the level is stored and then read back through
     * fromString.
     */
    public static void setLevel(LogLevel level) {
        if (level == null) {
            return;
        }
        ClientLogger.logLevel = level;

        if (appContext != null) {
            SharedPreferences prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            prefs.edit().putString(NativeBridge.decode(5114), ClientLogger.logLevel.toString()).commit();
            ClientLogger.logLevel = LogLevel.fromString(prefs.getString(NativeBridge.decode(5114), ClientLogger.logLevel.toString()));
        }
    }

    /**
     * Values below 10000 are ignored. Example: setMaxFileSize(5000) leaves the field unchanged,
     * and preferences receive the current size, which is 100000 if none was ever set.
     */
    public static void setMaxFileSize(int maxFileSize) {

        if (maxFileSize >= 10000) {
            ClientLogger.maxFileSize = maxFileSize;

        }
        if (appContext != null) {
            SharedPreferences prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            prefs.edit().putInt(NativeBridge.decode(5116), getMaxFileSize()).commit();

        }
    }


    /**
     * Runs on the log executor, so it takes effect after entries already queued. The interval is
     * fixed at 60 seconds, and waiters on lock are woken when it is done.
     */
    public static void setUploadEnabledAsync(final boolean sendEnabled) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ClientLogger.setUploadEnabled(sendEnabled, 60);
                synchronized (lock) {
                    lock.notifyAll();
                }

            }

        });
    }

    /**
     * Same as setUploadEnabledAsync but with a caller-chosen interval in seconds.
     */
    public static void setUploadConfig(final boolean sendEnabled, final int intervalSeconds) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                ClientLogger.setUploadEnabled(sendEnabled, intervalSeconds);
                synchronized (lock) {
                    lock.notifyAll();
                }

            }

        });
    }

    /**
     * Before init, this only updates the fields, which init applies later. After init it persists
     * both values, cancels any periodic timer and, when enabled, starts a new one, so a changed
     * interval takes effect at once.
     */
    private static void setUploadEnabled(boolean sendEnabled, int intervalSeconds) {
        ClientLogger.sendEnabled = sendEnabled;
        ClientLogger.intervalSeconds = intervalSeconds;
        if (appContext != null) {

            synchronized (lock) {
                SharedPreferences prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                prefs.edit().putBoolean(NativeBridge.decode(5098), ClientLogger.sendEnabled).commit();
                prefs.edit().putInt(NativeBridge.decode(5099), ClientLogger.intervalSeconds).commit();
            }
            if (periodicTimer != null) {
                periodicTimer.cancel();
                periodicTimer = null;
            }
            if (ClientLogger.sendEnabled) {
                startPeriodicUpload();
            }

        }
    }

    /**
     * Schedules at a fixed rate with the first run immediately. Example: 60 seconds gives a period
     * of 60000 ms. The interval must be positive, or Timer rejects the schedule with
     * IllegalArgumentException. Each tick asks for traces, then logs; the in-progress flags make a
     * tick skip any type whose previous upload has not finished.
     */
    private static void startPeriodicUpload() {
        if (periodicTimer != null) {
            periodicTimer.cancel();
        }

        // Every restart creates a new named Timer, and so a new timer thread.
        periodicTimer = new Timer(NativeBridge.decode(5119));
        periodicTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Checked on each tick. A null setting counts as enabled.
                if (sendEnabled == null || sendEnabled) {
                    ClientLogger.uploadTraces(new ResponseCallback() {

                        @Override
                        public void onFailure(RequestFailure failure) {
                            Log.i(tag, NativeBridge.decode(1576));
                        }

                        @Override
                        public void onSuccess(HttpResponse response) {
                            Log.i(tag, NativeBridge.decode(1577));
                        }

                    });
                    ClientLogger.uploadLogs(new ResponseCallback() {

                        @Override
                        public void onFailure(RequestFailure failure) {
                            Log.i(tag, NativeBridge.decode(1535));
                        }

                        @Override
                        public void onSuccess(HttpResponse response) {
                            Log.i(tag, NativeBridge.decode(1536));
                        }

                    });
                }
            }
        }, new Date(), intervalSeconds * 1000);
    }

    /**
     * After init, the overrides are written as JSON and read back, so the field then holds a new
     * map parsed from preferences. A null map is stored as an empty object and read back as an
     * empty map.
     */
    public static void setLevelOverrides(HashMap<String, LogLevel> levels) {

        levelOverrides = levels;

        if (appContext != null) {
            SharedPreferences prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

            String levelsJSONString = ClientLogger.levelsToJson(levelOverrides).toString();

            prefs.edit().putString(NativeBridge.decode(5112), levelsJSONString).commit();

            try {
                JSONObject levelsJSON = new JSONObject(prefs.getString(NativeBridge.decode(5112), levelsToJson(levelOverrides).toString()));

                levelOverrides = jsonToLevels(levelsJSON);
            }
            catch (JSONException e) {
            }

        }
    }

    /**
     * Maps each logger name to its level's name. A null map gives an empty object.
     */
    public static JSONObject levelsToJson(HashMap<String, LogLevel> levels) {

        if (levels == null) {
            return new JSONObject();
        }

        Set<String> keys = levels.keySet();
        JSONObject levelsJSON = new JSONObject();
        for (String key : keys) {

            try {
                levelsJSON.put(key, levels.get(key).toString());
            }

            catch (JSONException e) {
            }

        }

        return levelsJSON;
    }

    /**
     * Level names are upper-cased before lookup. An entry whose value cannot be read as a string
     * is skipped.
     */
    public static HashMap<String, LogLevel> jsonToLevels(JSONObject levelsJSON) {

        HashMap<String, LogLevel> levels = new HashMap<String, LogLevel>();
        Iterator<String> keysItr = levelsJSON.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            try {
                levels.put(key, LogLevel.valueOf(levelsJSON.getString(key).toUpperCase()));
            }
            catch (JSONException e) {
            }
        }

        return levels;
    }

    /**
     * With no fileLogger the result is an empty array, which uploadFiles treats as nothing to
     * send.
     */
    public static byte[] readFile(File file) throws UnsupportedEncodingException {

        byte[] logFile;

        if (fileLogger == null) {
            logFile = new byte[0];
        }
        else {
            logFile = fileLogger.readLogFile(file);
        }

        return logFile;
    }

    /**
     * Throttled to once per minute. Example: the first call schedules, because lastTimerTime is 0;
     * a call 30 seconds later is ignored; one 60 seconds after the first cancels the old timer and
     * schedules again. The task runs 50 ms later on a new timer thread and uploads logs, then
     * traces.
     */
    public static synchronized void scheduleUpload() {
        Date now = new Date();
        Long currentTimerTime = now.getTime();
        Long oneMinute = 60 * 1000l;
        Long timerWaitTime = currentTimerTime - lastTimerTime;
        if (timerWaitTime >= oneMinute) {
            if (flushTimer != null) {
                flushTimer.cancel();
            }

            flushTimer = new Timer(NativeBridge.decode(5067));
            TimerTask action = new TimerTask() {
                @Override
                public void run() {
                    if (sendEnabled == null || sendEnabled) {
                        ClientLogger.uploadAll();
                        ClientLogger.uploadTraces(null);
                    }
                }
            };
            flushTimer.schedule(action, 50l);

            lastTimerTime = new Date().getTime();
        }
    }

    /**
     * Uploads only the log files, with no callback.
     */
    public static void uploadAll() {
        uploadLogs(null);
    }

    /**
     * The flag keeps a second log upload from starting while one is in flight. UploadCallback
     * clears it on completion, and uploadFiles clears it when no request was sent.
     */
    public static void uploadLogs(final ResponseCallback callback) {

        if (uploadingLogs) {
            return;
        }

        uploadingLogs = true;

        uploadFiles(NativeBridge.decode(5068), callback);

    }

    public static void uploadTraces(ResponseCallback callback) {

        if (uploadingTraces) {
            return;
        }

        uploadingTraces = true;

        uploadFiles(NativeBridge.decode(5069), callback);

    }

    /**
     * Synchronized on the class. Each of the two rotated files for the given type that has content
     * is renamed to a processing name and sent in its own request. Either the callback is told of
     * failure or the in-progress flag is cleared when nothing could be sent.
     */
    private synchronized static void uploadFiles(String logType, final ResponseCallback callback) {

        // Traces are recognized by a case-insensitive match of logType against a decoded name. The
        // result selects the flag to clear and the text of the failure message.
        boolean traces = logType.equalsIgnoreCase(NativeBridge.decode(5070));

        if (appContext == null) {
            if (callback != null) {
                callback.onFailure(new RequestFailure(ErrorCode.ILLEGAL_ARGUMENT_EXCEPTION, notInitMessage, null));
            }
            clearUploadFlag(traces);
            return;
        }

        boolean fileFound = false;

        // Visits index 1, then index 0.
        for (int i = 1; i > -1; i--) {
            File file = new File(FileUtils.getFilesDirectory(appContext), logType + NativeBridge.decode(5071) + i);
            // length() is 0 for a missing file, so absent or empty files are skipped.
            if (file.length() > 0) {
                File processFile = new File(file + NativeBridge.decode(5072));
                // When a processing file remains from an earlier failed attempt, it is sent as is
                // and the current file stays in place for a later run.
                if (!processFile.exists()) {
                    ClientLogger.getInstance(ClientLogger.tag).logTrace(NativeBridge.decode(5073) + file + NativeBridge.decode(5074) + processFile);
                    file.renameTo(processFile);
                }
                // Each file gets its own UploadCallback, and each completion clears the shared
                // flag. When both indexes are sent, the flag is cleared by whichever finishes
                // first.
                ClientLogger.UploadCallback uploadCallback = new ClientLogger.UploadCallback(processFile, callback, traces);
                ConnectOptions opts = new ConnectOptions();
                opts.addEntry(NativeBridge.decode(5075), NativeBridge.decode(5076));
                try {
                    byte[] fileBytes = ClientLogger.readFile(processFile);
                    // Empty content sends no request and leaves fileFound unchanged.
                    if (fileBytes.length != 0) {
                        String fileString = new String(fileBytes, NativeBridge.decode(5078));
                        opts.putProperty(NativeBridge.decode(5077), fileString);
                        opts.setSecure(true);
                        ServerRequest request = new ServerRequest(uploadCallback, opts, RalsalorSettings.getInstance(), ClientLogger.appContext);
                        fileFound = true;
                        request.request(NativeBridge.decode(5079), true);
                    }
                }

                catch (IOException e) {
                    // The error is logged through the same queue and the caller is told. If no
                    // other file was sent, the flag is cleared below, and the caller then receives
                    // a second, not-found failure.
                    ClientLogger.getInstance(ClientLogger.tag).logErrorWithThrowable(NativeBridge.decode(5080), e);
                    if (callback != null) {
                        callback.onFailure(new RequestFailure(ErrorCode.UNEXPECTED_ERROR, NativeBridge.decode(5081), null));
                    }
                }
            }
        }

        // No request at all: the flag is cleared so a later call can try again, and the caller
        // receives a failure naming the type.
        if (!fileFound) {
            clearUploadFlag(traces);
            if (callback != null) {
                String typeName = ((traces) ? NativeBridge.decode(5082) : NativeBridge.decode(5083));
                callback.onFailure(new RequestFailure(ErrorCode.UNEXPECTED_ERROR, NativeBridge.decode(5084) + typeName + NativeBridge.decode(5085), null));
            }
        }
    }

    /**
     * Re-entry guard shared by enter and exit. addCallerInfo also checks it so that errors are not
     * printed while a trace call is running.
     */
    private static boolean writing = false;
    /**
     * serverLogging, remoteLogging and analyticsOn are set to true only by fetchServerConfig; no
     * shown code turns them off.
     */
    private static boolean serverLogging = false;
    private static boolean remoteLogging = false;
    private static boolean analyticsOn = false;

    // adding rolling logger
    private static StringBuilder pendingBuffer = new StringBuilder();

    /**
     * The batch handed to uploadBuffers for the trace path. pendingBuffer is the staging copy it
     * is built from.
     */
    private static StringBuilder pendingLog = new StringBuilder();
    /**
     * Counts enter and exit lines added since the last flush. exit flushes when it reaches 500.
     */
    private static int bufferCount = 0;
    private static boolean bufferFlag = true;
    private static StringBuilder logBuffer = new StringBuilder();
    private static StringBuilder pendingAnalytics = new StringBuilder();

    private static StringBuilder analyticsBuffer = new StringBuilder();

    // end rolling logger

    private static boolean uploadingLogs = false;
    private static boolean uploadingTraces = false;
    /**
     * Current depth of enter/exit nesting, which sets the number of indent units on each trace
     * line.
     */
    private static int indentLevel = 0;
    /**
     * Receives enter and exit lines when serverLogging is on. It is created during class
     * initialization, so instances and instanceLock must be initialized above it.
     */
    private static ClientLogger traceLogger = getInstance(NativeBridge.decode(5033));
    private static ClientLogger auxiliaryLogger = ClientLogger.getInstance(NativeBridge.decode(5034));

    /**
     * Makes sure a file logger exists before the first entry. A null name, or one whose trimmed
     * text equals a decoded check value, is replaced by a decoded default name; other names are
     * stored trimmed.
     */
    private ClientLogger(final String loggerName) {

        if (fileLogger == null) {
            fileLogger = FileLogger.create();
        }

        this.loggerName = ((loggerName == null) || loggerName.trim().equals(NativeBridge.decode(5035))) ? NativeBridge.decode(5036) : loggerName.trim();

    }

    /**
     * Prefixes the message with the context's class, head, middle and tail values, taking the
     * class from the context or, when absent, a default. Example: a class value of
     * "com.example.Foo" becomes "Foo"; a name with no dot is kept whole.
     */
    private static String formatMessage(String message, JSONObject messageContext) {

        final String tailKey = NativeBridge.decode(5058);
        final String middleKey = NativeBridge.decode(5059);
        final String headKey = NativeBridge.decode(5060);
        final String classNameKey = NativeBridge.decode(5061);

        if (messageContext != null) {
            try {
                final String defMsg = NativeBridge.decode(5062);

                String className = defMsg;
                if (messageContext.has(classNameKey)) {
                    className = messageContext.getString(classNameKey);
                    className = className.substring(className.lastIndexOf('.') + 1, className.length());
                }

                final String head = messageContext.has(headKey) ? messageContext.getString(headKey) : defMsg;
                final String middle = messageContext.has(middleKey) ? messageContext.getString(middleKey) : defMsg;
                final String tail = messageContext.has(tailKey) ? messageContext.getString(tailKey) : defMsg;

                // The prefix is added unless the four parts joined together equal the default text
                // on its own. Any JSON error leaves the message unprefixed.
                if (!(className + head + middle + tail).equals(defMsg)) {
                    message = className + NativeBridge.decode(5063) + head + NativeBridge.decode(5064) + middle + NativeBridge.decode(5065) + tail + NativeBridge.decode(5066) + message;
                }
            }
            catch (Exception e) {
            }
        }

        return message;
    }

    /**
     * Synchronized on the class. The path picks the buffer to send. Each buffer is replaced by an
     * empty one before its request, so text added during the request goes to the next batch. A
     * path that matches neither buffer, or an empty buffer, sends nothing and does not call the
     * callback.
     */
    private static synchronized void uploadBuffers(final ResponseCallback callback, String uploadPath) {

        if (appContext == null) {
            if (callback != null) {
                callback.onFailure(new RequestFailure(ErrorCode.ILLEGAL_ARGUMENT_EXCEPTION, notInitMessage, null));
            }
            return;
        }

        try {

            // analytics buffer first
            if (uploadPath.equals(NativeBridge.decode(5057)) && analyticsBuffer.length() > 0) {
                UploadCallback uploadCallback = new UploadCallback(callback);
                ConnectOptions opts = new ConnectOptions();
                opts.addEntry(NativeBridge.decode(5087), NativeBridge.decode(5088));
                opts.putProperty(NativeBridge.decode(5089), analyticsBuffer.toString());
                opts.setSecure(true);
                analyticsBuffer = new StringBuilder();
                ServerRequest request = new ServerRequest(uploadCallback, opts, RalsalorSettings.getInstance(), ClientLogger.appContext);
                request.request(NativeBridge.decode(5090), true);
            }

            // then the rolling log buffer; nothing is sent when it is empty
            if (uploadPath.equals(NativeBridge.decode(5046)) && pendingLog.length() > 0) {
                UploadCallback uploadCallback = new UploadCallback(callback);
                ConnectOptions opts = new ConnectOptions();
                opts.addEntry(NativeBridge.decode(5092), NativeBridge.decode(5093));
                opts.putProperty(NativeBridge.decode(5094), pendingLog.toString());
                opts.setSecure(true);
                pendingLog = new StringBuilder();
                ServerRequest request = new ServerRequest(uploadCallback, opts, RalsalorSettings.getInstance(), ClientLogger.appContext);
                request.request(NativeBridge.decode(5095), true);
            }

        }
        catch (Exception e) {
            ClientLogger.getInstance(ClientLogger.tag).logErrorWithThrowable(NativeBridge.decode(5096), e);
            if (callback != null) {
                callback.onFailure(new RequestFailure(ErrorCode.UNEXPECTED_ERROR, NativeBridge.decode(5097), null));
            }
        }
    }

    /**
     * Each public wrapper takes the timestamp on the caller's thread and funnels into enqueue with
     * its own level.
     */
    public void logDebug(final String msg) {
        logDebugFull(msg, null, null);
    }

    public void logDebugFull(final String msg, final JSONObject messageContext, final Throwable throwable) {
        enqueue(LogLevel.DEBUG, msg, new Date().getTime(), messageContext, throwable);

    }

    public void logDebugWithData(final String msg, final JSONObject messageContext) {
        logDebugFull(msg, messageContext, null);
    }

    public void logDebugWithThrowable(final String msg, final Throwable throwable) {
        logDebugFull(msg, null, throwable);
    }

    /**
     * Protected, so analytics entries come from inside the package. run() lets them past every
     * level filter.
     */
    protected void logAnalytics(final String msg, final JSONObject messageContext, final Throwable throwable) {

        enqueue(LogLevel.ANALYTICS, msg, new Date().getTime(), messageContext, throwable);
    }

    public void logError(final String msg) {
        logErrorFull(msg, null, null);
    }

    public void logErrorFull(final String msg, final JSONObject messageContext, final Throwable throwable) {

        enqueue(LogLevel.ERROR, msg, new Date().getTime(), messageContext, throwable);

    }

    public void logErrorWithData(final String msg, final JSONObject messageContext) {
        logErrorFull(msg, messageContext, null);
    }

    public void logErrorWithThrowable(final String msg, final Throwable throwable) {
        logErrorFull(msg, null, throwable);
    }

    public void logFatal(final String msg, final JSONObject messageContext, final Throwable throwable) {

        enqueue(LogLevel.FATAL, msg, new Date().getTime(), messageContext, throwable);

    }

    public void logInfo(final String msg) {
        logInfoWithData(msg, null);
    }

    public void logInfoWithData(final String msg, final JSONObject messageContext) {

        enqueue(LogLevel.INFO, msg, new Date().getTime(), messageContext, null);

    }

    public void logLog(final String msg) {
        logLogWithData(msg, null);
    }

    public void logLogWithData(final String msg, final JSONObject messageContext) {

        enqueue(LogLevel.LOG, msg, new Date().getTime(), messageContext, null);

    }

    public void logTrace(final String msg) {
        logTraceWithData(msg, null);
    }

    public void logTraceWithData(final String msg, final JSONObject messageContext) {

        enqueue(LogLevel.TRACE, msg, new Date().getTime(), messageContext, null);

    }

    public void logWarn(final String msg) {
        logWarnFull(msg, null, null);
    }

    public void logWarnFull(final String msg, final JSONObject messageContext, final Throwable throwable) {

        enqueue(LogLevel.WARN, msg, new Date().getTime(), messageContext, throwable);

    }

    public void logWarnWithThrowable(final String msg, final Throwable throwable) {
        logWarnFull(msg, null, throwable);
    }

    /**
     * Caller information has to be captured here, on the calling thread, because the stack walk
     * must still see the caller. execute may block the caller when the queue of 1000 tasks is
     * full.
     */
    public void enqueue(LogLevel logLevel, final String msg, final long timestamp, final JSONObject messageContext, final Throwable throwable) {

        // Not a copy: a passed context object receives the new keys in place.
        JSONObject contextCopy = addCallerInfo(messageContext);
        LogTask task = new LogTask(logLevel, msg, timestamp, contextCopy, throwable, ClientLogger.this);
        executor.execute(task);

    }

    /**
     * Adds the calling class, file, method and line, a marker and the application id to the
     * context, creating a context when none was given. Keys already present are kept, so a caller
     * can supply its own values.
     */
    private JSONObject addCallerInfo(JSONObject messageContext) {

        final String lineKey = NativeBridge.decode(5129);
        final String methodKey = NativeBridge.decode(5130);
        final String fileKey = NativeBridge.decode(5131);
        final String classKey = NativeBridge.decode(5132);
        final String markerKey = NativeBridge.decode(5133);
        final String appIdKey = NativeBridge.decode(5134);

        try {

            if (messageContext != null) {
                // The application id is added before the marker check, so contexts returned early
                // still get it.
                if (!messageContext.has(appIdKey)) {

                    String applicationId = AuthorizationManager.getInstance().getApplicationId();
                    if (applicationId != null) {
                        messageContext.put(appIdKey, applicationId);
                    }
                }

                // contexts already marked by this method are returned unchanged
                if (messageContext.has(markerKey)) {
                    try {
                        String marker = messageContext.getString(markerKey);
                        if (marker != null && marker.equals(NativeBridge.decode(5135))) {
                            return messageContext;
                        }
                    }
                    catch (JSONException e) {
                    }
                }
            }

            // The stack of the current thread, whose top frames belong to this class's own
            // methods.
            StackTraceElement[] traces = new Exception().getStackTrace();

            int count = 0;

            // skip ClientLogger class callers
            while (!traces[count].getClassName().equals(ClientLogger.class.getName())) {
                // Moves to the first frame of this class.
                count++;
            }

            // skip other logging methods
            while (traces[count].getClassName().equals(ClientLogger.class.getName())
                || traces[count].getClassName().startsWith(LogBridgeHandler.class.getName())
                || traces[count].getClassName().startsWith(Logger.class.getName())
                || traces[count].getClassName().startsWith(Analytics.class.getName())) {
                // Skips this class together with LogBridgeHandler, java.util.logging.Logger and
                // Analytics frames, so the recorded caller is the first frame outside them.
                // Running past the end throws, which the catch below absorbs, leaving the context
                // without caller keys.
                count++;
            }

            // A new context is created only after the stack walk succeeds.
            if (messageContext == null) {
                messageContext = new JSONObject();
            }

            if (!messageContext.has(classKey)) {
                messageContext.put(classKey, traces[count].getClassName());
            }
            if (!messageContext.has(fileKey)) {
                messageContext.put(fileKey, traces[count].getFileName());
            }
            if (!messageContext.has(methodKey)) {
                messageContext.put(methodKey, traces[count].getMethodName());
            }
            if (!messageContext.has(lineKey)) {
                // The line number of the calling frame, or a negative value when the runtime does
                // not know it.
                messageContext.put(lineKey, traces[count].getLineNumber());
            }
            if (!messageContext.has(markerKey)) {
                messageContext.put(markerKey, NativeBridge.decode(5136));
            }

            if (!messageContext.has(appIdKey)) {

                String applicationId = AuthorizationManager.getInstance().getApplicationId();
                if (applicationId != null) {
                    messageContext.put(appIdKey, applicationId);
                }
            }

        }
        catch (Exception e) {
            // Error output is suppressed while exit or enter is running, so that
            // failures inside tracing do not feed back into more logging.
            if (!writing) {
                Log.e(tag, NativeBridge.decode(5137), e);
            }
        }

        return messageContext;

    }

    /**
     * Synchronized on the class. Analytics entries go to the analytics file when analytics is
     * enabled. Any other entry, including an analytics entry while analytics is disabled, goes to
     * the log file when logging is enabled. Example: an ANALYTICS entry with analytics off and
     * logging on lands in the log file.
     */
    private static synchronized void writeToFile(JSONObject entry, ClientLogger.LogLevel level) {

        boolean logging = ClientLogger.isLogEnabled();
        boolean analytics = ClientLogger.isAnalyticsEnabled();

        if (appContext == null) {
            warnNotInitialized();
            return;
        }

        // An empty entry comes from buildEntry failing on its first field and is skipped.
        if (entry.length() == 0) {
            return;
        }

        try {
            if (analytics && ClientLogger.LogLevel.ANALYTICS.equals(level)) {
                fileLogger.writeLog(entry, NativeBridge.decode(5138));
            }

            else if (logging) {
                fileLogger.writeLog(entry, NativeBridge.decode(5139));
            }
        }
        catch (Exception ioe) {
            // Write errors go to logcat only and are not rethrown, so the executor worker keeps
            // running.
            Log.e(tag, NativeBridge.decode(5140), ioe);
        }

    }

    /**
     * Queues an analytics event and uploads the analytics buffer right away.
     * Does nothing unless analytics was switched on by the server configuration.
     *
     * @param evt  The event data as a string
     */
    public static void sendAnalyticsEvent(String evt) {
        // analyticsOn is set only by a fetchServerConfig reply with a matching entry, so events
        // are dropped until then.
        if (!analyticsOn) {
            return;
        }

        try {
            Long ts = System.currentTimeMillis();

            JSONObject entry = new JSONObject();
            entry.put(NativeBridge.decode(5051), evt);
            entry.put(NativeBridge.decode(5052), ts);
            entry.put(NativeBridge.decode(5053), NativeBridge.decode(5054));
            entry.put(NativeBridge.decode(5055), NativeBridge.decode(5056));

            pendingAnalytics.append(entry.toString());

            // add to rolling logger
            analyticsBuffer = new StringBuilder(pendingAnalytics);
            // pendingAnalytics is emptied after every event, so analyticsBuffer holds just this
            // event when it is sent.
            pendingAnalytics = new StringBuilder();

            // Transmit analytics right away

            uploadBuffers(new ResponseCallback() {

                @Override
                public void onFailure(RequestFailure failure) {
                    System.out.println(NativeBridge.decode(6058) + failure.toString());
                }

                @Override
                public void onSuccess(HttpResponse response) {
                    System.out.println(NativeBridge.decode(6059) + response.toString());
                }

            }, NativeBridge.decode(5057));
        }
        catch (Exception e) {
            System.out.println(e);
        }

    }

    /**
     * Builds the timestamp, level, logger name, message and thread id fields, then the context.
     * The thread id is that of the executor worker, because this runs inside LogTask.run. A
     * failure on the first group returns what was built so far.
     */
    private static JSONObject buildEntry(ClientLogger.LogLevel level, String loggerName, String msg, long timestamp, JSONObject messageContext, Throwable throwable) {

        JSONObject entry = new JSONObject();

        try {
            entry.put(NativeBridge.decode(5141), timestamp);
            entry.put(NativeBridge.decode(5142), level.toString());
            entry.put(NativeBridge.decode(5143), loggerName);
            entry.put(NativeBridge.decode(5144), msg);
            entry.put(NativeBridge.decode(5145), Thread.currentThread().getId());

        }
        catch (JSONException je) {
            Log.e(tag, NativeBridge.decode(5147), je);
            return entry;
        }

        final String contextKey = NativeBridge.decode(5146);

        try {
            if (messageContext != null) {
                entry.put(contextKey, messageContext);
            }
            // With a throwable, the context field is replaced by the same context object with the
            // exception details added, or by a new object when no context was passed.
            if (throwable != null) {
                entry.put(contextKey, appendThrowable(messageContext, throwable));
            }
        }
        catch (JSONException je) {
            Log.e(tag, NativeBridge.decode(5147), je);
        }

        return entry;

    }

    /**
     * Flattens the throwable and its cause chain into one array. Each throwable adds a header
     * line, with one prefix for the first and another for causes, followed by one line per stack
     * frame. Example: an exception with one cause and three frames each gives 2 + 6 = 8 lines.
     */
    private static JSONObject appendThrowable(JSONObject messageContext, Throwable throwable) {

        Throwable current = throwable;
        boolean first = true;
        JSONArray exceptions = new JSONArray();
        while (current != null) {
            exceptions.put(((first) ? NativeBridge.decode(5120) : NativeBridge.decode(5121)) + current.getClass().getName()
                + ((current.getMessage() != null) ? NativeBridge.decode(5122) + current.getMessage() : NativeBridge.decode(5123)));
            StackTraceElement[] traces = current.getStackTrace();
            for (int i = 0; i < traces.length; i++) {
                exceptions.put(traces[i].toString());
            }
            current = current.getCause();
            first = false;
        }

        try {
            if (messageContext == null) {
                messageContext = new JSONObject();
            }

            // The array, the top throwable's localized message and its class name are added to the
            // context, which may be the caller's own object.
            messageContext.put(NativeBridge.decode(5124), exceptions);
            messageContext.put(NativeBridge.decode(5125), throwable.getLocalizedMessage());
            messageContext.put(NativeBridge.decode(5126), throwable.getClass().getName());
        }
        catch (JSONException je) {
            // Ignore
        }

        return messageContext;

    }

    /**
     * Sends a GET for the server configuration. The callback reads the reply and wakes waiters on
     * lock on every path, success or failure.
     */
    public static synchronized void fetchServerConfig() {

        final ResponseCallback configCallback = new ResponseCallback() {

            @Override
            public void onFailure(final RequestFailure failure) {
                ClientLogger.getInstance(tag).logTrace(NativeBridge.decode(6121) + failure.getErrorCode() + NativeBridge.decode(6122) + failure.getErrorMessage());
                synchronized (lock) {
                    lock.notifyAll();
                }
            }

            @Override
            public void onSuccess(final HttpResponse response) {

                try {
                    // A reply arriving before init is ignored. The finally block still notifies.
                    if (ClientLogger.appContext == null) {

                        return;
                    }
                    if (response.getStatusCode() == 200) {
                        JSONObject json = response.getJson();
                        // A 200 reply without a JSON body is logged as an error, and no settings
                        // are applied.
                        if (json == null) {
                            ClientLogger.getInstance(tag).logError(NativeBridge.decode(6123));
                            return;

                        }
                        ClientLogger.getInstance(tag).logTrace(NativeBridge.decode(6124) + json.toString());


                        if (json.has(NativeBridge.decode(6125))) {
                            try {
                                JSONObject settings = json.getJSONObject(NativeBridge.decode(6126));
                                JSONArray entries = (JSONArray)settings.get(NativeBridge.decode(6127));

                                // Each entry that has both required keys is compared against two
                                // fixed key/value pairs. The first pair turns on server and remote
                                // trace logging, the second turns on analytics.
                                if (entries.length() > 0) {
                                    for (int i = 0; i < entries.length(); i++) {
                                        JSONObject entry = entries.getJSONObject(i);
                                        if (entry.has(NativeBridge.decode(6128)) && entry.has(NativeBridge.decode(6129))) {
                                            if (entry.getString(NativeBridge.decode(6130)).equals(NativeBridge.decode(6131))
                                                && entry.getString(NativeBridge.decode(6132)).equals(NativeBridge.decode(6133))) {
                                                ClientLogger.serverLogging = true;
                                                ClientLogger.remoteLogging = true;
                                            }
                                            if (entry.getString(NativeBridge.decode(6134)).equals(NativeBridge.decode(6135))
                                                && entry.getString(NativeBridge.decode(6136)).equals(NativeBridge.decode(6137))) {
                                                ClientLogger.analyticsOn = true;
                                            }
                                        }
                                    }

                                }

                                // Runs even when no entry matched, so the received settings are
                                // imported whenever the settings object is present.
                                PrefsConfig.importSettings(settings, ClientLogger.appContext);

                            }
                            catch (JSONException e) {
                                ClientLogger.getInstance(tag).logErrorWithThrowable(NativeBridge.decode(6138) + json.toString(), e);
                            }

                        }

                        else {

                            // A reply without the settings key falls back to the stored settings.
                            PrefsConfig.loadSettings(ClientLogger.appContext);
                        }

                    }
                    else if (response.getStatusCode() == 204) {
                        // 204 also falls back to the stored settings. Any other status changes
                        // nothing apart from the notify.
                        ClientLogger.getInstance(tag).logTrace(NativeBridge.decode(6139));
                        PrefsConfig.loadSettings(ClientLogger.appContext);
                    }

                }

                finally {
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }

            }

        };

        final ConnectOptions options = new ConnectOptions();


        final ServerRequest request = new ServerRequest(configCallback, options, RalsalorSettings.getInstance(), appContext);
        request.setMethod(HttpMethod.GET);
        // The path embeds the app token and the device token from RalsalorSettings.
        request.request(NativeBridge.decode(5127) + RalsalorSettings.getInstance().getToken() + NativeBridge.decode(5128) + RalsalorSettings.getInstance().getDeviceToken(), true);

    }

    /**
     * Resets the in-progress flag for traces when traces is true, otherwise the one for logs.
     */
    private static void clearUploadFlag(boolean traces) {

        if (traces) {
            uploadingTraces = false;
        }
        else {
            uploadingLogs = false;
        }

    }


    /**
     * Records a method exit. While remote logging is on, the line is buffered and every 500th
     * buffered line flushes the buffer to the server. While server logging is on, the line also
     * goes to traceLogger. A call made while enter or exit is already running returns at once.
     */
    public static void exit(String className, String methodName) {

        if (writing) {
            return;
        }

        writing = true;

        StringBuilder sb = new StringBuilder();
        // The indent is at least 1 and goes down by one per exit, while enter raises it by
        // one, so calls to the two are meant to pair up.
        if (indentLevel < 1) {
            indentLevel = 1;
        }
        // Example: indentLevel 3 writes three indent units and leaves 2; indentLevel 0 is raised
        // to 1, writes one unit and leaves 0.
        for (int i = 0; i < indentLevel; i++) {
            sb.append(NativeBridge.decode(5037));
        }
        indentLevel--;

        final String marker = NativeBridge.decode(5038);
        sb.append(marker);
        sb.append(className);
        sb.append(NativeBridge.decode(5039));
        sb.append(methodName);

        if (remoteLogging) {


            // add to rolling log
            logBuffer = logBuffer.append(marker + sb.toString());
            // Lines from enter and exit are counted together.
            bufferCount++;

            // Example: the 500th buffered line resets the count and sends everything gathered
            // since the last flush.
            if (bufferCount >= 500) {
                bufferCount = 0;

                try {
                    Long ts = System.currentTimeMillis();

                    JSONObject entry = new JSONObject();
                    // The entry keeps the old builder, and logBuffer is replaced so new lines
                    // start a fresh batch.
                    entry.put(NativeBridge.decode(5040), logBuffer);
                    logBuffer = new StringBuilder();

                    entry.put(NativeBridge.decode(5041), ts);
                    entry.put(NativeBridge.decode(5042), NativeBridge.decode(5043));
                    entry.put(NativeBridge.decode(5044), NativeBridge.decode(5045));

                    pendingBuffer.append(entry.toString());

                    // add to rolling logger
                    pendingLog = new StringBuilder(pendingBuffer);
                    pendingBuffer = new StringBuilder();

                    // Sends the trace batch through uploadBuffers on the thread that called exit.
                    // The callback only prints the result.
                    uploadBuffers(new ResponseCallback() {

                        @Override
                        public void onFailure(RequestFailure failure) {
                            System.out.println(NativeBridge.decode(6047) + failure.toString());
                        }

                        @Override
                        public void onSuccess(HttpResponse response) {
                            System.out.println(NativeBridge.decode(6048) + response.toString());
                        }

                    }, NativeBridge.decode(5046));

                }

                catch (Exception ex) {
                    System.out.println(ex);
                }

            }
        }

        if (serverLogging) {

            // Goes through the normal TRACE path, so it is written only if traceLogger's level
            // filter allows TRACE.
            traceLogger.logTrace(sb.toString());
        }

        // Cleared so the next enter or exit can run.
        writing = false;
    }

    /**
     * Records a method entry. The indent grows by one first, so the first call is indented one
     * unit, and the line goes to the buffer and to traceLogger under the same switches as exit.
     */
    public static void enter(String className, String methodName) {
        if (writing) {
            return;
        }

        // Set writing so further trace sessions won't trigger all at once
        writing = true;

        StringBuilder sb = new StringBuilder();
        indentLevel++;
        for (int i = 0; i < indentLevel; i++) {
            sb.append(NativeBridge.decode(5148));
        }

        final String marker = NativeBridge.decode(5149);
        sb.append(marker);
        sb.append(className);
        sb.append(NativeBridge.decode(5150));
        sb.append(methodName);

        // Trace lines are added to the rolling buffer and counted, but only exit triggers a
        // flush.
        if (remoteLogging) {
            logBuffer = logBuffer.append(marker + sb.toString());
            bufferCount++;
        }


        if (serverLogging) {

            traceLogger.logTrace(sb.toString());
        }

        writing = false;

    }

    /**
     * The contract fileLogger needs: read a log file's bytes and append one JSON entry to the file
     * chosen by a suffix.
     */
    protected abstract static class BaseLogger extends Logger {

        protected BaseLogger(final String name, final String resourceBundleName) {
            super(name, resourceBundleName);
        }

        public abstract byte[] readLogFile(File file) throws UnsupportedEncodingException;

        public abstract void writeLog(JSONObject entry, String suffix) throws SecurityException, IOException;
    }

}
