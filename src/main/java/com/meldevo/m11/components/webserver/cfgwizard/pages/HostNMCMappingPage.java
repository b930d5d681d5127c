/*
 * Renders the wizard step that maps hosts to NMCs. initFormData makes sure the session holds the
 * mapped hosts, reading them from configuration on first use. It then builds a
 * HostNMCMappingHelper from the session's advSettings, the NMC list and that map. setupForm
 * disables all three navigation buttons and adds a hostListsContainer division holding a
 * connection wait view, plus the tree and mapping scripts. The help topic depends on which
 * virtualization type is configured.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.util.HostNMCMappingHelper;
import com.meldevo.m11.components.webserver.util.HostSelectionHTMLHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HostNMCMappingPage extends CfgWizardPage {
	private static final Logger logger = LogManager.getLogger(HostNMCMappingPage.class);

    private HostNMCMappingHelper pageHelper = null;

    public HostNMCMappingPage(ServiceManager sm) {
		super(sm);
	}

	/**
	 * The typical resource string prefix for this type of page.
	 */
	@Override
	protected String getI11nPrefix() {
		return "CfgWizard.HostNMCMappingPage";
	}

	@Override
	protected String getPageName() {
		return "HostNMCMappingPage";
	}

	@Override
	protected Integer getHelpId() {
		// The checks run in the order ESXi, Hyper-V, Nutanix AHV; the first match wins, and
		// anything else falls back to the first introduction topic.
		if(services.getVirtualConfigurationManager().isESXi()) {
			return ApcHelp.VMWARE_HOST_PROTECTION;
		}else if(services.getVirtualConfigurationManager().isHyperV()) {
			return ApcHelp.SCVMM_HOST_PROTECTION;
		}
		else if(services.getVirtualConfigurationManager().isNutanixAHV()) {
			return ApcHelp.HOST_PROTECTION_AHV;
		}
		else return ApcHelp.INTRODUCTION1;
    }

	@Override
	protected void setupForm(Container bodyContainer, PageContext context) {
		thePage.addStyleSheet("jstree/themes/default/style.min.css");
		thePage.addStyleSheet("styles/hostmap.css");
        thePage.addScript("jstree/jstree.min.js");
        thePage.addScript("scripts/inventory.js");
        thePage.addScript("scripts/hostnmc.js");

        initFormData(context);

        prevBtn.setDisable(true);
        nextBtn.setDisable(true);
        cancelBtn.setDisable(true);

        Division forms = new Division();
        forms.setId("hostListsContainer");
        new HostSelectionHTMLHelper(context.getLocale(), false, false, services).createConnectionWaitHTML(forms);
		bodyContainer.add(forms);

		thePage.add(createWaitDialog());
	}

	protected void initFormData(PageContext context) {
	    // Read from configuration only when the session lacks it, so a map already kept in the
	    // session survives later renders of this step.
	    if ( context.getSession().getAttribute("mappedHosts") == null ) {
	        context.getSession().setAttribute(
                    "mappedHosts",
                    services.getAdvancedSetupHelper().readMappedHostsFromConfig());
	    }
	    // May be null when no earlier step stored advSettings; it is passed on unchanged, unlike
	    // in CfgGroupsShutdownPage, which substitutes an empty list.
	    List advSettings = (List)context.getSession().getAttribute("advSettings");
	    pageHelper = new HostNMCMappingHelper(
	            advSettings,
	            Utils.getNMCList(context, true, true),
	            (Map) context.getSession().getAttribute("mappedHosts"),
                services);
	}

	@Override
	protected void setupLanguage(Locale theLocale) {
		super.setupLanguage(theLocale);
	}
}
