/*
 * Extends the agent's command processor so that, after the base class has handled each incoming
 * PDU, the first successful and the first failed request from each security name and peer host is
 * reported through the event generator data model. The caller key is the security name joined
 * directly to the peer address, cut at its first slash. Two sets remember which keys have already
 * produced an event, so repeat requests only reach the debug log.
 */
package com.meldevo.m11.components.SNMPAgent.Util;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IEventGenerator;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.agent.CommandProcessor;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.smi.OctetString;

public class ExtendedCommandProcessor extends CommandProcessor {

    private static Logger logger = LogManager.getLogger(ExtendedCommandProcessor.class);
    /**
     * Keys that have already produced a login event; entries are only ever added, so each key is
     * reported once per processor instance.
     */
    private HashSet<String> Users = new HashSet<>();
    /**
     * Kept apart from Users so one key can produce both a login event and a failure event.
     */
    private HashSet<String> FailedUsers = new HashSet<>();

    private static final String kResourceFile = "com.meldevo.m11.components.picard.EventFormatters.I18N.event";

    public ExtendedCommandProcessor(OctetString contextEngineId) {
        super(contextEngineId);
    }


    @Override
    public void processPdu(CommandResponderEvent event) {

        // The base class handles the PDU first; the processed flag tested below is read after it
        // returns.
        super.processPdu(event);

        logger.debug("got Request from:" + event.getSecurityName() + event.toString());
        String securityName = new String(event.getSecurityName(), StandardCharsets.UTF_8);

        // Strip the port from the peer address
        String userip = event.getPeerAddress().toString();
        int idx = userip.indexOf("/");
        if (idx != -1)
            userip = userip.substring(0, idx);

        // Log only the first success or failure per user and address
        if (event.isProcessed() == false) {
            logger.debug("Failed Connection");
            if (!FailedUsers.contains(securityName + userip)) {
                FailedUsers.add(securityName + userip);

                String kResourceEventID = "SNMP.AuthFailure";
                // Failure events carry V1 as the version whatever the security model.
                Object[] params = {securityName, userip, "V1"};

                IEventGenerator EventModel =
                        DataModelRegistry.getDataModel(IEventGenerator.class);
                // The key was already added, so a missing data model means this event is logged as
                // an error and never retried.
                if (EventModel == null) {
                    logger.error("Cannot retrieve Event Generator data model:" + kResourceEventID + ":" + params);
                } else {
                    EventModel.logText(kResourceEventID, params);
                }
            }
        } else {
            logger.debug("Successfull Connection");
            if (!Users.contains(securityName + userip)) {
                Users.add(securityName + userip);

                String kResourceEventID = "SNMP.NewLogin";
                String type = "V1";
                // Only the USM security model is labelled V3; every other model is reported as V1.
                if (event.getSecurityModel() == SecurityModel.SECURITY_MODEL_USM)
                    type = "V3";

                Object[] params = {securityName, userip, type};

                IEventGenerator EventModel =
                        DataModelRegistry.getDataModel(IEventGenerator.class);
                if (EventModel == null) {
                    logger.error("Cannot retrieve Event Generator data model:" + kResourceEventID + ":" + params);
                } else {
                    EventModel.logText(kResourceEventID, params);
                }

            }
        }

    }


}
