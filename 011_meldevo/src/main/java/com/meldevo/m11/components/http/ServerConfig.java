package com.meldevo.m11.components.http;

/**
 * Configuration rules for the Jetty HTTP server.
 *
 */
public class ServerConfig
{
	/** Path for default servlet - when no URL is entered or a root path is not found. */
	public static final String kDefaultPath = "/";

	/** Path for error servlet - displays errors when a good URL is entered but a 404 error code is returned. */
	public static final String kErrorPath = "/error";

	/** URL to let ajax service do its thang and display the banner. */
	public static final String kAjaxBannerPath = "/ajaxbanner";

	/** 
	 * URL to let ajax service do its thang and invalidate a user session.
	 */
	public static final String kAjaxSessionInvalidate = "/ajaxinvalidate";

	/** URL to let ajax service do its thang and display the event log. */
	public static final String kAjaxEventLogPath = "/ajaxeventlog";

	/** URL to let ajax service do its thang and export an Event Log CSV file. */
	public static final String kAjaxEventLogExportPath = "/ajaxeventlogexport";

	/** URL to let ajax service do its thang and display the data log. */
	public static final String kAjaxDataLogPath = "/ajaxdatalog";

	/** Path to let ajax service do its thang and process diagnostics. */
	public static final String kAjaxDiagnosticsPath = "/ajaxdiagnostics";
	
	/** URL to let ajax service do its thang and test for the presence of the shutdown command file. */
	public static final String kAjaxShutdownStartingCmdFileTestPath = "/ajaxsdcmdfiletest";

	/** Path for quick status servlet - just status text to be processed by MUX and KUI. */
	public static final String kQuickStatusPath = "/quickstatus";

	/** Path for a special URL that special clients (well MUX) can invoke to toggle the audible alarm. */
	public static final String kToggleAudibleAlarmPath = "/toggleAudibleAlarm";
	
	/** Path for vendor home page - link provided by banner. **/
	public static final String kApcHomePagePath = "http://www.vendor.example";
	
	/** Path for vendor Japan home page - link provided by banner. **/
	public static final String kApcHomePageJapanPath = "http://www.vendor-jp.example";

	/** Path for status servlet - displays status as HTML text. */
	public static final String kStatusPath = "/status";

	/** Path for the current status page. */
	public static final String kCurrentStatusPath = "/currentstatus";

	/** Path for 1U PCBE diagnostics. */
	public static final String kDiagnosticsPath = "/diagnostics";

	/** Path for data to be returned for the diagnostics page. */
	public static final String kDiagnosticsUpdatePath = "/diagnosticsupdate";

	/** Path for UPS configuration settings. */
	public static final String kConfigUPSPowerSettingsPath = "/upspowersettings";

	/** Path for UPS Battery Management. */
	public static final String kBatteryManagementPath = "/batterymanagement";

	/** Path for event actions configuration (and its M10 equivalent). */
	public static final String kEventActionsCfgPath = "/eventactionscfg";

	/** Path to set the event actions that are configured. */
	public static final String kSetEventActionsCfgPath = "/seteventactionscfg";

	/** Path for E-Mail server configuration (SMTP settings). */
	public static final String kEmailSettingsPath = "/emailsettings";

	/** Path for SNMP settings. */
	public static final String kSNMPSettingsPath = "/snmpsettings";

	/** Path for SHUTDOWN WIZARD */
	public static final String kShutdownWizardPath = "/config";

	/** Path for shutdown agent configuration (and M10 equivalent). */
	public static final String kShutdownSettingsPath = "/shutdownsettings";

	/** Path for verifying the command file. */
	public static final String kShutdownSettingsCmdFileTestPath = "/shutdownsettingscmdfiletest";

	/** Path for starting configuration of the outlet system. */
	public static final String kOutletCfgPath = "/outletcfg";

	/** Path for manually checking whether an iPDU is on or off. */
	public static final String kManualShutdownPath = "/manualshutdown";
	
	/** Path for setting up a scheduled shutdown. */
	public static final String kScheduledShutdownPath = "/scheduledshutdown";

	/** Path to view outlet energy reports. */
	public static final String kEnergyReportingPath = "/energyreporting";

	/** Path to view outlet energy reports settings. */
	public static final String kEnergySettingsPath = "/energysettings";

	/** Path to set energy reports settings. */
	public static final String kSetEnergyReportingCfgPath = "/setenergyreporting";

	/** Path to set energy report settings. */
	public static final String kSetEnergySettingsCfgPath = "/setenergysettings";

	/** Path to get Energy Cost History data in JQuery Grid format. */
	public static final String kJQueryGridDataDummyURLPath = "/energyeditcosthistoryjqgriddata"; // Do not change!

	/** Path for viewing the event log (and M10 equivalent). */
	public static final String kEventLogViewerPath = "/eventlog";

	/** Path for event log update. */
	public static final String kEventLogUpdatePath = "/eventlogupdate";
	
	/** Path for event log export. */
	public static final String kEventLogExportPath = "/eventlogexport";
	
	/** Path for log settings (M11 specific). */
	public static final String kLogSettingsPath = "/logsettings";

