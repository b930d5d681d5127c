/*
 * Defines the URL paths of the device's web interface as string constants and pairs served paths
 * with the fully qualified names of the servlet classes that handle them. The pairs live in one
 * private two-dimensional table, one {path, class name} row each, and getServlets is the only way
 * other code reaches that table. Pages also build links from the same constants, as AboutUPS does
 * with kContextHelpPath, so editing a value here moves both the registered path and every link
 * built from it.
 */
package com.meldevo.m11.components.http;

/**
 * All members are static, and the class holds nothing beyond these constants and the table, so it
 * is never instantiated to be used.
 */
public class ServerConfig
{
	/**
	 * These are compile-time constant strings, so the Java compiler copies their values into every
	 * class that uses them; after a value changes, those classes must be recompiled or they keep
	 * the old path. This value equals the literal "/" used in the table row that maps the root
	 * path.
	 */
	public final static String kDefaultPath = "/";

	public final static String kOriginalContentPanePath = "/original";

	// AM Startup Shortcuts
	public final static String kBannerPath = "/banner";
	public final static String kMainPath = "/main";
	/**
	 * The value is mixed case, unlike the lower-case paths around it, and it is registered to
	 * ApcMenuServlet rather than to a class named MenuServlet.
	 */
	public final static String kMenuServlet = "/MenuServlet";

	// AM Shortcuts
	public final static String kStatusPath = "/status";
	public final static String kConfigurePath = "/configure";
	public final static String kDiagnosticsPath = "/diagnostics";
	public final static String kAboutUPSPath = "/aboutups";

	// Environment Shortcuts

	public final static String kEnvironmentStatusPath = "/environmentstatus";
	public final static String kEnvironmentProbePath = "/environmentprobe";
	public final static String kEnvironmentContactPath = "/environmentcontact";

	// Logs > Event Log
	public final static String kEventLogViewPath = "/eventlogview";
	/**
	 * The event log view is split into header, body and footer paths, each registered below to its
	 * own servlet, so adding a further part needs both a constant here and a row in the table.
	 */
	public final static String kEventLogHeaderPath = "/eventlogheader";
	public final static String kEventLogBodyPath = "/eventlogbody";
	public final static String kEventLogFooterPath = "/eventlogfooter";
	public final static String kEventLogConfigurePath =
		"/eventlogconfigure";

	// Logs > Events Actions
	public final static String kEventsActionsPath = "/eventsactions";
	public final static String kEventsActionsLinkPagePath =
		"/eventsactionslinkpage";

	// Logs > Events Recipients
	public final static String kEventsRecipientsPath =
		"/eventsrecipients";
	public final static String kNewUserPath = "/newuser";
	public final static String kNewEmailRecipientPath =
		"/newemailrecipient";
	public final static String kNewBroadcastRecipientPath =
		"/newbroadcastrecipient";

	// Access Control
	public final static String kEventLogViewInsecurePath = "/eventlogviewinsecure";
	/**
	 * These three paths map to separate EventLog*Insecure servlet classes, not to the classes of
	 * the matching paths above; the footer and configure pages have no Insecure path.
	 */
	public final static String kEventLogHeaderInsecurePath = "/eventlogheaderinsecure";
	public final static String kEventLogBodyInsecurePath = "/eventlogbodyinsecure";

	// Logs > Data Log
	public final static String kDataLogViewPath = "/datalogview";
	public final static String kDataLogHeaderPath = "/datalogheader";
	public final static String kDataLogBodyPath = "/datalogbody";
	public final static String kDataLogFooterPath = "/datalogfooter";
	public final static String kDataLogConfigurePath =
		"/datalogconfigure";
	// Access Control
	public final static String kDataLogViewInsecurePath = "/datalogviewinsecure";
	/**
	 * Same arrangement as the event log: only the view, header and body of the data log have
	 * Insecure paths and servlets.
	 */
	public final static String kDataLogHeaderInsecurePath = "/datalogheaderinsecure";
	public final static String kDataLogBodyInsecurePath = "/datalogbodyinsecure";

	// PowerSure Shortcuts
	public final static String kPSShutdownSettingsPath =
		"/psshutdownsettings";
	/**
	 * The value drops the "ps" prefix its neighbours carry, so the URL is /simpleshutdownsettings
	 * although the servlet is PSSimpleShutdownSettings.
	 */
	public final static String kPSSimpleShutdownSettingsPath =
		"/simpleshutdownsettings";
	public final static String kPSSystemSettingsPath =
		"/pssystemsettings";
	public final static String kPSShutdownNowPath = "/psshutdownnow";
	public final static String kPSAboutPath = "/psabout";

