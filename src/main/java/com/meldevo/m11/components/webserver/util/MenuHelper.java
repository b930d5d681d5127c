/*
 * Builds the web UI's navigation menu tree and the hidden text strings for the about page, in the
 * language of the current request. createMenu clears the menu, loads the localized labels into the
 * instance fields through setupLanguage, and then appends the top-level groups in a fixed order:
 * home, configuration, optional virtualization, UPS, and help. Which entries appear depends on the
 * virtualization state, the advanced shutdown mode, the licensing tier and the language setting.
 * These are read from the ServiceManager on every call. The label fields are state shared by all
 * builders, so setupLanguage must run before any builder reads them, and the fields keep the
 * locale of the most recent call.
 */
package com.meldevo.m11.components.webserver.util;

import com.meldevo.m11.components.webserver.html.HTML;
import com.meldevo.m11.components.webserver.html.PageContext;
import com.meldevo.m11.components.webserver.html.apc.ApcHelp;
import com.meldevo.m11.components.webserver.html.apc.ApcMenu;
import com.meldevo.m11.components.webserver.html.document.Division;
import com.meldevo.m11.components.webserver.html.document.Span;
import com.meldevo.m11.components.webserver.model.MenuItem;
import com.meldevo.m11.components.webserver.model.NMC;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.util.ResourceBundleWrapper;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import lombok.NonNull;

public class MenuHelper {

	/**
	 * Resource bundle keys. setupLanguage resolves each key into the matching label field below.
	 */
	private static final String SYSTEM_LOG_ID = "Menu.System.EventLog";

	private static final String SYSTEM_CONFIGURE_ID = "Menu.System.Configure";

	private static final String SYSTEM_UPDATES_ID = "Menu.System.Updates";

	private static final String CEIP_ID = "Menu.System.CEIP";

	private static final String SYSTEM_EVENTS_ID = "Menu.System.EventActions";

	private static final String SYSTEM_CONFIGURE_SHUTDOWN_ID = "Menu.System.ConfigShutdown";

	private static final String SNMP_ID = "SNMP.SNMPHeader";

	private static final String SYSTEM_VM_SETTINGS_ID = "Menu.System.VMSettings";

	private static final String SYSTEM_CONFIG_WIZARD_ID = "Menu.System.CfgWizard";

	private static final String HOME_MENU_TITLE = "Menu.Home";

	private static final String CONFIGURATION_ID = "Menu.Configuration";

	private static final String UPS_ID = "Menu.UPS";

	private static final String UPS_POWERED_ID = "Menu.UPS.Powered";
	
	private static final String UPS_VM_SETTINGS_ID = "Menu.UPS.VMSettings";

	private static final String SYSTEM_HOST_NMC_MAPPING = "Menu.System.HostNMCMapping";

	private static final String SYSTEM_TARGET_HOST_SELECTION = "Menu.System.TargetHostSelection";

	private static final String SYSTEM_VM_PRIORITIZATION = "Menu.System.VMPrioritization";

	private static final String HELP_ID = "Menu.Help";

	private static final String ABOUT_ID = "Menu.Help.Omaha";

	private static final String ABOUT_HELP_CONTENTS = "Menu.Help.HelpContents";

	private static final String ONLINE_HELP_ID = "Menu.Help.OnlineHelp";

	private static final String ONLINE_SUPPORT_URL = "www.apc.com/support/";

	private static final String CLOSE_ID = "PCNS.CloseButton";

	/**
	 * Only getAboutPageResourceStrings reads this field and theAboutTitle; the menu builders do
	 * not.
	 */
	private String theCloseText;

	private String theAboutTitle;

	private static final String ABOUT_TITLE = "Menu.Help.OmahaTitle";

	private static final String SYSTEM_NUTANIX_SETTING = "Menu.System.NutanixSettings";

	private static final String SSH_TITLE = "Menu.System.SSH";

	private static final String LICENSE_TITLE = "CfgWizard.LicensingPage.PageTitle";

