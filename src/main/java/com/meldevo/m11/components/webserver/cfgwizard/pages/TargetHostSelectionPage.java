/*
 * Wizard page that shows a waiting placeholder for the host lists. setupForm registers the jsTree,
 * inventory and target-host scripts and makes sure the session holds the parsed target host list.
 * It then disables all three navigation buttons and adds the connection-wait markup. The help
 * topic is chosen from the virtualization platform that the configuration manager reports.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.util.HostSelectionHTMLHelper;
import com.meldevo.pcns.ServiceManager;

import java.util.Locale;

public class TargetHostSelectionPage extends CfgWizardPage {

    public TargetHostSelectionPage(ServiceManager services) {
        super(services);
    }

    @Override
    protected String getI11nPrefix() {
        return "CfgWizard.TargetHostSelectionPage";
    }

    @Override
    protected String getPageName() {
        return "TargetHostSelectionPage";
    }

    @Override
    protected Integer getHelpId() {
        // The platforms are checked in the order ESXi, Hyper-V, Nutanix AHV, and the first match
        // picks the topic. Any other platform falls back to the introduction help.
        if (services.getVirtualConfigurationManager().isESXi()) {
            return ApcHelp.VMWARE_HOST_PROTECTION;
        } else if (services.getVirtualConfigurationManager().isHyperV()) {
            return ApcHelp.SCVMM_HOST_PROTECTION;
        } else if (services.getVirtualConfigurationManager().isNutanixAHV()) {
            return ApcHelp.HOST_PROTECTION_AHV;
        } else {
            return ApcHelp.INTRODUCTION1;
        }
    }

    @Override
    protected void setupForm(Container theForm, PageContext pageContext) {
        thePage.addStyleSheet("jstree/themes/default/style.min.css");
        thePage.addStyleSheet("styles/hostmap.css");

        thePage.addScript("jstree/jstree.min.js");
        thePage.addScript("scripts/content.js");
        thePage.addScript("scripts/inventory.js");
        thePage.addScript("scripts/targethost.js");

        initFormData(pageContext);

        // Previous, next and cancel are all disabled while this page is shown.
        prevBtn.setDisable(true);
        nextBtn.setDisable(true);
        cancelBtn.setDisable(true);

        Division hostListsContainerDiv = new Division();
        hostListsContainerDiv.setId("hostListsContainer");
        // Both helper flags are passed as false. createConnectionWaitHTML writes into the
        // hostListsContainer division before that division is added to the form.
        final boolean connectionSuccessful = false;
        final boolean processing = false;
        HostSelectionHTMLHelper hsHelper = new HostSelectionHTMLHelper(pageContext.getLocale(),
                connectionSuccessful, processing,
                services);
        hsHelper.createConnectionWaitHTML(hostListsContainerDiv);

        theForm.add(hostListsContainerDiv);

        thePage.add(createWaitDialog());
    }

    protected void initFormData(PageContext pageContext) {
        // The host list is parsed from the "HostConfigSettings" parameter only when the session
        // has no "targetHosts" attribute. Later renders in the same session therefore keep the
        // stored list instead of parsing it again.
        if (pageContext.getSession().getAttribute("targetHosts") == null) {
            // Target host list not yet stored in the session
            pageContext.getSession().setAttribute("targetHosts",
                    services.getVirtualConfigurationManager().parseHostListParameter("HostConfigSettings"));
        }
    }

    @Override
    protected void setupLanguage(Locale locale) {
        // Only the superclass's strings are loaded; this page defines no strings of its own.
        super.setupLanguage(locale);
    }
}
