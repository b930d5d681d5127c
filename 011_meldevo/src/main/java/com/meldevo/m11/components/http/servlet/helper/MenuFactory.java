/*
 * Builds the navigation menus for the servlet pages from the UPS status, outlet system and
 * settings data models. makeNewMenu reads those models and stores capability flags and the
 * localized not-found text in instance fields. It then calls the five section builders in a fixed
 * order (UPS, PowerChute, Shutdown, Energy, Logging), and each builder reads those fields to
 * decide which items to include. The builders are private and only run inside makeNewMenu, after
 * the fields are set. The method is synchronized so concurrent calls on a shared factory cannot
 * mix one request's flags with another's.
 */
package com.meldevo.m11.components.http.servlet.helper;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.interfaces.IPropertyKeys;
import com.meldevo.m11.components.http.servlet.LocaleData;

import java.util.ArrayList;

public class MenuFactory implements IPropertyKeys {
	/**
	 * These capability flags are overwritten at the start of every makeNewMenu call, so their
	 * initial values are never seen by a builder.
	 */
	private boolean isSimpleSignalling = true;
	private boolean isCommunicating = false;
	private boolean hasOutletGroups = false;
	private boolean isLoadSheddingSupported = true;
	private boolean isOutletSetupSupported = true;
	
	/**
	 * Fixed destination ids for the five top-level menus; they stay the same whatever locale is
	 * used.
	 */
	private static final String kMenuIdUPS = "ups";
	private static final String kMenuIdPowerChute = "powerchute";
	private static final String kMenuIdShutdown = "shutdown";
	private static final String kMenuIdEnergy = "energy";
	private static final String kMenuIdLogging = "logging";

	/**
	 * Localized fallback text passed to every menu and item; it is reloaded from localeData on
	 * each makeNewMenu call.
	 */
	private String theValueNotFound = "";
	
	/**
	 * Always returns exactly five menus in display order, even when some of them have no items.
	 */
	public synchronized ArrayList<NewMenu> makeNewMenu(LocaleData localeData, String upsName) {
		IOutletSystem outletSystem = (IOutletSystem) DataModelRegistry.getDataModel(IOutletSystem.class);
		IUPSStatus upsStatus = (IUPSStatus) DataModelRegistry.getDataModel(IUPSStatus.class);
		IPCBESettings pcbeSettings = (IPCBESettings) DataModelRegistry.getDataModel(IPCBESettings.class);
		
		// upsStatus may be null; without it the UPS counts as not communicating and as simple
		// signalling.
		isCommunicating = ((upsStatus != null) && (1 == upsStatus.getCommunicationStatus())); 
		isSimpleSignalling = ((upsStatus == null) || upsStatus.isSimpleSignalling());
		hasOutletGroups = ((outletSystem != null) && outletSystem.isOutletGroupsSupported());
		// Outlet setup also requires group support; the short-circuit means outletSystem is known
		// to be non-null before it is dereferenced here.
		isOutletSetupSupported = hasOutletGroups && outletSystem.isOutletSetupSupported();
		isLoadSheddingSupported = ((outletSystem != null) && outletSystem.isLoadSheddingSupported());
		
		// Loaded before any builder runs, because every menu and item embeds this text.
		theValueNotFound = localeData.getProperty("ValueNotFound");
		
		// The title starts as the unknown-model name. A communicating simple-signalling UPS gets
		// the generic simple name instead, and only a communicating UPS that is not simple
		// signalling shows the caller's upsName.
		String upsUserName = localeData.getProperty("UPS.UnknownModelName");
		if (isCommunicating) {
			if (isSimpleSignalling) {
				upsUserName = localeData.getProperty("UPS.SimpleName");
			} else {
				upsUserName = upsName;
			}
		}
		
		ArrayList<NewMenu> menus = new ArrayList<NewMenu>();
		// The order of these adds is the order in which the menus are displayed.
		menus.add(makeUpsMenu(localeData, upsUserName));
		menus.add(makePowerChuteMenu(localeData, pcbeSettings));
		menus.add(makeShutdownMenu(localeData));
		menus.add(makeEnergyMenu(localeData));
		menus.add(makeLoggingMenu(localeData));
		
		return menus;
	}
	
