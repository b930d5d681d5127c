package com.meldevo.m11.components.SNMPAgent.Util;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IEventGenerator;

import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.event.AuthenticationFailureEvent;
import org.snmp4j.event.AuthenticationFailureListener;

/**
 *
 * Extracts information from an authentication-failure callback, logs it and
 * raises an event that someone failed to authenticate.
 *
 */
public class ApcSNMPLogging implements AuthenticationFailureListener {

    // Log4j logger
    private static Logger logger = LogManager.getLogger(ApcSNMPLogging.class);

    // Per run state to track previous processed users + addresses.
    private HashSet<String> FailedUsers = new HashSet<>();

    /**
     * Event Generator's resource file
     */
    private static final String kResourceFile = "com.meldevo.m11.components.picard.EventFormatters.I18N.event";

    /**
     * Intercepting authentication-failure callback
     *
     * @param event - callback
     */
    public void authenticationFailure(AuthenticationFailureEvent event) {
        // Make sure it at least extended
        if (event instanceof ExtendedAuthenticationFailureEvent) {
            // Cast to the verbose object
            ExtendedAuthenticationFailureEvent afe = (ExtendedAuthenticationFailureEvent) event;
            // Log the extended event information
            logger.warn("Authentication Failure:" + afe.getAddress() + afe.getSecurityName() + afe.toString());
            // Name of the event to raise
            String eventName = "SNMP.AuthFailure";
            // Grab the address without the port
            String address = afe.getAddress().toString();
            // The address text holds the port after a slash; cutting it makes all ports of one
            // host count as one.
            int index = address.indexOf("/");
            if (index != -1) {
                address = address.substring(0, index);
            }
            // Grab the username
            String user = afe.getSecurityName();
            // Only raise the event once per user and address
            if (FailedUsers.contains(user + address)) {
                // The set lives for this listener's lifetime, so a repeat failure from the same
                // user and host raises no further event.
                return;
            }

            // Add this to the history
            FailedUsers.add(user + address);
            // Build the replacement-parameters array
            String[] analysis = {user, address, "V3"};
            // Grab an instance of the event generator datamodel
            IEventGenerator events = (IEventGenerator)DataModelRegistry.getDataModel(IEventGenerator.class);
            // The pair is already recorded above, so if the generator is missing this failure is
            // never raised later.
            if (events == null) {
                // Concatenating the array prints its identity, not the user and address.
                logger.error("Cannot retrieve Event Generator data model:" + eventName + ":" + (Object[]) analysis);
            }
            else {
                // The parameters are user, host address, and the fixed protocol label "V3".
                events.logText(eventName, (Object[]) analysis);
            }
        }
        else {
            // Not sure what we got...
            logger.error("Authentication Failure:" + event.getAddress() + event.toString());
        }
    }
}
