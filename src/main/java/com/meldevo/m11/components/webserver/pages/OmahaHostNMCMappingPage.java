/*
 * Renders the host to network management card mapping page as a form shell. toHTML first loads
 * localized header text, then picks a help link from the hypervisor type, adds a form posting to
 * /hostnmcmapping, and attaches tree styles and scripts. Inside the form it emits only a
 * connection-wait block and an empty "res" container, then adds the form token.
 */
package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.form.Form;
import com.meldevo.m11.components.webserver.util.HostSelectionHTMLHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The user interface for the Host - Network Management Card Mapping page.
 */
public class OmahaHostNMCMappingPage implements HTML {
	
	private static final Logger logger = LogManager.getLogger(OmahaHostNMCMappingPage.class);

	private static final String kHeader = "HostNMCMapping.Header";
	private static final String kSubHeader = "HostNMCMapping.SubHeader";
	
	/**
	 * Set by setupLanguage on each toHTML call, so they hold the strings of the most recently
	 * rendered locale; the constructor leaves them null.
	 */
	private String theHeaderText;
	private String theSubHeaderText;
	private ServiceManager services;
	
	public OmahaHostNMCMappingPage(@NonNull ServiceManager sm) {
		services = sm;
	}
	
	@Override
	public StringBuilder toHTML(PageContext context) {
		// Must run before the section header is built, because the header reads the two text
		// fields.
		setupLanguage(context.getLocale());
		ApcPage page = new ApcPage(services);
		ApcSectionHeader hHead = new ApcSectionHeader(theHeaderText, theSubHeaderText);

		// Pick the help link matching the hypervisor type
		if(services.getVirtualConfigurationManager().isESXi()) {
			// Checks run ESXi, then Hyper-V, then Nutanix AHV; the first true test sets the help
			// id, and any other configuration falls back to the introduction help.
			hHead.setHelpId(ApcHelp.VMWARE_HOST_PROTECTION);
		}
		else if(services.getVirtualConfigurationManager().isHyperV()) {
			hHead.setHelpId(ApcHelp.SCVMM_HOST_PROTECTION);
		}
		else if(services.getVirtualConfigurationManager().isNutanixAHV()) {
			hHead.setHelpId(ApcHelp.HOST_PROTECTION_AHV);
		}
		else {
			//Default to main page
			hHead.setHelpId(ApcHelp.INTRODUCTION1);
		}

		page.add(hHead);
		
		Form form = new Form();
		form.setMethod("post");
		form.setId("HostNMCMappingForm");
		form.setAction("/hostnmcmapping");
		page.add(form);
		page.addStyleSheet("jstree/themes/default/style.min.css");
		page.addStyleSheet("styles/hostmap.css");
		page.addScript("jstree/jstree.min.js");
		page.addScript("scripts/navigation.js");
		page.addScript("scripts/inventory.js");
		page.addScript("scripts/hostnmc.js");
		
		Division mainDiv = new Division();
		mainDiv.setId("hostListsContainer");
		HostSelectionHTMLHelper hshHelper = new HostSelectionHTMLHelper(context.getLocale(), true, false, services);
		
		// Writes the wait markup into mainDiv before the result container is appended, so it comes
		// first in the output.
		hshHelper.createConnectionWaitHTML(mainDiv);
		
		form.add(mainDiv);
		
		Division resultContainer = new Division();
		resultContainer.setId("res");
		// Stored as the string "true".
		resultContainer.setAttribute("data-ismainui",String.valueOf(true));
		mainDiv.add(resultContainer);
		// Called after the form holds all its content and sits on the page.
		context.addFormToken(form);
		
		return page.toHTML(context);
	}
	
	
	//************************//
	//  LANGUAGE SETUP
	//************************//
		
	/**
	 * Set up the strings for labels etc.
	 * 
	 * @param locale The locale from the session
	 */
	private void setupLanguage(Locale locale) {
		ResourceBundleWrapper resources = Utils.getWebServerResourceBundle(locale);
		
		theHeaderText = Utils.getResourceString(resources, kHeader);
		theSubHeaderText = Utils.getResourceString(resources, kSubHeader);
	}
}