	/** Path for viewing the data log (and M10 equivalent). */
	public static final String kDataLogViewerPath = "/datalog";

	/** Path for data to be returned for the data log page. */
	public static final String kDataLogUpdatePath = "/datalogupdate";

	/** Path to shutdown the PCBE right away. */
	public static final String kShutdownNowPath = "/shutdownnow";

	/** Path for PCBE help contents page. */
	public static final String kHelpContentsPath = "/help";

	/** Path for the About page. */
	public static final String kHelpAboutPath = "/helpabout";

	/** Path for PCBE summary page (and M10 equivalent). */
	public static final String kPcbeSummaryPath = "/summary";

	/** Path for logging into the system. */
	public static final String kLoginPath = "/logon";

	/** Path for login failures. */
	public static final String kLoginFailedPath = "/accessdenied";

	/** Path for logging out of the system. */
	public static final String kLogoutPath = "/logoff";

	/** Path for opening a console to the PCBE OS. */
	public static final String kConsolePath = "/console";

	/** Path for Jetty login processing. */
	public static final String kSecurityPath = "/j_security_check";

	/** Path for context help. */
	public static final String kContextHelpPath = "/contexthelp";

	/** Path for viewing outlet load shed configuration and status. */
	public static final String kLoadShedPath = "/loadshed";

	/** Path for setting load shed configuration. */
	public static final String kSetLoadShedPath = "/setloadshed";

	/** Path for sending iPDU control commands. */
	public static final String kOutletCmdPath = "/outletcmd";

	/** Path for setting iPDU control commands. */
	public static final String kSetOutletCmdPath = "/setoutletcmd";
	
	/** Path for managing outlet setup. */
	public static final String kOutletSetupPath = "/outletsetup";

	/** Path for setting the outlet setup. */
	public static final String kSetOutletSetupPath = "/setoutletsetup";

	/** Path for setting the outlet configuration. */
	public static final String kSetOutletCfgPath = "/setoutletcfg";

	
	// Security constraint types
	public static final String kInsecure = "0"; // no encryption/data integrity required
	/**
	 * The three security types are strings because they fill the third column of the String table
	 * below. Every row must use one of kInsecure, kSecurePage or kSecureForm. kSecurePage covers
	 * GET access and kSecureForm covers POST access. The login, logoff, access-denied, console,
	 * error, quick-status and ajax paths stay kInsecure, so they can be reached before any secure
	 * session exists.
	 */
	public static final String kSecurePage = "1"; // urls accessed via GET will require encryption/data integrity (or https) 
	public static final String kSecureForm = "2"; // urls accessed via POST will require encryption/data integrity (or https) 

	public static final String kDefaultRole = "user";


