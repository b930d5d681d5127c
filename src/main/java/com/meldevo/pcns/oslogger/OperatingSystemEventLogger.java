/*
 * Sends events and messages to a Log4j logger. Trigger events arrive through triggerOccurred, are
 * formatted by their own formatter and are routed by logTriggerEvent. The public fatal, error,
 * warn and info methods instead look up a message key in the resource bundle and fill in
 * parameters with MessageFormat. Event IDs, usually from OSEventIDs, become Log4j markers through
 * getLogMarker. Exceptions from the logging step are caught and written to SAFE_LOGGER.
 */
package com.meldevo.pcns.oslogger;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.eventlogger.ITriggerConsumer;
import com.meldevo.m11.components.psaggregator.DetailedEvent;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.text.MessageFormat;
import java.util.Locale;

import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;

public class OperatingSystemEventLogger implements ITriggerConsumer {

    /**
     * A separate logger used only inside catch blocks, so an exception from a formatter, a marker
     * lookup or the main logger becomes a warning instead of reaching the caller; its name is the
     * prefix string joined directly to the full class name.
     */
    private static final Logger SAFE_LOGGER = LogManager.getLogger("com.meldevo.pcns.oslogger.Safe" + OperatingSystemEventLogger.class.getName());

    /**
     * Resource bundle keys for the methods below; each is looked up in resources and used as a
     * MessageFormat pattern, and several match the corresponding *_EVENT_ID constants in
     * OSEventIDs.
     */
    public static final String COMMAND_FILE_ERROR = "Oslogger.CommandFile.Error";
    public static final String SSH_ACTION_ERROR = "OsLogger.SSHAction.Error";
    public static final String SSH_ACTION_TIMEOUT = "OsLogger.SSHAction.Timeout";
    public static final String WEBSERVER_PORT_BINDING_FAILURE = "OsLogger.WebserverPortBindingFailure";
    public static final String WEBSERVER_START_FAILURE = "OsLogger.WebserverStartFailure";
    public static final String CONFIGURATION_FAILURE = "OsLogger.ConfigurationFailure";

    private @Setter Logger logger = LogManager.getLogger(OperatingSystemEventLogger.class);
    /**
     * The bundle is resolved once, for the default locale at construction, whereas triggerOccurred
     * reads Locale.getDefault() on every call; the Lombok setters let a caller replace the logger
     * or the bundle afterwards.
     */
    private @Setter ResourceBundleWrapper resources = Utils.getWebServerResourceBundle(Locale.getDefault());

    /**
     * A null event or an event without a formatter is dropped without logging. Any exception from
     * formatting or logging goes to SAFE_LOGGER, so the trigger source never sees it.
     */
    @Override
    public void triggerOccurred(final Event event, final int errorCount) {
        try {
            if (null != event) {
                final IFormatter formatter = event.getFormatter();
                if (null != formatter) {
                    final String text = formatter.format(event, Locale.getDefault());
                    logTriggerEvent(event, text);
                }
            }
        } catch (final Exception e) {
            SAFE_LOGGER.warn(e);
        }
    }

    /**
     * Only a DetailedEvent carries an event ID and an info flag, so it is logged with its ID's
     * marker at info or warn level; any other event is logged at warn level with no marker.
     */
    private void logTriggerEvent(final Event event, final String text) {
        if (event instanceof DetailedEvent) {
            final DetailedEvent detail = (DetailedEvent)event;
            final Marker logMarker = getLogMarker(detail.getEventId());
            if (detail.isInfoEvent()) {
                logger.info(logMarker, text);
            } else {
                logger.warn(logMarker, text);
            }
        } else {
            logger.warn(text);
        }
    }

    @Override
    public void triggerCanceled(Event event) {
        // Do nothing
    }

    /**
     * The null checks and the message building both run before the try block, so a missing key or
     * a malformed pattern throws out of this method; only the marker lookup and the log call are
     * guarded. MessageFormat applies default-locale number formatting, so the pattern "Port {0}"
     * with 8080 becomes "Port 8,080" under an English locale.
     */
    public void fatal(final @NonNull String messageKey, final @NonNull String eventId, final Object... params) {
        if (messageKey == null) {
            throw new IllegalArgumentException("messageKey is marked non-null but is null");
        }
        if (eventId == null) {
            throw new IllegalArgumentException("eventId is marked non-null but is null");
        }
        final String message = MessageFormat.format(Utils.getResourceString(resources, messageKey), params);
        try {
            final Marker logMarker = getLogMarker(eventId);
            logger.fatal(logMarker, message);
        } catch (final Exception e) {
            SAFE_LOGGER.warn(e);
        }
    }

    /**
     * This overload logs the text unchanged, with no bundle lookup. A call with exactly two
     * strings binds here rather than to the varargs overload, so fatal(COMMAND_FILE_ERROR, id)
     * logs the key itself, not its message; warn behaves the same way.
     */
    public void fatal(final @NonNull String message, final @NonNull String eventId) {
        if (message == null) {
            throw new IllegalArgumentException("message is marked non-null but is null");
        }
        if (eventId == null) {
            throw new IllegalArgumentException("eventId is marked non-null but is null");
        }
        try {
            final Marker logMarker = getLogMarker(eventId);
            logger.fatal(logMarker, message);
        } catch (final Exception e) {
            SAFE_LOGGER.warn(e);
        }
    }

    /**
     * Unlike fatal and warn, error and info take no event ID and log without a marker.
     */
    public void error(final @NonNull String messageKey, final Object... params) {
        if (messageKey == null) {
            throw new IllegalArgumentException("messageKey is marked non-null but is null");
        }
        final String message = MessageFormat.format(Utils.getResourceString(resources, messageKey), params);
        try {
            logger.error(message);
        } catch (final Exception e) {
            SAFE_LOGGER.warn(e);
        }
    }
    public void warn(final @NonNull String messageKey, final @NonNull String eventId, final Object... params) {
        if (messageKey == null) {
            throw new IllegalArgumentException("messageKey is marked non-null but is null");
        }
        if (eventId == null) {
            throw new IllegalArgumentException("eventId is marked non-null but is null");
        }
        final String message = MessageFormat.format(Utils.getResourceString(resources, messageKey), params);
        try {
            final Marker logMarker = getLogMarker(eventId);
            logger.warn(logMarker, message);
        } catch (final Exception e) {
            SAFE_LOGGER.warn(e);
        }
    }

    public void warn(final @NonNull String message, final @NonNull String eventId) {
        if (message == null) {
            throw new IllegalArgumentException("message is marked non-null but is null");
        }
        if (eventId == null) {
            throw new IllegalArgumentException("eventId is marked non-null but is null");
        }
        try {
            final Marker logMarker = getLogMarker(eventId);
            logger.warn(logMarker, message);
        } catch (final Exception e) {
            SAFE_LOGGER.warn(e);
        }
    }

    public void info(final @NonNull String messageKey, final Object... params) {
        if (messageKey == null) {
            throw new IllegalArgumentException("messageKey is marked non-null but is null");
        }
        final String message = MessageFormat.format(Utils.getResourceString(resources, messageKey), params);
        try {
            logger.info(message);
        } catch (final Exception e) {
            SAFE_LOGGER.warn(e);
        }
    }

    /**
     * A null, empty or whitespace-only ID falls back to "100", so " " gives the marker "100" while
     * "216" gives "216". MarkerManager returns the same Marker for a repeated name.
     */
    private Marker getLogMarker(String eventId) {
        if (StringUtils.isBlank(eventId)) {
            eventId = OSEventIDs.DEFAULT_EVENT_ID;
        }
        return MarkerManager.getMarker(eventId);
    }

}
