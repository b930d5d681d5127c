/*
 * Redirects the browser away from a root-style request when the data models say setup or battery
 * attention is needed. Each request looks up its data models afresh from DataModelRegistry.
 * Targets not ending in "/", or arriving before UPS communication is established, pass through
 * untouched for later handlers. The shutdown wizard takes priority over battery management.
 */
package com.meldevo.m11.components.http;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IUPSStatus;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class APCAbstractHandler extends AbstractHandler
{
	private static Logger logger = Logger.getLogger(APCAbstractHandler.class);

	/**
	 * Handler for all requests.
	 */
    public void handle(
    	String target,
		Request baseRequest,
		HttpServletRequest request,
		HttpServletResponse response)
		throws IOException, ServletException
	{
		IUPSStatus upsStatus = (IUPSStatus)DataModelRegistry.getDataModel( IUPSStatus.class );

    	// Only targets ending in "/" are checked, so "/" or "/foo/" qualify while "/status" falls
    	// through without any lookups.
    	if( target.endsWith("/") && upsStatus.isCommunicationEstablished() )
    	{
        	boolean redirectToShutdownWizard = false;

    		// see if we need to go to the Shutdown Wizard page at startup
    		IOutletSystem outletSys = (IOutletSystem)DataModelRegistry.getDataModel( com.meldevo.datamodel.IOutletSystem.class );
    		IPCBESettings pcbeSettings = (IPCBESettings)DataModelRegistry.getDataModel( IPCBESettings.class );
    		IBatterySystem batterySystem = (IBatterySystem)DataModelRegistry.getDataModel( IBatterySystem.class );
    		
    		// A missing outlet system model skips this test and falls back to the settings flag
    		// below; unconfigured outlets win even when that flag is off.
    		if (outletSys != null
    		&&  outletSys.getOutletsHaveBeenConfigured() == false )
    		{
    			logger.info("PCBE Outlet not confirmed: displaying Shutdown Setup Welcome page");
    			redirectToShutdownWizard = true;
    		}
    		else
    		if ( pcbeSettings.isShowShutdownWizard() )
    		{
    			logger.info("First time startup: displaying Shutdown Setup Welcome page");
    			redirectToShutdownWizard = true;
    		}

    		if( redirectToShutdownWizard )
    		{
    			// Runs on both wizard routes, including the unconfigured-outlet case.
    			pcbeSettings.setShowShutdownWizard();
                response.sendRedirect(response.encodeRedirectURL(ServerConfig.kShutdownWizardPath));
                // Marking the request handled keeps Jetty from passing it on to later handlers
                // after the redirect is sent.
                baseRequest.setHandled(true);
    		}
    		else
    		if( batterySystem.isBatteryReplacementRequired() )
    		{
                response.sendRedirect(response.encodeRedirectURL(ServerConfig.kBatteryManagementPath));
                baseRequest.setHandled(true);
    		}
    	}
	}
}
