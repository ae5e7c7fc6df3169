/*
 * Provides loggers cached one per tag. Each logger wraps a message in a LogRecord and passes its
 * JSON, built from the tag, a level-specific source string, the time and the caller's stack, to
 * one shared ClientLogger. Static helpers send performance timings and batches of LogEntry items
 * to Analytics, but only after setEnabled(true); the per-tag logging methods ignore that flag.
 * newTimer creates a PerformanceTimer that records its start at construction and calls
 * sendPerformance when stop is called. JSON keys and several values are strings fetched from
 * NativeBridge.getString by index.
 */
package com.ralsalor.jsonstore.log;

import com.ralsalor.config.Analytics;
import com.ralsalor.config.ClientLogger;
import com.ralsalor.jsonstore.store.LogEntry;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.bridge2.NativeBridge;

/**
 * Logger for the JSONStore component. Every message is forwarded together with a JSON record holding its tag, source, time and stack trace.
 */
public class JsonStoreLogger {

	/**
	 * A single ClientLogger, created at class initialization, receives the output of every tagged
	 * instance.
	 */
	private static ClientLogger log = ClientLogger.getInstance(NativeBridge.getString(1649));

	/**
	 * Starts false, so sendPerformance and sendBatch do nothing until setEnabled(true) is called.
	 */
	private static boolean enabled = false;

	//shared strings exposed to other classes
	public static String STRING_1650 = NativeBridge.getString(1650);
	public static String STRING_1651 = NativeBridge.getString(1651);
	public static String STRING_1652 = NativeBridge.getString(1652);
	public static String STRING_1653 = NativeBridge.getString(1653);
	public static String STRING_1654 = NativeBridge.getString(1654);
	public static String STRING_1655 = NativeBridge.getString(1655);
	public static String STRING_1656 = NativeBridge.getString(1656);
	public static String STRING_1657 = NativeBridge.getString(1657);
	public static String STRING_1658 = NativeBridge.getString(1658);
	public static String STRING_1659 = NativeBridge.getString(1659);
	public static String STRING_1660 = NativeBridge.getString(1660);
	public static String STRING_1661 = NativeBridge.getString(1661);
	public static String STRING_1662 = NativeBridge.getString(1662);
	public static String STRING_1663 = NativeBridge.getString(1663);
	public static String STRING_1664 = NativeBridge.getString(1664);
	public static String STRING_1665 = NativeBridge.getString(1665);
	public static String STRING_1666 = NativeBridge.getString(1666);
	public static String STRING_1667 = NativeBridge.getString(1667);
	public static String STRING_1668 = NativeBridge.getString(1668);
	public static String STRING_1669 = NativeBridge.getString(1669);

	//names of the timed store operations
	public static final String OPEN_COLLECTION = "openCollection";
	public static final String UPDATE_KEY = "updateKey";
	public static final String CHANGE_PASSWORD = "changePassword";
	public static final String DESTROY = "destroy";
	public static final String RESET = "reset";
	public static final String BEGIN_TRANSACTION = "beginTransaction";
	public static final String COMMIT_TRANSACTION = "commitTransaction";
	public static final String ROLLBACK_TRANSACTION = "rollbackTransaction";

	//a log message with its time and the current stack trace, serialized to JSON
	public static class LogRecord {
		String tag;
		String text;
		String source;
		long time;
		StackTraceElement[] stackTrace;
		Throwable throwable;

		public LogRecord(final String tag, final String source, final String text, final Throwable throwable) {
			this.tag = tag;
			this.source = source;
			this.text = text;
			this.throwable = throwable;
			// Integer division truncates to whole seconds, for example 12345 ms becomes 12.
			this.time = System.currentTimeMillis() / 1000;

			// The trace is captured in the constructor, so it also includes getStackTrace and the
			// logger's own frames above the caller.
			stackTrace = Thread.currentThread().getStackTrace();
		}

		/**
		 * Each frame becomes an object holding its line number, class, method and file. If any put
		 * throws, the loop stops and the array keeps only the frames added so far.
		 */
		public JSONArray stackTraceToJson(StackTraceElement[] stack) {
			JSONArray array = new JSONArray();
			try {
				for (StackTraceElement element : stack) {
					JSONObject o = new JSONObject();

					o.put(NativeBridge.getString(3888), element.getLineNumber());
					o.put(NativeBridge.getString(3889), element.getClassName());
					o.put(NativeBridge.getString(3890), element.getMethodName());
					o.put(NativeBridge.getString(3891), element.getFileName());

					array.put(o);
				}
			} catch (Throwable ignore) {
			}

			return array;
		}

		/**
		 * A JSONException leaves the object with whichever fields were added before it.
		 */
		public JSONObject exceptionToJson(Throwable throwable) {
			JSONObject o = new JSONObject();

			try {
				JSONArray arr = stackTraceToJson(throwable.getStackTrace());

				o.put(NativeBridge.getString(3892), arr);
				o.put(NativeBridge.getString(3893), throwable.getMessage());
				o.put(NativeBridge.getString(3894), tag);
				o.put(NativeBridge.getString(3895), source);
			} catch (JSONException ignore) {
			}

			return o;
		}

