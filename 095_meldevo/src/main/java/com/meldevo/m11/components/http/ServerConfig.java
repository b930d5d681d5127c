/*
 * Defines the URL paths of the web pages as string constants, plus a table that pairs each mapped
 * path with the fully qualified name of the servlet class that serves it. The table stores class
 * names as plain strings, so the compiler does not check them, and a renamed or moved servlet
 * class must also be renamed here. Callers read the table only through getServlets. Each row is a
 * two-element array with the path at index 0 and the class name at index 1. Table rows refer to
 * the path constants rather than repeating the strings, so changing a constant's value also moves
 * that page's table entry.
 */
package com.meldevo.m11.components.http;

/**
 * Holds only static members and no per-instance state, so it is used without creating an instance.
 */
public class ServerConfig {
	/*
	 * The names used for the various pages are defined here.
	 */
	static public final String kDefaultPath = "/";
	static public final String kOriginalContentPanePath = "/original";
	static public final String kBannerPath = "/banner";
	/**
	 * kMainPath and kDefaultPath each have their own row in the table, and both rows name the same
	 * Main class, so "/" and "/main" lead to one servlet class name.
	 */
	static public final String kMainPath = "/main";
	/**
	 * Unlike the other paths, this value keeps capital letters, so links to it must use exactly
	 * "/MenuServlet".
	 */
	static public final String kMenuServlet = "/MenuServlet";
	static public final String kStatusPath = "/status";
	static public final String kConfigurePath = "/configure";
	static public final String kDiagnosticsPath = "/diagnostics";
	static public final String kAboutUPSPath = "/aboutups";
	static public final String kEnvironmentStatusPath = "/environmentstatus";
	static public final String kEnvironmentProbePath = "/environmentprobe";
	static public final String kEnvironmentContactPath = "/environmentcontact";
	/**
	 * The event log is split into separate view, header, body and footer paths, plus a configure
	 * path. Each has its own row and class in the table, so adding a part means adding both a
	 * constant here and a row below.
	 */
	static public final String kEventLogViewPath = "/eventlogview";
	static public final String kEventLogHeaderPath = "/eventlogheader";
	static public final String kEventLogBodyPath = "/eventlogbody";
	static public final String kEventLogFooterPath = "/eventlogfooter";
	static public final String kEventLogConfigurePath = "/eventlogconfigure";
	static public final String kEventsActionsPath = "/eventsactions";
	static public final String kEventsActionsLinkPagePath = "/eventsactionslinkpage";
	static public final String kEventsRecipientsPath = "/eventsrecipients";
	static public final String kNewUserPath = "/newuser";
	static public final String kNewEmailRecipientPath = "/newemailrecipient";
	static public final String kNewBroadcastRecipientPath = "/newbroadcastrecipient";
	/**
	 * The insecure event log variants cover only view, header and body, with no footer or
	 * configure counterpart. Each maps to its own class whose name ends in Insecure rather than
	 * reusing the secured classes.
	 */
	static public final String kEventLogViewInsecurePath = "/eventlogviewinsecure";
	static public final String kEventLogHeaderInsecurePath = "/eventlogheaderinsecure";
	static public final String kEventLogBodyInsecurePath = "/eventlogbodyinsecure";
	/**
	 * The data log paths follow the same layout as the event log ones: view, header, body, footer
	 * and configure, then insecure view, header and body.
	 */
	static public final String kDataLogViewPath = "/datalogview";
	static public final String kDataLogHeaderPath = "/datalogheader";
	static public final String kDataLogBodyPath = "/datalogbody";
	static public final String kDataLogFooterPath = "/datalogfooter";
	static public final String kDataLogConfigurePath = "/datalogconfigure";
	static public final String kDataLogViewInsecurePath = "/datalogviewinsecure";
	static public final String kDataLogHeaderInsecurePath = "/datalogheaderinsecure";
	static public final String kDataLogBodyInsecurePath = "/datalogbodyinsecure";
	static public final String kPSShutdownSettingsPath = "/psshutdownsettings";
	/**
	 * Unlike its name and the other constants in this group, the value has no "ps" prefix: it is
	 * "/simpleshutdownsettings", not "/pssimpleshutdownsettings".
	 */
	static public final String kPSSimpleShutdownSettingsPath = "/simpleshutdownsettings";
	static public final String kPSSystemSettingsPath = "/pssystemsettings";
	static public final String kPSShutdownNowPath = "/psshutdownnow";
	static public final String kPSAboutPath = "/psabout";
	/**
	 * The wizard's entry page and the step paths two to five after it each map to a separate class
	 * in the table. There is no path named for step one.
	 */
	static public final String kConfigureWizardPath = "/configurewizard";
	static public final String kCWStepTwoPath = "/cwsteptwo";
	static public final String kCWStepThreePath = "/cwstepthree";
	static public final String kCWStepFourPath = "/cwstepfour";
	static public final String kCWStepFivePath = "/cwstepfive";
	static public final String kConfigureManuallyPath = "/configuremanually";
	static public final String kConfigureSimpleShutdownPath = "/configuresimpleshutdown";
	static public final String kHelpContentsPath = "/help";
	static public final String kHelpAboutPath = "/helpabout";
	/**
	 * These are the only paths nested under a "/security/" prefix. Every other value is a single
	 * segment directly under the root.
	 */
	static public final String kSecurityLoginPath = "/security/login";
	static public final String kSecurityAppletPath = "/security/applet";
	static public final String kSecurityFormPath = "/security/loginform";
	static public final String kSecurityAccessDeniedPath = "/security/accessdenied";
	static public final String kSecuritySessionTimeoutPath = "/security/sessiontimeout";
	static public final String kQuickStatusPath = "/quickstatus";
	public static final String kContextHelpPath = "/contexthelp";