	// PowerSure Configure Wizard Shortcuts
	public final static String kConfigureWizardPath =
		"/configurewizard";
	/**
	 * Wizard steps two to five each get their own path and servlet; the wizard itself is entered
	 * at kConfigureWizardPath, which maps to ConfigureWizard.
	 */
	public final static String kCWStepTwoPath = "/cwsteptwo";
	public final static String kCWStepThreePath = "/cwstepthree";
	public final static String kCWStepFourPath = "/cwstepfour";
	public final static String kCWStepFivePath = "/cwstepfive";

	// PowerSure Configure Manually Shortcuts
	public final static String kConfigureManuallyPath =
		"/configuremanually";
	public final static String kConfigureSimpleShutdownPath =
		"/configuresimpleshutdown";

	public final static String kHelpContentsPath = "/help";
	public final static String kHelpAboutPath = "/helpabout";

	/**
	 * These are the only paths with two segments, all under "/security/", and each maps to a
	 * Security* servlet class.
	 */
	public final static String kSecurityLoginPath = "/security/login";
	public final static String kSecurityAppletPath = "/security/applet";
	public final static String kSecurityFormPath = "/security/loginform";
	public final static String kSecurityAccessDeniedPath = "/security/accessdenied";
	public final static String kSecuritySessionTimeoutPath = "/security/sessiontimeout";

	public final static String kQuickStatusPath = "/quickstatus";

	/**
	 * Pages call this path with a query naming a help file and anchor; AboutUPS, for example,
	 * links to /contexthelp?page=DeviceModel.htm#AboutUPS.
	 */
	public final static String kContextHelpPath = "/contexthelp";
    public final static String kWebUIPath = "/webUI";

