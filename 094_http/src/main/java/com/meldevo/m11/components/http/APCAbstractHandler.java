/*
 * On each request, first clears stale login lock-out or logged-in state, then, for targets ending
 * in "/", chooses a landing page by redirecting to "/config", "/preferences" or
 * "/batterymanagement". The choice reads data models from DataModelRegistry. Lock-out handling
 * works on static state in M11UserInformation and checks whether a session is still alive through
 * the SessionHandler passed to the constructor. A redirect marks the request handled; when no
 * redirect is sent, the request is left unhandled for whatever handler follows.
 */
package com.meldevo.m11.components.http;

import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.M11UserInformation;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.session.SessionHandler;

public class APCAbstractHandler extends AbstractHandler {
	
	private static Logger logger = LogManager.getLogger(APCAbstractHandler.class);
	/**
	 * Used only to look up the session id stored in M11UserInformation, which tells whether a
	 * login session is still alive.
	 */
	private SessionHandler sessionHandler = null;

	public APCAbstractHandler(SessionHandler sessionHandler) {
		this.sessionHandler = sessionHandler;
	}
	
	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException
	{
		IUPSStatus datamodelUPSStatus =  (IUPSStatus) DataModelRegistry.getDataModel(IUPSStatus.class);
		assert datamodelUPSStatus != null;
		
		// Runs for every target, not only "/", and before any redirect, so lock-out state is
		// settled even on requests this handler does not answer.
		resetLockout(target, request);
		
		// Check-landing screen
		//
		if (target.endsWith("/")) {
			// Stays false when the UPS has no communication, so in that case only the preferences
			// redirect is possible.
			boolean sendToShutdownCfg= false;
			IPCBESettings pcbeSettings = (IPCBESettings) DataModelRegistry.getDataModel(IPCBESettings.class);
			assert null != pcbeSettings;
			
			// CEIP or auto update consent is still needed
			//
			boolean sendToPreferencesPage = (pcbeSettings.isShowCEIPPage() || (pcbeSettings.isAutoUpdateSupported() && !pcbeSettings.isAutoUpdateConfigured()));
			
			if (datamodelUPSStatus.isCommunicationEstablished()) 
			{
				IOutletSystem datamodelOutletSystem =  (IOutletSystem) DataModelRegistry.getDataModel(IOutletSystem.class);
				assert datamodelOutletSystem != null;
				
				IBatterySystem datamodelBatterySystem =  (IBatterySystem) DataModelRegistry.getDataModel(IBatterySystem.class);
				assert datamodelBatterySystem != null;
				
				IUPSCapabilities datamodelUPSCapabilities =  (IUPSCapabilities) DataModelRegistry.getDataModel(IUPSCapabilities.class);
				assert datamodelUPSCapabilities != null;
				
				// roughly in priority order
				//
				if (datamodelUPSCapabilities.isSimpleSignalling()) {  // We are simple signalling, skip first time setup etc.
					// Simple signalling skips shutdown setup, but sendToPreferencesPage is
					// untouched, so the preferences redirect below can still fire.
					sendToShutdownCfg = false;
				}
				else if (sendToPreferencesPage) {  // CEIP or auto update consent not set, show Shutdown Setup Welcome page
					logger.info("CEIP or auto update consent not set: displaying Shutdown Setup Welcome page");
					// Missing consent outranks unconfigured outlets and the wizard flag, because
					// the branches are tested in order.
					sendToShutdownCfg = true;
				}
				else if (null != datamodelOutletSystem && !datamodelOutletSystem.getOutletsHaveBeenConfigured()) { // PCBE Outlet has not yet been confirmed, display shutdown configuration screen
    				logger.info("PCBE Outlet not confirmed: displaying Shutdown Setup Welcome page");
					sendToShutdownCfg = true;
				}
				else if (pcbeSettings.isShowShutdownWizard())
    			{
    				// First time setup
    				logger.info("First time startup: displaying Shutdown Setup Welcome page");
    				sendToShutdownCfg = true;
    			}

				
				
				if(sendToShutdownCfg) 
				{
					// Called on every redirect to "/config", whichever of the three conditions
					// selected it.
					pcbeSettings.setShowShutdownWizard();
					// encodeRedirectURL lets the servlet container add session tracking to the URL
					// for clients that do not use cookies.
					response.sendRedirect(response.encodeRedirectURL("/config"));
					baseRequest.setHandled(true);
    			}
    			else if(sendToPreferencesPage) // Display preferences dialog to get CEIP/auto update consent	
				{
					logger.info("CEIP or auto update consent not set: displaying Preferences page");
					response.sendRedirect(response.encodeRedirectURL("/preferences"));
					baseRequest.setHandled(true);
				}
				else { // Send to battery management only if configuration screens are off and the battery needs replacing
					try {
						// When no replacement is needed, no redirect is sent and the request stays
						// unhandled.
						if(datamodelBatterySystem.isBatteryReplacementRequired())
						{
							response.sendRedirect(response.encodeRedirectURL("/batterymanagement"));
							baseRequest.setHandled(true);
						}
					} catch (DataModelException e) {
						// A failed battery query is only logged; the request falls through
						// unhandled instead of failing.
						logger.error("Problem detecting if battery needs replacement, NOT setting landing screen to battery management: "+e);
					}
				}
				
			}
			else if (sendToPreferencesPage) {  // CEIP or auto update consent not set, show Preferences dialog	
				logger.info("CEIP or auto update consent not set: displaying Preferences page");
				response.sendRedirect(response.encodeRedirectURL("/preferences"));
				baseRequest.setHandled(true);
			}
		}
	} 
	

