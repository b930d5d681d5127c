package com.meldevo.m11.components.webserver.cfgwizard.pages;

import com.meldevo.m11.components.webserver.cfgwizard.CfgWizardPage;
import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.util.FormHelper;
import com.meldevo.m11.components.webserver.util.HyperVHTMLHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * HyperVServerDetailsPage is for user to collect SCVMM server's credentials and server location.
 * 
 */
public class HyperVServerDetailsPage extends CfgWizardPage {
	
	/** Logger */
	private static final Logger logger = LogManager.getLogger(HyperVServerDetailsPage.class);
	
	/** ui label for server details */
	private String theSCVMMIPLabel;
	private String theSCVMMIPValidation;
	private String theSCVMMIPNote;
	private static final String SCVMM_IP = "scvmm_ip";
	
	/** Yes/No radio button labels */
	private String kYesId = "PCNS.YesButton";
	private String kNoId = "PCNS.NoButton";
	private String theYesText;
	private String theNoText;
	
	public HyperVServerDetailsPage(@NonNull ServiceManager sm) {
		super(sm);
	}

	/** Returns the i18n prefix for the page to load the language specific labels */
	protected String getI11nPrefix(){
		return "CfgWizard.HyperVServerDetails";
	}
	
	/** Returns the page name for the wizard page */
	protected String getPageName(){
		return "Hyper-V Configuration";
	}

	/** Returns the ID of the help topic for this page. */
	protected Integer getHelpId() {
		return ApcHelp.HYPER_V_CONFIGURATION;
	}

	/** 
	 * Sets up the form for the config wizard page. This automatically adds the
	 * form to the given config wizard form parameter.
	 * 
	 * @param cfgWizardBody {@link Container} the body to add the form to.
	 */
	protected void setupForm(Container cfgWizardBody, PageContext aCtx){
		// Add dependencies
		thePage.addStyleSheet("styles/form.css");
		thePage.addStyleSheet("styles/hostdetails.css");
		thePage.addScript("scripts/jquery.validate.min.js");
		thePage.addScript("scripts/hypervconfig.js");
				
		boolean isSCVMM = services.getVirtualConfigurationManager().isHyperV() && services.getVirtualConfigurationManager().isManagedHost();
		// The server address is stored in the session only for a managed Hyper-V host with a known
		// address; otherwise any earlier value is kept.
		if (isSCVMM) {
			String scvmmIp = services.getVirtualConfigurationManager().getServerIP();
			if (scvmmIp != null) {
				aCtx.getSession().setAttribute(SCVMM_IP, scvmmIp);
			}
		}
		HyperVHTMLHelper helper = new HyperVHTMLHelper(aCtx.getLocale(), services);
		Division serverDiv = (Division) helper.createSCVMMHTML(aCtx, true);
		// A value already chosen in the session takes precedence over the detected managed state.
		boolean isManaged = services.getVirtualConfigurationManager().isManagedHost();
		if (aCtx.getSession().getAttribute("isManagedHost") != null) {
			// Unboxing assumes the attribute is a Boolean; any other type throws here.
			isManaged = (boolean)aCtx.getSession().getAttribute("isManagedHost");
		}
		// The server details stay in the markup but are hidden, so switching the radio to yes can
		// reveal them without a reload.
		if (!isManaged) {
			serverDiv.setCssClass("hidden");
		}
		Division wrapper = new Division();
		wrapper.setId("wrapper");
		// Both radios share the name scvmmManaged, so exactly one of yes or no is checked,
		// depending on isManaged.
		wrapper.add(FormHelper.createLabelRadioButtonValueDiv("theYesLabel", theYesText, "yes", isManaged, "theYes", "scvmmManaged"));
		wrapper.add(serverDiv);
		wrapper.add(FormHelper.createLabelRadioButtonValueDiv("theNoLabel", theNoText, "no", !isManaged, "theNo", "scvmmManaged"));
		cfgWizardBody.add(wrapper);
		
		thePage.add(createWaitDialog());
		
		// Next starts disabled; the client side must enable it once the connection choice is
		// valid.
		nextBtn.setDisable(true);		
	}
	
	/**
	 * Reports whether the SCVMM connection is valid; currently always true.
	 * @param aCtx {@link PageContext} current http session values
	 * @return true
	 */
	public static boolean isSCVMMValidConnection(PageContext aCtx){
		boolean isValid = false;
		
		// The address is read but does not affect the result, which is always true.
		String serverIp = (String)aCtx.getSession().getAttribute(HyperVHTMLHelper.kSCVMMIpName);
		
		isValid = true;
		
		return isValid;
	}
	
	/**
	 * Sets up the page language. Super class will handle all the webpage labels.
	 * @param aLocale The locale object for the language.
	 * 		
	 */
	protected void setupLanguage(Locale aLocale){
		super.setupLanguage(aLocale);
		ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(aLocale);
		
		// Uses a shared configure key rather than this page's prefix.
		theSCVMMIPLabel = Utils.getResourceString(bundle, "Configure.SCVMMIp");
		
		theYesText = Utils.getResourceString(bundle, kYesId);
		theNoText = Utils.getResourceString(bundle, kNoId);
	}
}
