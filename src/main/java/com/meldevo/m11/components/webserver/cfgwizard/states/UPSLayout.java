/*
 * Handles the wizard step where the UPS configuration is chosen. It shows an UpsLayoutPage, stores
 * the submitted UpsConfig string in the session and always moves on to "/CfgLogin". A changed
 * configuration drops the session's "ipAddresses" and "advSettings", so values built for the old
 * configuration do not carry over.
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.components.webserver.cfgwizard.pages.UpsLayoutPage;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.HTTPServletParameterMap;
import com.meldevo.pcns.ServiceManager;

import javax.servlet.http.HttpSession;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

public class UPSLayout extends CfgWizardStateAPC
{
	private static final long serialVersionUID = -6655320751003681335L;
	/**
	 * Serves as this state's id and as the Back target that UPSShutdownConfiguration and
	 * UpsConnect return.
	 */
	public static final String URL = "/UPSLayout";
    
    public UPSLayout()
    {
        id = URL;
    }
    
    @Override
    public CfgWizardPage doLoadPage(ServiceManager p_Service)
    {
        CfgWizardPage v_Page = new UpsLayoutPage(p_Service);
    	v_Page.setAction(null);
        return v_Page;
    }
    
    @Override
    public void doUpdateSession(@NonNull HttpSession session, @NonNull HTTPServletParameterMap parameterMap)
    {
        String v_UPSConfig = parameterMap.getString(Setting.UpsConfig.toString());
        
        // A blank submission leaves every session value untouched.
        if (StringUtils.isNotBlank(v_UPSConfig))
        {
            // The ips is dependent on the configuration, so reset it if the configuration is changed.
            if (!v_UPSConfig.equals(session.getAttribute(Setting.UpsConfig.toString())))
            {
                // A first submission also counts as a change because the stored value is then
                // null; resubmitting the same value, e.g. "2" after "2", keeps both entries.
                session.removeAttribute("ipAddresses");

                // remove advanced shutdown information
                session.removeAttribute("advSettings");
            }
            session.setAttribute(Setting.UpsConfig.toString(), v_UPSConfig);
        }
    }
    
    @Override
    public String doGetNextPage(HttpSession p_Session, ServiceManager p_Service)
    {
        return "/CfgLogin";
    }
    
    
}
