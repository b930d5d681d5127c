/*
 * Builds the wizard page that collects the login user name, password and auth phrase.
 * setupLanguage reads every display and validation string from the web-server resource bundle into
 * instance fields, and setupForm then turns those fields into three inputs, a wait dialog and a
 * hidden block of message spans for the page script. The fields are assigned only in
 * setupLanguage, so they stay null until it has run. theHiddenPhrase is shared with
 * P01WelcomePage, which seeds the session's auth phrase with it.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.components.webserver.cfgwizard.html.WizardInput;
import com.meldevo.m11.components.webserver.cfgwizard.html.WizardInputPass;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LoginPage extends CfgWizardPage {
    private static final Logger logger = LogManager.getLogger(LoginPage.class);

    // Constants
    private static final String kUserLabel = ".UserLabel";
    /**
     * Each k-constant is a key suffix joined to getI11nPrefix, so kUserLabel is looked up as
     * CfgWizard.P02LoginPage.UserLabel; the field after it holds the localized result.
     */
    private String theUserLabel;
    private static final String kUserNote = ".UserNote";
    private String theUserNote;
    private static final String kUserValidation = ".UserValidationNote";
    private String theUserValidation;
    private static final String kUserLengthValidation = ".UserLengthValidation";
    /**
     * The user length message is not given to the user input; it reaches the page only as the
     * resUsernameValidation span built in createResources.
     */
    private String theUserLengthValidation;

    private static final String kPassLabel = ".PassLabel";
    private String thePassLabel;
    private static final String kPassNote = ".PassNote";
    private String thePassNote;
    private static final String kPassValidation = ".PassValidationNote";
    private String thePassValidation;

    private static final String kAuthPhraseLabel = ".AuthPhraseLabel";
    private String theAuthPhraseLabel;
    private static final String kAuthPhraseNote = ".AuthPhraseNote";
    private String theAuthPhraseNote;
    private static final String kAuthPhraseValidation = ".AuthPhraseValidationNote";
    private String theAuthPhraseValidation;

    public static String DEFAULT_MD5_PHRASE = "admin user phrase";
    /**
     * Masked value that P01WelcomePage writes into the session under the auth phrase setting,
     * replacing whatever settings loading stored there.
     */
    public static String theHiddenPhrase = "***************";

    private static final String kUnsupportedCharacter = ".UnsupportedCharacter";
    /**
     * From here on, each message field is read only by createResources, which exposes it as span
     * text rather than as an input's validation note.
     */
    private String theUnsupportedCharacter;

    private static final String kRequiredField = ".RequiredField";
    private String theRequiredField;

    private static final String kRangeValidation = ".RangeValidation";
    private String theRangeValidation;
    
    private static final String kMaxLengthValidation = ".MaxLengthValidation";
    private String theMaxLengthValidation;
    
    private static final String kAuthPhraseRangeValidation = ".AuthPhraseRangeValidation";
    private String theAuthPhraseRangeValidation;
    
    private static final String kAuthPhraseFormatValidation = ".AuthPhraseFormatValidation";
    private String theAuthPhraseFormatValidation;
    
    public LoginPage(@NonNull ServiceManager sm) {
        super(sm);
    }

    @Override
    protected String getPageName() {
        return "Set Login";
    }

    @Override
    protected Integer getHelpId() {
        return ApcHelp.COMMUNICATIONS_SETTINGS_SECURITY;
    }

    @Override
    protected String getI11nPrefix() {
        // Prefix for every page-specific key; changing it moves all lookups in setupLanguage to
        // other bundle entries.
        return "CfgWizard.P02LoginPage";
    }

    @Override
    protected void setupForm(Container cfgWizardForm, PageContext aCtx) {

        // Add a user name input form
        cfgWizardForm.add(new WizardInput(Setting.User.toString(), theUserLabel, theUserValidation, theUserNote));

        // Add a password input
        cfgWizardForm.add(new WizardInputPass(Setting.Pass.toString(), thePassLabel, thePassValidation, thePassNote));

        // Add an auth phrase input
        cfgWizardForm.add(new WizardInput(Setting.AuthPhrase.toString(), theAuthPhraseLabel, theAuthPhraseValidation,
                theAuthPhraseNote));

        // Add some wait dialog text
        thePage.add(createWaitDialog());

        // Add invisible very-long strings to allow for i11n translation in the
        // javascript
        thePage.add(createResources());
    }

    @Override
    protected void setupLanguage(Locale aLocale) {
        // Setup the common i11n strings
        super.setupLanguage(aLocale);

        // One bundle for the locale serves every lookup below, after the base class has set its
        // common strings.
        ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(aLocale);

        // Initialise display values
        theUserLabel = Utils.getResourceString(bundle, this.getI11nPrefix() + kUserLabel);
        theUserNote = Utils.getResourceString(bundle, this.getI11nPrefix() + kUserNote);
        theUserValidation = Utils.getResourceString(bundle, this.getI11nPrefix() + kUserValidation);
        thePassLabel = Utils.getResourceString(bundle, this.getI11nPrefix() + kPassLabel);
        thePassNote = Utils.getResourceString(bundle, this.getI11nPrefix() + kPassNote);
        thePassValidation = Utils.getResourceString(bundle, this.getI11nPrefix() + kPassValidation);
        theAuthPhraseLabel = Utils.getResourceString(bundle, this.getI11nPrefix() + kAuthPhraseLabel);
        theAuthPhraseNote = Utils.getResourceString(bundle, this.getI11nPrefix() + kAuthPhraseNote);
        theAuthPhraseValidation = Utils.getResourceString(bundle, this.getI11nPrefix() + kAuthPhraseValidation);
        theUserLengthValidation = Utils.getResourceString(bundle, this.getI11nPrefix() + kUserLengthValidation);
        theUnsupportedCharacter = Utils.getResourceString(bundle, this.getI11nPrefix() + kUnsupportedCharacter);
        theRequiredField = Utils.getResourceString(bundle, this.getI11nPrefix() + kRequiredField);
        theRangeValidation = Utils.getResourceString(bundle, this.getI11nPrefix() + kRangeValidation);
        theMaxLengthValidation = Utils.getResourceString(bundle, this.getI11nPrefix() + kMaxLengthValidation);
        theAuthPhraseRangeValidation = Utils.getResourceString(bundle, this.getI11nPrefix() + kAuthPhraseRangeValidation);
        theAuthPhraseFormatValidation = Utils.getResourceString(bundle, this.getI11nPrefix() + kAuthPhraseFormatValidation);
    }

    // Invisible very-long strings to allow for i11n translation in the
    // javascript
    private Division createResources() {
        // Create the resources:
        Division resources = new Division();
        // The id jsres is also given by P04UpsLayoutPage to its script resource division; the
        // hidden class marks this block as not meant for direct display.
        resources.setId("jsres");
        resources.setCssClass("hidden");
       
        // Add the strings used for form validation purposes
        resources.add(addResource("resUsernameValidation", theUserLengthValidation));

        // Required information messages
        resources.add(addResource("resUnsupportedCharacter", theUnsupportedCharacter));
        resources.add(addResource("resRequiredField", theRequiredField));
        resources.add(addResource("resRangeValidation", theRangeValidation));
        resources.add(addResource("resMaxLengthValidation", theMaxLengthValidation));
        resources.add(addResource("resAuthPhraseRangeValidation", theAuthPhraseRangeValidation));
        // Note the pairing: span resAuthPhraseValidation carries the format message
        // theAuthPhraseFormatValidation, not theAuthPhraseValidation, which serves as the auth
        // phrase input's own validation note.
        resources.add(addResource("resAuthPhraseValidation", theAuthPhraseFormatValidation));

        return resources;
    }

    /**
     * Despite its name this only builds a span with the given id around the text; the caller adds
     * it to the division.
     */
    private Span addResource(String id, String text) {
        Span resource = new Span();
        resource.setId(id);
        resource.add(new Text(text));
        return resource;
    }
}