	/**
	 * Each row holds exactly two strings: the request path at index 0 and the servlet's fully
	 * qualified class name at index 1. The class names are plain strings, so the compiler does not
	 * check that they exist, and a renamed servlet class must be renamed here by hand. The literal
	 * "/" row and the kMainPath row both name Main, so the root path and /main are served by the
	 * same class.
	 */
	private final static String[][] theContents =
		{ { kOriginalContentPanePath,
			"com.meldevo.m11.components.http.servlet.OriginalContentPane" },

	// ApcModuleStart Shortcut
			{ kBannerPath,
				"com.meldevo.m11.components.http.servlet.Banner" },
			{ kMainPath,
				"com.meldevo.m11.components.http.servlet.Main" },
			{ "/",
				"com.meldevo.m11.components.http.servlet.Main" },
			{ kMenuServlet,
				"com.meldevo.m11.components.http.servlet.ApcMenuServlet" },

	// AM Shortcuts
			{ kStatusPath, "com.meldevo.m11.components.http.servlet.Status" },
			{ kConfigurePath,
				"com.meldevo.m11.components.http.servlet.Configure" },
			{ kDiagnosticsPath,
				"com.meldevo.m11.components.http.servlet.Diagnostics" },
			{ kAboutUPSPath,
				"com.meldevo.m11.components.http.servlet.AboutUPS" },

	// Environment
			{ kEnvironmentStatusPath,
				"com.meldevo.m11.components.http.servlet.EnvironmentStatus" },
			{ kEnvironmentProbePath,
				"com.meldevo.m11.components.http.servlet.EnvironmentProbe" },
			{ kEnvironmentContactPath,
				"com.meldevo.m11.components.http.servlet.EnvironmentContact" },

	// Event Log
			{ kEventLogViewPath,
				"com.meldevo.m11.components.http.servlet.EventLogView" },
			{ kEventLogHeaderPath,
				"com.meldevo.m11.components.http.servlet.EventLogHeader" },
			{ kEventLogBodyPath,
				"com.meldevo.m11.components.http.servlet.EventLogBody" },
			{ kEventLogFooterPath,
				"com.meldevo.m11.components.http.servlet.EventLogFooter" },
			{ kEventLogConfigurePath,
				"com.meldevo.m11.components.http.servlet.EventLogConfigure" },

	//	Events Actions
			{ kEventsActionsPath,
				"com.meldevo.m11.components.http.servlet.EventsActions" },
			{ kEventsActionsLinkPagePath,
				"com.meldevo.m11.components.http.servlet.EventsActionsLinkPage" },

	// Events Recipients
			{ kEventsRecipientsPath,
				"com.meldevo.m11.components.http.servlet.EventsRecipients" },
			{ kNewEmailRecipientPath,
				"com.meldevo.m11.components.http.servlet.NewEmailRecipient" },
			{ kNewBroadcastRecipientPath,
				"com.meldevo.m11.components.http.servlet.NewBroadcastRecipient" },

	// Security Event Log Shortcuts
			{ kEventLogViewInsecurePath,
				"com.meldevo.m11.components.http.servlet.EventLogViewInsecure" },
			{ kEventLogHeaderInsecurePath,
				"com.meldevo.m11.components.http.servlet.EventLogHeaderInsecure" },
			{ kEventLogBodyInsecurePath,
				"com.meldevo.m11.components.http.servlet.EventLogBodyInsecure" },

	// Data Log
			{ kDataLogViewPath,
				"com.meldevo.m11.components.http.servlet.DataLogView" },
			{ kDataLogHeaderPath,
				"com.meldevo.m11.components.http.servlet.DataLogHeader" },
			{ kDataLogBodyPath,
				"com.meldevo.m11.components.http.servlet.DataLogBody" },
			{ kDataLogFooterPath,
				"com.meldevo.m11.components.http.servlet.DataLogFooter" },
			{ kDataLogConfigurePath,
				"com.meldevo.m11.components.http.servlet.DataLogConfigure" },

	// Security Data Log Shortcuts
			{ kDataLogViewInsecurePath,
				"com.meldevo.m11.components.http.servlet.DataLogViewInsecure" },
			{ kDataLogHeaderInsecurePath,
				"com.meldevo.m11.components.http.servlet.DataLogHeaderInsecure" },
			{ kDataLogBodyInsecurePath,
				"com.meldevo.m11.components.http.servlet.DataLogBodyInsecure" },

	// PS Shortcuts
			{ kPSShutdownSettingsPath,
				"com.meldevo.m11.components.http.servlet.PSShutdownSettings" },
			{ kPSSimpleShutdownSettingsPath,
				"com.meldevo.m11.components.http.servlet.PSSimpleShutdownSettings" },
			{ kPSSystemSettingsPath,
				"com.meldevo.m11.components.http.servlet.PSSystemSettings" },
			{ kPSShutdownNowPath,
				"com.meldevo.m11.components.http.servlet.PSShutdownNow" },
			{ kPSAboutPath,
				"com.meldevo.m11.components.http.servlet.PSAbout" },

	// PS Configure Wizard Shortcuts
			{ kConfigureWizardPath,
				"com.meldevo.m11.components.http.servlet.ConfigureWizard" },
			{ kCWStepTwoPath,
				"com.meldevo.m11.components.http.servlet.CWStepTwo" },
			{ kCWStepThreePath,
				"com.meldevo.m11.components.http.servlet.CWStepThree" },
			{ kCWStepFourPath,
				"com.meldevo.m11.components.http.servlet.CWStepFour" },
			{ kCWStepFivePath,
				"com.meldevo.m11.components.http.servlet.CWStepFive" },

	// PS Configure Manually
			{ kConfigureManuallyPath,
				"com.meldevo.m11.components.http.servlet.ConfigureManually" },
			{ kConfigureSimpleShutdownPath,
				"com.meldevo.m11.components.http.servlet.ConfigureSimpleShutdown" },

	// PS Help (Browser Mode)
			{ kHelpContentsPath,
				"com.meldevo.m11.components.http.servlet.Help" },
			{ kHelpAboutPath,
				"com.meldevo.m11.components.http.servlet.HelpAbout" },

	// Login
			{ kSecurityLoginPath,
				"com.meldevo.m11.components.http.servlet.SecurityLogin" },
			{ kSecurityAppletPath,
				"com.meldevo.m11.components.http.servlet.SecurityApplet" },
			{ kSecurityFormPath,
				"com.meldevo.m11.components.http.servlet.SecurityForm" },
			{ kSecurityAccessDeniedPath,
				"com.meldevo.m11.components.http.servlet.SecurityAccessDenied" },
			{ kSecuritySessionTimeoutPath,
				"com.meldevo.m11.components.http.servlet.SecuritySessionTimeout" },

			{ kQuickStatusPath,
				"com.meldevo.m11.components.http.servlet.QuickStatus" },

			{ kContextHelpPath,
				"com.meldevo.m11.components.http.servlet.ContextHelp" },

            { kWebUIPath,
                "com.meldevo.m11.components.http.servlet.WebUI" }
		};

	/**
	 * Returns the table array itself rather than a copy, so a row changed by one caller stays
	 * changed for every later caller.
	 */
	public static String[][] getServlets()
	{
		return theContents;
	}
}
