/*
 * Defines the URL paths of the embedded web server and a registration table that maps each served
 * path to a servlet class name and a security level code. Each table row is a three-element String
 * array: path, fully qualified class name, and level "0", "1" or "2". Many paths share one servlet
 * class, which then serves several routes. Only constants that appear in a table row are
 * registered through this class. getServlets hands out the table itself, so every caller sees the
 * same array.
 */
package com.meldevo.m11.components.http;

/**
 * This is a simple class to house the servlet names and their object names.
 */
public class ServerConfig
{
	/*
	 * Path constants for the servlets.
	 * After adding a new key, add an entry in theContents at the end if it is to be served.
	 */
	public static final String kDefaultPath	= "/";
	/**
	 * The error route is registered at level "0", the same level as the login and Ajax routes.
	 */
	public static final String kErrorPath	= "/error";
	/**
	 * The Ajax paths down through kAjaxTestEmailPath map to the same AjaxService class at level
	 * "0". kToggleAudibleAlarmPath, kUpdateLocale and kUpdatePCBEDesc also map there, so one class
	 * serves eleven paths.
	 */
	public static final String kAjaxBannerPath = "/ajaxbanner";
	public static final String kAjaxSessionInvalidate = "/ajaxinvalidate";
	public static final String kAjaxEventLogPath = "/ajaxeventlog";
	public static final String kAjaxEventLogExportPath = "/ajaxeventlogexport";
	public static final String kAjaxDataLogPath = "/ajaxdatalog";
	public static final String kAjaxDiagnosticsPath = "/ajaxdiagnostics";
	public static final String kAjaxShutdownStartingCmdFileTestPath = "/ajaxsdcmdfiletest";
	public static final String kAjaxTestEmailPath = "/ajaxtestemail";
	/**
	 * The quick status, current status and status paths all map to the Status class at level "1".
	 */
	public static final String kQuickStatusPath = "/quickstatus";
	// route for JRE update
	public static final String kUpdateJREPath = "/updateJRE";
	/**
	 * Although these have no Ajax prefix, they are AjaxService rows at level "0".
	 */
	public static final String kUpdateLocale = "/setLocale";
	public static final String kUpdatePCBEDesc = "/setPCBEDesc";
	public static final String kToggleAudibleAlarmPath = "/toggleAudibleAlarm";
	/**
	 * Unlike the other constants, this and the next are absolute external addresses rather than
	 * paths starting with "/". No table row refers to either, so no servlet is registered for
	 * them.
	 */
	public static final String kApcHomePagePath = "https://www.apc.com";
	public static final String kApcHomePageJapanPath = "https://www.apc.com/jp/ja";

    // APC Menu
	public static final String kStatusPath				= "/status";
	/**
	 * Status is level "1" for this path and for the other two status paths.
	 */
	public static final String kCurrentStatusPath = "/currentstatus";
    /**
     * Both diagnostics paths map to Diagnostics at level "2".
     */
    public static final String kDiagnosticsPath	= "/diagnostics";
    public static final String kDiagnosticsUpdatePath = "/diagnosticsupdate";

	// Configure Menu Path
	public static final String kConfigUPSPowerSettingsPath	= "/upspowersettings";
	public static final String kBatteryManagementPath		= "/batterymanagement";
    /**
     * Both the view path and the set path of event actions map to EventActionsConfiguration at
     * level "1", not "2".
     */
    public static final String kEventActionsCfgPath         = "/eventactionscfg";
    public static final String kSetEventActionsCfgPath      = "/seteventactionscfg";
	/**
	 * The settings path and the test path both go to Notifications at level "2".
	 */
	public static final String kEmailSettingsPath		    = "/emailsettings";
	public static final String kEmailSettingsTestPath	    = "/emailsettingstest";
	// the broadcaster's recipients: the list of e-mail and broadcast recipients and a new broadcast recipient
	public static final String kEventsRecipientsPath	    = "/eventsrecipients";
	/**
	 * This maps to its own NewBroadcastRecipient class, separate from the EventsRecipients row for
	 * kEventsRecipientsPath; both are level "2".
	 */
	public static final String kNewBroadcastRecipientPath   = "/newbroadcastrecipient";
	/**
	 * The settings, test trap and check port routes each map to a different servlet class, all at
	 * level "2".
	 */
	public static final String kSNMPSettingsPath			= "/snmpsettings";
	public static final String kSNMPSendTrapPath			= "/testTrap";
	public static final String kSNMPCheckPortPath           = "/checkPort";
	/**
	 * Preferences is registered at level "2".
	 */
	public static final String kPreferencesPath				= "/preferences";

