package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.components.webserver.model.VMSettings;
import com.meldevo.m11.components.webserver.pages.OmahaVMSettingsPage;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet for Individual VM Settings
 */
public class IndividualVMSettings extends M11Servlet
{
	/**
	 * Servlet for per-setup VM settings; it is available only in advanced shutdown mode, and any
	 * failed precondition answers 404.
	 */
	private static Logger logger = LogManager.getLogger(IndividualVMSettings.class);

	public static final String VALUE_VM_SETTINGS = "vm_settings";
	
	public static final String SETUP_ID = "setup";
	public static final String PARAM_SETUP = "param_setup";

	public IndividualVMSettings (ServiceManager sm)
	{
		super(sm);
	}

	/**
	 * Writes the content back to the browser after processing the doGet()
	 * method. Creates a new OmahaVMSettingsPage
	 * 
	 * @param pageContext
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	protected void doGet (PageContext pageContext) throws ServletException, IOException
	{
        if (services.getAdvancedSetupHelper().isAdvancedShutdownMode()) {

            Integer setupId = getSetupId(pageContext);

            if (setupId != null) {
            	
            	// The setup id is kept in the session, so later requests without the parameter
            	// fall back to it through getSetupId.
            	pageContext.getSession().setAttribute(PARAM_SETUP, setupId);
            	
            	setFormToken(pageContext.getRequest());

                UPSSetup upsSetup = services.getAdvancedSetupHelper().readUPSSetupFromConfig(setupId);
            	
	        	if(upsSetup!=null)
	        	{
	        		// activeAcc is stored by doPost before the redirect and used only once here,
	        		// which restores the active accordion after a save.
	        		Object activeAcc = pageContext.getSession().getAttribute("activeAcc");
	        		if(activeAcc !=null)
	        		{
	        			pageContext.setValue("activeAcc", activeAcc);
	        			pageContext.getSession().removeAttribute("activeAcc");
	        		}
	        		String upsSetupName = upsSetup.getName();
	        		if (services.getVirtualConfigurationManager().isManagedESXiOrNutanixAHV()) {
	
		        		// Managed ESXi or Nutanix AHV setups with no hosts get 404 and render
		        		// nothing.
		        		if(upsSetup.getHosts().size() > 0) {
			        		pageContext.setValue(SETUP_ID, setupId);
			        		pageContext.setValue(
			        			VALUE_VM_SETTINGS,
			        			services.getWebServerUtils().readVMSettingsFromConfigAndCluster(upsSetupName));
			        		// The page value comes from config and cluster, while the session
			        		// keeps the config-only settings.
			        		pageContext
			        			.getSession()
			        			.setAttribute(
			        					VALUE_VM_SETTINGS,
			        					services.getWebServerUtils()
			        						.readVMSettingsFromConfig(upsSetupName));
		        		}
		        		// there isn't any host for this account
		        		else {
		        			
		        			pageContext.getResponse().sendError(404);
		        			return;
		        		}
	        		}
	        		else if (services.getVirtualConfigurationManager().isHyperV()) {
	
	            		pageContext.setValue(SETUP_ID, setupId);
	            		pageContext.setValue(
	            			VALUE_VM_SETTINGS,
	            			services.getWebServerUtils().readHypervVMSettingsFromConfig(upsSetupName));
	            		pageContext
	            			.getSession()
	            			.setAttribute(
	            				VALUE_VM_SETTINGS,
	                			services.getWebServerUtils().readVMSettingsFromConfig(upsSetupName));
	        		}
	        		else {
	        			
	        			// something wrong - not supported vitualization or some other problem
	        			pageContext.getResponse().sendError(404);
	        			return;
	        		}
	        		
	        		// The page is written only after one of the supported virtualization branches
	        		// has set its values.
	        		OmahaVMSettingsPage page = new OmahaVMSettingsPage(services);
	        		page.setIsGlobal(false);
	        		pageContext.writeHTML(page);
	        	}
	        	else {
	        		
	        		// account number isn't valid
	        		// it haven't got valid index - it is passed to this servlet as hidden value
	        		pageContext.getResponse().sendError(404);
	        		return;
	        	}
            }
            else {
            	
            	// account number wasn't specified
            	// it should be passed to this servlet as hidden value
            	pageContext.getResponse().sendError(404);
        		return;
            }
        }
        else {
        	
        	// something wrong - this shouldn't be in this mode
        	pageContext.getResponse().sendError(404);
    		return;
        }
	}

	/**
	 * Saves the VM settings from the request unless a reset was requested,
	 * then redirects back to this servlet for the same setup
	 * 
	 * @param pageContext
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	protected void doPost (PageContext pageContext) throws ServletException, IOException
	{
        if (verifyFormToken(pageContext)) {

    		// When a reset is requested, nothing is saved; the redirect then reloads the settings
    		// from config.
    		if (pageContext.getPostQueryValue("resetVMSettings") == null) {
        		
    			setVMSettings(pageContext);
    			// Stored so doGet can restore it once after the redirect.
    			pageContext.getSession().setAttribute("activeAcc", pageContext.getPostQueryValue("activeAcc"));
    		}
    		
        	String id = pageContext.getPostQueryValue(SETUP_ID);
        	// The raw string is stored here; getSetupId parses it with toString.
        	pageContext.getSession().setAttribute(PARAM_SETUP, id);
        	
    		// redirect system to the given url
    		pageContext.getResponse()
    			.sendRedirect(pageContext.getResponse()
    				.encodeRedirectURL("/individualvmsettings?" + SETUP_ID + "=" + id));
        }
	}
	
	/**
	 * Gets Setup Id from page context
	 * 
	 * @return the registered SetupId / null if setup id is not in the page
	 *         context
	 */
	public static Integer getSetupId(PageContext pageContext)
	{
		// The request parameter takes precedence over the session value; a value that does not
		// parse gives null and is logged.
		Integer setupId = null;

		// get setup id
		String parSetupId = pageContext.getPostQueryValue(SETUP_ID);
		if(parSetupId != null)
		{
			try
			{
				setupId = Integer.valueOf(parSetupId);
			}
			catch(NumberFormatException ex)
			{
				logger.error("getSetupId " + ex.getMessage());
			}
		}
		else if(pageContext.getSession().getAttribute(PARAM_SETUP) != null)
		{
        	try
        	{
        		setupId = Integer.parseInt(pageContext.getSession().getAttribute(PARAM_SETUP).toString());
        	}
        	catch(final NumberFormatException nfe)
        	{
        		logger.error(nfe);
        		setupId = null;
        	}
        }

		return setupId;
	}
	
	/**
	 * Creates VM settings object and tries to save it to the configuration
	 * 
	 * @param pageContext
	 *            the page context of the POST request
	 */
	private void setVMSettings (PageContext pageContext)
	{
        Integer setupId = getSetupId(pageContext);
        
        if (setupId != null) {
    		// Settings are saved only when the setup id, the UPS group name and the parsed request
    		// settings are all non-null; otherwise nothing is saved and nothing is reported.
    		String upsName = services.getAdvancedSetupHelper().getUPSSetupGroupNameFromConfig(setupId);
    		
    		if (upsName != null) {
    			
			    VMSettings vmSettings = services.getWebServerUtils().readVMSettingsFromRequest(pageContext);
				
			    if (vmSettings != null) {
			    	
			        services.getWebServerUtils().saveVMSettingsToConfig(vmSettings, upsName);
			    }
    		}
        }
	}
}
