/*
 * Holds a fixed table that maps URL paths to servlet class names. Menu items and forms link to
 * these paths, and getServlets hands the table to whatever registers the servlets.
 */
package com.meldevo.m11.components.http.omaha;

// *****************************************************************************
// ***
// *** The OmahaServlets class houses the list of servlet names and paths that
// *** are mapped to servlet classes.  The servlet paths are refered to by
// *** hrefs in html links.  The servlet names map the servlet path to a class.
// ***
// *****************************************************************************
public class OmahaServlets{

	/**
	 * Path constants for the table rows; several are also written as literal strings elsewhere, so
	 * a renamed path must be changed there as well.
	 */
	public static final String kDefaultPath = "/";
	public static final String kMenuPath = "/menu";
	public static final String kConfigurePath = "/configure";
	public static final String kEventLogPath = "/eventlog";
  public static final String kDebugGetSetPath = "/debug_getset";
  public static final String kDebugLogPath = "/debug_log";
	public static final String kMainPath = "/main";
    /**
     * Form target of the single-event selection page built by OmahaSingleSelectEventPage.
     */
    public static final String kSingleSelectEvent = "/sse"; // select event
	public static final String kCfgEvent = "/cfgevent";
	public static final String kCfgNotifyUsers = "/cfgnotifyusers";
	public static final String kCfgShutdown = "/cfgshutdown";
	public static final String kCfgLogEvent = "/cfglogevent";
	public static final String kCfgRunCommandFile = "/cfgruncmdfile";
	public static final String kSelectEvents = "/selectevents";
	public static final String kCfgEventAction = "/cfgeventaction";
  /**
   * OmahaMenuPage links to this path and the three below as literal strings, so their case and
   * spelling must stay the same.
   */
  public static final String kConfigureShutdown = "/ConfigureShutdown";

  public static final String kAdvancedConfig = "/AdvancedConfig";
  public static final String kConnectedServers = "/ConnectedServers";
  public static final String kConnectedUps = "/ConnectedUps";

	public static final String kDisplayEventDetails = "/DisplayEventDetails";

	/**
	 * Each row is {path, fully qualified class name}, nineteen rows in all; the class name is kept
	 * as a string, so a wrong name is not caught at compile time.
	 */
	private static final String[][] theContents = {
      { OmahaServlets.kDefaultPath, "com.meldevo.m11.components.http.servlet.Home"},
      { OmahaServlets.kMenuPath, "com.meldevo.m11.components.http.servlet.Menu"},
      { OmahaServlets.kMainPath, "com.meldevo.m11.components.http.servlet.Main"},
      { OmahaServlets.kConfigurePath, "com.meldevo.m11.components.http.servlet.Configure"},
      { OmahaServlets.kEventLogPath, "com.meldevo.m11.components.http.servlet.EventLog"},
      { OmahaServlets.kDebugGetSetPath, "com.meldevo.m11.components.http.servlet.DebugGetSet"},
      { OmahaServlets.kDebugLogPath, "com.meldevo.m11.components.http.servlet.DebugLog"},
      { OmahaServlets.kSingleSelectEvent, "com.meldevo.m11.components.http.servlet.SingleSelectEvent"},
      { OmahaServlets.kCfgNotifyUsers, "com.meldevo.m11.components.http.servlet.CfgNotifyUsers"},
      { OmahaServlets.kCfgShutdown, "com.meldevo.m11.components.http.servlet.CfgShutdown"},
      { OmahaServlets.kCfgLogEvent, "com.meldevo.m11.components.http.servlet.CfgLogEvent"},
      { OmahaServlets.kCfgRunCommandFile, "com.meldevo.m11.components.http.servlet.CfgRunCommandFile"},
      { OmahaServlets.kSelectEvents, "com.meldevo.m11.components.http.servlet.SelectEvents"},
      { OmahaServlets.kConfigureShutdown, "com.meldevo.m11.components.http.servlet.ConfigureShutdown"},
      { OmahaServlets.kCfgEventAction, "com.meldevo.m11.components.http.servlet.CfgEventAction"},
      { OmahaServlets.kAdvancedConfig, "com.meldevo.m11.components.http.servlet.AdvancedConfig"},
      { OmahaServlets.kConnectedServers, "com.meldevo.m11.components.http.servlet.ConnectedServers"},
      { OmahaServlets.kConnectedUps, "com.meldevo.m11.components.http.servlet.ConnectedUps"},
      {OmahaServlets.kDisplayEventDetails, "com.meldevo.m11.components.http.servlet.DisplayEventDetails"}
		    };
		
	// *****************************************************************************
	// ***
	// *** getServlets returns a array of servlet arrays.  The inner array has two
	// *** strings:  The path and the name
	// ***
	// *****************************************************************************
	public static String[][] getServlets(){
		// Returns the array itself, not a copy, so a change to a row is seen by every later
		// caller.
		return theContents;
	}
}