	private static final String VIRTUALIZATION_ID = "Menu.Virtualization";

	private static final String LOG_BUNDLE_TITLE = "Menu.Help.LogBundle";

	/**
	 * Localized label fields. They are null until setupLanguage first runs, and each later call to
	 * createMenu or getAboutPageResourceStrings overwrites them.
	 */
	private String theSystemLogText;

	private String theSystemConfigureText;

	private String theSystemVMSettingsText;

	private String theSystemUpdatesText;

	private String theCEIPText;

	private String theSystemEventsText;

	private String theSystemConfigShutdownText;

	private String theSNMPText;

	private String theSystemCfgWizardText;

	private String theUPSText;

	/**
	 * Used for the per-setup VM settings entry in advanced mode. theSystemVMSettingsText is the
	 * separate label used in the virtualization menu.
	 */
	private String theVMSettingsText;

	private String theUPSPoweredText;

	private String theSystemHostNMCMappingText;

	private String theSystemTargetHostSelectionText;

	private String theSystemVMPrioritizationText;

	private String theHelpText;

	private String theAboutOmahaText;

	private String theHelpContentsText;

	private String theOnlineHelpText;

	private String theNutanixSettingsText;

	private String theLicensingText;

	private String theVirtualizationMenuText;

	private String theSSHText;

	private String theConfigurationText;

	private String theHomeMenuTitle;

	private String theLogBundleText;

	private ServiceManager services;

	public MenuHelper(@NonNull ServiceManager sm) {
		super();
		this.services = sm;
	}

	public void createMenu(ApcMenu menu, PageContext aCtx) {
		boolean isManagedHost = services.getVirtualConfigurationManager().isManagedHost();
		boolean isHyperV = services.getVirtualConfigurationManager().isHyperV();
		// ESXi counts here only when the host is also managed. For example, an unmanaged ESXi host
		// that is neither Hyper-V nor AHV gets no virtualization menu.
		boolean isESXiStandAlone = services.getVirtualConfigurationManager().isESXi() && isManagedHost;
		boolean isNutanixAHVManagedHost = services.getVirtualConfigurationManager().isNutanixAHV();

		// Clearing first means that repeated calls rebuild the list rather than add duplicate
		// top-level groups.
		menu.clearMenuList();
		// Must come before the builders, because each of them reads the label fields this call
		// fills.
		setupLanguage(aCtx.getLocale());

		menu.addMenu(createServerMenu());
		menu.addMenu(createConfigurationMenu());

		// Virtual Menu page should be shown for HyperV devices, managed ESXi devices and Nutanix AHV devices
		if (isHyperV || isESXiStandAlone || isNutanixAHVManagedHost) {
			menu.addMenu(createVirtualizationMenu());
		}

		// if the UPS servers are in advanced shutdown mode, display a menu for each setup, otherwise just the plain one
		if (services.getAdvancedSetupHelper().isAdvancedShutdownMode()) {
			// Unlike the other builders, this one adds its item to the menu itself instead of
			// returning it.
			createAdvancedUPSMenu(menu);
		} else {
			menu.addMenu(createUPSMenu(aCtx));
		}

		menu.addMenu(createHelpMenu());
	}

	/**
	 * Create a section of the HTML document which contains hidden resource strings for the about page.
	 * 
	 * @param aCtx the page context for the page being generated.
	 * @return a basic HTML document section containing data for JavaScript to use.
	 */
	public HTML getAboutPageResourceStrings(@NonNull PageContext aCtx) {
		// Reloads every label for this request's locale, because the close and title strings come
		// from the same fields that setupLanguage fills.
		setupLanguage(aCtx.getLocale());
		Division division = new Division();
		division.setId("resources");

		// Both spans carry the hidden CSS class and fixed ids, so the page can look up the text by
		// id without displaying it.
		Span span = new Span(theCloseText);
		span.setId("resCloseButton");
		span.setCssClass("hidden");
		division.add(span);

		span = new Span(theAboutTitle);
		span.setId("resAboutTitle");
		span.setCssClass("hidden");
		division.add(span);

		return division;
	}

