package com.meldevo.m11.components.webserver.html.apc;

import com.meldevo.m11.components.webserver.cfgwizard.states.CfgWizardState;
import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.Text;
import com.meldevo.m11.components.webserver.html.document.Body;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Head;
import com.meldevo.m11.components.webserver.html.document.Html;
import com.meldevo.m11.components.webserver.html.document.Meta;
import com.meldevo.m11.components.webserver.html.document.Script;
import com.meldevo.m11.components.webserver.html.document.Section;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.html.document.Title;
import com.meldevo.m11.components.webserver.html.html5.HTML5Shiv;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Locale;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the page skeleton: head, then a body holding a container of banner, optional menu and
 * content section.
 */
public class ApcPage implements HTML {
	public static final String CLASS_HIDDEN = "hidden";

	private static final Logger logger = LogManager.getLogger(ApcPage.class);

	private static final String PRODUCT_ID = "Login.Product";
	private static final String BLOCK_NAVIGATION = "PCNS.BlockNavWarningText";

	private Html thePage = new Html();
	private Body theBody = new Body();
	private Division theContainer = new Division();
	private Section theContent = new Section();
	private Head theHead = new Head();
	private ApcBanner theBanner = new ApcBanner();
	private ApcMenu theMenu = null;
	/**
	 * Used only if setupLanguage does not run; toHTML replaces it with the localized product name.
	 */
	private String defaultPageTitle = "PowerChute Network Shutdown";
	private String blockNavWarningText;
	private boolean hasTitle = false;
	private boolean usageTracking = true;
	private ServiceManager services;

	/**
	 * Constructor for the page, with heartbeat and menu
	 *
	 * @param sm the service manager
	 */
	public ApcPage(ServiceManager sm) {
		this(true, true, sm);
	}

	/**
	 * Constructor for the page
	 *
	 * @param addHeartbeat true to add the heartbeat to the page
	 * @param addMenu      true to add the menu to the page
	 * @param sm           the service manager
	 */
	public ApcPage(boolean addHeartbeat, boolean addMenu, @NonNull ServiceManager sm) {
		this(addHeartbeat, addMenu, true, sm);
	}

	/**
	 * Constructor for the page
	 *
	 * @param addHeartbeat true to add the heartbeat to the page
	 * @param addMenu      true to add the menu to the page
	 * @param tracking     true to enable tracking
	 * @param sm           the service manager
	 */
	public ApcPage(boolean addHeartbeat, boolean addMenu, boolean tracking, @NonNull ServiceManager sm) {
		this.services = sm;

		usageTracking = tracking;
		thePage.add(theHead);
		thePage.add(theBody);
		theBody.add(theContainer);

		theContainer.add(theBanner);

		if (addMenu) {
			theMenu = new ApcMenu(services);
			theContainer.add(theMenu);
		}

		// The content section follows the menu so it comes after the navigation in the document.
		theContainer.add(theContent);
		theContainer.setId("container");
		theContent.setId("content");

		Meta meta = new Meta();
		meta.setCharset("utf-8");
		theHead.add(meta);

		// This will prevent rescaling of the page on tablet/mobile devices
		meta = new Meta();
		meta.setName("viewport");
		// A fixed width stops tablets and phones from rescaling the page.
		meta.setContent("width=980");
		theHead.add(meta);
		theHead.addStyleSheet("styles/normalize.css");
		theHead.addStyleSheet("styles/jquery-ui.min.css");
		theHead.addStyleSheet("styles/common.css");

		if (addMenu) {
			theHead.addStyleSheet("styles/menu.css");
		}

		theHead.add(new HTML5Shiv());

		// Scripts
		theHead.addScript("scripts/jquery.min.js");
		theHead.addScript("scripts/jquery-ui.min.js");
		theHead.addScript("scripts/uidialoghelpbtn.js");
		theHead.addScript("scripts/all.js");
		theHead.addScript("scripts/RoboHelp_CSH.js");
		theHead.addScript("scripts/content.js");

		if (usageTracking) {
			theHead.addScript("scripts/countlySDK.js");
			theHead.addScript("scripts/countlyPCNS.js");
		}

		if (addMenu) {
			theHead.addScript("scripts/menu.js");
		}

		if (addHeartbeat) {
			Division heartbeat = new Division();
			heartbeat.setId("heartbeat");
			heartbeat.setCssClass("Heartbeat");
			// The heartbeat div is the first child of the content, ahead of any section added
			// later.
			theContent.add(heartbeat);
		}
	}

	/**
	 * Adds a new section to the page content
	 *
	 * @param heading the heading string
	 * @param sub     the sub-heading string
	 */
	public void addSection(String heading, String sub) {
		ApcSectionHeader sectionHeader = new ApcSectionHeader(heading, sub);
		theContent.add(sectionHeader);
	}