	/*
	 * This table is used to tell web services what classes are used to
	 * serve which pages.
	 */
	private static final String[][] theContents = {
		{ kOriginalContentPanePath, "com.meldevo.m11.components.http.servlet.OriginalContentPane" },
		{ kBannerPath, "com.meldevo.m11.components.http.servlet.Banner" },
		{ kMainPath, "com.meldevo.m11.components.http.servlet.Main" },
		{ kDefaultPath, "com.meldevo.m11.components.http.servlet.Main" },
		{ kMenuServlet, "com.meldevo.m11.components.http.servlet.ApcMenuServlet" },
		{ kStatusPath, "com.meldevo.m11.components.http.servlet.Status" },
		{ kConfigurePath, "com.meldevo.m11.components.http.servlet.Configure" },
		{ kDiagnosticsPath, "com.meldevo.m11.components.http.servlet.Diagnostics" },
		{ kAboutUPSPath, "com.meldevo.m11.components.http.servlet.AboutUPS" },
		{ kEnvironmentStatusPath, "com.meldevo.m11.components.http.servlet.EnvironmentStatus" },
		{ kEnvironmentProbePath, "com.meldevo.m11.components.http.servlet.EnvironmentProbe" },
		{ kEnvironmentContactPath, "com.meldevo.m11.components.http.servlet.EnvironmentContact" },
		{ kEventLogViewPath, "com.meldevo.m11.components.http.servlet.EventLogView" },
		{ kEventLogHeaderPath, "com.meldevo.m11.components.http.servlet.EventLogHeader" },
		{ kEventLogBodyPath, "com.meldevo.m11.components.http.servlet.EventLogBody" },
		{ kEventLogFooterPath, "com.meldevo.m11.components.http.servlet.EventLogFooter" },
		{ kEventLogConfigurePath, "com.meldevo.m11.components.http.servlet.EventLogConfigure" },
		{ kEventsActionsPath, "com.meldevo.m11.components.http.servlet.EventsActions" },
		{ kEventsActionsLinkPagePath, "com.meldevo.m11.components.http.servlet.EventsActionsLinkPage" },
		{ kEventsRecipientsPath, "com.meldevo.m11.components.http.servlet.EventsRecipients" },
		{ kNewEmailRecipientPath, "com.meldevo.m11.components.http.servlet.NewEmailRecipient" },
		{ kNewBroadcastRecipientPath, "com.meldevo.m11.components.http.servlet.NewBroadcastRecipient" },
		{ kEventLogViewInsecurePath, "com.meldevo.m11.components.http.servlet.EventLogViewInsecure" },
		{ kEventLogHeaderInsecurePath, "com.meldevo.m11.components.http.servlet.EventLogHeaderInsecure" },
		{ kEventLogBodyInsecurePath, "com.meldevo.m11.components.http.servlet.EventLogBodyInsecure" },
		{ kDataLogViewPath, "com.meldevo.m11.components.http.servlet.DataLogView" },
		{ kDataLogHeaderPath, "com.meldevo.m11.components.http.servlet.DataLogHeader" },
		{ kDataLogBodyPath, "com.meldevo.m11.components.http.servlet.DataLogBody" },
		{ kDataLogFooterPath, "com.meldevo.m11.components.http.servlet.DataLogFooter" },
		{ kDataLogConfigurePath, "com.meldevo.m11.components.http.servlet.DataLogConfigure" },
		{ kDataLogViewInsecurePath, "com.meldevo.m11.components.http.servlet.DataLogViewInsecure" },
		{ kDataLogHeaderInsecurePath, "com.meldevo.m11.components.http.servlet.DataLogHeaderInsecure" },
		{ kDataLogBodyInsecurePath, "com.meldevo.m11.components.http.servlet.DataLogBodyInsecure" },
		{ kPSShutdownSettingsPath, "com.meldevo.m11.components.http.servlet.PSShutdownSettings" },
		{ kPSSimpleShutdownSettingsPath, "com.meldevo.m11.components.http.servlet.PSSimpleShutdownSettings" },
		{ kPSSystemSettingsPath, "com.meldevo.m11.components.http.servlet.PSSystemSettings" },
		{ kPSShutdownNowPath, "com.meldevo.m11.components.http.servlet.PSShutdownNow" },
		{ kPSAboutPath, "com.meldevo.m11.components.http.servlet.PSAbout" },
		{ kConfigureWizardPath, "com.meldevo.m11.components.http.servlet.ConfigureWizard" },
		{ kCWStepTwoPath, "com.meldevo.m11.components.http.servlet.CWStepTwo" },		
		{ kCWStepThreePath, "com.meldevo.m11.components.http.servlet.CWStepThree" },		
		{ kCWStepFourPath, "com.meldevo.m11.components.http.servlet.CWStepFour" },		
		{ kCWStepFivePath, "com.meldevo.m11.components.http.servlet.CWStepFive" },		
		{ kConfigureManuallyPath, "com.meldevo.m11.components.http.servlet.ConfigureManually" },
		{ kConfigureSimpleShutdownPath, "com.meldevo.m11.components.http.servlet.ConfigureSimpleShutdown" },
		{ kHelpContentsPath, "com.meldevo.m11.components.http.servlet.Help" },
		{ kHelpAboutPath, "com.meldevo.m11.components.http.servlet.HelpAbout" },
		{ kSecurityLoginPath, "com.meldevo.m11.components.http.servlet.SecurityLogin" },
		{ kSecurityAppletPath, "com.meldevo.m11.components.http.servlet.SecurityApplet" },
		{ kSecurityFormPath, "com.meldevo.m11.components.http.servlet.SecurityForm" },
		{ kSecurityAccessDeniedPath, "com.meldevo.m11.components.http.servlet.SecurityAccessDenied" },
		{ kSecuritySessionTimeoutPath, "com.meldevo.m11.components.http.servlet.SecuritySessionTimeout" },
		{ kQuickStatusPath, "com.meldevo.m11.components.http.servlet.QuickStatus" },
		{ kContextHelpPath, "com.meldevo.m11.components.http.servlet.ContextHelp" },
	};

	/**
	 * Returns the class's own array, not a copy. A caller that replaces a row or an element
	 * changes what every later caller of getServlets sees. Each inner array has exactly two
	 * elements, path then class name.
	 */
	public static String[][] getServlets() { return theContents; }
}