	/**
	 * The home group holds a single entry, which links to the event log.
	 */
	private MenuItem createServerMenu() {
		MenuItem homeMenu = new MenuItem(theHomeMenuTitle);
		homeMenu.addMenuItem(new MenuItem(theSystemLogText, "/eventlog"));
		return homeMenu;
	}

	/**
	 * Entries appear in this order: events, configure, Nutanix settings (only when isNutanixESXi),
	 * shutdown, SSH, SNMP, and the configuration wizard.
	 */
	private MenuItem createConfigurationMenu() {
		MenuItem configMenu = new MenuItem(theConfigurationText);
		configMenu.addMenuItem(new MenuItem(theSystemEventsText, "/selectevents"));
		configMenu.addMenuItem(new MenuItem(theSystemConfigureText, "/configure"));

		if (services.getVirtualConfigurationManager().isNutanixESXi()) {
			configMenu.addMenuItem(new MenuItem(theNutanixSettingsText, "/NutanixSettings"));
		}

		MenuItem shutDownItem;
		// The label stays the same in both modes; only the target page changes between advanced
		// and plain shutdown configuration.
		if (services.getAdvancedSetupHelper().isAdvancedShutdownMode()) {
			shutDownItem = new MenuItem(theSystemConfigShutdownText, "/advancedshutdown");
		} else {
			shutDownItem = new MenuItem(theSystemConfigShutdownText, "/configureshutdownsettings");
		}

		configMenu.addMenuItem(shutDownItem);
		configMenu.addMenuItem(new MenuItem(theSSHText, "/sshsettings"));
		configMenu.addMenuItem(new MenuItem(theSNMPText, "/configuresnmpsettings"));
		configMenu.addMenuItem(new MenuItem(theSystemCfgWizardText, "/cfgwizard"));

		return configMenu;
	}

	/**
	 * Adds one entry per NMC, labelled with its IP address, followed by the powered-servers entry.
	 * If the list is empty, only the powered-servers entry appears.
	 */
	private MenuItem createUPSMenu(PageContext aCtx) {
		MenuItem upsMenu = new MenuItem(theUPSText);

		List<NMC> nmcList = Utils.getNMCList(aCtx, false, false);
		Iterator<NMC> nmcIt = nmcList.iterator();
		while (nmcIt.hasNext()) {
			NMC nmcInfo = nmcIt.next();
			upsMenu.addMenuItem(new MenuItem(nmcInfo.getIPAddress(), "/upsconfig?nmcip=" + nmcInfo.getIPAddress()));
		}

		upsMenu.addMenuItem(new MenuItem(theUPSPoweredText, "/ConnectedServers"));
		return upsMenu;
	}
	
	/**
	 * Adds one submenu per UPS setup. The setup's position in the list, counting from zero,
	 * becomes its setup= parameter, so the third setup's links use setup=2. If the configuration
	 * returns null, an empty UPS group is still added.
	 */
	private void createAdvancedUPSMenu(ApcMenu menu) {
		MenuItem upsMenu = new MenuItem(theUPSText);
		
		int count = 0;
		List<UPSSetup> setups = services.getAdvancedSetupHelper().readUPSSetupsFromConfig();
		
		if (setups != null) {
			for (UPSSetup next : setups) {
				upsMenu.addMenuItem(createUPSSetupMenu(count, next));
				count++;
			}
		}

		menu.addMenu(upsMenu);
	}

