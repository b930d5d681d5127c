/*
 * Builds the wizard page shown while settings are applied and the UPS connection is made.
 * setupForm resets several shared values first: it removes the group connect status from the
 * session, sets applySettingsDone to FALSE, and puts 1 in the page context under the connection
 * log object id. Only after that does it submit a DisplayOutletsRunnable to the thread service, so
 * the task runs in the background and setupForm does not wait for it. The page gets the AJAX
 * updater script, the connection log stylesheet, and an onload call to AJAXInitConnectUps(). Its
 * body holds a hidden error message, an empty "ApplyStatus" division and a log section with show
 * and hide buttons.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.tasks.DisplayOutletsRunnable;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.HTMLdiv;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.html.form.Button;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.powersource.Communication;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class P08ConnectPage extends CfgWizardPage {
    private static final Logger logger = LogManager.getLogger(P08ConnectPage.class);

    private static final String kShowLogId = ".showLog";

    private static final String kHideLogId = ".hideLog";

    private static final String kNMCErrorId = ".NMCError";

    private String theShowLogText;

    private String theHideLogText;

    private String theErrorText;

    /**
     * Constructor.
     * 
     * @param theServMgr
     */
    public P08ConnectPage(final ServiceManager theServMgr) {
        super(theServMgr);
    }

    @Override
    protected String getPageName() {
        return "P08ConnectPage";
    }

    @Override
    protected String getI11nPrefix() {
        return "CfgWizard.P08ConnectPage";
    }

    @Override
    protected Integer getHelpId() {
        return ApcHelp.NETWORK_MANAGEMENT_CARD_TROUBLESHOOTING;
    }

    @Override
    protected void setupForm(final Container container, final PageContext context) {
        thePage.addScript("scripts/ajaxupdater.js");
        thePage.addStyleSheet("styles/connectionlog.css");
        thePage.addOnLoad("AJAXInitConnectUps()");
        // The error text starts hidden through the "hidden" CSS class and can be found by the ID
        // "resErrorMessage". The text comes from the ".NMCError" key.
        final Span errorText = new Span(theErrorText);
        errorText.setCssClass("hidden");
        errorText.setId("resErrorMessage");
        container.add(errorText);
        // All three resets happen before the runnable is submitted, so the background task is
        // started only once this state is in place.
        context.getSession().removeAttribute(AJAXSUpsGroupConnectStatus.NMC_REGISTER_GROUPS);
        context.set(Communication.CommunicationConnectLog.getObjectId(), Integer.valueOf(1));
        context.getSession().setAttribute("applySettingsDone", Boolean.FALSE);

        final DisplayOutletsRunnable theDisplayOutletsRunnable = new DisplayOutletsRunnable(context, services);
        // submit hands the task to the thread service and returns immediately. The rest of the
        // page is built while the task may still be running.
        services.getThreadService().submit(theDisplayOutletsRunnable);

        // Write out a div which will contain the
        // results of the apply
        container.add(new HTMLdiv("ApplyStatus"));
        container.add(createLogSection());

        thePage.add(createWaitDialog());
    }

    /**
     * Creates the UI components that will be used for displaying the connection log.
     * 
     * @return the division holding the connection log components
     */
    private Division createLogSection() {
        // Builds logContainer, which holds toggleLogDiv (with one division for the show button and
        // one for the hide button) and then the initially empty connectionLogDiv. Both buttons are
        // always created.
        final Division logContainer = new Division();
        logContainer.setId("logContainer");
        // Create the div that will contain the options for showing/hiding the connection log
        final Division toggleLogDiv = new Division();
        // The ID is set exactly as "toogleLogDiv", and anything that selects this division must
        // use that spelling.
        toggleLogDiv.setId("toogleLogDiv");

        // Create the buttons to show/hide the connection log
        final Division showLogDiv = new Division();
        final Button showLogButton = new Button();
        showLogButton.setId("showLog");
        // The button labels come from setupLanguage. They are null if it has not run before this
        // method.
        showLogButton.setValue(theShowLogText);
        showLogDiv.add(showLogButton);

        final Division hideLogDiv = new Division();
        final Button hideLogButton = new Button();
        hideLogButton.setId("hideLog");
        hideLogButton.setValue(theHideLogText);
        hideLogDiv.add(hideLogButton);

        toggleLogDiv.add(showLogDiv);
        toggleLogDiv.add(hideLogDiv);
        logContainer.add(toggleLogDiv);

        // Create the div that will contain the connection log text
        final Division connectionLogDiv = new Division();
        connectionLogDiv.setId("connectionLogDiv");
        logContainer.add(connectionLogDiv);

        return logContainer;
    }

    @Override
    protected void setupLanguage(final Locale locale) {
        super.setupLanguage(locale);
        final ResourceBundleWrapper rb = Utils.getWebServerResourceBundle(locale);
        theShowLogText = Utils.getResourceString(rb, getI11nPrefix() + kShowLogId);
        theHideLogText = Utils.getResourceString(rb, getI11nPrefix() + kHideLogId);
        // Keys are built as prefix plus suffix, for example "CfgWizard.P08ConnectPage.NMCError".
        theErrorText = Utils.getResourceString(rb, getI11nPrefix() + kNMCErrorId);
    }
}
