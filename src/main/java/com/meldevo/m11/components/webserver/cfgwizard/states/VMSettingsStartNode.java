/*
 * Routing-only wizard node that picks the step after the VM settings entry point. Hosts that
 * VirtualConfigurationManager reports as managed, Hyper-V or Nutanix AHV go to
 * /VMSettingsSelection; others go to /CfgGroupShutdown or /Misc depending on advanced shutdown
 * mode.
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;

import javax.servlet.http.HttpSession;

public class VMSettingsStartNode extends CfgWizardStateNode {

    private static final long serialVersionUID = -8425763945815711747L;
    public static final String URL = "/VMSettingsStartNode";

    public VMSettingsStartNode() {
        id = URL;
    }

    @Override
    public String doGetNextPage(HttpSession session, ServiceManager services) {
        VirtualConfigurationManager virtConfigManager = services.getVirtualConfigurationManager();

        if (virtConfigManager.isManagedHost() || virtConfigManager.isHyperV() || virtConfigManager.isNutanixAHV()) {
            return "/VMSettingsSelection";
        }

        // Reached only when none of the three checks above matched; the advanced-mode branch is
        // the only path here that writes to the session.
        if (services.getAdvancedSetupHelper().isAdvancedShutdownMode()) {
            //take the UPS settings and put them in the session map
            session.setAttribute("advSettings", services.getAdvancedSetupHelper().readUPSSetupsFromConfig());
            return "/CfgGroupShutdown";
        } else {
            return "/Misc";
        }
    }

}
