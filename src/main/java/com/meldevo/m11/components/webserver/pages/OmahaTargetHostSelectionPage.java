/*
 * Renders the target host selection page on every toHTML call. Localized header text is loaded
 * first, then the section header gets a help topic chosen by the active virtualization platform. A
 * post form to kConfigureTargetHostSelection is filled with a host list container whose initial
 * wait markup comes from HostSelectionHTMLHelper. A Simplivity setup also adds its own connection
 * markup and a hidden marker division. Each call builds a new ApcPage, so only the header strings
 * persist between calls.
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
import com.meldevo.m11.components.webserver.util.SimplivityHTMLHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OmahaTargetHostSelectionPage implements HTML
{
	private static final Logger logger = LogManager.getLogger(OmahaTargetHostSelectionPage.class);
	
    private static final String kHeader = "TargetHostSelection.Header";

    private static final String kSubHeader = "TargetHostSelection.SubHeader";

    private String theHeaderText;

    private String theSubHeaderText;

	private ServiceManager services;

	public OmahaTargetHostSelectionPage(@NonNull ServiceManager sm)
	{
		this.services = sm;
	}

	@Override
	public StringBuilder toHTML( PageContext pageContext )
	{
		// Must run before the section header is built, because the header takes theHeaderText and
		// theSubHeaderText as they stand at that moment.
		setupLanguage( pageContext.getLocale() );
		ApcPage apcPage = new ApcPage(services);
		ApcSectionHeader sectionHeader = new ApcSectionHeader(theHeaderText, theSubHeaderText);
		// The checks run in this order and the first true one wins; a platform that reports none
		// of the three gets the general INTRODUCTION1 help topic.
		if(services.getVirtualConfigurationManager().isESXi())
			sectionHeader.setHelpId(ApcHelp.VMWARE_HOST_PROTECTION);
		else if(services.getVirtualConfigurationManager().isHyperV())
			sectionHeader.setHelpId(ApcHelp.SCVMM_HOST_PROTECTION);
		else if(services.getVirtualConfigurationManager().isNutanixAHV())
			sectionHeader.setHelpId(ApcHelp.HOST_PROTECTION_AHV);
		else
			sectionHeader.setHelpId(ApcHelp.INTRODUCTION1);

		apcPage.add(sectionHeader);

		Form form = new Form();
		form.setMethod("post");
		form.setId("targetHostMappingForm");
		form.setAction(OmahaServletPaths.kConfigureTargetHostSelection);
		apcPage.add(form);

		apcPage.addStyleSheet("jstree/themes/default/style.min.css");
		apcPage.addStyleSheet("styles/hostmap.css");

		apcPage.addScript("jstree/jstree.min.js");
		apcPage.addScript("scripts/content.js");
		apcPage.addScript("scripts/navigation.js");
		apcPage.addScript("scripts/inventory.js");
		apcPage.addScript("scripts/targethost.js");
		
		
       	Division divListsContainer = new Division();
       	divListsContainer.setId("hostListsContainer");
		
       	HostSelectionHTMLHelper hostSelectionHTMLHelper = new HostSelectionHTMLHelper(pageContext.getLocale(), true, false, services);
		hostSelectionHTMLHelper.createConnectionWaitHTML(divListsContainer);
        // Attaches this request's form token to the form that posts back to
        // kConfigureTargetHostSelection.
        pageContext.addFormToken(form);
		
		form.add(divListsContainer);
		
		Division divMainUI = new Division();
		divMainUI.setId("res");
		// String.valueOf(true) writes the literal text true into the data-ismainui attribute.
		divMainUI.setAttribute("data-ismainui", String.valueOf(true));
		divListsContainer.add(divMainUI);

		// This check is independent of the help topic chain above, so the Simplivity markup is
		// added whatever help topic was chosen.
		if(services.getVirtualConfigurationManager().isSimplivity())
		{
			form.add(new SimplivityHTMLHelper(pageContext.getLocale(), services).createSimplivityConnectionHTML(pageContext, false, true));
	        Division divisSimplivity = new Division();
	        divisSimplivity.setId("isSimplivity");
	        // The division is empty and hidden, and it is added only in this branch, so its
	        // presence in the page marks the Simplivity case.
	        divisSimplivity.setCssClass("hidden");
	        apcPage.add(divisSimplivity);
		}		
		return apcPage.toHTML(pageContext);
	}

	private void setupLanguage(Locale locale)
    {
		ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(locale);

        theHeaderText = Utils.getResourceString( bundle, kHeader );

        theSubHeaderText = Utils.getResourceString( bundle, kSubHeader );
    }

}
