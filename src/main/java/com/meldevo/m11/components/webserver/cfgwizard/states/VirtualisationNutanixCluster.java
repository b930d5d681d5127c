/*
 * Wizard step for Nutanix cluster connection details, reached from VirtualisationVCenter when
 * hyperconverged support is NUTANIX. setSessionValuesForPage seeds "nutanix_details" in the
 * session from stored configuration when the session has none, and doUpdateSession replaces it
 * with the submitted values; the next step is always /UPSLayout.
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.NutanixConnectionPage;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.HTTPServletParameterMap;
import com.meldevo.m11.components.webserver.util.virtualization.nutanix.NutanixDetails;
import com.meldevo.pcns.ServiceManager;

import javax.servlet.http.HttpSession;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VirtualisationNutanixCluster extends CfgWizardStateAPC {

    private static final long serialVersionUID = -3918022041748914950L;

    private static final Logger logger = LogManager.getLogger(VirtualisationNutanixCluster.class);
    public static final String URL = "/NutanixCluster";

    public VirtualisationNutanixCluster() {
        id = URL;
    }

    /**
     * An existing "nutanix_details" value is kept, so details already submitted in this session
     * take precedence over loadNutanixDetails.
     */
    @Override
    public void setSessionValuesForPage(@NonNull HttpSession session,
            @NonNull ServiceManager services) {
        // load the stored details if the session has none yet
        NutanixDetails details = (NutanixDetails) session.getAttribute("nutanix_details");
        if (details == null) {
            details = services.getNutanixUtils().loadNutanixDetails();
            // Whatever loadNutanixDetails returns is stored; if it is null, the servlet API
            // removes the attribute instead, and the load is tried again on the next call.
            session.setAttribute("nutanix_details", details);
        }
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
    public void doUpdateSession(@NonNull HttpSession session,
            @NonNull HTTPServletParameterMap parameterMap) {
        logger.debug("doUpdateSession() - start");

        // Unlike the AHV step, no parameter is required here: a missing one becomes whatever
        // getString returns for it, and the session details are always replaced.
        String clusterIP
                = parameterMap.getString("nutanix_cluster_ip");
        String clusterPassword
                = parameterMap.getString("nutanix_cluster_password");
        String hostPassword
                = parameterMap.getString("nutanix_host_password");

        // A blank host password takes the cluster password, so a host value of "" with a cluster
        // value X stores X for both.
        if (StringUtils.isBlank(hostPassword)) {
            hostPassword = clusterPassword;
        }

        String sshKeyPath
                = parameterMap.getString("nutanix_ssh_key_path");
        String passphrase
                = parameterMap.getString("nutanix_ssh_key_passphrase");

        session.setAttribute("nutanix_details", new NutanixDetails(clusterIP, clusterPassword, hostPassword, sshKeyPath, passphrase));
    }
}
