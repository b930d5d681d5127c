/*
 * Handles SNMP authentication failures passed in by the dispatcher. Extended events are logged
 * and, the first time a given security name fails from a given host, turned into an
 * "SNMP.AuthFailure" event through the IEventGenerator data model taken from DataModelRegistry.
 * Other events are only logged as errors. The seen name-host pairs stay in this instance's set,
 * which the code only adds to, so each pair is reported once per listener.
 */
package com.meldevo.m11.components.SNMPAgent.Util;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IEventGenerator;

import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.event.AuthenticationFailureEvent;
import org.snmp4j.event.AuthenticationFailureListener;

/**
 * This code relates to initial logging of failed authentication attempts.
 *
 */
public class ApcSNMPLogging implements AuthenticationFailureListener {
    private static Logger logger = LogManager.getLogger(ApcSNMPLogging.class);
    private HashSet<String> FailedUsers = new HashSet<>();
     private static final String kResourceFile =
        "com.meldevo.m11.components.picard.EventFormatters.I18N.event";

    @Override
    public void authenticationFailure(AuthenticationFailureEvent event) {
        if (event instanceof ExtendedAuthenticationFailureEvent) {
            ExtendedAuthenticationFailureEvent ev =
                    (ExtendedAuthenticationFailureEvent) event;
           logger.warn("Authentication Failure:" +
                    String.valueOf(ev.getAddress()) + ev.getSecurityName() + ev.toString());
		   String eventText = "SNMP.AuthFailure";

		   //The toString returns the IP and the port, so we keep only the address
		   String sn = ev.getAddress().toString();
		   int slash = sn.indexOf("/");
		   if(-1 != slash) {
				sn = sn.substring(0,slash);
		   }
		   String securityName = ev.getSecurityName();

		   if( FailedUsers.contains(securityName + sn) == false) {

			 // The pair is recorded before the event lookup, so if no generator is found the
			 // failure is not reported again later.
			 FailedUsers.add(securityName + sn);

			 // The event arguments are the security name, the host and the fixed label "V3".
			 Object[] Arguments = new Object[]{securityName, sn , "V3"};

			 IEventGenerator eventGeneratorDataModel =
				  DataModelRegistry
				  .getDataModel(IEventGenerator.class);
				  if (eventGeneratorDataModel == null) {
					 logger.error("Cannot retrieve Event Generator data model:" +
						eventText + ":" + Arguments);
				  }
				  else {
					 eventGeneratorDataModel.logText(eventText, Arguments);
				  }
		   }

        }
        else {
            logger.error("Authentication Failure:" +
                    String.valueOf(event.getAddress()) + event.toString());
        }
    }
}