	// Wizard class runs the shutdown wizard
	public static final String kShutdownWizardPath          = "/config";
	/**
	 * The same ShutdownSettings class is registered twice with different levels: "1" for this path
	 * and "2" for the command file test path below.
	 */
	public static final String kShutdownSettingsPath	    = "/shutdownsettings";
	public static final String kShutdownSettingsCmdFileTestPath = "/shutdownsettingscmdfiletest";

    // Outlet Control path
    public static final String kOutletCfgPath               = "/outletcfg";
    
    // manual shutdown configuration path
    public static final String kManualShutdownPath			= "/manualshutdown";
	
	// automatic shutdown configuration path
	public static final String kScheduledShutdownPath		= "/scheduledshutdown";
	
	// Energy Management
	public static final String kEnergyReportingPath		        = "/energyreporting";
	/**
	 * The energy reporting and settings paths, their set paths and the grid data path all map to
	 * EnergyMgtServlet at level "2".
	 */
	public static final String kEnergySettingsPath				= "/energysettings";
	public static final String kSetEnergyReportingCfgPath		= "/setenergyreporting";
	public static final String kSetEnergySettingsCfgPath		= "/setenergysettings";
	/**
	 * This row shares EnergyMgtServlet and level "2" with the other energy routes.
	 */
	public static final String kJQueryGridDataDummyURLPath		= "/energyeditcosthistoryjqgriddata";
	// the energy page of EnergyMgtServlet: the summary, the reporting period and the settings, with their submits
	public static final String kEnergyMgtPath				= "/energymgt";
	/**
	 * The period and cfg paths and their set paths are further EnergyMgtServlet rows. This brings
	 * that class to ten registered paths, all level "2".
	 */
	public static final String kEnergyPeriodPath			= "/energyperiod";
	public static final String kSetEnergyPeriodPath			= "/setenergyperiod";
	public static final String kEnergyCfgPath				= "/energycfg";
	public static final String kSetEnergyCfgPath			= "/setenergycfg";
	
	// Operation Menu
	public static final String kEventLogViewerPath	        = "/eventlog";
	/**
	 * EventLogViewer serves three paths. The viewer path is level "1", while update and export are
	 * level "2".
	 */
	public static final String kEventLogUpdatePath	        = "/eventlogupdate";
	public static final String kEventLogExportPath	        = "/eventlogexport";
	/**
	 * LogSettings is registered at level "1".
	 */
	public static final String kLogSettingsPath				= "/logsettings";
	/**
	 * DataLogViewer serves the viewer path at level "1" and the update path below at level "2".
	 */
	public static final String kDataLogViewerPath			= "/datalog";
	public static final String kDataLogUpdatePath			= "/datalogupdate";
	/**
	 * ShutdownNowServlet is registered at level "2".
	 */
	public static final String kShutdownNowPath				= "/shutdownnow";
	
	/**
	 * Help contents and context help both map to ContextHelp at level "1". Help about has its own
	 * HelpAbout class, also level "1".
	 */
	public static final String kHelpContentsPath			= "/help";
	public static final String kHelpAboutPath				= "/helpabout";
    /**
     * PCBESummary is registered at level "2".
     */
    public static final String kPcbeSummaryPath			    = "/summary";

	/**
	 * Logon, access denied and logoff all map to LoginServlet at level "0".
	 */
	public static final String kLoginPath					= "/logon";
	public static final String kLoginInvalidPath			= "/accessdenied";
	public static final String kLogoutPath					= "/logoff";
	/**
	 * No table row uses this path, so it is not registered here as a servlet.
	 */
	public static final String kSecurityPath				= "/j_security_check";
	/**
	 * This shares the ContextHelp class with kHelpContentsPath.
	 */
	public static final String kContextHelpPath				= "/contexthelp";
	
	// Outlet Menu
	public static final String kLoadShedPath				= "/loadshed";
	public static final String kSetLoadShedPath				= "/setloadshed";
	/**
	 * OutletStatusServlet serves these two paths plus kManualShutdownPath, all at level "2".
	 */
	public static final String kOutletCmdPath				= "/outletcmd";
	public static final String kSetOutletCmdPath            = "/setoutletcmd";
	/**
	 * Both outlet setup paths map to OutletSetupServlet at level "2".
	 */
	public static final String kOutletSetupPath				= "/outletsetup";
	public static final String kSetOutletSetupPath			= "/setoutletsetup";
	/**
	 * This path pairs with kOutletCfgPath on OutletGroupsServlet at level "2".
	 */
	public static final String kSetOutletCfgPath			= "/setoutletcfg";
	
	/**
	 * The levels are strings because they sit in the String[][] table alongside paths and class
	 * names. Every row uses one of these three values.
	 */
	public static final String kInsecure		= "0";
	public static final String kSecurePage		= "1";
	public static final String kSecureForm		= "2";
	/**
	 * No table row refers to this role constant.
	 */
	public static final String kDefaultRole		= "user";

