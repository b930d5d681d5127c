/*
 * Builds the virtual machine settings step for the detected platform. setupForm first refreshes
 * the platform flags from the virtual configuration manager. It then loads stylesheets and
 * scripts, adding host map assets only for some host types, and calls initFormData, which creates
 * the helper and chooses the VMSettings object. That object is stored in the session and rendered
 * either as a Hyper-V wait view with navigation disabled or as the full settings form.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.model.VMSettings;
import com.meldevo.m11.components.webserver.servlets.IndividualVMSettings;
import com.meldevo.m11.components.webserver.util.VMSettingsHTMLHelper;
import com.meldevo.pcns.ServiceManager;

public class VMSettingsPage extends CfgWizardPage {
    /**
     * Replaced in initFormData; if no source matches there, the previous value is kept.
     */
    private VMSettings settings = new VMSettings();

    /**
     * Null until initFormData runs, so setupForm must call it before rendering.
     */
    private VMSettingsHTMLHelper helper = null;
    private boolean isHyperV = false;
    private boolean isNutanixAHV = false;
    private boolean isManagedHost = false;
    private boolean isESXi = false;
    private boolean isAdvanced = false;
    /**
     * Passed through to createVMSettingsHTML; not used on the Hyper-V path.
     */
    private boolean isInit;

    public VMSettingsPage(boolean isInit, ServiceManager services) {
        super(services);
        this.isInit = isInit;
    }
    
    @Override
    protected String getI11nPrefix() {
    	if(services.getVirtualConfigurationManager().isHyperV() && services.getVirtualConfigurationManager().isManagedHost()){
    		return "CfgWizard.SCVMMSettingsPage";
    	}
    	else{
    		return "CfgWizard.VMSettingsPage";	
    	}
    }

    @Override
    protected String getPageName() {
        return "VMSettingsPage";
    }
    
    @Override
    protected Integer getHelpId() {
        // The Nutanix check runs last, so it overrides any Hyper-V choice when both flags are
        // true; with neither flag set, the generic settings id is kept.
        Integer helpId = ApcHelp.VIRTUALIZATION_SETTINGS;
        if (services.getVirtualConfigurationManager().isHyperV()) {
        	if (services.getVirtualConfigurationManager().isManagedHost()){
        		helpId = ApcHelp.SCVMM_CONFIGURATION_SCVMM_VIRTUALIZATION_SETTINGS;
        	}
        	else {
        		helpId = ApcHelp.HYPER_V_VIRTUALIZATION_SETTINGS;
        	}
        }
        if (services.getVirtualConfigurationManager().isNutanixAHV()) {
        	helpId = ApcHelp.NUTANIX_VIRTUALIZATION_SETTINGS;
        }
        return helpId;
    }

    @Override
    protected void setupForm(Container container, PageContext ctx) {
    	ctx.getSession().removeAttribute("fixPage");
        isHyperV = services.getVirtualConfigurationManager().isHyperV();
        isNutanixAHV = services.getVirtualConfigurationManager().isNutanixAHV();
        isManagedHost = services.getVirtualConfigurationManager().isManagedHost();
        isESXi = services.getVirtualConfigurationManager().isESXi();
        isAdvanced = services.getAdvancedSetupHelper().isAdvancedShutdownMode();

        // Whether the host map resources are needed on this page
        boolean map = (isHyperV && !isManagedHost ||  (!isHyperV && isManagedHost && !isAdvanced));

        // Page info
        thePage.addStyleSheet("styles/form.css");

        if (map){
        	thePage.addStyleSheet("jstree/themes/default/style.min.css");
        	thePage.addStyleSheet("styles/hostmap.css");
        }
        thePage.addStyleSheet("styles/vmsettings.css");

        if (map){
        	thePage.addScript("jstree/jstree.min.js");
        }
        thePage.addScript("scripts/jquery.validate.min.js");
        thePage.addScript("scripts/vmsettings.js");
        if (map){
        	thePage.addScript("scripts/customtargethost.js");
        }
        initFormData(ctx);

        // Stored under vm_settings, while initFormData looks for an existing object under
        // VMSettings.
        ctx.getSession().setAttribute("vm_settings", settings);

        if(isHyperV)
        {
        	helper.createVMSettingsWaitHTML(container, settings,true,false,isManagedHost);
            nextBtn.setDisable(true);
            prevBtn.setDisable(true);
        }
        else
        {
        	 helper.createVMSettingsHTML(container, settings, true, isInit, false, false, ctx.getLocale(), IndividualVMSettings.getSetupId(ctx));
        }
        // Cancel is disabled on both paths; next and previous are disabled only on the Hyper-V
        // path.
        cancelBtn.setDisable(true);
        thePage.add(createWaitDialog());
    }

    private void initFormData(PageContext ctx) {
    	helper = new VMSettingsHTMLHelper(ctx.getLocale(), services);
        // Is a vm settings object in the http session?
        Object sessionVMSettings = ctx.getSession().getAttribute("VMSettings");
        // The instanceof test alone already rejects null; an object of another type is ignored and
        // the settings are rebuilt from config.
        if ((sessionVMSettings != null) && (sessionVMSettings instanceof VMSettings)) {
            // The session contains a VMSettings object we can use.
            settings = (VMSettings)sessionVMSettings;
        }
        else {
        	if(isManagedHost || isNutanixAHV){
        		settings = services.getWebServerUtils().readVMSettingsFromConfigAndCluster();
        	}
        	else if(isHyperV){
        		settings = services.getWebServerUtils().readHypervVMSettingsFromConfig();  
        	}
        }
        // Runs on whichever object was chosen, including one taken from the session, so the vSAN
        // flag is refreshed on each build.
        if(isESXi) {
        	settings.setPcnsOnVSAN(services.getVsanUtils().isPCNSInstalledOnVsanHost());
        }
    }
}
