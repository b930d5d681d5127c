package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.util.LicensingPanelHelper;
import com.meldevo.pcns.ServiceManager;

import lombok.NonNull;

/**
 * Wizard page that shows the license details panel (feature, activation and renewal dates,
 * quantity), hidden when there is no license.
 */
public class LicensingDetailsPage extends CfgWizardPage {

    public LicensingDetailsPage(@NonNull ServiceManager sm) {
        super(sm);
    }

    @Override
    protected String getI11nPrefix() {
        // Same help id as LicensingPage but a different prefix, so the two pages read separate
        // resource keys.
        return "CfgWizard.LicensingDetailsPage";
    }

    @Override
    protected Integer getHelpId() {
        return ApcHelp.LICENSING;
    }

    @Override
    protected void setupForm(Container cfgWizardForm, PageContext aCtx) {
        // A new helper is made on each build from the request's locale, so the panel text follows
        // the request rather than anything set in setupLanguage.
        cfgWizardForm.add(new LicensingPanelHelper(aCtx.getLocale(), services).createLicensingPanelHTML(aCtx, true));
    }
}
