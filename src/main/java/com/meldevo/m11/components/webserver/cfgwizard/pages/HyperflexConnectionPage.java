package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.html.WizardInput;
import com.meldevo.m11.components.webserver.cfgwizard.html.WizardInputPass;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

import lombok.NonNull;

/**
 * Wizard page for the HyperFlex cluster connection: cluster address, user and password, posted as
 * hyperflex_cvm, hyperflex_user and hyperflex_password.
 */
public class HyperflexConnectionPage extends CfgWizardPage {

    /**
     * These labels and notes stay null until setupLanguage fills them, and setupForm reads them as
     * they are, so the language setup has to happen before the form is built.
     */
    private String theHostLabel, theHostValidation, theUserLabel, theUserValidation, thePassLabel, thePassValidation;

    public HyperflexConnectionPage(@NonNull ServiceManager sm) {
        super(sm);
    }

    @Override
    protected String getI11nPrefix() {
        return "CfgWizard.HyperflexClusterDetails";
    }

    @Override
    protected String getPageName() {
        return "HyperFlex Connection Page";
    }

    @Override
    protected Integer getHelpId() {
        return ApcHelp.CLUSTER_DETAILS_HYPERFLEX;
    }

    @Override
    protected void setupForm(Container cfgWizardForm, PageContext aCtx) {
        // The last argument is null for all three inputs, so none of them shows a note under its
        // field.
        cfgWizardForm.add(new WizardInput("hyperflex_cvm", theHostLabel, theHostValidation, null));
        cfgWizardForm.add(new WizardInput("hyperflex_user", theUserLabel, theUserValidation, null));
        cfgWizardForm.add(new WizardInputPass("hyperflex_password", thePassLabel, thePassValidation, null));
        // The wait dialog goes on thePage, not on cfgWizardForm, so it sits outside the form
        // container with the inputs.
        thePage.add(createWaitDialog());
    }

    @Override
    protected void setupLanguage(Locale aLocale) {
        // Runs first so the common wizard strings are set before the page's own.
        super.setupLanguage(aLocale);
        ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(aLocale);
        // Each key is the prefix plus a suffix, for example
        // "CfgWizard.HyperflexClusterDetails.HostLabel"; changing getI11nPrefix changes every key
        // read here.
        theHostLabel = Utils.getResourceString(bundle, getI11nPrefix() + ".HostLabel");
        theHostValidation = Utils.getResourceString(bundle, getI11nPrefix() + ".HostValidationNote");
        theUserLabel = Utils.getResourceString(bundle, getI11nPrefix() + ".UserLabel");
        theUserValidation = Utils.getResourceString(bundle, getI11nPrefix() + ".UserValidationNote");
        thePassLabel = Utils.getResourceString(bundle, getI11nPrefix() + ".PassLabel");
        thePassValidation = Utils.getResourceString(bundle, getI11nPrefix() + ".PassValidationNote");
    }
}