	/**
	 * Adds a section header with only a heading.
	 *
	 * @param heading the heading string
	 */
	public void addSection(String heading) {
		ApcSectionHeader sectionHeader = new ApcSectionHeader(heading, null);
		theContent.add(sectionHeader);
	}

	/**
	 * Adds to the page content
	 *
	 * @param html the HTML to add
	 */
	public void add(HTML html) {
		theContent.add(html);
	}

	/**
	 * Adds a script to the page header section
	 *
	 * @param script the script
	 */
	public void addScript(Script script) {
		theHead.add(script);
	}

	/**
	 * Adds a script to the page header section
	 *
	 * @param path the path for the script
	 */
	public void addScript(String path) {
		theHead.addScript(path);
	}

	/**
	 * Adds stylesheet to the page header section
	 *
	 * @param path the path for the style sheet
	 */
	public void addStyleSheet(String path) {
		theHead.addStyleSheet(path);
	}

	/**
	 * Adds HTML to the header
	 *
	 * @param html the HTML to add
	 */
	public void addToHeader(HTML html) {
		theHead.add(html);
	}

	/**
	 * Adds a page title. This will only be added the first time
	 *
	 * @param title the title
	 */
	public void addTitle(String title) {
		if (!hasTitle) {
			Title theTitle = new Title();
			theTitle.add(new Text(title));
			// The title goes first in the head, ahead of the meta and script tags added in the
			// constructor.
			theHead.addAsFirst(theTitle);
			hasTitle = true;
		}
	}

	/**
	 * Sets the function to be added to the body onload section
	 *
	 * @param function the function to add
	 */
	public void addOnLoad(String function) {
		theBody.addOnLoad(function);
	}

	/**
	 * Clears all items in the body onload section
	 */
	public void clearOnLoad() {
		theBody.clearOnLoad();
	}

	/**
	 * Generates the content from the various sections
	 *
	 * @return the HTML for the page
	 */
	@Override
	public StringBuilder toHTML(PageContext context) {
		// Unsupported locales fall back to English for the lang attribute.
		if (Utils.isSupportedLocale(context.getLocale())) {
			thePage.setLanguage(context.getLocale().getLanguage());
		} else {
			thePage.setLanguage(Locale.ENGLISH.getLanguage());
		}

		StringBuilder sb = new StringBuilder();

		// Must run before the default title is added, or the title would not be localized.
		setupLanguage(context.getLocale());

		if (!hasTitle) {
			// Ensure that locale is set before trying to add the default page title
			addTitle(defaultPageTitle);
		}

		// Added on every call, so rendering the same page twice adds the warning span and the
		// tracking spans twice.
		Span blockNavigation = new Span(blockNavWarningText);
		blockNavigation.setId("blockNavigationWarning");
		blockNavigation.setStyle("display: none;");
		theBody.add(blockNavigation);

		if (usageTracking) {
			var stateObj = context.getSession().getAttribute("currentState");

			// The wizard page name is only written while a configuration wizard state is in the
			// session.
			if (stateObj instanceof CfgWizardState currentState) {
				String stateName = currentState.getId();

				if (stateName != null) {
					theBody.add(new Span("countlyWizPage", stateName).setCssClass(CLASS_HIDDEN));
				}
			}

			theBody.add(new Span("countlyApplicationKey",
					services.getAnalyticsService().getApplicationKey()).setCssClass(CLASS_HIDDEN));

			theBody.add(new Span("countlyApplicationURL",
					services.getAnalyticsService().getApplicationURL()).setCssClass(CLASS_HIDDEN));

			theBody.add(new Span("countlyApplicationSalt",
					services.getAnalyticsService().getApplicationSalt()).setCssClass(CLASS_HIDDEN));

			theBody.add(
					new Span("countlyServerID", services.getProductVersion().getServerID()).setCssClass(CLASS_HIDDEN));

			theBody.add(new Span("countlyVersion", services.getProductVersion().getVersion()).setCssClass(CLASS_HIDDEN));

			// Consent is assumed unless the service reports exactly FALSE, so a null counts as
			// consent.
			boolean hasConsent = !Boolean.FALSE.equals(services.getAnalyticsService().isCEIPEnabled());

			theBody.add(new Span("countlyHasConsent", Boolean.toString(hasConsent)).setCssClass(CLASS_HIDDEN));
		}

		sb.append(thePage.toHTML(context));
		sb.trimToSize();
		return sb;
	}

	/**
	 * Sets up the current language
	 *
	 * @param locale the locale
	 */
	private void setupLanguage(Locale locale) {
		ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(locale);

		defaultPageTitle = Utils.getResourceString(bundle, PRODUCT_ID);
		blockNavWarningText = Utils.getResourceString(bundle, BLOCK_NAVIGATION);
	}
}
