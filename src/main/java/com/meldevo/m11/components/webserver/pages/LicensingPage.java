package com.meldevo.m11.components.webserver.pages;

import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Html;
import com.meldevo.m11.components.webserver.html.form.Button;
import com.meldevo.m11.components.webserver.html.form.Form;
import com.meldevo.m11.components.webserver.util.LicensingHTMLHelper;
import com.meldevo.m11.components.webserver.util.LicensingPanelHelper;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.licensing.ILicensingManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Renders the Licensing page.
 */
public class LicensingPage extends Html {
	private ApcPage thePage;
	private ServiceManager services;
	private ILicensingManager licensingManager;
	private boolean hasLicense;

	private static final Logger logger = LogManager .getLogger(LicensingPage.class);
	public static final String LICENSING_RENEWAL_HEADER="Licensing.RenewalHeader"; //$NON-NLS-1$
	public static final String LICENSING_RENEWAL_SUBHEADER="Licensing.RenewalSubHeader"; //$NON-NLS-1$
	private static final String LICENSING_RETURN_BUTTON = "Licensing.ReturnButton"; //$NON-NLS-1$
	private static final String LICENSING_RETURN_DIALOG_TITLE = "Licensing.ReturnLicenseDialogTitle"; //$NON-NLS-1$
	private static final String LICENSING_RETURN_DIALOG_BODY = "Licensing.ReturnLicenseDialogBody"; //$NON-NLS-1$
	public static final String LICENSE_RETURN_BUTTON = "returnLicenseButton"; //$NON-NLS-1$

	private String theRenewalHeader;
	private String theRenewalSubHeader;
	private String theReturnButton;
	private String theReturnDialogTitle;
	private String theReturnDialogBody;

	/**
	 * The license state is read once here, so a page object reflects the license as it was at
	 * construction.
	 */
	public LicensingPage(@NonNull ServiceManager sm)
	{
		// Explicit check in case the annotation does not generate one; failing here avoids an NPE
		// from getLicensingManager.
		if(sm == null) {
			throw new IllegalArgumentException("sm is marked non-null but is null");
		}

		thePage = new ApcPage(true, true, true, sm);
		services = sm;
		licensingManager = services.getLicensingManager();
		// init runs before hasLicense is queried; restoreConfiguration comes after the state is
		// read.
		licensingManager.init();
		hasLicense = licensingManager.hasLicense();
		licensingManager.restoreConfiguration();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.meldevo.m11.components.webserver.html.HTML#toHTML(com.meldevo.m11.components.webserver.html.PageContext)
	 */
	@Override
	public StringBuilder toHTML(PageContext p) {
		LicensingPanelHelper licensingPanelHelper = new LicensingPanelHelper(p.getLocale(), services);
		LicensingHTMLHelper htmlHelper = new LicensingHTMLHelper(p.getLocale(), services);
 
		setupLanguage(p.getLocale());
		thePage.addScript("scripts/jquery.validate.min.js"); //$NON-NLS-1$
		thePage.addStyleSheet("styles/form.css"); //$NON-NLS-1$
		thePage.addStyleSheet("styles/eventcfg.css"); //$NON-NLS-1$
		thePage.addStyleSheet("styles/licensingPage.css"); //$NON-NLS-1$
		thePage.addScript("scripts/licensing.js"); //$NON-NLS-1$
		thePage.addScript("scripts/licensingPage.js"); //$NON-NLS-1$
		
		Form form = new Form();

		//setting the form id
		form.setId("CfgWizardForm"); //$NON-NLS-1$
		p.addFormToken(form);
		Division mainCfgWizardDiv = new Division();
		form.add(mainCfgWizardDiv);
		//if there is a license that is not in the grace period,
		//show the standard Licensing page content
		if(hasLicense && !licensingManager.isInGracePeriod()) {
			// create Licensing Wizard HTML Panel
			mainCfgWizardDiv.add(licensingPanelHelper.createLicensingPanelHTML(p, false));
			//if the user has activated the license using online activation
			//they can return it, so the return button and its dialog
			//html needs to be added
			if(!licensingManager.isOfflineActivationSelected()){
				addReturnLicenseButton(mainCfgWizardDiv);
				addReturnLicenseWaitDialog(mainCfgWizardDiv);
			}
			//add the update license section
			mainCfgWizardDiv.add(htmlHelper.addUpdateLicenseSection());
		}else  {
			// display Activate New License Section
			ApcSectionHeader activateNewLicHeader = new ApcSectionHeader(theRenewalHeader, theRenewalSubHeader);
			activateNewLicHeader.setHelpId(ApcHelp.LICENSING);
			Division activateNewLicDiv = new Division();
			activateNewLicDiv.add(activateNewLicHeader);
			activateNewLicDiv.setId("renewalDiv"); //$NON-NLS-1$
			// add activate new license slot
			activateNewLicDiv.add(htmlHelper.addActivateNewLicenseSection());
			mainCfgWizardDiv.add(activateNewLicDiv);
		}
		// add purchase licenses link
		mainCfgWizardDiv.add(licensingPanelHelper.addPurchaseLink());

		thePage.add(form);
		StringBuilder theBuffer = new StringBuilder();
		theBuffer.append(thePage.toHTML(p));
		theBuffer.trimToSize();
		return theBuffer;
	}

	private void setupLanguage(Locale locale) {
		ResourceBundleWrapper rb = Utils.getWebServerResourceBundle(locale);
		theRenewalHeader = Utils.getResourceString(rb, LICENSING_RENEWAL_HEADER);
		theRenewalSubHeader = Utils.getResourceString(rb, LICENSING_RENEWAL_SUBHEADER);
		theReturnButton = Utils.getResourceString(rb, LICENSING_RETURN_BUTTON);
		theReturnDialogTitle = Utils.getResourceString(rb, LICENSING_RETURN_DIALOG_TITLE);
		theReturnDialogBody = Utils.getResourceString(rb, LICENSING_RETURN_DIALOG_BODY);
		// Only the renewal header fills the single placeholder; the subheader argument is not
		// printed.
		logger.debug("SetupLanguage {}", theRenewalHeader, theRenewalSubHeader); //$NON-NLS-1$
	}
	
	/**
	 * adds the html for the return button for return license
	 * @param parent container of parent element
	 */
	private void addReturnLicenseButton(Container parent) {
		Division div = new Division();

		Button returnLicenseButton  = new Button();
		returnLicenseButton.setId(LICENSE_RETURN_BUTTON);
		returnLicenseButton.setValue(theReturnButton);
		//enable return license
		returnLicenseButton.setOnClick("returnLicense()"); //$NON-NLS-1$
		if(licensingManager.hasActiveTrialLicense()){
			//disable the button here
			returnLicenseButton.setDisable(true);
		}
		div.add(returnLicenseButton);
		parent.add(div);
	}

	/**
	 * Creates the return license dialog and adds to an existing container
	 * which is only visible when clicked on.
	 * @param parent the container to add the dialog to.
	 */
	private void addReturnLicenseWaitDialog(Container parent) {
		Division div = new Division();
		
		// set properties on the containing div
		div.setId("returnLicenseDialog"); //$NON-NLS-1$
		div.setCssClass("returnLicenseDialog"); //$NON-NLS-1$
		div.setTitle(theReturnDialogTitle);
		// create the text and add it to to the return license wait panel
		Text dialogBody = new Text(theReturnDialogBody);
		div.add(dialogBody);
		//add the div to the parent
		parent.add(div);
	}
}
