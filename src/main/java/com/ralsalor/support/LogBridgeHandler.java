/*
 * Acts as a java.util.logging Handler that passes each published record to the ClientLogger named
 * after the record's logger. It picks the ClientLogger method from the record's level.
 */
package com.ralsalor.support;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import app.bridge2.NativeBridge;
import com.ralsalor.config.ClientLogger;

public class LogBridgeHandler extends Handler {

	/**
	 * Has nothing to release, so it only records entry and exit.
	 */
	@Override
	public void close() throws SecurityException {
		final String METHOD_NAME = NativeBridge.getString(7028);
		ClientLogger.enter(LogBridgeHandler.class.getSimpleName(), METHOD_NAME);
		ClientLogger.exit(LogBridgeHandler.class.getSimpleName(), METHOD_NAME);
	}

	/**
	 * Does no buffering, so there is nothing to flush.
	 */
	@Override
	public void flush() {
		final String METHOD_NAME = NativeBridge.getString(7029);
		ClientLogger.enter(LogBridgeHandler.class.getSimpleName(), METHOD_NAME);
		ClientLogger.exit(LogBridgeHandler.class.getSimpleName(), METHOD_NAME);
	}

	@Override
	public void publish(LogRecord record) {
		final String METHOD_NAME = NativeBridge.getString(7030);
		ClientLogger.enter(LogBridgeHandler.class.getSimpleName(), METHOD_NAME);
		final ClientLogger logger = ClientLogger.getInstance(record.getLoggerName());
		
		// Levels are matched with equals, so custom levels and FINER, FINEST or ALL all drop
		// through to trace.
		if(record.getLevel().equals(Level.SEVERE)) {
			// Only SEVERE passes the attached throwable on. For every other level the throwable is
			// dropped and only the message text goes through.
			logger.logErrorWithThrowable(record.getMessage(), record.getThrown());
		} else if(record.getLevel().equals(Level.WARNING)) {
			logger.logWarn(record.getMessage());
		} else if(record.getLevel().equals(Level.INFO)) {
			logger.logInfo(record.getMessage());
		} else if(record.getLevel().equals(Level.CONFIG)) {
			logger.logLog(record.getMessage());
		} else if(record.getLevel().equals(Level.FINE)) {
			logger.logDebug(record.getMessage());
		} else {
			/* Fall back to trace */
			logger.logTrace(record.getMessage());
		}
		ClientLogger.exit(LogBridgeHandler.class.getSimpleName(), METHOD_NAME);
	}
}
