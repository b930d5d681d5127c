/*
 * Drives the wizard step that shows the VM settings page and, on submit, reads the posted VM
 * settings and writes them to configuration. doLoadPage builds the page, doUpdateSession saves the
 * submitted settings and also keeps them in the session under "VMSettings", and the navigation
 * methods always route forward to /VMSettingsConfirm and back to /UPSLayout whatever the session
 * holds. The helpers for settings, plugin values and vCenter connections wrap ServiceManager
 * lookups; being protected and non-final, subclasses can override them.
 */
package com.meldevo.m11.components.webserver.cfgwizard.states;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.pages.VMSettingsPage;
import com.meldevo.m11.components.webserver.model.VMSettings;
import com.meldevo.m11.components.webserver.servlets.cfgwizard.HTTPServletParameterMap;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareDetails;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.MalformedURLException;
import java.rmi.RemoteException;

import javax.servlet.http.HttpSession;

import lombok.NonNull;

import org.apache.commons.beanutils.ConversionException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VMSettingsSelection extends CfgWizardStateAPC {

    private static final long serialVersionUID = -4859619492827483362L;
    public static final String URL = "/VMSettingsSelection";
    private static final Logger logger = LogManager.getLogger(VMSettingsSelection.class);

    /**
     * The id equals the URL constant, the same path string that VMSettingsStartNode returns to
     * route here.
     */
    public VMSettingsSelection() {
        id = URL;
    }

    @Override
    public CfgWizardPage doLoadPage(@NonNull ServiceManager services) {
        // The page is told whether the wizard has already been completed; that flag comes from the
        // virtual configuration manager, not from the session.
        boolean configWizardComplete
                = services.getVirtualConfigurationManager().isConfigWizardComplete();
        CfgWizardPage ret = new VMSettingsPage(configWizardComplete, services);
        ret.setAction(null);
        return ret;
    }

    @Override
    public String doGetNextPage(HttpSession session, ServiceManager services) {
        return "/VMSettingsConfirm";
    }

    @Override
    public String doGetBackPage(@NonNull HttpSession session, @NonNull ServiceManager services) {
        return "/UPSLayout";
    }

    @Override
    public void doUpdateSession(@NonNull HttpSession session,
            @NonNull HTTPServletParameterMap parameterMap,
            @NonNull ServiceManager services) {

        // The hidden input marks that the VM settings form was posted; when it is absent, neither
        // configuration nor session is touched.
        String msg = parameterMap.getString("vmsettingsHiddenInput");

        if (msg != null) {
            VMSettings vmSettings = getVMSettings(parameterMap, services);

            // When readVMSettingsFromRequest gives back null, nothing is saved or stored.
            if (vmSettings != null) {

                // Settings from this step are always flagged to apply to all groups before they
                // are saved.
                vmSettings.setApplySettingsToAllGroups(true);

                String currentPluginValue = "";
                boolean isPluginEnabled = false;

                // A ConversionException from either read is logged at debug level and leaves the
                // defaults, an empty string and false, so the save below still runs.
                try {
                    currentPluginValue = getCurrentPluginValue(services);
                    isPluginEnabled = getIsPluginEnabled(services);
                } catch (ConversionException ex) {
                    logger.debug(ex);
                }

                // The save also receives whether advanced shutdown mode is on, read from the setup
                // helper at the moment of saving.
                services.getWebServerUtils().saveVMSettingsToConfig(vmSettings,
                        services.getAdvancedSetupHelper().isAdvancedShutdownMode());

                // The same object written to configuration is kept in the session under
                // "VMSettings".
                session.setAttribute("VMSettings", vmSettings);
            }
        }
    }

    protected VMSettings getVMSettings(HTTPServletParameterMap parameterMap,
            ServiceManager services) {
        return services.getWebServerUtils().readVMSettingsFromRequest(parameterMap);
    }

    /**
     * Returns the PLUGIN_TYPE value from the HostConfigSettings section, or an empty string when
     * that key is absent; containsKey is checked first so a missing key never reaches getString.
     */
    protected String getCurrentPluginValue(ServiceManager services) {
        String currentPluginValue = "";
        if (services.getConfigurationManager().containsKey("HostConfigSettings",
                ConfigurationKeys.PLUGIN_TYPE)) {
            currentPluginValue = services.getConfigurationManager()
                    .getString("HostConfigSettings", ConfigurationKeys.PLUGIN_TYPE);
        }
        return currentPluginValue;
    }

    /**
     * Returns the ENABLE_PLUGIN value from HostConfigSettings, or false when the key is absent;
     * doUpdateSession catches ConversionException around this call and getCurrentPluginValue.
     */
    protected boolean getIsPluginEnabled(ServiceManager services) {
        boolean isPluginEnabled = false;
        if (services.getConfigurationManager().containsKey("HostConfigSettings",
                ConfigurationKeys.ENABLE_PLUGIN)) {
            isPluginEnabled = services.getConfigurationManager()
                    .getBoolean("HostConfigSettings", ConfigurationKeys.ENABLE_PLUGIN);
        }
        return isPluginEnabled;
    }

    /**
     * Reads the object that VirtualisationStandAloneHost and VirtualisationVCenter store under
     * "vmware_details"; when none is stored, a new default object is returned but not put into the
     * session.
     */
    protected VMWareDetails getVMWareDetails(HttpSession session) {
        VMWareDetails ret = (VMWareDetails) session.getAttribute("vmware_details");
        if (ret == null) {
            ret = new VMWareDetails();
        }
        return ret;
    }

    /**
     * Prefers the connection the VmWareConnection service already holds and connects with the
     * given details only when that is null. A RemoteException or MalformedURLException is logged
     * at debug level and null is returned, so callers must handle a null result.
     */
    protected ServiceInstance getServiceInstance(VMWareDetails vmwareDetails,
            @NonNull ServiceManager services) {
        ServiceInstance ret = getVCenterConnection(services);
        if (ret == null) {
            try {
                ret = getVCenterConnection(vmwareDetails, services);
            } catch (RemoteException | MalformedURLException ex) {
                logger.debug("Failed to get VCenter server instance, error {}", ex.getMessage());
            }
        }
        return ret;
    }

    protected ServiceInstance getVCenterConnection(@NonNull ServiceManager services) {
        return services.getVmWareConnection().getVCenterConnection();
    }

    /**
     * Unlike the one-argument overload, this opens a connection from explicit details and lets
     * RemoteException and MalformedURLException propagate to getServiceInstance.
     */
    protected ServiceInstance getVCenterConnection(VMWareDetails vmwareDetails,
            @NonNull ServiceManager services) throws RemoteException, MalformedURLException {
        return services.getVmWareConnection().getVCenterConnection(vmwareDetails, false);
    }

}