	/**
	 * A UPS that is not communicating, or is simple signalling, gets only Status. A communicating
	 * UPS that is not simple signalling gets Status, then Outlet Setup when supported, then
	 * Battery Management, Diagnostics and UPS Settings.
	 */
	private NewMenu makeUpsMenu(LocaleData localeData, String upsUserName)
	{
		NewMenuItem menuItem = null;
		ArrayList<NewMenuItem> items = new ArrayList<NewMenuItem>();
		
		NewMenu menu = null;
		if (isCommunicating) {
			menu = new NewMenu(kMenuIdUPS, upsUserName, theValueNotFound);

			menuItem = new NewMenuItem("UPS.Status", localeData.getProperty("UPS.Status"), "/status", theValueNotFound);
			items.add(menuItem);
			if (!isSimpleSignalling) {
				if (isOutletSetupSupported) {
					menuItem = new NewMenuItem("UPS.OutletSetup", localeData.getProperty("UPS.OutletSetup"), "/outletsetup", theValueNotFound);
					items.add(menuItem);
				}
				menuItem = new NewMenuItem("UPS.BatteryManagement", localeData.getProperty("UPS.BatteryManagement"), "/batterymanagement", theValueNotFound);
				items.add(menuItem);
				menuItem = new NewMenuItem("UPS.Diagnostics", localeData.getProperty("UPS.Diagnostics"), "/diagnostics", theValueNotFound);
				items.add(menuItem);
			}
		} else {
			// This resolves the same text that makeNewMenu already placed in upsUserName for a UPS
			// that is not communicating.
			menu = new NewMenu(kMenuIdUPS, localeData.getProperty("UPS.UnknownModelName"), theValueNotFound);
			menuItem = new NewMenuItem("UPS.Status", localeData.getProperty("UPS.Status"), "/status", theValueNotFound);
			items.add(menuItem);
		}
		
		// This repeats the inner condition above, so UPS Settings is always the last item in the
		// smart-UPS case.
		if (isCommunicating && !isSimpleSignalling) {
			menuItem = new NewMenuItem("UPS.UPSSettings", localeData.getProperty("UPS.UPSSettings"), "/upspowersettings", theValueNotFound);
			items.add(menuItem);
		}

		menu.setMenuItems(items);
		return menu;
	}
	
	/**
	 * Built the same way whatever the UPS state: Events and Email always appear, SNMP appears
	 * depending on the host OS, and the product link is always last.
	 */
	private NewMenu makePowerChuteMenu(LocaleData localeData, IPCBESettings pcbeSettings)
	{
		NewMenuItem menuItem = null;
		ArrayList<NewMenuItem> items = new ArrayList<NewMenuItem>();

		NewMenu menu = new NewMenu(kMenuIdPowerChute, localeData.getProperty("PowerChute.PowerChute"), theValueNotFound);

		menuItem = new NewMenuItem("PowerChute.Events", localeData.getProperty("PowerChute.Events"), "/eventactionscfg", theValueNotFound);
		items.add(menuItem);
		menuItem = new NewMenuItem("PowerChute.EmailSettings", localeData.getProperty("PowerChute.EmailSettings"), "/emailsettings", theValueNotFound);
		items.add(menuItem);
		// The lower-cased os.name is checked for "nix" or "nux". For example, "Linux" becomes
		// "linux", which contains "nux", so the SNMP item is left out.
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.indexOf("nix") == -1 && osName.indexOf("nux") == -1) {
			menuItem = new NewMenuItem("PowerChute.SNMPSettings", localeData.getProperty("PowerChute.SNMPSettings"), "/snmpsettings", theValueNotFound);
			items.add(menuItem);
		}
		
