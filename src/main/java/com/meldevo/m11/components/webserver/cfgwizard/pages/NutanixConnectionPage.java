package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.util.NutanixHTMLHelper;
import com.meldevo.pcns.ServiceManager;

import java.util.Locale;

import lombok.NonNull;

/**
 * This page is for user to enter Nutanix CVM cluster info.
 * @see CfgWizardPage
 */
public class NutanixConnectionPage extends CfgWizardPage {

	public NutanixConnectionPage(@NonNull ServiceManager sm) {
		super(sm);
	}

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
		return services.getVirtualConfigurationManager().isNutanixAHV()? ApcHelp.CVM_CLUSTER_DETAILS_AHV: ApcHelp.CVM_CLUSTER_DETAILS_ESXI;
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
		
		NutanixHTMLHelper helper = new NutanixHTMLHelper(aCtx.getLocale(), services);
		// The true flag is handed through to the helper unchanged.
		cfgWizardForm.add(helper.createNutanixConnectionHTML(aCtx, true));
		// Add the default Nutanix usernames to the config file.
		services.getNutanixUtils().addDefaultNutanixUsernamesToConfig();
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
