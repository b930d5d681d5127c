/*
 * Drives the wizard step that chooses what to switch off at shutdown: the UPS, the SOG, or
 * neither. The single submitted choice is split into two Boolean session attributes, which
 * doApplySessionToApplication later writes to the Control settings of the configuration. When the
 * page is shown again, setSessionValuesForPage works the other way and turns the two stored flags
 * from VirtualConfigurationManager back into one selected option. Next always leads to "/Finish",
 * and Back depends on the kind of host.
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.P06MiscPage;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.HTTPServletParameterMap;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.M11DataSourceAccessor;
import com.meldevo.m11.ds.powersource.Control;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;

import javax.servlet.http.HttpSession;

import lombok.NonNull;

import org.apache.commons.lang3.BooleanUtils;

/**
 * This state represents the shutdown configuration (Misc) page of the Config Wizard, and "Exit" from that page.
 *
 */

public class UPSShutdownConfiguration extends CfgWizardStateAPC
{
	private static final long serialVersionUID = 3665345848207305142L;
	/**
	 * Serves both as the value the page submits for this choice and as the session key of the
	 * resulting flag; TURN_OFF_SOG is used the same way.
	 */
	private static final String TURN_OFF_UPS = "TurnOffUPS";
	private static final String TURN_OFF_SOG = "TurnOffSOG";
    public static final String URL = "/Misc";

    public UPSShutdownConfiguration()
    {
        id = URL;
    }

    @Override
    public CfgWizardPage doLoadPage(ServiceManager p_Services)
    {
        CfgWizardPage v_Page = new P06MiscPage(p_Services);
		v_Page.setAction(null);
        return v_Page;
    }
    
    @Override
    public String doGetNextPage(HttpSession p_Session, ServiceManager p_Service)
    {
        return "/Finish";
    }

    @Override
    public String doGetBackPage(@NonNull HttpSession session, @NonNull ServiceManager services)
    {
        String v_BackPage;

        VirtualConfigurationManager v_VCM = services.getVirtualConfigurationManager();
        if (v_VCM.isManagedHost() || v_VCM.isHyperV() || v_VCM.isNutanixAHV())
        {
            v_BackPage = "/VMSettingsSelection";
        }
        else
        {
            v_BackPage = UPSLayout.URL;
        }

        return v_BackPage;
    }
    
    @Override
    public void doUpdateSession(@NonNull HttpSession session, @NonNull HTTPServletParameterMap parameterMap)
    {
        String v_SelectedEvent = parameterMap.getString(P06MiscPage.theTurnOffName);

        // With no choice submitted, both flags keep their earlier session values.
        if (v_SelectedEvent != null)
        {
            Boolean v_TurnOffUPS = null;
            // The two flags never end up both true: "TurnOffUPS" gives TRUE/FALSE, "TurnOffSOG"
            // gives FALSE/TRUE, and any other value gives FALSE for both.
            if (v_SelectedEvent.equals(TURN_OFF_UPS))
            {
                v_TurnOffUPS = Boolean.TRUE;
            }
            else
            {
                v_TurnOffUPS = Boolean.FALSE;
            }
            session.setAttribute(TURN_OFF_UPS, v_TurnOffUPS);
            
            Boolean v_TurnOffSOG = null;
            if (v_SelectedEvent.equals(TURN_OFF_SOG))
            {
                v_TurnOffSOG = Boolean.TRUE;
            }
            else
            {
                v_TurnOffSOG = Boolean.FALSE;
            }
            session.setAttribute(TURN_OFF_SOG, v_TurnOffSOG);
        }
    }
    
    @Override
    public void doApplySessionToApplication(@NonNull HttpSession session, @NonNull ServiceManager services,
            M11DataSourceAccessor p_Configuration)
    {
        // -------------------------------------------------------------------
        // Other Shutdown Settings
        Boolean v_TurnOffUPS = BooleanUtils.toBoolean((Boolean) session.getAttribute(TURN_OFF_UPS));
        // BooleanUtils.toBoolean turns a missing attribute into false, so if no choice was ever
        // submitted both Control settings are written as false.
        Boolean v_TurnOffSOG = BooleanUtils.toBoolean((Boolean) session.getAttribute(TURN_OFF_SOG));

        p_Configuration.set(Control.TurnOffPowerSourceOnShutdown.getObjectId(), v_TurnOffUPS);
        p_Configuration.set(Control.TurnOffSOGOnShutdown.getObjectId(), v_TurnOffSOG);
    }
    
    /**
     * Method to set up the session values when we go back to a page.
     * 
     * @param session -
     *            the session to modify
     */
    @Override
    public void setSessionValuesForPage(@NonNull HttpSession session, @NonNull ServiceManager services)
    {
        // Reads the stored configuration rather than the flags doUpdateSession put in the session,
        // so the page reflects what is currently applied.
        VirtualConfigurationManager v_VirtualConfigurationManager = services
                .getVirtualConfigurationManager();
        
        boolean v_TurnOffUPS = v_VirtualConfigurationManager.isTurnOffUPS();
        boolean v_TurnOffSOG = v_VirtualConfigurationManager.isTurnOffSog();
        
        // If both flags are set, the SOG option is written last and wins; the none option is
        // chosen only when neither flag is set.
        if (v_TurnOffUPS)
        {
            session.setAttribute(P06MiscPage.theTurnOffName, P06MiscPage.theTurnOffTheUPSName);
        }
        if (v_TurnOffSOG)
        {
            session.setAttribute(P06MiscPage.theTurnOffName, P06MiscPage.theTurnOffTheSOGName);
        }
        if (!v_TurnOffUPS && !v_TurnOffSOG)
        {
            session.setAttribute(P06MiscPage.theTurnOffName, P06MiscPage.theTurnOffNoneName);
        }    
    }
}
