/*
 * Routing-only wizard node that sends the user to the configuration step for the detected
 * virtualisation platform. ESXi goes to /ESXConfig, Hyper-V and Nutanix AHV go to their own steps
 * or to /Licensing depending on isJapanese, and anything else goes straight to /UPSLayout.
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;

import javax.servlet.http.HttpSession;

public class VirtualisationStartNode extends CfgWizardStateNode {

    private static final long serialVersionUID = 313046722730765185L;
    public static final String URL = "/VirtStartNode";

    public VirtualisationStartNode() {
        id = URL;
    }

    @Override
    public String doGetNextPage(HttpSession session, ServiceManager services) {
        String nextPage = null;

        VirtualConfigurationManager virtConfigManager = services.getVirtualConfigurationManager();

        // The checks run in order, so a host for which isESXi is true goes to /ESXConfig even if a
        // later check would also match.
        if (virtConfigManager.isESXi()) {
            nextPage = "/ESXConfig";
        } else if (virtConfigManager.isHyperV()) {
            if (services.getWebServerUtils().isJapanese()) {
                nextPage = "/HyperVConfig";
            } else {
                nextPage = "/Licensing";
            }
        } else if (virtConfigManager.isNutanixAHV()) {
            if (services.getWebServerUtils().isJapanese()) {
                nextPage = "/NutanixAHVConfig";
            } else {
                nextPage = "/Licensing";
            }
        } else {
            nextPage = "/UPSLayout";
        }

        return nextPage;
    }

}