		/**
		 * The tag and source keys are the same as in exceptionToJson, so both objects label them
		 * alike.
		 */
		public JSONObject toJson() {
			JSONObject o = new JSONObject();

			try {
				o.put(NativeBridge.getString(3896), text);
				o.put(NativeBridge.getString(3897), time);
				o.put(NativeBridge.getString(3894), tag);
				o.put(NativeBridge.getString(3895), source);

				// The exception object is added only for records built with a throwable, which
				// among the logging methods is only error().
				if (throwable != null) {
					o.put(NativeBridge.getString(3898), exceptionToJson(throwable));
				}

				o.put(NativeBridge.getString(3899), stackTraceToJson(stackTrace));
			} catch (JSONException ignore) {
			}

			return o;
		}
	}

	//measures the time from creation until stop() and sends it
	public static class PerformanceTimer {

		private long startTime;

		private String username;
		private String tagName;
		private String operation;

		public PerformanceTimer(final String username, final String tagName, final String operation) {
			// The start time is taken in the constructor, so a timer measures from newTimer until
			// stop.
			startTime = System.currentTimeMillis();

			this.username = username;
			this.tagName = tagName;
			this.operation = operation;
		}

		/**
		 * Both times are in milliseconds, unlike the seconds stored in LogRecord. Calling stop
		 * twice sends two records with the same start.
		 */
		public void stop() {
			long stopTime = System.currentTimeMillis();

			sendPerformance(startTime, stopTime, username, tagName, operation);
		}
	}

	/**
	 * If building the JSON fails, the error is logged and the partly filled object is still sent
	 * to Analytics.
	 */
	public static void sendPerformance(final Long startTime,
									   final Long stopTime,
									   final String username,
									   final String tagName,
									   final String operation) {

		if (!enabled)
			return;

		JSONObject o = new JSONObject();

		try {
			o.put(NativeBridge.getString(1670), NativeBridge.getString(1671));
			o.put(NativeBridge.getString(1672), startTime);
			o.put(NativeBridge.getString(1673), stopTime);
			o.put(NativeBridge.getString(1674), username);
			o.put(NativeBridge.getString(1675), tagName);
			o.put(NativeBridge.getString(1676), operation);
			o.put(NativeBridge.getString(1677), 0);
		} catch (JSONException e) {
			log.logErrorWithThrowable(NativeBridge.getString(1678), e);
		}

		Analytics.log(NativeBridge.getString(1679), o);
	}

	/**
	 * Each entry is sent with its own Analytics.log call, so an empty batch sends nothing; when
	 * enabled, a null batch throws NullPointerException.
	 */
	public static void sendBatch(final List<? extends LogEntry> batch) {

		if (!enabled)
			return;

		for (LogEntry entry : batch) {
			JSONObject o = new JSONObject();

			try {
				o.put(NativeBridge.getString(1680), NativeBridge.getString(1681));
				o.put(NativeBridge.getString(1682), entry.getMessage());
				o.put(NativeBridge.getString(1683), entry.getTimestamp());
				o.put(NativeBridge.getString(1684), entry.getLevel());
				o.put(NativeBridge.getString(1685), 0);
			} catch (JSONException e) {
				log.logErrorWithThrowable(NativeBridge.getString(1686), e);
			}

			Analytics.log(NativeBridge.getString(1687), o);
		}
	}

	public static void setEnabled(final boolean enabled) {
		// The flag is static, so it switches sending on or off for every caller.
		JsonStoreLogger.enabled = enabled;
	}

	public static PerformanceTimer newTimer(final String username,
											final String tagName,
											final String operation) {
		return new PerformanceTimer(username, tagName, operation);
	}

	//one instance per tag
	private final static HashMap<String, JsonStoreLogger> instances = new HashMap<String, JsonStoreLogger>();

	/**
	 * Synchronization ensures concurrent callers with the same tag get one shared instance.
	 * Entries are never removed, so each distinct tag keeps its logger for the life of the class.
	 */
	public synchronized static JsonStoreLogger getInstance(final String tag) {
		JsonStoreLogger ret = instances.get(tag);

		if (ret == null) {
			instances.put(tag, (ret = new JsonStoreLogger(tag)));
		}

		return ret;
	}

	//the tag attached to every record of this instance
	private String tag;

	/**
	 * The constructor is private, so getInstance and its cache are the only way to obtain a
	 * logger.
	 */
	private JsonStoreLogger(final String tag) {
		this.tag = tag;
	}

	public void info(final String msg) {

		// Each level method gives the record its own source string, so records can be told apart
		// by level.
		LogRecord lr = new LogRecord(tag, NativeBridge.getString(1688), msg, null);

		log.logInfoWithData(msg, lr.toJson());
	}

	public void debug(final String msg) {

		LogRecord lr = new LogRecord(tag, NativeBridge.getString(1689), msg, null);

		log.logDebugWithData(msg, lr.toJson());
	}

	public void error(final String msg, final Throwable t) {

		LogRecord lr = new LogRecord(tag, NativeBridge.getString(1690), msg, t);

		// The throwable goes both into the record's JSON and to the ClientLogger call.
		log.logErrorFull(msg, lr.toJson(), t);
	}

	public void warn(final String msg) {

		LogRecord lr = new LogRecord(tag, NativeBridge.getString(1691), msg, null);

		// Unlike error, warn always passes a null throwable to the ClientLogger.
		log.logWarnFull(msg, lr.toJson(), null);
	}

}
