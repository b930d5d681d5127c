/*
 * Handles the wizard step that connects to the configured UPS through the P08ConnectPage. Before
 * the page is shown, the address registered in the session is copied into the configuration
 * manager's "Networking" / "localHostAddress" property. Next goes to "/HostMapping" for managed
 * hosts and Nutanix AHV, otherwise to "SwitchOutletGroup". Back goes to the UPS layout step unless
 * the session names a "fixPage".
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.components.webserver.cfgwizard.pages.P08ConnectPage;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;

import javax.servlet.http.HttpSession;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This state represents the P08ConnectPage page of the Config Wizard, and "Next" from that page.
 *
 */

public class UpsConnect extends CfgWizardStateAPC
{
    private static final long serialVersionUID = 8905446579157172825L;
    public static final String URL = "/UpsConnect";

    private final static Logger logger = LogManager.getLogger(UpsConnect.class);
    
	public UpsConnect()
	{
		id = URL;
	}

	@Override
	public void setSessionValuesForPage(@NonNull HttpSession session, @NonNull ServiceManager services)
	{
        // ----------------------------------------------------------------------------
	    // Update the local host address from the registered ip, used by the P08Connect page
	    // 
		Object v_IpAddress = session.getAttribute(Setting.RegisterIp.toString());

		// Without a registered address the property keeps whatever value it already had.
		if (v_IpAddress != null)
		{
	        services.getConfigurationManager().setProperty(
	                "Networking", 
	                "localHostAddress", 
	                v_IpAddress);		    
		}
	}
	
	
	
	@Override
	public CfgWizardPage doLoadPage(ServiceManager p_Services)
	{
        CfgWizardPage v_Page = new P08ConnectPage(p_Services);
    	v_Page.setAction(null);
    	
        return v_Page;
	}

	@Override
	public String doGetNextPage(@NonNull HttpSession session, @NonNull ServiceManager services)
	{
	    String v_NextPage = "SwitchOutletGroup";
	    
        // managed hosts and Nutanix AHV servers continue with the host mapping page
        VirtualConfigurationManager v_VirtualConfigurationManager = services.getVirtualConfigurationManager();
        boolean v_IsAHVServer = v_VirtualConfigurationManager.isNutanixAHV();
        // Hyper-V hosts are not checked here, so they take the default "SwitchOutletGroup" path.
        if (v_VirtualConfigurationManager.isManagedHost() || v_IsAHVServer)
        {
            v_NextPage = "/HostMapping";
        }
	    
	    return v_NextPage;
	}
	
    @Override
    public boolean isABackPage()
    {
    	return false;
    }

    @Override
    public String doGetBackPage(@NonNull HttpSession session, @NonNull ServiceManager services)
    {
    	String v_BackPage = UPSLayout.URL;
    	
    	// A non-blank "fixPage" session value overrides the default, e.g. "/UpsGroups" sends Back
    	// to that state instead of "/UPSLayout"; a blank or missing value keeps the default.
    	String v_FixPage = (String) session.getAttribute("fixPage");
    	if (StringUtils.isNotBlank(v_FixPage))
    	{
    		v_BackPage = v_FixPage;
    	}
    	
        logger.debug("doGetBackPage() - Returning: {}", v_BackPage);
    	
        return v_BackPage;
    }
}