	/**
	 * Reset the {@link M11UserInformation} lock-out if required. 
	 * 
	 * The lock-out is reset if
	 * 		1. the target is one of M11 pages, 
	 * 		2. the client is not currently locked out.
	 * 
	 * Without failed login attempts, an expired login session clears the logged-in state.
	 */
	private void resetLockout(String target, HttpServletRequest request)
	{
		logger.trace("resetLockout(): check if any failed login attempts");
		// The count takes no client argument, while the locked-out check and reset below take the
		// remote address.
		int lockOutCount = M11UserInformation.getLockOutCount();
		if(lockOutCount > 0) {
			logger.debug("resetLockout(): failed login attempt detected, check if valid path for reset");
			// Matched with endsWith, so a deeper path such as "/a/status" also qualifies; "/"
			// matches any target ending in a slash.
			if(target.endsWith("/")
					||target.endsWith("/status")
					||target.endsWith("/emailsettings")
					||target.endsWith("/diagnostics")
					||target.endsWith("/upspowersettings")
					||target.endsWith("/batterymanagement")
					||target.endsWith("/scheduledshutdown")
					||target.endsWith("/eventlog")
					||target.endsWith("/eventactionscfg")
					||target.endsWith("/snmpsettings")
					||target.endsWith("/datalog")
					||target.endsWith("/shutdownsettings")
					||target.endsWith("/shutdownnow")
					||target.endsWith("/outletsetup")
					||target.endsWith("/outletcfg")
					||target.endsWith("/outletcmd")
					||target.endsWith("/loadshed")
					||target.endsWith("/energyreporting")
					||target.endsWith("/config")
					||target.endsWith("/datalogupdate")
					||target.endsWith("/logsettings")
					||target.endsWith("/preferences")) 
			{
				// A client that is still locked out keeps its lock-out; the reset applies only to
				// a client that is not locked.
				if(!M11UserInformation.isLockedOut(M11UserInformation.getRemoteAddress(request))) {
					logger.debug("resetLockout(): Valid reset path, resetting");
					M11UserInformation.resetLockOut(M11UserInformation.getRemoteAddress(request));
				}
			}
			
		}
		else
		{
			// Checked only when no failed attempts are counted. For example, if a user logged in
			// but their session has since expired from the session handler, the logged-in state is
			// cleared.
			if (M11UserInformation.isLoggedIn() && !hasActiveLoginSession())
			{
				logger.trace("resetLockout() - active login session expired; unlocking client");
				M11UserInformation.clearLoggedInState();
			}
		}
		
	}
	
	private boolean hasActiveLoginSession() 
	{
		String sessionId = M11UserInformation.getActiveSessionId();
		// Both checks are needed: without a stored id there is no session to find, and an id the
		// handler no longer knows means the session has expired.
		if (null != sessionId && null != sessionHandler.getSession(sessionId))
		{
			return true;
		}
		return false;
	}
}
