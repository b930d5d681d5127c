/*
 * Builds the first wizard page and prepares the session that later pages read. setupForm picks the
 * welcome text by whether the application was already initialised, adds a noscript warning and an
 * initially invisible cookie warning, loads stored settings into the session, then blanks the
 * password and masks the auth phrase. The previous button is disabled here, and setupLanguage must
 * have filled the text fields before setupForm uses them.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.SessionManager;
import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.HTMLTagWithClassStyle;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.NoScript;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class P01WelcomePage extends CfgWizardPage {
    private static final Logger logger = LogManager.getLogger(P01WelcomePage.class);
    
    // Constants
    private static final String kFirstMsg = ".FirstTimeMessage";
    private static final String kMsg = ".Message";
    /**
     * Unlike the suffix constants above, these two are complete keys, so setupLanguage looks them
     * up without the page prefix.
     */
    private static final String kNoJsId = "Login.NoJavaScript";
    private static final String kNoCookiesId = "Login.NoCookies";

    // i11n
    private String theFirstMsg, theMsg, theNoJsText, theNoCookiesText;
    // Initialization
    private boolean isInit;

    /**
     * appInitialised is fixed for the page's life and only chooses between the two welcome texts.
     */
    public P01WelcomePage(boolean appInitialised, @NonNull ServiceManager sm) {
        super(sm);
        isInit = appInitialised;
    }

    @Override
    protected String getPageName() {
        return "Welcome";
    }

    @Override
    protected String getI11nPrefix() {
        return "CfgWizard.P01WelcomePage";
    }

    @Override
    protected Integer getHelpId() {
        return ApcHelp.INTRODUCTION1;
    }

    @Override
    protected void setupForm(Container cfgWizardForm, PageContext aCtx) {
        // Add the division and welcome text
        Division div = new Division();
        div.setId("Welcome_Msg");

        // Add different text if UPSCS is yet to be initialised
        if (isInit) {
            // UPSCS is already initialised
            div.add(new Text(theMsg));
        } else {
            // UPSCS is not yet initialised
            div.add(new Text(theFirstMsg));
        }

        // Warn if javascript is disabled
        NoScript jsWarn = new NoScript();
        // The warning sits inside a noscript element, so browsers show it only when scripting is
        // off.
        HTMLTagWithClassStyle jsdiv = new HTMLTagWithClassStyle();
        jsdiv.setTag("div");
        jsdiv.setCssClass("noscript-message");
        jsdiv.add(new Text(theNoJsText));
        jsWarn.add(jsdiv);
        div.add(jsWarn);
        
        // Warn if cookies are disabled
        HTMLTagWithClassStyle cookiesdiv = new HTMLTagWithClassStyle();
        cookiesdiv.setTag("div");
        cookiesdiv.setCssClass("noscript-message");
        cookiesdiv.setId("noCookies");
        // This warning starts invisible through inline style and carries the id noCookies, so it
        // appears only if client-side code changes that style.
        cookiesdiv.setStyle("visibility: hidden;");        
        cookiesdiv.add(new Text(theNoCookiesText));        
        div.add(cookiesdiv);

        cfgWizardForm.add(div);

        // Setup the session
        new SessionManager(services).loadSettings(aCtx);
        // These writes come after loadSettings so they take precedence over anything it stored
        // under the same keys: the password becomes empty and the auth phrase becomes the asterisk
        // placeholder.
        aCtx.getSession().setAttribute(Setting.Pass.toString(), "");
        aCtx.getSession().setAttribute(Setting.AuthPhrase.toString(),  LoginPage.theHiddenPhrase);

        // Disable the prev button
        prevBtn.setDisable(true);

        // Add the wait dialog graphics
        thePage.add(createWaitDialog());
    }

    @Override
    protected void setupLanguage(Locale aLocale) {
        // Setup the common i11n strings
        super.setupLanguage(aLocale);

        // Setup page specific strings
        ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(aLocale);

        // Initialise display values
        theFirstMsg = Utils.getResourceString(bundle, this.getI11nPrefix() + kFirstMsg);
        theMsg = Utils.getResourceString(bundle, this.getI11nPrefix() + kMsg);
        // The no-JavaScript and no-cookies texts come from shared Login keys, not from this page's
        // prefix.
        theNoJsText = Utils.getResourceString(bundle, kNoJsId);
        theNoCookiesText = Utils.getResourceString(bundle, kNoCookiesId);        
    }
}
