/*
 * Wizard step for choosing between a vCenter-managed setup and a single ESXi host. doUpdateSession
 * stores the choice as the Integer session attribute "ESXIConfiguration", 2 or 1, and
 * doGetNextPage reads it back to pick /VCenter or /Licensing for 2 and /StandAloneHost for 1, so
 * the submit has to run before routing.
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.components.webserver.cfgwizard.pages.ESXiConfigurationPage;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.HTTPServletParameterMap;
import com.meldevo.pcns.ServiceManager;

import javax.servlet.http.HttpSession;

public class VirtualisationESX extends CfgWizardStateAPC {

    private static final long serialVersionUID = -6658644807030639377L;
    public static final String URL = "/ESXConfig";

    public VirtualisationESX() {
        id = URL;
    }

    @Override
    public CfgWizardPage doLoadPage(ServiceManager services) {
        CfgWizardPage ret = new ESXiConfigurationPage(services);
        ret.setAction(null);
        return ret;
    }

    @Override
    public void doUpdateSession(HttpSession session, HTTPServletParameterMap parameterMap) {
        //called when the page is submitted
        String esxiSetting = parameterMap.getString(Setting.ESXIConfiguration.toString());

        // 2 = vCenter managed, 1 = single ESXi host
        if (esxiSetting.equals(String.valueOf(2))) {
            session.setAttribute("ESXIConfiguration", 2);
        } else if (esxiSetting.equals(String.valueOf(1))) {
            // A value other than "1" or "2" sets nothing, so an earlier choice stays in the
            // session.
            session.setAttribute("ESXIConfiguration", 1);
        }

    }

    @Override
    public String doGetNextPage(HttpSession session, ServiceManager services) {
        String nextPage = null;

        Integer setting = (Integer) session.getAttribute("ESXIConfiguration");
        // With 2, isJapanese picks /VCenter and otherwise /Licensing; a value other than 1 or 2
        // leaves nextPage null.
        if (2 == setting.intValue()) {
            if (services.getWebServerUtils().isJapanese()) {
                nextPage = "/VCenter";
            } else {
                nextPage = "/Licensing";
            }
        } else if (1 == setting.intValue()) {
            nextPage = "/StandAloneHost";
        }

        return nextPage;
    }

}
