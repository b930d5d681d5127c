/*
 * Builds the three wizard buttons of the UPS connect page and decides which of them are enabled
 * from the connect result. toHTML first loads the localized labels through setupLanguage. It then
 * reads the session flag "comm_finished", which AJAXSUpsConnectStatus writes, and keeps every
 * button disabled until that flag is true. Once the connect has finished, the connect log status
 * is reduced to one code, refined by the UPS configuration status on plain success, and that code
 * picks Next, Fix with 'next anyway', or Fix alone. It records "config_ups_comm_status", "fixPage"
 * and "hasSOG" in the session and writes the buttons through the page context.
 */
package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.form.ApplyButton;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.powersource.Communication;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;
import java.util.Map;

/**
 * Build the Next/Fix/Cancel buttons of the UPS connect page.
 * 
 */
public class AJAXConnectedButton implements HTML {
	
	/**
	 * Resource keys that setupLanguage resolves into the matching text fields on every toHTML
	 * call, so the labels follow the request locale.
	 */
	private static final String kNextAnywayTextId = "CfgWizard.P08ConnectPage.NextAnywayButton";
	private String theNextAnywayText;
	
	private static final String kFixTextId = "CfgWizard.P08ConnectPage.FixButton";
	private String theFixText;
	
	private static final String kNextTextId = "CfgWizard.Next";
	private String theNextText;
	
	private static final String kCancelTextId = "CfgWizard.Cancel";
	private String theCancelText;

	ResourceBundleWrapper bundle = null;

