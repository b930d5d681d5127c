/*
 * Holds the URL paths that the web pages use as frame sources and menu actions, so that each page
 * refers to a route through one shared constant. The class contains only constant strings and has
 * no behavior.
 */
package com.meldevo.m11.components.WebServer.pages;

public class OmahaServletPaths {

	public static final String kDefaultPath = "/";
	public static final String kLoginPath = "/login";
	public static final String kHomePath = "/index.html";
	/**
	 * The frameset loads this path into its "menu" frame, while the content frame starts at
	 * kEventLogPath.
	 */
	public static final String kMenuPath = "/menu";
	public static final String kConfigurePath = "/configure";
	public static final String kEventLogPath = "/eventlog";
	public static final String kDebugGetSetPath = "/debug_getset";
	public static final String kDebugLogPath = "/debug_log";
	public static final String kMainPath = "/main";
	
	
	public static final String kSingleSelectEvent = "/sse";


    
    public static final String kCfgNotifyUsers = "/cfgnotifyusers" ;
    public static final String kCfgShutdown = "/cfgshutdown" ;
    public static final String kCfgLogEvent = "/cfglogevent" ;
    public static final String kCfgRunCommandFile = "/cfgruncmdfile" ;
    public static final String kSelectEvents = "/selectevents" ;
    public static final String kCfgEventAction = "/cfgeventaction" ;
	

	public static final String kConfigureShutdown = "/ConfigureShutdown";
		
	public static final String kConfigureTurnOffUps = "/ConfigureTurnOffUps";
		
	public static final String kAdvancedConfig = "/AdvancedConfig";
	
	public static final String kConnectedServers = "/ConnectedServers";
	
	public static final String kConnectedUps = "/ConnectedUps";
	
	public static final String kDisplayEventDetails = "/DisplayEventDetails";
	 
	public static final String kLinkToGroups = "/LinkToGroups";
	
	/**
	 * A wildcard pattern that covers every path rather than naming a single route.
	 */
	public static final String kHTTPRedirect = "/*";

 
}
