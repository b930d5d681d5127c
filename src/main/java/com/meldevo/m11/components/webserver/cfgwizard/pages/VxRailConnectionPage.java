/*
 * Renders the VxRail cluster connection step. It registers form, validation, certificate
 * management and VxRail scripts and styles, adds the connection form built by VxRailHTMLHelper for
 * the request locale, and adds a certificate view dialog to the page.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.components.webserver.util.VxRailHTMLHelper;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.trustmanagement.CertificateHTMLHelper;

import lombok.NonNull;

/**
 * VxRailConnectionPage to take VxRail cluster connection details as input
 * from user.
 */
public class VxRailConnectionPage extends CfgWizardPage {

    /**
     * Lombok's NonNull inserts a null check, so passing a null ServiceManager throws
     * NullPointerException when the page is constructed.
     */
    public VxRailConnectionPage(@NonNull ServiceManager services) {
        super(services);
    }

    @Override
    protected String getI11nPrefix() {
        return "CfgWizard.VxRailClusterDetails";
    }

    @Override
    protected String getPageName() {
        return "VxRail Connection Page";
    }

    @Override
    protected Integer getHelpId() {
        return ApcHelp.CLUSTER_DETAILS_VXRAIL;
    }

    @Override
    protected void setupForm(Container container, PageContext ctx) {

        // Page info
        thePage.addStyleSheet("styles/form.css");
        thePage.addStyleSheet("styles/hostdetails.css");

        // Add CSS files for certificate management functionality
        thePage.addStyleSheet("styles/certmanagement.css");
        // The jstree theme pairs with jstree.min.js, which is added below.
        thePage.addStyleSheet("jstree/themes/default/style.min.css");

        thePage.addScript("scripts/jquery.validate.min.js");
        thePage.addScript("scripts/certmanagement.js");
        thePage.addScript("scripts/additional-methods.min.js");
        thePage.addScript("scripts/content.js");
        thePage.addScript("jstree/jstree.min.js");
        thePage.addScript("scripts/vxrailconfig.js");

        // Unlike the vCenter page, no session logout happens before the form is built.
        VxRailHTMLHelper view = new VxRailHTMLHelper(ctx.getLocale(), services);
        container.add(view.createVxRailConnectionHTML(ctx,true, false));

        // The dialog is built from the service's unverified certificate manager and utilities with
        // the locale's bundle, and sits on the page outside the form container.
        CertificateHTMLHelper certView = new CertificateHTMLHelper(
                services.getUnverifiedCertificateManager(), services.getCertificateUtils(), services.getDateTimeFormatUtils(),
                        Utils.getWebServerResourceBundle(ctx.getLocale()));
        thePage.add(certView.createCertViewDialog());
    }
}
