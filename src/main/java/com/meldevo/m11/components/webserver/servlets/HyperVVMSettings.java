package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.shutdowner.hosts.HyperVUnmanagedClusterHost;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.model.VMSettings;
import com.meldevo.m11.components.webserver.util.VMSettingsHTMLHelper;
import com.meldevo.pcns.ServiceManager;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.commons.configuration2.ex.ConversionException;

/**
 * Returns an HTML fragment with VM settings for the Hyper-V settings page, built for SCVMM-managed
 * or unmanaged hosts.
 */
public class HyperVVMSettings extends AJAXServlet
{
	private static final long serialVersionUID = -5222825702333321306L;
	
	public static final String IS_CLUSTER_AVAILABLE = "is_cluster_available";
	
    public HyperVVMSettings(ServiceManager sm)
    {
        super(sm);
    }
    
    /**
     * Does nothing; the settings are requested with POST.
     * 
     * @param pageContext The PageContext object for the current user
     * @throws ServletException    Any thrown exception
     * @throws IOException        If any I/O Exception is thrown
     */
    @Override
    protected void doGet(PageContext pageContext) throws ServletException, IOException
    {
    }
    
	/**
	 * Sets vm settings for given type of machine.
	 * 
	 * @param pageContext
	 *            - The PageContext object for the current user
	 * @throws ServletException
	 *             - Any thrown exception
	 * @throws IOException
	 *             - If any I/O Exception is thrown
	 */
	@Override
	protected void doPost( PageContext pageContext ) throws ServletException, IOException
	{
		// Both flags are required; without them the request gets an empty response.
		if(pageContext.getPostQueryValue("isWizardPage")!=null&&pageContext.getPostQueryValue("isGlobal")!=null)
		{
			
			// get parameters from input form
			boolean isWizardPage = Boolean.valueOf(pageContext.getPostQueryValue("isWizardPage")).booleanValue();
			boolean isGlobal = Boolean.valueOf(pageContext.getPostQueryValue("isGlobal"));
			// A missing isManaged parses as false, so the unmanaged branch is taken.
			boolean isManaged = Boolean.valueOf(pageContext.getPostQueryValue("isManaged"));
			
			boolean configWizardComplete = services.getVirtualConfigurationManager().isConfigWizardComplete();
			
			pageContext.getSession().getAttribute("VMSettings");
			
			Integer setup = null;
			
			if(pageContext.getPostQueryValue(IndividualVMSettings.SETUP_ID)!=null)
				setup = Integer.valueOf(pageContext.getPostQueryValue(IndividualVMSettings.SETUP_ID));
			
			VMSettings vms =null;
			try
			{
				// On a ConversionException vms stays null, and null is then stored in the session
				// and passed to the helper.
				vms= services.getWebServerUtils().readHypervVMSettingsFromConfig(setup);
			} catch(ConversionException e1)
			{
			}
			pageContext.getSession().setAttribute(IndividualVMSettings.VALUE_VM_SETTINGS, vms);
			
			VMSettingsHTMLHelper helper = new VMSettingsHTMLHelper(pageContext.getLocale(), services);

			Division division = new Division();

			
			if(isManaged)
			{
				// read vm settings
				// create HTML from them
				helper.createSCVMMVMSettings(division, vms, isWizardPage, isGlobal,pageContext);
			}
			else
			{
				// The cluster check is done only for unmanaged hosts, and its result is kept in
				// the session under IS_CLUSTER_AVAILABLE.
				boolean isClusterService = HyperVUnmanagedClusterHost.isClusterServiceInstalled();
				pageContext.getSession().setAttribute(IS_CLUSTER_AVAILABLE, Boolean.valueOf(isClusterService));
				
				// read vm settings
				// create HTML from them
				helper.createVMSettingsHTML(division, vms, isWizardPage, configWizardComplete, isGlobal,
						isClusterService, pageContext.getLocale(), null);
				
			}
			
			// send HTML back to the browser
			pageContext.writeHTML(division);
		}
	}
    
}
