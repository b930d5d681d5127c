/*
 * Wizard step that shows the Hyper-V server details page and records whether the host is
 * SCVMM-managed together with the server name. Submitted values go into the session as
 * "isManagedHost", a Boolean, and "SCVMMIpName", a String; the next step is always /UPSLayout.
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.HyperVServerDetailsPage;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.HTTPServletParameterMap;
import com.meldevo.pcns.ServiceManager;

import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VirtualisationHyperV extends CfgWizardStateAPC {

    private static final long serialVersionUID = 2433835335553636791L;

    private static final Logger logger = LogManager.getLogger(VirtualisationHyperV.class);
    public static final String URL = "/HyperVConfig";

    public VirtualisationHyperV() {
        id = URL;
    }

    @Override
    public CfgWizardPage doLoadPage(ServiceManager services) {
        CfgWizardPage ret = new HyperVServerDetailsPage(services);
        ret.setAction(null);
        return ret;
    }

    @Override
    public String doGetNextPage(HttpSession session, ServiceManager services) {
        return "/UPSLayout";
    }

    @Override
    public void doUpdateSession(HttpSession session, HTTPServletParameterMap parameterMap) {
        logger.debug("doUpdateSession() Store SCVMM details");

        String scvmmManagedInput = parameterMap.getString("scvmmManaged");
        logger.debug("scvmmManaged set to:{}", scvmmManagedInput);

        // Only "yes" in any letter case counts as managed: "YES" gives true, while "no", any other
        // text or a missing parameter gives false.
        boolean scvmmManaged = (scvmmManagedInput != null && scvmmManagedInput.equalsIgnoreCase("yes"));
        String scvmmServer = parameterMap.getString("SCVMMIpName");

        logger.debug("Store SCVMM details:{},{}", scvmmManaged, scvmmServer);
        session.setAttribute("isManagedHost", Boolean.valueOf(scvmmManaged));
        // The server name is stored as read even when the host is not managed; under the servlet
        // API a null name removes the attribute.
        session.setAttribute("SCVMMIpName", scvmmServer);
    }

}
