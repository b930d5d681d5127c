/*
 * Shows the updates page on GET and saves its two checkboxes on POST. After the form token check
 * passes, the auto-update flag is written through the page context. Where the SNMP configuration
 * has a discovery port entry, the update-available trap flag is written to the SNMP section of the
 * configuration manager. The request then redirects to /updates.
 */
package com.meldevo.m11.components.webserver.servlets;

import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.pages.OmahaUpdatesPage;
import com.meldevo.m11.ds.services.softwareupdate.SoftwareUpdateGroup;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;

import java.io.IOException;

import javax.servlet.ServletException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Updates extends M11Servlet 
{
    private static final long serialVersionUID = 2206355848780068178L;
    private static final Logger logger = LogManager.getLogger(Updates.class);

    public Updates(ServiceManager sm) 
    {
        super(sm);
    }

    @Override
    protected void doGet(PageContext dwc) throws ServletException, IOException 
    {
        setFormToken(dwc.getRequest());
        dwc.writeHTML(new OmahaUpdatesPage(services));
    }

    @Override
    protected void doPost(PageContext dwc) throws ServletException, IOException 
    {
        if (verifyFormToken(dwc)) 
        {
            //update M11 property
            String autoUpdate = dwc.getPostQueryValue("UpdatesEnabled");
            // Checkbox handling: a missing field leaves false, the value "on" gives true and any
            // other value gives false.
            Boolean isAutoUpdateEnabled = false;

            if (autoUpdate != null) 
            {
                isAutoUpdateEnabled = autoUpdate.equals("on");
            }
            dwc.set(SoftwareUpdateGroup.AutoUpdateEnabled.getObjectId(), isAutoUpdateEnabled);
            
            // The SNMP setting is only touched when the SNMP section has SNMP_DiscoveryPort;
            // otherwise UpdateAvailable_Enabled stays as stored.
            ConfigurationManager configurationManager = services.getConfigurationManager();

            //update Snmp property
            if(configurationManager.containsKey("SNMP", "SNMP_DiscoveryPort"))
            {
                String trapEnabledStatus = dwc.getPostQueryValue("UpdateTrapEnabled");
                Boolean isUpdateTrapEnabled = false;
                if (trapEnabledStatus != null)
                {
                    isUpdateTrapEnabled = trapEnabledStatus.equals("on");
                    configurationManager = services.getConfigurationManager();
                }
                
                // Written even when the checkbox is absent, so unchecking stores false.
                configurationManager.setProperty("SNMP", "UpdateAvailable_Enabled", isUpdateTrapEnabled);
            }
            
            dwc.getResponse().sendRedirect(dwc.getResponse().encodeRedirectURL("/updates"));
        }
    }
}
