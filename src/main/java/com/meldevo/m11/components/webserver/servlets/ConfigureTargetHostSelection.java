package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaTargetHostSelectionPage;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;

/**
 * Servlet implementation class for ConfigureTargetHostSelection
 */
public class ConfigureTargetHostSelection extends M11Servlet {

	private static final long serialVersionUID = 3511672897747569293L;

	public ConfigureTargetHostSelection(ServiceManager services)
	{
		super(services);
	}
	
	
	protected void doGet(PageContext context) throws ServletException, IOException
	{
		// Only Nutanix AHV or managed hosts may use this page, and never in advanced shutdown
		// mode; any other case is sent to the index page.
		if (!(this.services.getVirtualConfigurationManager().isNutanixAHV()||this.services.getVirtualConfigurationManager().isManagedHost()) || this.services.getAdvancedSetupHelper().isAdvancedShutdownMode()) {
			//exclude for other hosts and shutdown uma mode
			context.getResponse().sendRedirect(context.getResponse().encodeRedirectURL("/index.html"));
		} else {
			setFormToken(context.getRequest());
			context.writeHTML(new OmahaTargetHostSelectionPage(this.services));
		}
	}

	protected void doPost(PageContext context) throws ServletException, IOException {
		if( verifyFormToken(context) ) {
			// A posted reset parameter skips every save and only reloads the page.
			if (context.getPostQueryValue("reset") == null) {
				//save target host selection detail to config.ini
				this.services.getWebServerUtils().saveTargetHostSelectionToConfig(context);
				
				// Old SimpliVity details are cleared before the new list is saved, so hosts that
				// were removed do not remain.
				if (this.services.getVirtualConfigurationManager().isSimplivity()) {					
					//parse simplivity host detail from the request
					List hostList = this.services.getSimplivityUtils().parseSimplivityDetails(context);
					
					//clear previous simplivity host detail from config.ini
					this.services.getSimplivityUtils().clearSimplivityDetails();
					
					//save simplivity host detail to config.ini
					this.services.getSimplivityUtils().saveSimplivityHostDetails(hostList);
				}
				
				// The CVM details are taken from the same target host values in the request.
				if (this.services.getVirtualConfigurationManager().isHyperflex()) {					
					// save the CVM details read from the request to config.ini
					this.services.getHyperflexUtils().saveCvmDetailsToConfig(this.services.getWebServerUtils().readTargetHostSelectionFromRequest(context.getPostQueryValues()));
				}
			}		
			context.getResponse().sendRedirect(context.getResponse().encodeRedirectURL("/targethostselection"));
		}		
	}

}