	/**
	 * count is the setup's index from createAdvancedUPSMenu, and it must match the index the
	 * target pages use to find the setup.
	 */
	private MenuItem createUPSSetupMenu(int count, UPSSetup next) {
		MenuItem upsMenu = new MenuItem(next.getNameEsc());

		for (String nextNMC : next.getNMCList() ) {
			upsMenu.addMenuItem(new MenuItem(nextNMC, "/upsconfig?nmcip=" + nextNMC));
		}
		
		// The VM settings entry needs a managed host or AHV and at least one host in the setup.
		// Because of short-circuit evaluation, getHosts is never called when neither platform flag
		// is true.
		if ( (services.getVirtualConfigurationManager().isManagedHost() || 
			  services.getVirtualConfigurationManager().isNutanixAHV()) && !next.getHosts().isEmpty()) {
		upsMenu.addMenuItem(new MenuItem(theVMSettingsText, "/individualvmsettings?setup=" + count));
		}
		
		upsMenu.addMenuItem(new MenuItem(theSSHText, "/advancedsshsettings?setup=" + count));
		
		upsMenu.addMenuItem(new MenuItem(theUPSPoweredText, 
				"/ConnectedServers?setup=" + count));
		return upsMenu;
	}

	/**
	 * Here the ESXi flag is read on its own, without the managed-host check used in createMenu. It
	 * is only consulted inside the managed-host or AHV branch.
	 */
	private MenuItem createVirtualizationMenu() {
		boolean isManagedHost = services.getVirtualConfigurationManager().isManagedHost();
		boolean isESXiStandAlone = services.getVirtualConfigurationManager().isESXi();
		boolean isNutanixAHVManagedHost = services.getVirtualConfigurationManager().isNutanixAHV();
		boolean isUnmanagedHostHyperV = services.getVirtualConfigurationManager().isUnmanagedHyperV();

		MenuItem virtualMenu = new MenuItem(theVirtualizationMenuText);
		
		
		// VM settings is always the first entry, whatever the platform.
		virtualMenu.addMenuItem(new MenuItem(theSystemVMSettingsText, "/vmsettings"));
		if (isManagedHost || isNutanixAHVManagedHost) {
			// if advanced shutdown is enabled, show the host mapping to NMC, otherwise just show target host selection
			// page
			if (services.getAdvancedSetupHelper().isAdvancedShutdownMode()) {
				virtualMenu.addMenuItem(new MenuItem(theSystemHostNMCMappingText, "/hostnmcmapping"));
			} else {
				virtualMenu.addMenuItem(new MenuItem(theSystemTargetHostSelectionText,
						"/targethostselection"));
			}
			
			// On a managed host, prioritization is added for ESXi or AHV. A managed Hyper-V host
			// therefore gets only the mapping or target-host entry here.
			if (isESXiStandAlone || isNutanixAHVManagedHost) {
				virtualMenu.addMenuItem(new MenuItem(theSystemVMPrioritizationText,
						"/vmprioritization"));
			}
		}

		/*
		 * create VM prioritization menu item for Unmanaged HyperV
		 */
		if (isUnmanagedHostHyperV) {
			virtualMenu.addMenuItem(new MenuItem(theSystemVMPrioritizationText, "/vmprioritization"));
		}
		return virtualMenu;
	}

	/**
	 * Entries appear in this order: updates (left out when the UI is Japanese), help contents,
	 * licensing (only for a licensed tier), CEIP, online help, log bundle, and about.
	 */
	private MenuItem createHelpMenu() {
		MenuItem helpMenu = new MenuItem(theHelpText);

		if (!services.getWebServerUtils().isJapanese()) {
			MenuItem updateMenuItem = new MenuItem(theSystemUpdatesText, "/updates");
			updateMenuItem.setId("updates");
			helpMenu.addMenuItem(updateMenuItem);
		}

		// The href is a javascript: URL built from the help topic's onClick code, and
		// setScriptLink marks it as a script link rather than a page link.
		MenuItem contentsMenuItem = new MenuItem(theHelpContentsText, "javascript:"
				+ ApcHelp.getOnClick(ApcHelp.INTRODUCTION1));
		contentsMenuItem.setScriptLink(true);
		helpMenu.addMenuItem(contentsMenuItem);

		// show License page if the device is Licensed
		if (services.getLicensingUtils().isLicensedTier()) {
			helpMenu.addMenuItem(new MenuItem(theLicensingText, "/licensing"));
		}

		MenuItem ceipMenuItem = new MenuItem(theCEIPText, "/ceip");
		ceipMenuItem.setId("menuItemCEIP");
		helpMenu.addMenuItem(ceipMenuItem);

		MenuItem onlineHelpMenuItem = new MenuItem(theOnlineHelpText, "http://" + ONLINE_SUPPORT_URL);
		// Opens in a new page, so the web UI stays open in the current one.
		onlineHelpMenuItem.setOpenInNewPage(true);
		helpMenu.addMenuItem(onlineHelpMenuItem);

		helpMenu.addMenuItem(new MenuItem(theLogBundleText, "/logBundle"));

		// The "#" href leads nowhere, so this entry is identified only by its "about" id.
		MenuItem aboutMenuItem = new MenuItem(theAboutOmahaText, "#");
		aboutMenuItem.setId("about");
		helpMenu.addMenuItem(aboutMenuItem);

		return helpMenu;
	}

