package com.meldevo.m11.components.webserver.cfgwizard;

import com.meldevo.m11.components.webserver.html.Container;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.HTMLDebug;
import com.meldevo.m11.components.webserver.html.HTMLTagWithClassStyle;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.apc.ApcForm;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcPage;
import com.meldevo.m11.components.webserver.html.apc.ApcSectionHeader;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.form.ApplyButton;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.components.webserver.util.virtualization.vmware.VMWareConnection;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunication;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;
import java.util.Vector;

import lombok.NonNull;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

/**
 * This is the base class for all configuration wizard pages. It contains many components of the wizard pages including
 * the page titles, language information and button labels.
 */
@Log4j2
public abstract class CfgWizardPage implements HTML {
	// Static String
	private static final String kWaitTitle = "PCNS.WaitTitle";
	private static final String kWaitText = "PCNS.WaitText";
	private static final String kTitleId = "CfgWizard.Title";
	private static final String kNextId = "CfgWizard.Next";
	private static final String kPreviousId = "CfgWizard.Previous";
	protected static final String kCancelId = "CfgWizard.Cancel";
	private static final String kPageTitle = ".PageTitle";
	public static final String kPageDesc = ".PageDescription";
	private static final String kProductId = "Login.Product";
	// Data Fields
	private ApcSectionHeader hdr = null;
	// Action
	@Setter
	private String action = "/cfgwizard";

	protected ServiceManager services;
	protected String theWaitTitle;
	private String theWaitText;

	protected ApplyButton cancelBtn =
			new ApplyButton("cancel");
	protected ApplyButton nextBtn =
			new ApplyButton("next");
	protected ApplyButton prevBtn =
			new ApplyButton("previous");
	protected String theCancelText;
	protected String theNextText;
	private String thePreviousText;
	private String theProductText;
	private String theTitleText;
	protected ApcPage thePage;
	// Text fields
	protected String thePageDesc;
	protected String thePageTitle;
	protected VMWareConnection vmwareConnection;
	private boolean configComplete;

	/**
	 * Create the configuration wizard page using the given service manager.
	 */
	public CfgWizardPage(@NonNull ServiceManager sm){
		services = sm;
		// The connection and the completion flag are taken once here and are not refreshed for the
		// life of the page.
		vmwareConnection = services.getVmWareConnection();
		thePage = new ApcPage(true, false, services);
		configComplete = services.getVirtualConfigurationManager().isConfigWizardComplete();
	}

	/**
	 * Determine whether the context holds any switched outlet groups.
	 */
	public static boolean hasSOGs(PageContext context) {
		boolean retSwitchedOutlet = false;
		Object list = context.get(TCPIPCommunication.OutletGroupList.getObjectId());

		// Accepts either a flat vector of groups or a vector of vectors. Only the first element
		// decides which shape is assumed, and a null or non-vector value yields false.
		if (list instanceof Vector vector && !vector.isEmpty()) {
			if (vector.get(0) instanceof Vector) {
				@SuppressWarnings("unchecked")
				Vector<Vector> list1 = vector;
				// For the nested shape, any one non-empty inner vector makes the result true. Null
				// inner entries are skipped.
				for (Vector vec : list1) {
					if ((vec != null) && (vec.size() > 0)) {
						retSwitchedOutlet = true;
					}
				}
			} else {
				@SuppressWarnings("unchecked")
				Vector vec = vector;
				if ((vec != null) && (vec.size() > 0)) {
					retSwitchedOutlet = true;
				}
			}
		}
		return retSwitchedOutlet;
	}