    /**
     * Generate the HTML.
     */
    @Override
    public StringBuilder toHTML(PageContext pageContext) {
    	setupLanguage(pageContext.getLocale());
    	StringBuilder html = new StringBuilder();

        HTMLDebug.htmlComment(html, "Begin " + getClass());
        // The variable names do not match the labels: apply carries the Cancel text, next the Fix
        // text and test the Next text, as set below.
        ApplyButton apply = new ApplyButton("cancel");
        ApplyButton next = new ApplyButton("previous");
        ApplyButton test = new ApplyButton("next");  
        
        apply.addClass("wizardButton");
        next.addClass("wizardButton");
        test.addClass("wizardButton");
        
        apply.setValue(theCancelText);
        next.setValue(theFixText);
        test.setValue(theNextText);
        
        // Reset to false on each render and set true only when this render finds the connect
        // finished.
        pageContext.getSession().setAttribute("config_ups_comm_status",false);
        // --------------------------------------------------------------------
        // The buttons stay disabled until the connect has finished
        //
		Boolean comm_finished = false;
		Object attr = null;
		// A missing or non-Boolean attribute, or a failing session read, leaves the flag false.
		try {
			attr = pageContext.getSession().getAttribute("comm_finished");
			if (attr instanceof Boolean)
				comm_finished = (Boolean) attr;
		} catch (Exception e) {
			comm_finished = false;
		} finally {
			if (comm_finished == null)
				comm_finished = false;
		}
		
		if (comm_finished) {
			// Check to see if we need to allow 'next anyway'
			pageContext.getSession().setAttribute("config_ups_comm_status",true);
			// The log status is either an Integer or a Map of codes. A null counts as 0, which
			// keeps all buttons disabled.
			Object result = pageContext.get(Communication.CommunicationConnectLogStatus.getObjectId());
			if (result == null)
				result = 0;
			Integer upsStatus = 0;
			if (result instanceof Integer)
				upsStatus = (Integer) result;
			else {
				// For a Map, a 3 or 4 anywhere wins and becomes 4, then a 10, and otherwise the
				// "combo" entry decides. For example {a=1, b=3, combo=1} gives 4, so Fix leads to
				// certificate management.
				Map<Object, Object> items = (Map) result;
				if (items.containsValue(3) || items.containsValue(4))
					upsStatus = 4;
				else if (items.containsValue(10))
					upsStatus = 10;
				else
					upsStatus = (Integer) items.get("combo");
			}
			if (upsStatus == null)
				upsStatus = 0;
			if (upsStatus.intValue() == 0) {
				next.setDisable(true);				
				test.setDisable(true);
				apply.setDisable(true);
			} else if (upsStatus.intValue() == 1) {
				// A success of 1 is refined by the configuration status. A missing or non-Integer
				// value counts as 101, which enables Next and disables Fix.
				Object result2 = pageContext.get(Communication.UPSConfigurationStatus.getObjectId());
				Integer upsStatus2 = 101;
				if (result2 instanceof Integer) {
					upsStatus2 = (Integer) result2;
				}
				switch (upsStatus2) {
				case 101:
					// Disable the Fix button
					next.setDisable(true);	
					// Enable the Next button
					test.setDisable(false);
					break;
				// Any other configuration status replaces the code. For example, 1 with 104
				// becomes 104 and falls into the error branch below with Next and Cancel disabled.
				default:
					upsStatus = upsStatus2;
				}
			}
			if ((upsStatus.intValue() != 1) && (upsStatus.intValue() != 0)) {
				// This is an error condition.
				// Enable the Fix button and remember the page it leads to.
				// Either disable Next and Cancel, or offer 'next anyway'.
				
				String fixPage = "/UpsGroups";
				// Codes not listed in the switch, such as 8, keep these defaults: Fix goes to
				// /UpsGroups and 'next anyway' is offered.
				boolean disableButtons = false;
				switch (upsStatus) {
				case 2:
					disableButtons = false;
					fixPage = "/UpsGroups";
					break;
				case 5:
					disableButtons = false;
					fixPage = "/UpsGroups";
					break;
				case 6:
					disableButtons = false;
					fixPage = "/CfgLogin";
					break;
				case 7:
					disableButtons = false;
					fixPage = "/UpsGroups";
					break;
				case 3:
				case 4:
					disableButtons = true;
					fixPage = "/CertificateManagement";
					break;
				case 102: // Mixed model
					disableButtons = true;
					fixPage = "/UpsGroups";
					break;
				case 10:  // VxRail VM shutdown support missing
					disableButtons = true;
					fixPage = "/UpsGroups";
					break;
				case 103: // Not Multiple Configuration
					disableButtons = false;
					fixPage = "/UPSLayout";
					break;
				case 104: // Not Parallel Configuration
					disableButtons = true;
					fixPage = "/UPSLayout";
					break;
				case 106: // Unit Count Wrong Configuration
					disableButtons = false;
					fixPage = "/UpsGroups";
					break;
				case 107: // Not Same Cluster Configuration
					disableButtons = false;
					fixPage = "/UpsGroups";
					break;
				case 108: // Not Single Configuration
					disableButtons = true;
					fixPage = "/UPSLayout";
					break;
				}
				// Set the Session Attribute
				pageContext.getSession().setAttribute("fixPage", fixPage);

				// Fix is enabled for every error code. disableButtons decides whether Next is
				// disabled along with Cancel or kept enabled and relabelled 'next anyway'.
				next.setDisable(false);
				if (disableButtons) {
					test.setDisable(true);
					apply.setDisable(true);
				} else
				{
					test.setDisable(false);
					test.setValue(theNextAnywayText);
				}
			}
		} else {
			// Keep buttons disabled
			next.setDisable(true);
			test.setDisable(true);
			apply.setDisable(true);
		}
		// --------------------------------------------------------------------

		
		
		// Make sure the Session Variable is set
		if (CfgWizardPage.hasSOGs(pageContext))
			pageContext.getSession().setAttribute("hasSOG", "true");
		else
			pageContext.getSession().removeAttribute("hasSOG");

        // Cancel is always disabled here
		apply.setDisable(true);
        // Written in Next, Fix, Cancel order. The returned builder holds only the debug comments
        // around them.
        pageContext.writeHTML(test);
        pageContext.writeHTML(next);
        pageContext.writeHTML(apply);
         
        HTMLDebug.htmlComment(html, "End " + getClass());
        html.trimToSize();
        return html;
    }
    
	/**
	 * Reloads the bundle and all four labels for the given locale. Because toHTML calls it first,
	 * any label set before toHTML is overwritten.
	 */
	public void setupLanguage(Locale locale) {
		bundle = Utils.getWebServerResourceBundle(locale);

        theNextAnywayText = Utils.getResourceString(bundle, kNextAnywayTextId);
        theFixText = Utils.getResourceString(bundle, kFixTextId);
        theNextText = Utils.getResourceString(bundle, kNextTextId);
        theCancelText = Utils.getResourceString(bundle, kCancelTextId);
	}
    
}
