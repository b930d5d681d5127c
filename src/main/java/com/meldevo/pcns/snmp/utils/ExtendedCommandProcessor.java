/*
 * After standard command processing, reports each user-and-host pair once through the application
 * error handler: an authentication-failure message if the request was not processed, or a
 * new-login message if it was. Pairs seen are kept in two separate sets for the lifetime of the
 * instance, so one pair can be reported once per outcome.
 */
package com.meldevo.pcns.snmp.utils;

import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.errorservice.ApplicationErrorHandler;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.agent.CommandProcessor;
import org.snmp4j.smi.OctetString;

public class ExtendedCommandProcessor extends CommandProcessor {
	
	private static Logger logger = LogManager.getLogger(ExtendedCommandProcessor.class);
	/**
	 * Keys are the security name directly followed by the peer host, with no separator.
	 */
	private HashSet<String> Users = new HashSet<String>();
	private HashSet<String> FailedUsers = new HashSet<String>();
	private ApplicationErrorHandler applicationErrorHandler;

	public ExtendedCommandProcessor(OctetString contextEngineID, ApplicationErrorHandler applicationErrorHandler) {
		super(contextEngineID);		
		this.applicationErrorHandler = applicationErrorHandler;
	}

	@Override
	public void processPdu(CommandResponderEvent event) {
		// Standard processing runs first so that isProcessed below reflects its outcome.
		super.processPdu(event);
		logger.debug("got Request from:" + event.getSecurityName() + event.toString());
		String name = new String(event.getSecurityName(),StandardCharsets.UTF_8);
		String address = event.getPeerAddress().toString();
		
		/* Strip the port part ("/port") if it exists */
		int i = address.indexOf("/");
		if (i != -1) {
			address = address.substring(0, i);
		}

		if(!event.isProcessed()){
			logger.debug("Failed Connection");
			if(!FailedUsers.contains(name+address)) {
				FailedUsers.add(name+address);
				String msg = ""; 

				ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(Locale.getDefault());
				MessageFormat formatter = new MessageFormat(""); 
				formatter.setLocale(Locale.getDefault());
				String pattern = Utils.getResourceString(bundle, "SNMP.AuthFailure");

				formatter.applyPattern(pattern);

				// On the failure path the version argument is fixed to "V1"; only the success path
				// looks at the security model.
				Object[] messageArguments = {name, address, "V1"};

				msg = formatter.format(messageArguments);
				applicationErrorHandler.put(msg);
			}
		}else {
			logger.debug("Successfull Connection");
			if(!Users.contains(name+address)) {
				Users.add(name+address);
				String msg = ""; 

				ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(Locale.getDefault());
				MessageFormat formatter = new MessageFormat(""); 
				formatter.setLocale(Locale.getDefault());
				String pattern = Utils.getResourceString(bundle, "SNMP.NewLogin");

				formatter.applyPattern(pattern);
				
				String ver = "V1";
				// Security model 3 reports V3; any other model reports V1.
				if(event.getSecurityModel() == 3) {
					ver = "V3";
				}
				
				Object[] messageArguments = {name, address, ver};

				msg = formatter.format(messageArguments);
				applicationErrorHandler.put(msg);
			}
		}
	}
}