		// This is the only item whose target comes from the settings model instead of a fixed
		// path, and the only one built with the extra true argument.
		menuItem = new NewMenuItem("ProductCenterLinkTitle", localeData.getProperty("ProductCenterLinkTitle"), pcbeSettings.getProductCenterUrl(), theValueNotFound, true);
		items.add(menuItem);

		
		menu.setMenuItems(items);
		return menu;
	}
	
	/**
	 * The menu title is always present, but a UPS that is not communicating leaves this menu with
	 * no items.
	 */
	private NewMenu makeShutdownMenu(LocaleData localeData)
	{
		NewMenuItem menuItem = null;
		ArrayList<NewMenuItem> items = new ArrayList<NewMenuItem>();

		NewMenu menu = new NewMenu(kMenuIdShutdown, localeData.getProperty("Shutdown.ServerShutdown"), theValueNotFound);

		if (isCommunicating) {

			if (!isSimpleSignalling) {
				menuItem = new NewMenuItem("Shutdown.SetUpWizard", localeData.getProperty("Shutdown.SetUpWizard"), "/config", theValueNotFound);
				items.add(menuItem);
			}
			
			menuItem = new NewMenuItem("Shutdown.ShutdownSettings", localeData.getProperty("Shutdown.ShutdownSettings"), "/shutdownsettings", theValueNotFound);
			items.add(menuItem);
			menuItem = new NewMenuItem("Shutdown.ScheduledShutdown", localeData.getProperty("Shutdown.ScheduledShutdown"), "/scheduledshutdown", theValueNotFound);
			items.add(menuItem);
			// Sequence, Load Shed and Manual Shutdown need a smart-signalling UPS with outlet
			// groups, and Load Shed also needs load-shedding support. Shutdown Now stays last.
			if (!isSimpleSignalling && hasOutletGroups) {
				menuItem = new NewMenuItem("Shutdown.Sequence", localeData.getProperty("Shutdown.Sequence"), "/outletcfg", theValueNotFound);
				items.add(menuItem);
				if (isLoadSheddingSupported) {
					menuItem = new NewMenuItem("Shutdown.LoadShed", localeData.getProperty("Shutdown.LoadShed"), "/loadshed", theValueNotFound);
					items.add(menuItem);
				}
				menuItem = new NewMenuItem("Shutdown.ManualShutdown", localeData.getProperty("Shutdown.ManualShutdown"), "/manualshutdown", theValueNotFound);
				items.add(menuItem);
			}
			menuItem = new NewMenuItem("Shutdown.ShutdownNow", localeData.getProperty("Shutdown.ShutdownNow"), "/shutdownnow", theValueNotFound);
			items.add(menuItem);
		}
		
		menu.setMenuItems(items);
		return menu;
	}
	
	/**
	 * The items depend only on isSimpleSignalling, not on isCommunicating, unlike the UPS and
	 * Shutdown menus.
	 */
	private NewMenu makeEnergyMenu(LocaleData localeData)
	{
		NewMenuItem menuItem = null;
		ArrayList<NewMenuItem> items = new ArrayList<NewMenuItem>();

		NewMenu menu = new NewMenu(kMenuIdEnergy, localeData.getProperty("Energy.Management"), theValueNotFound);

		if (!isSimpleSignalling) {
			menuItem = new NewMenuItem("Energy.Reporting", localeData.getProperty("Energy.Reporting"), "/energyreporting", theValueNotFound);
			items.add(menuItem);
			menuItem = new NewMenuItem("Energy.Settings", localeData.getProperty("Energy.Settings"), "/energysettings", theValueNotFound);
			items.add(menuItem);
		}
			
		menu.setMenuItems(items);
		return menu;
	}
	
	/**
	 * Always holds the same three items, whatever the UPS state.
	 */
	private NewMenu makeLoggingMenu(LocaleData localeData)
	{
		NewMenuItem menuItem = null;
		ArrayList<NewMenuItem> items = new ArrayList<NewMenuItem>();

		NewMenu menu = new NewMenu(kMenuIdLogging, localeData.getProperty("Log.Logging"), theValueNotFound);
		
		menuItem = new NewMenuItem("Log.ViewEventLog", localeData.getProperty("Log.ViewEventLog"), "/eventlog", theValueNotFound);
		items.add(menuItem);
		menuItem = new NewMenuItem("Log.ViewDataLog", localeData.getProperty("Log.ViewDataLog"), "/datalog", theValueNotFound);
		items.add(menuItem);
		
		menuItem = new NewMenuItem("LogSettings", localeData.getProperty("LogSettings"), "/logsettings", theValueNotFound);
		items.add(menuItem);
		
		menu.setMenuItems(items);
		return menu;
	}
}
