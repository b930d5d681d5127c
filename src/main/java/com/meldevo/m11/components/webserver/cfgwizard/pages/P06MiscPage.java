/*
 * Builds the wizard page that offers a single choice of what to turn off: the UPS, the SOG, or
 * nothing. All three radio buttons share the group name "TurnOff", so only one can be selected.
 * The session attribute "hasSOG", together with Utils.isOutletGroupTurnOffSupported, decides
 * whether the SOG option appears at all. The session attribute "TurnOff" decides which button
 * starts checked. The option texts are static fields set by setupLanguage, so every instance
 * renders whichever locale was loaded last.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Pair;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcSection;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionLabel;
import com.meldevo.m11.components.webserver.html.form.RadioButton;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class P06MiscPage extends CfgWizardPage {
    private static final Logger logger = LogManager.getLogger(P06MiscPage.class);

    /**
     * This value is both the shared radio group name and the session attribute key that setupForm
     * reads the previous choice from.
     */
    public static String theTurnOffName = "TurnOff"; //$NON-NLS-1$

    /**
     * Static and filled only by setupLanguage, so it is null until that method has run at least
     * once.
     */
    public static String theTurnOffTheSOGText;

    public static String theTurnOffTheUPSText;

    public static String theTurnOffNoneText;

    /**
     * The submitted values of the three buttons. setupForm compares them case-insensitively
     * against the stored "TurnOff" attribute.
     */
    public static String theTurnOffTheUPSName = "TurnOffUPS"; //$NON-NLS-1$

    public static String theTurnOffTheSOGName = "TurnOffSOG"; //$NON-NLS-1$

    public static String theTurnOffNoneName = "TurnOffNone"; //$NON-NLS-1$

    // Localized strings
    private String kTurnOffTheSOGId = "Shutdown.TurnOffTheSOG"; //$NON-NLS-1$

    private String kTurnOffTheUPSId = "Shutdown.TurnOffTheUPS"; //$NON-NLS-1$

    private String kTurnOffNoneId = "Shutdown.TurnOffNone"; //$NON-NLS-1$

    /**
     * Constructor.
     * 
     * @param theServMgr
     */
    public P06MiscPage(final ServiceManager theServMgr) {
        super(theServMgr);
    }

    @Override
    protected String getPageName() {
        return "Misc";
    }

    @Override
    protected Integer getHelpId() {
        return ApcHelp.UPS_SHUTDOWN;
    }

    @Override
    protected String getI11nPrefix() {
        return "CfgWizard.P06MiscPage";
    }

    @Override
    protected void setupForm(final Container container, final PageContext context) {
        // The "fixPage" attribute is cleared from the session each time this form is built.
        context.getSession().removeAttribute("fixPage"); //$NON-NLS-1$

        final ApcSection theOptionSection = new ApcSection();

        // Each button is created with the same name, so the browser submits only the value of the
        // checked one.
        final RadioButton theTurnOffTheUPSInput = new RadioButton(P06MiscPage.theTurnOffName);
        theTurnOffTheUPSInput.setValue(P06MiscPage.theTurnOffTheUPSName);
        final ApcSectionLabel theTurnOffTheUPSLabel = new ApcSectionLabel(P06MiscPage.theTurnOffTheUPSText);

        final RadioButton theTurnOffTheSOGInput = new RadioButton(P06MiscPage.theTurnOffName);
        theTurnOffTheSOGInput.setValue(P06MiscPage.theTurnOffTheSOGName);
        final ApcSectionLabel theTurnOffTheSOGLabel = new ApcSectionLabel(P06MiscPage.theTurnOffTheSOGText);

        final RadioButton theTurnOffNoneInput = new RadioButton(P06MiscPage.theTurnOffName);
        theTurnOffNoneInput.setValue(P06MiscPage.theTurnOffNoneName);
        final ApcSectionLabel theTurnOffNoneLabel = new ApcSectionLabel(P06MiscPage.theTurnOffNoneText);

        final Object hasSOGObj = context.getSession().getAttribute("hasSOG"); //$NON-NLS-1$

        boolean sogExists = false;

        // Only the exact String "true" counts. A Boolean.TRUE or the string "TRUE" leaves
        // sogExists false, and the SOG option stays hidden.
        if (hasSOGObj instanceof String) {
            sogExists = ((String) hasSOGObj).equals("true"); //$NON-NLS-1$
        }

        // SOG turn off is offered only if a SOG exists and outlet group turn off is supported
        boolean showSurvivability = false;

        if (sogExists) {
            // The support check runs only when a SOG is reported, so it is skipped otherwise.
            showSurvivability = Utils.isOutletGroupTurnOffSupported(context);
        }

        // The choice is matched case-insensitively. For example, "turnoffups" checks the UPS
        // button. A String matching none of the three values, or a non-String object, leaves every
        // button unchecked.
        final Object turnOffObj = context.getSession().getAttribute(P06MiscPage.theTurnOffName);

        // If nothing is currently selected, default to None
        if (turnOffObj == null) {
            theTurnOffNoneInput.setCheck(true);
        } else if (turnOffObj instanceof String) {
            if (((String) turnOffObj).equalsIgnoreCase(P06MiscPage.theTurnOffTheUPSName)) {
                theTurnOffTheUPSInput.setCheck(true);
            } else if (((String) turnOffObj).equalsIgnoreCase(P06MiscPage.theTurnOffTheSOGName)) {
                if (showSurvivability) {
                    theTurnOffTheSOGInput.setCheck(true);
                } else {
                    // Default back to "None" if SOG turn off isn't offered
                    theTurnOffNoneInput.setCheck(true);
                }
            } else if (((String) turnOffObj).equalsIgnoreCase(P06MiscPage.theTurnOffNoneName)) {
                theTurnOffNoneInput.setCheck(true);
            }
        }

        // The buttons are added in the order None, then UPS, then SOG last, and only when it is
        // offered. The second argument of each add is null.
        theOptionSection.add(new Pair(theTurnOffNoneInput, theTurnOffNoneLabel), null);
        theOptionSection.add(new Pair(theTurnOffTheUPSInput, theTurnOffTheUPSLabel), null);

        // SOG turn off option only shown when it is offered
        if (showSurvivability) {
            theOptionSection.add(new Pair(theTurnOffTheSOGInput, theTurnOffTheSOGLabel), null);
        }

        container.add(theOptionSection);
        context.getSession();
        // The cancel button is disabled on this page.
        cancelBtn.setDisable(true);

        thePage.add(createWaitDialog());
    }

    @Override
    protected void setupLanguage(final Locale locale) {
        super.setupLanguage(locale);
        final ResourceBundleWrapper rb = Utils.getWebServerResourceBundle(locale);
        // These keys are used as written, without getI11nPrefix, so they come from the shared
        // "Shutdown." entries rather than page-specific ones.
        theTurnOffTheSOGText = Utils.getResourceString(rb, kTurnOffTheSOGId);
        theTurnOffTheUPSText = Utils.getResourceString(rb, kTurnOffTheUPSId);
        theTurnOffNoneText = Utils.getResourceString(rb, kTurnOffNoneId);
    }
}
