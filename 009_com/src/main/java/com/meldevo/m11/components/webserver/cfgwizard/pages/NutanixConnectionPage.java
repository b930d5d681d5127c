package com.meldevo.m11.components.WebServer.CfgWizard.pages;

import com.meldevo.m11.components.WebServer.CfgWizard.CfgWizardPage;
import com.meldevo.m11.components.WebServer.html.Container;
import com.meldevo.m11.components.WebServer.html.PageContext;
import com.meldevo.m11.components.WebServer.html.apc.ApcHelp;
import com.meldevo.m11.components.WebServer.util.NutanixHTMLHelper;
import com.meldevo.m11.components.WebServer.util.virtualization.Nutanix.NutanixUtils;
import com.meldevo.m11.components.WebServer.util.virtualization.VirtualizationUtils;

import java.util.Locale;

/**
 * This page is for user to enter Nutanix CVM cluster info.
 * @see CfgWizardPage
 */
public class NutanixConnectionPage extends CfgWizardPage {

	/** Returns the i18n prefix for the page to load the language specific labels */
	protected String getI11nPrefix(){
		return "CfgWizard.NutanixClusterDetails";
	}
		
	/** Returns the page name for the wizard page */
	protected String getPageName(){
		return "Nutanix Connection Page";
	}
	
	/** Returns the ID of the help topic for this page. */
	protected Integer getHelpId() {
		// AHV hosts get the AHV topic; every other platform gets the ESXi one.
		return VirtualizationUtils.isNutanixAHV()? ApcHelp.CVM_Cluster_Details_AHV: ApcHelp.CVM_Cluster_Details_ESXI;
	}
	
	/** 
	 * Sets up the form for the config wizard page. This automatically adds the
	 * form to the given config wizard form parameter.
	 * 
	 * @param cfgWizardForm {@link Container} the body to add the form to.
	 */
	protected void setupForm(Container cfgWizardForm, PageContext aCtx){
		
		thePage.addStyleSheet("styles/form.css");
		thePage.addStyleSheet("styles/hostdetails.css");
		
		thePage.addScript("scripts/jquery.validate.min.js");
		thePage.addScript("scripts/nutanixconfig.js");
		
		NutanixHTMLHelper helper = new NutanixHTMLHelper(aCtx.getLocale());
		// The true flag is handed through to the helper unchanged.
		cfgWizardForm.add(helper.createNutanixConnectionHTML(aCtx, true));
		// Add the default Nutanix usernames to the config file.
		NutanixUtils.addDefaultNutanixUsernamesToConfig();
	}
			
	/**
	 * Sets the page's language labels.
	 * @param aLocale The locale object for the language.
	 * 		
	 */
	protected void setupLanguage(Locale aLocale){
		super.setupLanguage(aLocale);
	}
}
