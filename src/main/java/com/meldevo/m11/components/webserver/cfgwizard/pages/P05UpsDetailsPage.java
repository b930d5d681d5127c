/*
 * Builds the wizard form for connecting to a UPS: a protocol select offering http and https, a
 * certificate checkbox, a port field and a multi-address IP field. setupLanguage fills every
 * label, note and validation string from the webserver resource bundle, and setupForm passes those
 * fields into the inputs. setupLanguage must therefore run before setupForm, or the inputs get
 * null text. The UPS configuration stored in the session decides how many IP addresses the field
 * offers, the minimum required, and which note and validation text apply.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.components.webserver.cfgwizard.html.WizardInput;
import com.meldevo.m11.components.webserver.cfgwizard.html.WizardInputCheckbox;
import com.meldevo.m11.components.webserver.cfgwizard.html.WizardInputMultipleIp;
import com.meldevo.m11.components.webserver.cfgwizard.html.WizardInputSelect;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.form.Input;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class P05UpsDetailsPage extends CfgWizardPage {
    @SuppressWarnings( { "unused", "hiding" })
    private static final Logger logger = Logger.getLogger(P05UpsDetailsPage.class);

    /**
     * Each k-constant is a key suffix appended to getI11nPrefix(), so ".UpsIpLabel" is looked up
     * as "CfgWizard.P05UpsDetailsPage.UpsIpLabel". The paired the-field holds the resulting text
     * and stays null until setupLanguage loads it.
     */
    private static final String kUpsIpLabel = ".UpsIpLabel";
    private String theUpsIpLabel;

    private static final String kUpsIpNoteSingle = ".UpsIpNoteSingle";
    private String theUpsIpNoteSingle;

    private static final String kUpsIpNoteMultiple = ".UpsIpNoteMultiple";
    private String theUpsIpNoteMultiple;

    private static final String kUpsIpNoteParallel = ".UpsIpNoteParallel";
    private String theUpsIpNoteParallel;

    /**
     * The three validation strings are passed to the IP input in the argument setupForm calls
     * upsIpRegexp, one per UPS configuration.
     */
    private static final String kUpsIpValidationSingle = ".UpsIpValidationNoteSingle";
    private String theUpsIpValidationSingle;

    private static final String kUpsIpValidationMultiple = ".UpsIpValidationNoteMultiple";
    private String theUpsIpValidationMultiple;

    private static final String kUpsIpValidationParallel = ".UpsIpValidationNoteParallel";
    private String theUpsIpValidationParallel;

    private static final String kPortLabel = ".PortLabel";
    private String thePortLabel;

    private static final String kPortNote = ".PortNote";
    private String thePortNote;

    private static final String kPortValidation = ".PortValidationNote";
    private String thePortValidation;

    private static final String kProtocolLabel = ".ProtocolLabel";
    private String theProtocolLabel;

    private static final String kProtocolNote = ".ProtocolNote";
    private String theProtocolNote;

    private static final String kProtocolValidation = ".ProtocolValidationNote";
    private String theProtocolValidation;

    private static final String kAcceptCertsLabel = ".AcceptCertsLabel";
    private String theAcceptCertsLabel;

    private static final String kAcceptCertsNote = ".AcceptCertsNote";
    private String theAcceptCertsNote;

    private static final String kAcceptCertsValidation = ".AcceptCertsValidationNote";
    private String theAcceptCertsValidation;

    public P05UpsDetailsPage(ServiceManager services) {
        super(services);
    }

    protected String getPageName() {
        return "UPS Details";
    }

    protected Integer getHelpId() {
        return ApcHelp.NETWORK_MANAGEMENT_CARD_CONNECTION;
    }

    /*
     * (non-Javadoc)
     * @see com.meldevo.m11.components.WebServer.CfgWizard.CfgWizardPage#getI11nPrefix()
     */
    protected String getI11nPrefix() {
        // Every key in setupLanguage starts with this prefix, so changing it changes all lookups
        // at once.
        return "CfgWizard.P05UpsDetailsPage";
    }

    /*
     * (non-Javadoc)
     * @see
     * com.meldevo.m11.components.WebServer.CfgWizard.CfgWizardPage#setupForm(com.meldevo.m11.components.WebServer.html.Container,
     * com.meldevo.m11.components.WebServer.html.PageContext)
     */
    protected void setupForm(Container parent, PageContext context) {
        // Each input is named by the string form of its Setting constant, followed by its label,
        // validation and note texts in that order.
        WizardInputSelect protocol = new WizardInputSelect(Setting.Protocol
                .toString(), theProtocolLabel, theProtocolValidation,
                theProtocolNote);
        protocol.addOption("http");
        protocol.addOption("https");
        parent.add(protocol);

        WizardInputCheckbox acceptCerts = new WizardInputCheckbox(
                Setting.AcceptCerts.toString(), theAcceptCertsLabel,
                theAcceptCertsValidation, theAcceptCertsNote);
        parent.add(acceptCerts);

        WizardInput port = new WizardInput(Setting.Port.toString(), thePortLabel,
                thePortValidation, thePortNote);
        parent.add(port);


        // setupForm expects the session to already hold this attribute. A null value would throw
        // at the toString call below.
        Object upsConfigObj = context.getSession().getAttribute(Setting.UpsConfig.toString());
        // The defaults describe a single UPS: one address slot, the single-UPS note and
        // validation, and a minimum count of "1".
        int upsCount = 1;
        String upsIpLabel = this.theUpsIpNoteSingle;
        String upsIpRegexp = theUpsIpValidationSingle;
        // This hidden input with id ipMinCount carries the minimum number of IP addresses into the
        // rendered page as a plain value.
        Input hiddenIpMinCount = new Input();
        hiddenIpMinCount.setType("hidden");
        hiddenIpMinCount.setId("ipMinCount");
        hiddenIpMinCount.setValue("1");

        String upsConfig = upsConfigObj.toString();
        // The configuration is compared as a string. "2" gives 3 slots with the multiple texts and
        // minimum 2. "3" gives 9 slots with the parallel texts and minimum 2. Any other value,
        // including "1", keeps the single defaults. At most one branch can match.
        if (upsConfig.equals(Integer.toString(2))) {
            upsCount = 3;
            upsIpLabel = theUpsIpNoteMultiple;
            upsIpRegexp = theUpsIpValidationMultiple;
            hiddenIpMinCount.setValue("2");
        }
        if (upsConfig.equals(Integer.toString(3))) {
            upsCount = 9;
            upsIpLabel = theUpsIpNoteParallel;
            upsIpRegexp = theUpsIpValidationParallel;
            hiddenIpMinCount.setValue("2");
        }
        // The hidden field is added after the branches so it carries the final minimum, and it is
        // placed ahead of the IP input.
        parent.add(hiddenIpMinCount);
        // The label is always theUpsIpLabel. The branch-chosen note, held in upsIpLabel, goes in
        // the note position, followed by the chosen validation text and the slot count.
        WizardInputMultipleIp upsIp = new WizardInputMultipleIp(Setting.UpsIp.toString(),
                theUpsIpLabel, upsIpRegexp, upsIpLabel, upsCount);
        parent.add(upsIp);
    }


    /*
     * (non-Javadoc)
     * @see com.meldevo.m11.components.WebServer.CfgWizard.CfgWizardPage#setupLanguage(java.util.Locale)
     */
    protected void setupLanguage(Locale locale) {
        // The superclass's language setup runs first, before this page loads its own strings.
        super.setupLanguage(locale);
        String theResourceFile = Utils.WEBSERVER_I18N_RESOURCE;
        // All lookups share one try block. The first missing key, or a missing bundle, throws
        // MissingResourceException and skips the remaining assignments. Those fields keep their
        // earlier values, which are null on a first call.
        try {
            ResourceBundle resourceBundle = ResourceBundle.getBundle(
                    theResourceFile, locale);

            theUpsIpLabel = resourceBundle.getString(getI11nPrefix()
                    + kUpsIpLabel);
            theUpsIpNoteSingle = resourceBundle.getString(getI11nPrefix()
                    + kUpsIpNoteSingle);
            theUpsIpNoteMultiple = resourceBundle.getString(getI11nPrefix()
                    + kUpsIpNoteMultiple);
            theUpsIpNoteParallel = resourceBundle.getString(getI11nPrefix()
                    + kUpsIpNoteParallel);
            theUpsIpValidationSingle = resourceBundle.getString(getI11nPrefix()
                    + kUpsIpValidationSingle);
            theUpsIpValidationMultiple = resourceBundle
                    .getString(getI11nPrefix() + kUpsIpValidationMultiple);
            theUpsIpValidationParallel = resourceBundle
                    .getString(getI11nPrefix() + kUpsIpValidationParallel);
            thePortLabel = resourceBundle.getString(getI11nPrefix()
                    + kPortLabel);
            thePortNote = resourceBundle.getString(getI11nPrefix() + kPortNote);
            thePortValidation = resourceBundle.getString(getI11nPrefix()
                    + kPortValidation);

            theProtocolLabel = resourceBundle.getString(getI11nPrefix()
                    + kProtocolLabel);
            theProtocolNote = resourceBundle.getString(getI11nPrefix()
                    + kProtocolNote);
            theProtocolValidation = resourceBundle.getString(getI11nPrefix()
                    + kProtocolValidation);

            theAcceptCertsLabel = resourceBundle.getString(getI11nPrefix()
                    + kAcceptCertsLabel);
            theAcceptCertsNote = resourceBundle.getString(getI11nPrefix()
                    + kAcceptCertsNote);
            theAcceptCertsValidation = resourceBundle.getString(getI11nPrefix()
                    + kAcceptCertsValidation);

        } catch (MissingResourceException mre) {
            // The failure is logged and not rethrown, so the page still renders with whatever
            // strings were loaded. The message names only the bundle; the attached exception
            // carries the details.
            logger.error("Http cannot load a needed resource called: "
                    + theResourceFile, mre);
        }
    }
}
