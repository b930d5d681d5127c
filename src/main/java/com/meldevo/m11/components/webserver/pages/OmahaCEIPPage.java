/*
 * Builds the CEIP settings page. toHTML loads localized strings, adds scripts and stylesheets, and
 * then setupEnableUpdates adds a section header and a form. The form posts to /ceip and holds a
 * message, a labelled checkbox set from the analytics service's CEIP state, and apply and reset
 * buttons. The finished page markup is wrapped between debug markers before it is returned.
 */
package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.form.Checkbox;
import com.meldevo.m11.components.webserver.html.form.Input;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The "page" responsible for displaying the contents of the CEIP page.
 * 
 */
public class OmahaCEIPPage implements HTML {
	//==================================
	// CONSTANTS
    private static final String SUBMIT = "submit";
    /**
     * Used as button names and id prefixes. RESET is also the input type of the reset button.
     */
    private static final String APPLY = "apply";
    private static final String RESET = "reset";

    private static final Logger logger = LogManager.getLogger(OmahaCEIPPage.class);
    
    /**
     * Every CEIP-specific bundle key shares this prefix, so kCEIPHeaderId resolves to
     * "CEIP.CEIPHeader".
     */
    private static final String kIdPrefix = "CEIP.";
    
    private static final String kCEIPHeaderId = kIdPrefix + "CEIPHeader";

    private static final String kCEIPMsg = kIdPrefix + "CEIPMessage";

    private static final String kEnableCEIPLabel = kIdPrefix + "EnableCEIPLabel";

    private static final String kApplyButton = "PCNS.ApplyButton";
    private static final String kResetButton = "PCNS.UndoButton";

    //==================================
    // INSTANCE VARIABLES
    
    private String theEnableUpdatesHeaderText;
    private String theEnableUpdatesSubHeaderText;
    private String theCEIPMsg;
    private String theEnableCEIPLabel;
    private String theApplyButtonText;
    private String theResetButtonText;

    private ServiceManager services;

	//==================================
	// CONSTANTS

    public static final String kCEIPForm = "CEIP";
    public static final String kUpdatesEnabled = "UpdatesEnabled";
    public static final String kUpdateTrapEnabled = "UpdateTrapEnabled";
    public static final String kUpdatesProxy = "UpdatesProxy";
    public static final String kUpdatesPort = "UpdatesPort";
    
	//==================================
	// CONSTRUCTOR
    
	public OmahaCEIPPage(@NonNull ServiceManager sm) {
		// Lombok's @NonNull throws NullPointerException for a null sm, so services is always set.
		services = sm;
	}
	
	//==================================
	// TO HTML
	
	@Override
	public StringBuilder toHTML(PageContext pc) {
		logger.debug("toHTML() - start");

		// Prepare the Page
		
		ApcPage page = new ApcPage(services);
		page.addScript("scripts/navigation.js");
        page.addStyleSheet("styles/form.css");  
		page.addStyleSheet("styles/ceip.css");
		
        Locale locale = pc.getLocale();
		// Must run before setupEnableUpdates, which reads the translated fields for the header,
		// message, label and buttons.
		setupLanguage(locale);

		setupEnableUpdates(page, pc);

		StringBuilder s = new StringBuilder();
		HTMLDebug.htmlComment(s,  "Begin OmahaCEIPPage");
		s.append(page.toHTML(pc));
		HTMLDebug.htmlComment(s,  "End OmahaCEIPPage");

		// Shrinks the builder's capacity to its current length before it is returned.
		s.trimToSize();
		return s;
	}

	private void setupEnableUpdates(ApcPage page, PageContext pc) {
		ApcSectionHeader updateHeader = new ApcSectionHeader(theEnableUpdatesHeaderText, theEnableUpdatesSubHeaderText);
		updateHeader.setHelpId(ApcHelp.CEIP);
		page.add(updateHeader);
        // The form is named CEIP and posts to /ceip. The inner division below also takes kCEIPForm
        // as its id.
        ApcForm updateForm = new ApcForm(kCEIPForm, "/ceip");
		updateForm.setId("ceipForm");
		Division dv = new Division();
		dv.setId(kCEIPForm);

		Division messageDiv = new Division();
		messageDiv.add(new Text(theCEIPMsg));
		dv.add(messageDiv);
		
		Division CEIPEnableDiv = new Division();
		CEIPEnableDiv.add(new Text(theEnableCEIPLabel));
		dv.add(CEIPEnableDiv);
		Checkbox cb = new Checkbox();
		cb.setId("CEIPEnabled");
		// The box is left unchecked only when the service reports exactly Boolean.FALSE. TRUE, or
		// any other result including null, leaves it checked.
		cb.setCheck(!Boolean.FALSE.equals(services.getAnalyticsService().isCEIPEnabled()));
		cb.setName("CEIPEnabled");

		dv.add(cb);
		
		updateForm.add(dv);
		
        // BOTTOM BUTTONS
        updateForm.add(createButtonDiv("CEIPSettings"));

        // The token is added to the form before the form is attached to the page, so it is part of
        // the form's posted fields.
        pc.addFormToken(updateForm);
		page.add(updateForm);
	}

    /**
     * Builds the same button row as the other settings pages. With "CEIPSettings", the ids become
     * applyCEIPSettings and resetCEIPSettings, and the submit button is named "apply".
     */
    private HTML createButtonDiv(String suffix) {
        Division buttondiv = new Division();
        buttondiv.setId("buttondiv");
        
        Input but = new Input();
        but.setName(APPLY);
        but.setValue(theApplyButtonText);
        but.setId(APPLY + suffix);
        but.setType(SUBMIT);
        but.setClassName("newbutton");
        buttondiv.add(but);

        but = new Input();
        but.setName(RESET + suffix);
        but.setValue(theResetButtonText);
        but.setId(RESET + suffix);
        but.setType(RESET);
        but.setClassName("newbutton");
        buttondiv.add(but);
        
        return buttondiv;
    }
	
	//==================================
	// UTILITY FUNCTIONS

	private void setupLanguage(Locale locale) {
		
        // Loads the locale's web server bundle and resolves the header, message, label and button
        // keys into fields.
        ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(locale);
		theEnableUpdatesHeaderText = Utils.getResourceString(bundle, kCEIPHeaderId);
		theCEIPMsg = Utils.getResourceString(bundle, kCEIPMsg);
		theEnableCEIPLabel = Utils.getResourceString(bundle, kEnableCEIPLabel);
        theApplyButtonText = Utils.getResourceString(bundle, kApplyButton);
        theResetButtonText = Utils.getResourceString(bundle, kResetButton);
        
	}
}
