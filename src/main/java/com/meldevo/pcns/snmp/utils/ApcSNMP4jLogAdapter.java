/*
 * Adapts SNMP4J's LogAdapter interface onto a Log4j logger named after the class passed to the
 * constructor, forwarding each message call to the Log4j method of the same level.
 */
package com.meldevo.pcns.snmp.utils;

import java.io.Serializable;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogLevel;

public class ApcSNMP4jLogAdapter implements LogAdapter {
	private Logger logger = null;
	/**
	 * ApcSNMP4jLogFactory creates one adapter per class, so each SNMP4J class logs under its own
	 * Log4j name.
	 */
	public ApcSNMP4jLogAdapter(Class<?> c) {
		logger = LogManager.getLogger(c);
	}

	@Override
	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	@Override
	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	@Override
	public boolean isWarnEnabled() {
		return logger.isWarnEnabled();
	}

	@Override
	public void debug(Serializable message) {
        logger.debug(message);
	}

	@Override
	public void info(CharSequence message) {
        logger.info(message);
	}

	@Override
	public void warn(Serializable message) {
        logger.warn(message);
	}

	@Override
	public void error(Serializable message) {
        logger.error(message);
	}

	@Override
	public void error(CharSequence message, Throwable t) {
		// The throwable is handed to Log4j with the message, so its stack trace is logged
		// alongside it.
		logger.error(message, t);
	}

	@Override
	public void fatal(Object message) {
		logger.fatal(message);
	}

	@Override
	public void fatal(CharSequence message, Throwable t) {
		logger.fatal(message, t);
	}

	@Override
	public void setLogLevel(LogLevel logLevel) {
		// the level comes from the log4j configuration
		logger.debug("Cant set loging level on this logger");	
	}

	// the log4j level name is passed through as the snmp4j level

	@Override
	public LogLevel getLogLevel() {
		// This and getEffectiveLogLevel read the same Log4j level, so the two always agree.
		return new LogLevel(logger.getLevel().toString());
	}

	@Override
	public LogLevel getEffectiveLogLevel() {
		return new LogLevel(logger.getLevel().toString());
	}

	@Override
	public String getName() {
		return logger.getName();
	}

	// no log handlers are exposed
	@Override
	public Iterator getLogHandler() {
		return null;
	}

}