	/* SERVLETS TABLE DATA
	 * Each row holds the path, the servlet class name and the security constraint type.
	 * If you create a new servlet, add a row for it here.
	 */
	private static final String theContents[][] =
	{
		{ kAjaxBannerPath, "com.meldevo.m11.components.http.servlet.AjaxService", kInsecure },
		{ kAjaxSessionInvalidate, "com.meldevo.m11.components.http.servlet.AjaxService", kInsecure },
		{ kToggleAudibleAlarmPath, "com.meldevo.m11.components.http.servlet.AjaxService", kInsecure },
		{ kAjaxEventLogPath, "com.meldevo.m11.components.http.servlet.AjaxService", kInsecure },
		{ kAjaxEventLogExportPath, "com.meldevo.m11.components.http.servlet.AjaxService", kInsecure },
		{ kAjaxDataLogPath, "com.meldevo.m11.components.http.servlet.AjaxService", kInsecure },
		{ kAjaxDiagnosticsPath, "com.meldevo.m11.components.http.servlet.AjaxService", kInsecure },
		{ kAjaxShutdownStartingCmdFileTestPath, "com.meldevo.m11.components.http.servlet.AjaxService", kInsecure },
		{ kQuickStatusPath, "com.meldevo.m11.components.http.servlet.Status", kInsecure },
		{ kCurrentStatusPath, "com.meldevo.m11.components.http.servlet.Status",  kSecurePage },
		{ kStatusPath, "com.meldevo.m11.components.http.servlet.Status",  kSecurePage },
		{ kDiagnosticsPath, "com.meldevo.m11.components.http.servlet.Diagnostics", kSecureForm },
		{ kDiagnosticsUpdatePath, "com.meldevo.m11.components.http.servlet.Diagnostics", kSecureForm },
		{ kConfigUPSPowerSettingsPath, "com.meldevo.m11.components.http.servlet.Configure", kSecureForm },
		{ kBatteryManagementPath, "com.meldevo.m11.components.http.servlet.BatteryManagement", kSecureForm },
		{ kScheduledShutdownPath, "com.meldevo.m11.components.http.servlet.ScheduledShutdown", kSecureForm },
		{ kEventLogViewerPath, "com.meldevo.m11.components.http.servlet.EventLogViewer", kSecurePage },
		{ kEventLogUpdatePath, "com.meldevo.m11.components.http.servlet.EventLogViewer", kSecureForm },
		{ kEventLogExportPath, "com.meldevo.m11.components.http.servlet.EventLogViewer", kSecureForm },
		{ kEventActionsCfgPath, "com.meldevo.m11.components.http.servlet.EventActionsConfiguration", kSecurePage },
		{ kSetEventActionsCfgPath, "com.meldevo.m11.components.http.servlet.EventActionsConfiguration", kSecurePage },
		{ kDataLogUpdatePath, "com.meldevo.m11.components.http.servlet.DataLogViewer", kSecureForm },
		{ kLogSettingsPath, "com.meldevo.m11.components.http.servlet.LogSettings", kSecurePage },
		{ kEmailSettingsPath, "com.meldevo.m11.components.http.servlet.Notifications", kSecureForm },
		{ kSNMPSettingsPath, "com.meldevo.m11.components.http.servlet.SNMPSettings", kSecureForm },
		{ kDataLogViewerPath, "com.meldevo.m11.components.http.servlet.DataLogViewer", kSecurePage },
		{ kShutdownSettingsPath, "com.meldevo.m11.components.http.servlet.ShutdownSettings", kSecurePage },
		{ kShutdownSettingsCmdFileTestPath, "com.meldevo.m11.components.http.servlet.ShutdownSettings", kSecureForm },
		{ kShutdownNowPath, "com.meldevo.m11.components.http.servlet.ShutdownNowServlet", kSecureForm },
		{ kOutletSetupPath, "com.meldevo.m11.components.http.servlet.OutletSetupServlet", kSecureForm },
		{ kSetOutletSetupPath, "com.meldevo.m11.components.http.servlet.OutletSetupServlet", kSecureForm },
		{ kOutletCfgPath, "com.meldevo.m11.components.http.servlet.OutletGroupsServlet", kSecureForm },
		{ kSetOutletCfgPath, "com.meldevo.m11.components.http.servlet.OutletGroupsServlet", kSecureForm },
		{ kManualShutdownPath, "com.meldevo.m11.components.http.servlet.OutletStatusServlet", kSecureForm },
		{ kOutletCmdPath, "com.meldevo.m11.components.http.servlet.OutletStatusServlet", kSecureForm },
		{ kSetOutletCmdPath, "com.meldevo.m11.components.http.servlet.OutletStatusServlet", kSecureForm },
		{ kLoadShedPath, "com.meldevo.m11.components.http.servlet.LoadShedServlet", kSecureForm },
		{ kSetLoadShedPath, "com.meldevo.m11.components.http.servlet.LoadShedServlet", kSecureForm },
		{ kEnergyReportingPath, "com.meldevo.m11.components.http.servlet.EnergyMgtServlet", kSecureForm },
		{ kSetEnergyReportingCfgPath, "com.meldevo.m11.components.http.servlet.EnergyMgtServlet", kSecureForm },
		{ kEnergySettingsPath, "com.meldevo.m11.components.http.servlet.EnergyMgtServlet", kSecureForm },
		{ kSetEnergySettingsCfgPath, "com.meldevo.m11.components.http.servlet.EnergyMgtServlet", kSecureForm },
		{ kJQueryGridDataDummyURLPath, "com.meldevo.m11.components.http.servlet.EnergyMgtServlet", kSecureForm },
		{ kHelpAboutPath, "com.meldevo.m11.components.http.servlet.HelpAbout", kSecurePage },
		{ kContextHelpPath, "com.meldevo.m11.components.http.servlet.ContextHelp", kSecurePage },
		{ kErrorPath, "com.meldevo.m11.components.http.servlet.ErrorServlet", kInsecure },
		{ kPcbeSummaryPath, "com.meldevo.m11.components.http.servlet.PCBESummary",  kSecureForm },
		{ kLoginPath, "com.meldevo.m11.components.http.servlet.LoginServlet",  kInsecure },
		{ kLoginFailedPath, "com.meldevo.m11.components.http.servlet.LoginServlet",  kInsecure },
		{ kLogoutPath, "com.meldevo.m11.components.http.servlet.LoginServlet",  kInsecure },
		{ kConsolePath, "com.meldevo.m11.components.http.servlet.LoginServlet",  kInsecure },
		{ kShutdownWizardPath, "com.meldevo.m11.components.http.servlet.ShutdownWizardServlet", kSecurePage }
	};


	/**
	 * Provides access to the table of servlet data.
	 */
	public static String[][] getServlets()
	{
		// Each row is {path, fully qualified servlet class name, security type}, always in that
		// order. The class names are plain strings, so renaming or moving a servlet class is not
		// caught at compile time and must be updated here by hand. Several paths share one class:
		// AjaxService serves eight paths and EnergyMgtServlet serves five. A shared servlet must
		// therefore tell requests apart by path. kErrorPath must stay, because APCErrorHandler
		// forwards to "/error". kShutdownWizardPath and kBatteryManagementPath must stay, because
		// APCAbstractHandler redirects to them. Removing any of these rows leaves that forward or
		// redirect without a target. The array itself is returned, not a copy, so callers must not
		// change it: any change would be seen by every later caller.
		return theContents;
	}
}