	/**
	 * Return the page in HTML format
	 *
	 * @param context The page context
	 * @return The HTML representation
	 */
	@Override
	public StringBuilder toHTML(PageContext context) {
		// Setup language
		setupLanguage(context.getLocale());
		thePage.addStyleSheet("styles/cfgWizard.css");
		thePage.addScript("scripts/cfgWizard.js");
		thePage.addScript("scripts/navigation.js");
		thePage.addTitle(theProductText);

		// The main container for the configuration wizard
		HTMLTagWithClassStyle container = new HTMLTagWithClassStyle();
		container.setTag("div");
		container.setCssClass("CfgWizard");
		// The page header
		hdr = new ApcSectionHeader(theTitleText + thePageTitle, thePageDesc);
		hdr.setHelpId(getHelpId());
		container.add(hdr);
		// The form
		ApcForm form = new ApcForm("CFGWIZARD", action);
		form.setId("CfgWizardForm");
		form.setName(getPageName());
		thePage.addOnLoad("initValidation()");

		// The body of the form
		HTMLTagWithClassStyle body = new HTMLTagWithClassStyle();
		body.setTag("div");
		body.setCssClass("CfgWizardBody");
		// Subclasses fill the body here. By now the language strings are loaded and the header
		// exists, so setupForm may call setHelpId.
		setupForm(body, context);
		form.add(body);

		// The footer, which contains buttons
		HTMLTagWithClassStyle footer = new HTMLTagWithClassStyle();
		footer.setTag("div");
		footer.setId("footerdiv");
		footer.setCssClass("CfgWizardFooter");
		// Each button is null-checked, so a subclass can set a field to null to drop that button
		// from the footer.
		if (nextBtn != null) {
			nextBtn.setValue(theNextText);
			nextBtn.addClass("wizardButton");
			footer.add(nextBtn);
		}
		if (prevBtn != null) {
			prevBtn.setValue(thePreviousText);
			prevBtn.addClass("wizardButton");
			footer.add(prevBtn);
		}
		if (cancelBtn != null) {
			cancelBtn.setValue(theCancelText);
			cancelBtn.addClass("wizardButton");
			footer.add(cancelBtn);
			// Until the wizard has been completed once, cancel is rendered but disabled, so the
			// user cannot leave the first-time setup. The flag is read once, in the constructor.
			if (!configComplete) {
				cancelBtn.setDisable(true);
			}
		}
		form.add(footer);
		// The form token is added after the body and footer are attached, so the form is complete
		// when the context registers it.
		context.addFormToken(form);
		container.add(form);
		thePage.add(container);
		// Create the html string builder
		StringBuilder outputBuilder = new StringBuilder();

		HTMLDebug.htmlComment(outputBuilder, "Begin:" + getClass().getName());
		// The components are added to thePage on every call. Calling toHTML twice on one instance
		// would add the scripts, stylesheet and container again.
		outputBuilder.append(thePage.toHTML(context));
		HTMLDebug.htmlComment(outputBuilder, "Begin:" + getClass().getName());

		// Shrinks the buffer to the rendered length before it is handed to the caller.
		outputBuilder.trimToSize();

		return outputBuilder;
	}

	/**
	 * This method returns the help id for the page.
	 *
	 * @return The help Id
	 * @see com.meldevo.m11.components.webserver.html.apc.ApcHelp
	 */
	protected Integer getHelpId() {
		return ApcHelp.NO_HELP;
	}

	/**
	 * Get the internationalization prefix for this page.
	 *
	 * @return A prefix directing to the page strings entry in the properties file.
	 */
	protected abstract String getI11nPrefix();

	/**
	 * Get a unique name for the page. Defaults to the class name.
	 *
	 * @return Returns the page name.
	 */
	protected String getPageName() {
		return this.getClass().getName();
	}

	/**
	 * Setup content for the form.
	 *
	 * @param container The main container of the cfgWizard page.
	 * @param context   The page context
	 */
	protected abstract void setupForm(Container container, PageContext context);

	/**
	 * Setup the language of the page.
	 *
	 * @param loc The locale
	 */
	protected void setupLanguage(Locale loc) {
		ResourceBundleWrapper rb = Utils.getWebServerResourceBundle(loc);

		theProductText = Utils.getResourceString(rb, kProductId);
		theTitleText = Utils.getResourceString(rb, kTitleId);
		thePreviousText = Utils.getResourceString(rb, kPreviousId);
		theNextText = Utils.getResourceString(rb, kNextId);
		theCancelText = Utils.getResourceString(rb, kCancelId);
		// The page strings come from the subclass prefix. For example, the prefix "X" reads
		// "X.PageTitle" and "X.PageDescription".
		thePageTitle = Utils.getResourceString(rb, getI11nPrefix() + kPageTitle);
		thePageDesc = Utils.getResourceString(rb, getI11nPrefix() + kPageDesc);

		theWaitTitle = Utils.getResourceString(rb, kWaitTitle);
		theWaitText = Utils.getResourceString(rb, kWaitText);
	}

	/**
	 * Create the wait dialog
	 */
	protected Division createWaitDialog() {
		Division dialog = new Division();
		dialog.setCssClass("waitDialog");
		dialog.setId("waitDialog");
		dialog.setTitle(theWaitTitle);
		dialog.add(new Text(theWaitText));
		return dialog;
	}

	/**
	 * Set the help key to be used.
	 *
	 * @param k The help key.
	 */
	protected void setHelpId(Integer k) {
		// Requires toHTML to have created hdr first. Before that, hdr is null and this call throws
		// NullPointerException.
		hdr.setHelpId(k);
	}
}
