/*
 * Forwards log messages from the Countly Java SDK, through its LogCallback hook, into this
 * application's Log4j logger, mapping each SDK logging level to the Log4j level of the same name.
 */
package com.meldevo.pcns.analytics;

import ly.count.sdk.java.Config;
import ly.count.sdk.java.internal.LogCallback;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CountlyLogAdapter implements LogCallback{
	private static final Logger LOGGER = LogManager.getLogger(CountlyLogAdapter.class);

	@Override
	public void LogHappened(String message, Config.LoggingLevel level) {
	       
        switch(level) {
            case DEBUG:
                LOGGER.debug(message);
                break;
            case ERROR:
                LOGGER.error(message);
                break;
            case INFO:
                LOGGER.info(message);
                break;
            // Log4j has no VERBOSE level, so it maps to trace, the finest one.
            case VERBOSE:
                LOGGER.trace(message);
                break;
            case WARN:
                LOGGER.warn(message);
                break;
            // Any other level is logged at debug rather than dropped.
            default:
                    LOGGER.debug(message);
                    break;
        }
	}

}