	/**
	 * Loads the bundle for the locale once and resolves every key into its field. Each field keeps
	 * its value until the next call replaces it.
	 */
	private void setupLanguage(Locale aLocale) {
		ResourceBundleWrapper bundle = Utils.getWebServerResourceBundle(aLocale);
		theSystemLogText = Utils.getResourceString(bundle, SYSTEM_LOG_ID);
		theSystemConfigureText = Utils.getResourceString(bundle, SYSTEM_CONFIGURE_ID);
		theSystemUpdatesText = Utils.getResourceString(bundle, SYSTEM_UPDATES_ID);
		theCEIPText = Utils.getResourceString(bundle, CEIP_ID);
		theSystemEventsText = Utils.getResourceString(bundle, SYSTEM_EVENTS_ID);
		theSystemConfigShutdownText = Utils.getResourceString(bundle, SYSTEM_CONFIGURE_SHUTDOWN_ID);
		theSNMPText = Utils.getResourceString(bundle, SNMP_ID);
		theSystemVMSettingsText = Utils.getResourceString(bundle, SYSTEM_VM_SETTINGS_ID);
		theSystemCfgWizardText = Utils.getResourceString(bundle, SYSTEM_CONFIG_WIZARD_ID);
		theUPSText = Utils.getResourceString(bundle, UPS_ID);
		theUPSPoweredText = Utils.getResourceString(bundle, UPS_POWERED_ID);
		theSystemHostNMCMappingText = Utils.getResourceString(bundle, SYSTEM_HOST_NMC_MAPPING);
		theSystemTargetHostSelectionText = Utils.getResourceString(bundle, SYSTEM_TARGET_HOST_SELECTION);
		theSystemVMPrioritizationText = Utils.getResourceString(bundle, SYSTEM_VM_PRIORITIZATION);
		theHelpText = Utils.getResourceString(bundle, HELP_ID);
		theHelpContentsText = Utils.getResourceString(bundle, ABOUT_HELP_CONTENTS);
		theAboutOmahaText = Utils.getResourceString(bundle, ABOUT_ID);
		theOnlineHelpText = Utils.getResourceString(bundle, ONLINE_HELP_ID);
		theVirtualizationMenuText = Utils.getResourceString(bundle, VIRTUALIZATION_ID);
		theVMSettingsText = Utils.getResourceString(bundle, UPS_VM_SETTINGS_ID);
		theSSHText = Utils.getResourceString(bundle, SSH_TITLE);
		theCloseText = Utils.getResourceString(bundle, CLOSE_ID);
		theAboutTitle = Utils.getResourceString(bundle, ABOUT_TITLE);
		theNutanixSettingsText = Utils.getResourceString(bundle, SYSTEM_NUTANIX_SETTING);
		theLicensingText = Utils.getResourceString(bundle, LICENSE_TITLE);
		theConfigurationText = Utils.getResourceString(bundle, CONFIGURATION_ID);
		theHomeMenuTitle = Utils.getResourceString(bundle, HOME_MENU_TITLE);
		theLogBundleText = Utils.getResourceString(bundle, LOG_BUNDLE_TITLE);
	}

}
