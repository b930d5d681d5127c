package com.meldevo.util.analytics;

import ly.count.sdk.java.Config;
import ly.count.sdk.java.internal.InternalConfig;
import ly.count.sdk.java.internal.LogCallback;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Connects the analytics library's log to log4j2: the lines it reports at or above the level
 * its config sets go to this class's logger.
 */
class CountlyLogAdapter implements LogCallback
{
    private static final Logger logger = LogManager.getLogger(CountlyLogAdapter.class);

    /**
     * Holds this value until init is called with the library's config.
     */
    private Config.LoggingLevel theLevel = Config.LoggingLevel.OFF;

    void init(InternalConfig aConfig)
    {
        theLevel = aConfig.getLoggingLevel();
    }

    public void LogHappened(String aMessage, Config.LoggingLevel aLevel)
    {
        // Relies on LoggingLevel declaring its constants in order of rising severity; a message
        // ranked below the configured level is dropped.
        if (aLevel == Config.LoggingLevel.OFF || aLevel.ordinal() < theLevel.ordinal())
        {
            return;
        }
        Level level = Level.ERROR;
        switch (aLevel)
        {
            case VERBOSE: level = Level.TRACE; break;
            case DEBUG: level = Level.DEBUG; break;
            case INFO: level = Level.INFO; break;
            case WARN: level = Level.WARN; break;
            // ERROR and any level not listed fall through to log4j ERROR.
            default: break;
        }
        logger.log(level, aMessage);
    }
}
