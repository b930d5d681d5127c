/*
 * Wizard step that collects vCenter server connection details, whether vCenter runs on a VM, and
 * the hyperconverged support choice. doUpdateSession packs these into one VMWareDetails stored
 * under "vmware_details" and "vcenter_server_details", and doGetNextPage reads the hyperconverged
 * choice back through VirtualConfigurationManager to route to /NutanixCluster or /UPSLayout.
 * VMSettingsSelection.getVMWareDetails later reads the "vmware_details" attribute.
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.VCenterServerDetailsPage;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.HTTPServletParameterMap;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareDetails;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.userinterface.HyperconvergedSupport;

import javax.servlet.http.HttpSession;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VirtualisationVCenter extends CfgWizardStateAPC {

    private static final long serialVersionUID = -3918022041748914950L;

    private static final Logger logger = LogManager.getLogger(VirtualisationVCenter.class);
    public static final String URL = "/VCenter";

    public VirtualisationVCenter() {
        id = URL;
    }

    @Override
    public CfgWizardPage doLoadPage(ServiceManager services) {
        CfgWizardPage ret = new VCenterServerDetailsPage(services);
        ret.setAction(null);
        return ret;
    }

    /**
     * Only NUTANIX leads to /NutanixCluster; NONE and any other value go to /UPSLayout. How the
     * value is found in the session is up to getHyperconvergedSupportValueFromSession.
     */
    @Override
    public String doGetNextPage(HttpSession session, ServiceManager services) {
        HyperconvergedSupport hyperconvergedSupport;

        hyperconvergedSupport
                = services.getVirtualConfigurationManager()
                .getHyperconvergedSupportValueFromSession(session);

        if (hyperconvergedSupport == HyperconvergedSupport.NUTANIX) {
            return "/NutanixCluster";
        }

        return "/UPSLayout";
    }

    @Override
    public void doUpdateSession(@NonNull HttpSession session,
            @NonNull HTTPServletParameterMap parameterMap) {
        logger.debug("doUpdateSession() - start");

        // Without all five server keys the session is left as it was; the on-VM flag and the
        // hyperconverged choice are optional and cannot be stored on their own.
        boolean mandatoryParamsPresent
                = parameterMap.containsKey("vcenter_server_protocol")
                && parameterMap.containsKey("vcenter_server_port")
                && parameterMap.containsKey("vcenter_server_ip")
                && parameterMap.containsKey("vcenter_server_username")
                && parameterMap.containsKey("vcenter_server_password");

        if (mandatoryParamsPresent) {

            String protocol = parameterMap.getString("vcenter_server_protocol");
            String port = parameterMap.getString("vcenter_server_port");
            String ipProtocol = parameterMap.getString("vcenter_server_ip");
            String username = parameterMap.getString("vcenter_server_username");
            String password = parameterMap.getString("vcenter_server_password");

            boolean isVCenterServerOnVM = false;
            // True only for "on" in any letter case, the value a checked HTML checkbox posts by
            // default; an absent key or any other value gives false.
            if (parameterMap.containsKey("vcenter_installed_on_vm")) {
                isVCenterServerOnVM
                        = "on".equalsIgnoreCase(parameterMap.getString("vcenter_installed_on_vm")) ? Boolean.TRUE : Boolean.FALSE;
            }

            // Stays NONE when the field is not posted; a posted value is mapped by fromINISetting,
            // and the raw text is logged at debug level.
            HyperconvergedSupport hyperconvergedSupport
                    = HyperconvergedSupport.NONE;

            if (parameterMap.containsKey("hyperconverged_support")) {
                String setting = parameterMap.getString("hyperconverged_support");
                hyperconvergedSupport
                        = HyperconvergedSupport.fromINISetting(setting);
                logger.debug("doUpdateSession() - Hyperconverged choice: {}", setting);
            }

            VMWareDetails vmwareDetails = new VMWareDetails(protocol,
                    port,
                    ipProtocol,
                    username,
                    password,
                    false);

            vmwareDetails.setVCenterInstalledOnaVM(isVCenterServerOnVM);
            vmwareDetails.setHyperconvergedSupport(hyperconvergedSupport);

            // One instance goes under both keys, so the on-VM flag and the hyperconverged choice
            // set above come with it either way.
            session.setAttribute("vmware_details", vmwareDetails);
            session.setAttribute("vcenter_server_details", vmwareDetails);
        }
    }
}
