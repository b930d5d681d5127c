/*
 * Wizard page that collects SimpliVity connection details. setupForm registers the form and
 * host-detail stylesheets, the jQuery validation plugin and the SimpliVity script on the page. It
 * then inserts the connection markup that SimplivityHTMLHelper builds for the request's locale.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.util.SimplivityHTMLHelper;
import com.meldevo.pcns.ServiceManager;

import lombok.NonNull;

/**
 * SimplivityConnectionPage is a wizard page which takes input from user for connecting to SimpliVity
 */
public class SimplivityConnectionPage extends CfgWizardPage {

    /**
     * Default constructor
     *
     * @param services         ServiceManager
     * @throws IllegalArgumentException
     *             when the services parameter is null.
     */
    public SimplivityConnectionPage(@NonNull ServiceManager services) {
        super(services);
    }

    @Override
    protected String getI11nPrefix() {
        return "CfgWizard.SimplivityClusterDetails";
    }

    @Override
    protected String getPageName() {
        return "Simplivity Connection Page";
    }


    @Override
    protected Integer getHelpId() {
        return ApcHelp.CLUSTER_DETAILS_SIMPLIVITY;
    }

    @Override
    protected void setupForm(Container theForm, PageContext pageContext) {
        // Include stylesheets and scripts
        thePage.addStyleSheet("styles/form.css");
        thePage.addStyleSheet("styles/hostdetails.css");
        thePage.addScript("scripts/jquery.validate.min.js");
        thePage.addScript("scripts/simplivityconfig.js");
        // A new helper is created for each render, using the request locale and the page's shared
        // services.
        SimplivityHTMLHelper htmlHelper = new SimplivityHTMLHelper(pageContext.getLocale(), services);
        // The helper's two boolean flags are passed as true and false. The markup it returns is
        // the only content this page adds to the form.
        theForm.add(
            htmlHelper.createSimplivityConnectionHTML(pageContext, true, false));
    }

}
