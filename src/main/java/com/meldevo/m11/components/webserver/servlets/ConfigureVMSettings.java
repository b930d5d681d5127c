package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.model.VMSettings;
import com.meldevo.m11.components.webserver.pages.OmahaVMSettingsPage;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows and saves VM settings for managed ESXi, Nutanix AHV and Hyper-V hosts; others get a 404.
 */
public class ConfigureVMSettings extends M11Servlet {
	private static final long serialVersionUID = -7563607589510777367L;
	public static final String VALUE_VM_SETTINGS = "vm_settings";
	
	public ConfigureVMSettings(ServiceManager services) {
		super(services);		
	}
	
	@Override
	protected void doGet(PageContext context) throws ServletException,	IOException {
		// The token is set before the host check, so a 404 request still gets a new token.
		setFormToken(context.getRequest());
		Object value = context.getSession().getAttribute("activeAcc");
		if (value != null) {
			context.setValue("activeAcc", value);
			context.getSession().removeAttribute("activeAcc");
		}	
	
		//get VM details for show
		if(this.services.getVirtualConfigurationManager().isManagedESXiOrNutanixAHV())
		{
			VMSettings vmSettings =  this.services.getWebServerUtils().readVMSettingsFromConfigAndCluster();
			context.setValue(VALUE_VM_SETTINGS, vmSettings);
			
			//save vmSettings to session whose vmGroup can be modified by user
			context.getSession().setAttribute(VALUE_VM_SETTINGS, vmSettings);
		}
		else if(this.services.getVirtualConfigurationManager().isHyperV())
		{
			VMSettings vmSettings =  this.services.getWebServerUtils().readHypervVMSettingsFromConfig();
			context.setValue(VALUE_VM_SETTINGS, vmSettings);
			
			//save vmSettings to session whose vmGroup can be modified by user
			context.getSession().setAttribute(VALUE_VM_SETTINGS, vmSettings);
		}
		else
		{
			// For all other hosts, send a 404 error.
			context.getResponse().sendError(HttpServletResponse.SC_NOT_FOUND);
			// Returning here keeps the page from being written after the error response.
			return;
		}
		
		//send the VM settings page
		context.writeHTML(new OmahaVMSettingsPage(this.services));
	}
	
	@Override
	protected void doPost(PageContext context) throws ServletException, IOException {
		if( verifyFormToken(context) ) {
			// On reset nothing is saved and no section is kept; the GET then reloads the stored
			// settings.
			if (context.getPostQueryValue("resetVMSettings") == null) {
				setVMSettings(context);
				context.getSession().setAttribute("activeAcc", context.getPostQueryValue("activeAcc"));	
			}			
			context.getResponse().sendRedirect(context.getResponse().encodeRedirectURL("/vmsettings"));
		}
	}
	
	/**
	 * Set array VM Group objects
	 * @param context
	 */
	private void setVMSettings(PageContext context)
	{
		//set array VM Group objects
		VMSettings vmSettings = this.services.getWebServerUtils().readVMSettingsFromRequest(context);
		
		// A null result from the request parser means nothing is saved.
		if(vmSettings != null){
				
			//save vmSettings to config
			this.services.getWebServerUtils().saveVMSettingsToConfig(vmSettings,vmSettings.isApplySettingsToAllGroups());
			
			//save vmSettings to session whose vmGroup can be modified by user
			context.getSession().setAttribute("VMSettings", vmSettings);			
		}	
	}

}
