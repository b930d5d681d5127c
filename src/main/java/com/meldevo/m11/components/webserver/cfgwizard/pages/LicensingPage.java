package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.util.LicensingPanelHelper;
import com.meldevo.pcns.ServiceManager;

import lombok.NonNull;

/**
 * Wizard page that shows the license type and the days left, as the licensing service reports
 * them, with the purchase link.
 */
public class LicensingPage extends CfgWizardPage {

    public LicensingPage(@NonNull ServiceManager sm) {
        super(sm);
    }

    @Override
    protected String getI11nPrefix() {
        return "CfgWizard.LicensingPage";
    }

    @Override
    protected Integer getHelpId() {
        return ApcHelp.LICENSING;
    }

    @Override
    protected void setupForm(Container cfgWizardForm, PageContext aCtx) {
        // One helper serves both calls, so the type division and the purchase link share the same
        // locale and services.
        LicensingPanelHelper helper = new LicensingPanelHelper(aCtx.getLocale(), services);
        // The license type division is added before the purchase link, so it shows above it.
        cfgWizardForm.add(helper.createLicenseTypeDiv());
        cfgWizardForm.add(helper.addPurchaseLink());
    }
}
