/*
 * Wizard step that shows the Nutanix connection page and, on submit, collects cluster and host
 * credentials into a NutanixDetails stored in the session under "nutanix_details". Routing forward
 * always goes to /UPSLayout. VirtualisationNutanixCluster builds the same object from the same
 * parameter names, but this step stores it only when four required parameters were posted.
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.NutanixConnectionPage;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.HTTPServletParameterMap;
import com.meldevo.m11.components.webserver.util.virtualization.nutanix.NutanixDetails;
import com.meldevo.pcns.ServiceManager;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

public class VirtualisationNutanixAHV extends CfgWizardStateAPC {

    private static final long serialVersionUID = -3287446307573167547L;
    public static final String URL = "/NutanixAHVConfig";

    public VirtualisationNutanixAHV() {
        id = URL;
    }

    @Override
    public CfgWizardPage doLoadPage(ServiceManager services) {
        CfgWizardPage ret = new NutanixConnectionPage(services);
        ret.setAction(null);
        return ret;
    }

    @Override
    public String doGetNextPage(HttpSession session, ServiceManager services) {
        return "/UPSLayout";
    }

    @Override
    public void doUpdateSession(HttpSession session, HTTPServletParameterMap parameterMap) {
        // nutanix_host_password is not among the required keys, since a blank value is replaced by
        // the cluster password below.
        boolean mandatoryParamsPresent
                = parameterMap.containsKey("nutanix_cluster_ip")
                && parameterMap.containsKey("nutanix_cluster_password")
                && parameterMap.containsKey("nutanix_ssh_key_path")
                && parameterMap.containsKey("nutanix_ssh_key_passphrase");

        // If any required key is missing, the session keeps whatever details it already had.
        if (mandatoryParamsPresent) {

            String clusterIP = parameterMap.getString("nutanix_cluster_ip");
            String clusterPassword = parameterMap.getString("nutanix_cluster_password");
            String hostPassword = parameterMap.getString("nutanix_host_password");

            // isBlank treats null, empty and whitespace-only text alike, so a host password of "
            // " is replaced by the cluster password.
            if (StringUtils.isBlank(hostPassword)) {
                hostPassword = clusterPassword;
            }

            String sshKeyPath = parameterMap.getString("nutanix_ssh_key_path");
            String passphrase = parameterMap.getString("nutanix_ssh_key_passphrase");

            session.setAttribute("nutanix_details", new NutanixDetails(clusterIP, clusterPassword, hostPassword, sshKeyPath, passphrase));
        }
    }
}
