/*
 * Wizard step for a single ESXi host, reached when "ESXIConfiguration" is 1. On submit it builds a
 * VMWareDetails from five posted host fields and stores that object under both "vmware_details"
 * and "esxi_host_details"; the next step is always /UPSLayout.
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.ESXiHostDetailsPage;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.HTTPServletParameterMap;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareDetails;
import com.meldevo.pcns.ServiceManager;

import javax.servlet.http.HttpSession;

public class VirtualisationStandAloneHost extends CfgWizardStateAPC {

    private static final long serialVersionUID = 7228109650307276735L;
    public static final String URL = "/StandAloneHost";

    public VirtualisationStandAloneHost() {
        id = URL;
    }

    @Override
    public CfgWizardPage doLoadPage(ServiceManager services) {
        CfgWizardPage ret = new ESXiHostDetailsPage(services);
        ret.setAction(null);
        return ret;
    }

    @Override
    public String doGetNextPage(HttpSession session, ServiceManager services) {
        return "/UPSLayout";
    }

    @Override
    public void doUpdateSession(HttpSession session, HTTPServletParameterMap parameterMap) {

        // All five keys must be present or nothing is stored and earlier session values remain;
        // only the presence of each key is checked here, not its content.
        boolean mandatoryParamsPresent
                = parameterMap.containsKey("esxi_host_protocol")
                && parameterMap.containsKey("esxi_host_port")
                && parameterMap.containsKey("esxi_host_ip")
                && parameterMap.containsKey("esxi_host_username")
                && parameterMap.containsKey("esxi_host_password");

        if (mandatoryParamsPresent) {
            String protocol = parameterMap.getString("esxi_host_protocol");
            String port = parameterMap.getString("esxi_host_port");
            String ipProtocol = parameterMap.getString("esxi_host_ip");
            String username = parameterMap.getString("esxi_host_username");
            String password = parameterMap.getString("esxi_host_password");

            VMWareDetails vmwareDetails = new VMWareDetails(protocol,
                    port,
                    ipProtocol,
                    username,
                    password,
                    false);

            // Both session keys refer to this one instance, so a change made through either
            // attribute is seen through the other.
            session.setAttribute("vmware_details", vmwareDetails);
            session.setAttribute("esxi_host_details", vmwareDetails);
        }

    }

}
