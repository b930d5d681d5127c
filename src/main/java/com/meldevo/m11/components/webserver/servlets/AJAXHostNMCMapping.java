/*
 * Builds the HTML fragment for mapping hosts to network management cards on an AJAX POST. After
 * the form token check it reads the optional ismainui and isvmsettings flags. It builds a
 * HostNMCMappingHelper from the UPS setups, NMC list and mapped hosts in config, plus a
 * HostSelectionHTMLHelper, and createHostNMCMappingPage adds warnings, lists and a wait message to
 * one Division. On Nutanix AHV or ESXi the cluster details are saved to config before the Division
 * is written. The helpers and the container are instance fields replaced on every request;
 * AJAXServlet runs doPost under the servlet's own lock, so two requests never build into them at
 * once.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.util.HostNMCMappingHelper;
import com.meldevo.m11.components.webserver.util.HostSelectionHTMLHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.components.webserver.util.virtualization.nutanix.NutanixUtils;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

public class AJAXHostNMCMapping extends AJAXServlet
{

	private static final long	 serialVersionUID	= 6785127993080657912L;
	/**
	 * Set afresh in each doPost and read by createHostNMCMappingPage, so they must be assigned
	 * before that method is called.
	 */
	private HostNMCMappingHelper helper;
	private HostSelectionHTMLHelper htmlHelper;
	
	private Division container = null;

	public AJAXHostNMCMapping(ServiceManager services)
	{
		super (services);
	}
	
	/**
	 *
	 * @see
	 * com.meldevo.m11.components.webserver.servlets.AJAXServlet#doPost(com.meldevo.
	 * m11.components.webserver.html.PageContext)
	 */
	@Override
	protected void doPost(PageContext pageContext) throws ServletException, IOException
	{
		if (!verifyFormToken(pageContext, false))
		{
			pageContext.getResponse().sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}

		boolean isMainUi = false;          
		boolean isVmSettings = false;
		
		// A missing flag stays false. Boolean.valueOf gives true only for "true" in any letter
		// case, so "yes" or "1" also yield false.
		if (pageContext.getPostQueryValue( "ismainui" ) != null)
		{
			isMainUi = Boolean.valueOf (pageContext.getPostQueryValue( "ismainui" ));
		}
		if (pageContext.getPostQueryValue( "isvmsettings" ) != null)
		{
			isVmSettings = Boolean.valueOf(pageContext.getPostQueryValue ("isvmsettings"));
		}
		
		helper = new HostNMCMappingHelper(services.getAdvancedSetupHelper().readUPSSetupsFromConfig (),
				Utils.getNMCList(pageContext, true, true),
				services.getAdvancedSetupHelper().readMappedHostsFromConfig(), services);

		htmlHelper = new HostSelectionHTMLHelper (pageContext.getLocale(), isMainUi, isVmSettings, services);

		// A new Division per request, so nothing from an earlier response is carried into this
		// one.
		container = new Division ();
		
		// Populate the container panel group
		createHostNMCMappingPage( pageContext, isMainUi, isVmSettings);
		
		if (services.getVirtualConfigurationManager().isNutanixAHV() || 
				services.getVirtualConfigurationManager().isNutanixESXi()) {
			NutanixUtils utils = new NutanixUtils();
			utils.saveClusterDetailsToConfig();
		}
	
		pageContext.writeHTML(container);
	}
	
	private void createHostNMCMappingPage( PageContext pageContext, boolean isMainUi, boolean isVmSettings)
	{
		
		// Create messages on top to warn users that hosts will not be discovered or NMCs added until they select an option
		helper.initialize();
		// initialize and refreshMappedHosts run before any HTML helper call reads the mapping
		// helper.
		helper.refreshMappedHosts();
			
		// Add the warning text if necessary
		if (services.getVirtualConfigurationManager().isESXi())
		{  // Only display this when VMware is running
			htmlHelper.createVMWareMessages ( pageContext, container, helper);
		}
		else if (services.getVirtualConfigurationManager().isNutanixAHV())
		{
			htmlHelper.createNutanixMessages ( pageContext, container, helper);
		}
		
		// The VM settings view leaves out the no-host-selected warning; every other view gets it.
		if (!isVmSettings)
		{
			htmlHelper.createNoHostSelectedWarning( pageContext, container );
		}

		htmlHelper.displayOutletOffWarningDiv( container, pageContext);
		
		htmlHelper.displayOutletPendingOffWarningDiv( container, pageContext);
		
		htmlHelper.displayRegistrationResultDiv( container, pageContext);
		
		htmlHelper.createHostNMCMappingLists( pageContext, container, helper);
		
		htmlHelper.createWaitMessage( pageContext, container );

	}
}
