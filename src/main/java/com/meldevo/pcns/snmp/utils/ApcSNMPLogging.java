/*
 * Listens for SNMP authentication failures and logs each one; for extended failure events it also
 * sends a localised message naming the security name and source IP to the application error
 * handler. Each security name and IP pair is reported once for the life of the listener.
 */
package com.meldevo.pcns.snmp.utils;

import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.errorservice.ApplicationErrorHandler;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.event.AuthenticationFailureEvent;
import org.snmp4j.event.AuthenticationFailureListener;

public class ApcSNMPLogging implements AuthenticationFailureListener {

	private static Logger logger = LogManager.getLogger(ApcSNMPLogging.class);
	/**
	 * Keys are the security name followed directly by the IP, and entries are never removed.
	 */
	private HashSet<String>FailedUsers = new HashSet<String>();
	
	ApplicationErrorHandler applicationErrorHandler;
	
	public ApcSNMPLogging(ApplicationErrorHandler applicationErrorHandler) {
		this.applicationErrorHandler = applicationErrorHandler;
	}
	
	/* (non-Javadoc)
	 * @see org.snmp4j.event.AuthenticationFailureListener#authenticationFailure(org.snmp4j.event.AuthenticationFailureEvent)
	 */
	@Override
	public void authenticationFailure(AuthenticationFailureEvent event) {
		if (event instanceof ExtendedAuthenticationFailureEvent) {
			ExtendedAuthenticationFailureEvent e = (ExtendedAuthenticationFailureEvent)event;
			logger.warn("Authentication Failure:" + e.getAddress() + e.getSecurityName() + e.toString());			
			
			String version = "";
			ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(Locale.getDefault());
			MessageFormat msgFmt = new MessageFormat("");
			msgFmt.setLocale(Locale.getDefault());
			// The pattern comes from resource key SNMP.AuthFailure and is filled with {0} the
			// security name, {1} the IP and {2} "V3".
			msgFmt.applyPattern(Utils.getResourceString(bundle, "SNMP.AuthFailure"));
			String IP = e.getAddress().toString();
			// Cuts the address at the first '/', so an address shown as host/port leaves just the
			// host.
			int x = IP.indexOf("/");
			if (x != -1) {
				IP = IP.substring(0,x);
			}

			String cUser = e.getSecurityName();
			if (!FailedUsers.contains(cUser+IP)) {
				FailedUsers.add(cUser+IP);
				String message = msgFmt.format(new Object[] {cUser, IP, "V3"});
				applicationErrorHandler.put(message);
			}
		} else {
			logger.error("Authentication Failure:" + event.getAddress() + event.toString());						
		}
	}

}
