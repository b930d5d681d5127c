/*
 * Shows the UpsLayoutPage, parses the submitted UpsConfig value into an Integer kept in the
 * session, and always moves on to "/CfgLogin". It writes the same session key as UPSLayout but
 * stores an Integer rather than a String, so readers of that attribute see whichever type the last
 * state wrote.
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpsConfigurationSelector extends CfgWizardStateAPC
{
    public static final String URL = "/UpsConfigurationSelector";
    private static final long serialVersionUID = -7024130487717255685L;
    private final static Logger logger = LogManager.getLogger(UpsConfigurationSelector.class);

    public UpsConfigurationSelector()
    {
        id = URL;
    }

    @Override
    public String doGetNextPage(HttpSession p_Session, ServiceManager p_Service)
    {
        return "/CfgLogin";
    }      

    @Override
    public CfgWizardPage doLoadPage(@NonNull ServiceManager services)
    {
        CfgWizardPage v_Page = new UpsLayoutPage(services);
    	v_Page.setAction(null);
    	
        return v_Page;
    }

	@Override
	public void doUpdateSession(@NonNull HttpSession session, @NonNull HTTPServletParameterMap parameterMap)
	{
        // Stays null for blank or non-numeric input; e.g. "3" gives 3, while "3a" throws
        // NumberFormatException, which is logged and leaves null.
        Integer v_Config = null;
        String v_ConfigStr = parameterMap.getString(Setting.UpsConfig.toString());
        try
        {
            if (StringUtils.isNotBlank(v_ConfigStr))
            {
                v_Config = Integer.valueOf(v_ConfigStr);
            }
        }
        catch (NumberFormatException e_Exception)
        {
            logger.error(e_Exception);
        }
        // Unlike UPSLayout this always writes, so a null value removes the attribute, as
        // HttpSession.setAttribute does for null.
        session.setAttribute(Setting.UpsConfig.toString(), v_Config);
	}
}
