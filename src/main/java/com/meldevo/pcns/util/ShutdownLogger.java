package com.meldevo.pcns.util;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.components.shutdowner.formatters.VirtualizationFeaturesFormatter;
import com.meldevo.pcns.ServiceManager;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Records shutdown failures per host and event code. The backing HashSet is not synchronized, so
 * callers must not share one instance across threads without locking.
 */
public class ShutdownLogger {

    // Metadata object to hold event information
    private static class ShutdownEntry {
        private final String hostname;
        private final int shutdownEventCode;

        public ShutdownEntry(String hostname, int shutdownEventCode) {
            this.hostname = hostname;
            this.shutdownEventCode = shutdownEventCode;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ShutdownEntry that = (ShutdownEntry) o;
            return shutdownEventCode == that.shutdownEventCode && 
                   Objects.equals(hostname, that.hostname);
        }

        @Override
        public int hashCode() {
            return Objects.hash(hostname, shutdownEventCode);
        }
    }

    private final Set<ShutdownEntry> shutdownReasons = new HashSet<>();
	private static final Logger logger = LogManager.getLogger(ShutdownLogger.class);


    // Method to log a shutdown event
    public void logShutdownReason(String hostname, int shutdownEventCode) {

        // The host is stored as its resolved IP text, so lookups in findAndRemoveLogsByHostname
        // must pass that IP form, not the name. If resolution fails nothing is stored and only an
        // error is logged.
        try {
            // Resolve the hostname to check for an IP address
            InetAddress address = InetAddress.getByName(hostname);
            logger.debug("host: {} shutdownEventCode: {}", hostname, shutdownEventCode);

            String host = (address.getHostAddress() != null) ? address.getHostAddress().toString() : hostname;
            shutdownReasons.add(new ShutdownEntry(host, shutdownEventCode));
        } catch (Exception e) {
            logger.error("Error logging the host {} to eventlog: {}", hostname, e.getMessage());
        }

        
    }

    // Method to print all logged shutdown events
    public void printShutdownReasons() {
        if (shutdownReasons.isEmpty()) {
            logger.debug("No shutdown reasons logged.");
        } else {
            logger.debug("Shutdown Reasons:");
            for (ShutdownEntry entry : shutdownReasons) {
                logger.debug("Log shutdown: {} -> {}", entry.shutdownEventCode, entry.hostname);
            }
        }
    }

    // Method to send all logged shutdown events to the event log
    public void sendShutdownReasonsToEventLog() {
        // A formatter failure stops the loop, so entries after the failing one are not sent.
        // Entries stay in the set after sending.
        try {
            for (ShutdownEntry entry : shutdownReasons) {
                logger.debug("sendShutdownReasonsToEventLog() - target host shutdown failed for host: {}", entry.hostname);
                VirtualizationFeaturesFormatter msgFormatter = new VirtualizationFeaturesFormatter(entry.shutdownEventCode, entry.hostname);
                String formattedMsg = msgFormatter.format(null);
                ServiceManager.getInstance().getApplicationErrorHandler().put(formattedMsg);
            }
        } catch (FormatterException | UnsupportedLocaleException e) {
            logger.error("sendShutdownReasonsToEventLog() - error logging event", e);
        }
    }


    // Method to send a single shutdown event to the event log
    public void sendSingleEventToEventLog(String hostname, int shutdownEventCode) {
        try {
            logger.debug("sendSingleEventToEventLog() - target host shutdown failed for host: {}", hostname);
            VirtualizationFeaturesFormatter msgFormatter = new VirtualizationFeaturesFormatter(shutdownEventCode, hostname);
            // Formatted with a null argument; the resulting text is handed to the application
            // error handler.
            String formattedMsg = msgFormatter.format(null);
            ServiceManager.getInstance().getApplicationErrorHandler().put(formattedMsg);
        } catch (FormatterException | UnsupportedLocaleException e) {
            logger.error("sendSingleEventToEventLog() - error logging event", e);
        }
    }

    // Method to find entries with a specific hostname, log them, and remove them
    public boolean findAndRemoveLogsByHostname(String hostnameToFind) {
        // Find and collect entries to remove
        List<ShutdownEntry> entriesToRemove = shutdownReasons.stream()
                .filter(entry -> entry.hostname.equals(hostnameToFind))
                .toList(); // Use .toList() in Java 16+ or Collectors.toList() for earlier versions

        // Log the entries
        entriesToRemove.forEach(entry -> {
            logger.debug("{} -> {}", entry.shutdownEventCode, entry.hostname);
            sendSingleEventToEventLog(entry.hostname, entry.shutdownEventCode);
            logger.debug("Retrieved and removing: {} -> {}", entry.shutdownEventCode, entry.hostname);
        });

        boolean entryRemoved = !entriesToRemove.isEmpty();

        // Remove the entries
        shutdownReasons.removeAll(entriesToRemove);

        // Return true if any entries were removed, false otherwise
        return entryRemoved;
    }

    // Method to clear all recorded shutdown reasons
    public void clearShutdownReasons() {
        shutdownReasons.clear();
    }
}
