/*
 * Builds the last wizard page: a help-linked closing message, an update-check checkbox on
 * non-Japanese setups, and a hidden finish field. The previous and next buttons are disabled on
 * this page, and setupLanguage replaces the inherited cancel text with this page's finished
 * string. setupLanguage must run before setupForm, because setupForm calls replace on theMsg,
 * which is null until that method loads it.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.autoupdate.AutoUpdateComponent;
import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.cfgwizard.Setting;
import com.meldevo.m11.components.webserver.cfgwizard.html.WizardInputCheckbox;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.form.Input;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class P99FinalPage extends CfgWizardPage {
    private static final Logger logger = LogManager.getLogger(P99FinalPage.class);

    /**
     * This constant is the hidden field's name, id and value, so a submitted form carries
     * finish=finish.
     */
    public static final String PARAM_FINISH = "finish";

    private static final String kMsg = ".Message";

    private static final String kFinished = ".Finished";

    private static final String kEnableUpdatesLabel = ".EnableUpdatesLabel";
    private String theEnableUpdatesLabel;

    private static final String kEnableUpdatesNote = ".EnableUpdatesNote";
    private String theEnableUpdatesNote;

    private static final String kEnableUpdatesValidation = ".EnableUpdatesValidationNote";
    private String theEnableUpdatesValidation;

    private String theMsg;


    public P99FinalPage(ServiceManager theServices) {
        super(theServices);
    }

    @Override
    protected String getPageName() {
        return "Final";
    }

    @Override
    protected String getI11nPrefix() {
        return "CfgWizard.P99FinalPage";
    }

    @Override
    protected Integer getHelpId() {
        return ApcHelp.CONFIGURING_EVENTS_TO_TAKE_ACTIONS;
    }

    @Override
    protected void setupForm(Container theForm, PageContext context) {
        Division div;

        // Welcome message
        div = new Division();
        div.setId("Welcome_Msg");
        final String openHelpAction = ApcHelp.getOnClick(ApcHelp.CONFIGURING_EVENTS_TO_TAKE_ACTIONS);
        // Any "{01}" in the localized message is replaced with the onclick handler for the events
        // help topic, and the result is stored back into theMsg.
        theMsg = theMsg.replace("{01}", openHelpAction);
        div.add(new Text(theMsg));
        theForm.add(div);

        // The update-check checkbox is left out whenever AutoUpdateComponent.isJapanese returns
        // true.
        if ( !AutoUpdateComponent.isJapanese() ) {
            theForm.add(new WizardInputCheckbox(Setting.CheckUpdates.toString(), theEnableUpdatesLabel, theEnableUpdatesValidation, ""));
        }

        // Hidden field submitted with the finish request
        Input finish = new Input();
        finish.setName(PARAM_FINISH);
        finish.setId(PARAM_FINISH);
        finish.setType("hidden");
        finish.setValue(PARAM_FINISH);
        theForm.add(finish);

        // Both navigation buttons are disabled on this final page.
        prevBtn.setDisable(true);
        nextBtn.setDisable(true);

        thePage.add(createWaitDialog());
    }

    @Override
    protected void setupLanguage(Locale locale) {
        super.setupLanguage(locale);
        ResourceBundleWrapper res = Utils.getWebServerResourceBundle(locale);

        // The update-check strings are read under the "CfgWizard.P06MiscPage" prefix instead of
        // this page's own prefix, so both pages show the same wording.
        theEnableUpdatesLabel = Utils.getResourceString(res, "CfgWizard.P06MiscPage" + kEnableUpdatesLabel);
        theEnableUpdatesNote = Utils.getResourceString(res, "CfgWizard.P06MiscPage" + kEnableUpdatesNote);
        theEnableUpdatesValidation = Utils.getResourceString(res, "CfgWizard.P06MiscPage" + kEnableUpdatesValidation);
        theMsg = Utils.getResourceString(res, getI11nPrefix() + kMsg);
        // The inherited cancel text takes this page's finished string.
        theCancelText = Utils.getResourceString(res, getI11nPrefix() + kFinished);
    }
}
