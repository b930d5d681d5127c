/*
 * Reports configuration access errors through Log4j: each error event becomes three error-level
 * entries (property name, offending value, cause), with no recovery or rethrow.
 */
package com.meldevo.pcns.configservice.logging;

import org.apache.commons.configuration.event.ConfigurationErrorEvent;
import org.apache.commons.configuration.event.ConfigurationErrorListener;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoggingConfigurationErrorListener implements
        ConfigurationErrorListener
{
    private static final Logger logger = LogManager.getLogger(LoggingConfigurationErrorListener.class);
    public void configurationError(ConfigurationErrorEvent event)
    {
    	// The text is built by concatenation, so a null name or value is logged as the word null.
    	logger.error("An error occurred accessing property: " + event.getPropertyName());
    	logger.error("The value was: " + event.getPropertyValue());
    	logger.error(event.getCause());
    }
}