	/*
	 * HTTP servlet classes to be registered: path, servlet class name and security level.
	 */
	private static final String theContents[][]= {
		{ kAjaxBannerPath,					"com.meldevo.m11.components.http.servlet.AjaxService",				kInsecure },
		{ kAjaxSessionInvalidate,			"com.meldevo.m11.components.http.servlet.AjaxService",				kInsecure },
		{ kToggleAudibleAlarmPath,			"com.meldevo.m11.components.http.servlet.AjaxService",				kInsecure },
		{ kUpdateLocale,					"com.meldevo.m11.components.http.servlet.AjaxService",				kInsecure },
		{ kUpdatePCBEDesc,					"com.meldevo.m11.components.http.servlet.AjaxService",				kInsecure },
		{ kAjaxEventLogPath,	            "com.meldevo.m11.components.http.servlet.AjaxService",				kInsecure },
		{ kAjaxEventLogExportPath,			"com.meldevo.m11.components.http.servlet.AjaxService",				kInsecure },
		{ kAjaxDataLogPath,					"com.meldevo.m11.components.http.servlet.AjaxService",				kInsecure },
		{ kAjaxDiagnosticsPath,				"com.meldevo.m11.components.http.servlet.AjaxService",				kInsecure },
		{ kAjaxShutdownStartingCmdFileTestPath,	"com.meldevo.m11.components.http.servlet.AjaxService",				kInsecure },
		{ kAjaxTestEmailPath,               "com.meldevo.m11.components.http.servlet.AjaxService", 			    kInsecure },
		{ kUpdateJREPath,                   "com.meldevo.m11.components.http.servlet.UpdateCheck",				kSecureForm },
		{ kQuickStatusPath,	   				"com.meldevo.m11.components.http.servlet.Status", 					kSecurePage },
	    { kCurrentStatusPath,		        "com.meldevo.m11.components.http.servlet.Status", 					kSecurePage },
		{ kStatusPath, 						"com.meldevo.m11.components.http.servlet.Status",					kSecurePage },
		{ kDiagnosticsPath,					"com.meldevo.m11.components.http.servlet.Diagnostics",				kSecureForm },
		{ kDiagnosticsUpdatePath,			"com.meldevo.m11.components.http.servlet.Diagnostics",				kSecureForm },
        { kConfigUPSPowerSettingsPath,      "com.meldevo.m11.components.http.servlet.Configure",				kSecureForm},
		{ kBatteryManagementPath,			"com.meldevo.m11.components.http.servlet.BatteryManagement",		kSecureForm},
		{ kScheduledShutdownPath,			"com.meldevo.m11.components.http.servlet.ScheduledShutdown",		kSecureForm},
        { kEventLogViewerPath,			    "com.meldevo.m11.components.http.servlet.EventLogViewer",			kSecurePage },
        { kEventLogUpdatePath,			    "com.meldevo.m11.components.http.servlet.EventLogViewer",			kSecureForm },
		{ kEventLogExportPath,			    "com.meldevo.m11.components.http.servlet.EventLogViewer",			kSecureForm },
		{ kEventActionsCfgPath,         	"com.meldevo.m11.components.http.servlet.EventActionsConfiguration",  kSecurePage },
		{ kSetEventActionsCfgPath,      	"com.meldevo.m11.components.http.servlet.EventActionsConfiguration",  kSecurePage },
		{ kDataLogUpdatePath,				"com.meldevo.m11.components.http.servlet.DataLogViewer", 			kSecureForm },
        { kLogSettingsPath,					"com.meldevo.m11.components.http.servlet.LogSettings", 			kSecurePage },
		{ kEmailSettingsPath, 				"com.meldevo.m11.components.http.servlet.Notifications", 			kSecureForm },
		{ kEmailSettingsTestPath,			"com.meldevo.m11.components.http.servlet.Notifications", 			kSecureForm },
		{ kEventsRecipientsPath,			"com.meldevo.m11.components.http.servlet.EventsRecipients", 		kSecureForm },
		{ kNewBroadcastRecipientPath,		"com.meldevo.m11.components.http.servlet.NewBroadcastRecipient", 	kSecureForm },
		{ kSNMPSettingsPath, 	            "com.meldevo.m11.components.http.servlet.SNMPSettings", 			kSecureForm },
        { kSNMPSendTrapPath, 				"com.meldevo.m11.components.http.servlet.SNMPSendTestTrap", 		kSecureForm },
        { kSNMPCheckPortPath,	 			"com.meldevo.m11.components.http.servlet.SNMPCheckPort", 			kSecureForm },
        { kPreferencesPath,                 "com.meldevo.m11.components.http.servlet.Preferences", 			kSecureForm },
        { kDataLogViewerPath,				"com.meldevo.m11.components.http.servlet.DataLogViewer",			kSecurePage },
        { kShutdownSettingsPath,	   		"com.meldevo.m11.components.http.servlet.ShutdownSettings", 		kSecurePage },
        { kShutdownSettingsCmdFileTestPath, "com.meldevo.m11.components.http.servlet.ShutdownSettings", 		kSecureForm },
        { kShutdownNowPath,			 		"com.meldevo.m11.components.http.servlet.ShutdownNowServlet", 		kSecureForm },
        { kOutletSetupPath,					"com.meldevo.m11.components.http.servlet.OutletSetupServlet", 		kSecureForm },
        { kSetOutletSetupPath,				"com.meldevo.m11.components.http.servlet.OutletSetupServlet", 		kSecureForm },
        { kOutletCfgPath, 					"com.meldevo.m11.components.http.servlet.OutletGroupsServlet", 	kSecureForm },
        { kSetOutletCfgPath, 				"com.meldevo.m11.components.http.servlet.OutletGroupsServlet", 	kSecureForm },
        { kManualShutdownPath,				"com.meldevo.m11.components.http.servlet.OutletStatusServlet", 	kSecureForm },
        { kOutletCmdPath,					"com.meldevo.m11.components.http.servlet.OutletStatusServlet", 	kSecureForm },
        { kSetOutletCmdPath,                "com.meldevo.m11.components.http.servlet.OutletStatusServlet", 	kSecureForm },
        { kLoadShedPath,					"com.meldevo.m11.components.http.servlet.LoadShedServlet", 		kSecureForm },
        { kSetLoadShedPath,                 "com.meldevo.m11.components.http.servlet.LoadShedServlet", 		kSecureForm },
        { kEnergyReportingPath,				"com.meldevo.m11.components.http.servlet.EnergyMgtServlet", 		kSecureForm },        
        { kSetEnergyReportingCfgPath,       "com.meldevo.m11.components.http.servlet.EnergyMgtServlet", 		kSecureForm },
        { kEnergySettingsPath,              "com.meldevo.m11.components.http.servlet.EnergyMgtServlet", 		kSecureForm },
        { kSetEnergySettingsCfgPath,        "com.meldevo.m11.components.http.servlet.EnergyMgtServlet", 		kSecureForm },
        { kJQueryGridDataDummyURLPath,      "com.meldevo.m11.components.http.servlet.EnergyMgtServlet", 		kSecureForm },
        { kEnergyMgtPath,                   "com.meldevo.m11.components.http.servlet.EnergyMgtServlet", 		kSecureForm },
        { kEnergyPeriodPath,                "com.meldevo.m11.components.http.servlet.EnergyMgtServlet", 		kSecureForm },
        { kSetEnergyPeriodPath,             "com.meldevo.m11.components.http.servlet.EnergyMgtServlet", 		kSecureForm },
        { kEnergyCfgPath,                   "com.meldevo.m11.components.http.servlet.EnergyMgtServlet", 		kSecureForm },
        { kSetEnergyCfgPath,                "com.meldevo.m11.components.http.servlet.EnergyMgtServlet", 		kSecureForm },
        { kHelpAboutPath, 		    		"com.meldevo.m11.components.http.servlet.HelpAbout", 				kSecurePage },
        { kHelpContentsPath, 				"com.meldevo.m11.components.http.servlet.ContextHelp", 			kSecurePage },
        { kContextHelpPath, 				"com.meldevo.m11.components.http.servlet.ContextHelp", 			kSecurePage },
        { kErrorPath, 	                    "com.meldevo.m11.components.http.servlet.ErrorServlet", 			kInsecure },
        { kPcbeSummaryPath, 				"com.meldevo.m11.components.http.servlet.PCBESummary", 			kSecureForm },
        { kLoginPath,						"com.meldevo.m11.components.http.servlet.LoginServlet",			kInsecure },
        { kLoginInvalidPath, 				"com.meldevo.m11.components.http.servlet.LoginServlet",			kInsecure },
        { kLogoutPath,						"com.meldevo.m11.components.http.servlet.LoginServlet",			kInsecure },
		// Starts the Shutdown Wizard
		{ kShutdownWizardPath,				"com.meldevo.m11.components.http.servlet.ShutdownWizardServlet",	kSecurePage },
     };

    /**
	 * Return the contents of this servlet list
	 * @return the contents
	 */
	public static String[][] getServlets()
	{
		// The array reference is returned directly. Any change a caller makes to a row alters the
		// shared table for all later callers.
		return theContents;
	}

}
