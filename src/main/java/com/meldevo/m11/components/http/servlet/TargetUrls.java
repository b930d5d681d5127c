/*
 * Maps each constant to the path string the web UI routes by and offers two case-insensitive
 * checks on that string: one against every constant, one against a single constant. Other servlets
 * read the path field directly; the status servlet, for example, tests whether the request's
 * servlet path ends with STATUS.path to decide whether to add the banner, menus and detail rows.
 */
package com.meldevo.m11.components.http.servlet;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum TargetUrls {
	DEFAULT("/"),
	EROOR("/error"),
	
	AJAX_BANNER("/ajaxbanner"),
	AJAX_INVALIDATE("/ajaxinvalidate"),
	AJAX_EVENT_LOG("/ajaxeventlog"),
	AJAX_EVENT_LOG_EXPORT("/ajaxeventlogexport"),
	AJAX_DATA_LOG("/ajaxdatalog"),
	AJAX_DIAGNOSTICS("/ajaxdiagnostics"),
	AJAX_SHUTDOWN_STARTING_CMD_FILE_TEST("/ajaxsdcmdfiletest"),
	
/*	 *************** MENU ITEMS ****************/
	
	QUICK_STATUS("/quickstatus"),
	UPDATE_JRE("/updateJRE"),
	UPDATE_LOCALE("/setLocale"),
	UPDATE_PCBE_DESC("/setPCBEDesc"),
	
	TOGGLE_AUDIBLE_ALARM("/toggleAudibleAlarm"),
	
	/**
	 * Unlike the servlet paths around them, these two values are absolute web addresses, yet
	 * isTargetUrl still accepts them as matches.
	 */
	APC_HOME_PAGE("http://www.vendor.example"),
	APC_HOME_PAGE_JAPAN("http://www.vendor.example/jp/ja"),
	
	STATUS("/status"),
	
	CURRENT_STATUS("/currentstatus"),
	
	DIAGNOSTICS("/diagnostics"),
	DIAGNOSTICS_UPDATE("/diagnosticsupdate"),
	
	CONFIG_UPS_POWER_SETTINGS("/upspowersettings"),
	BATTERY_MANAGEMENT("/batterymanagement"),
	
	EVENT_ACTIONS_CFG("/eventactionscfg"),
	SET_EVENT_ACTIONS_CFG("/seteventactionscfg"),
	
	EMAIL_SETTINGS("/emailsettings"),
	SNMP_SETTINGS("/snmpsettings"),
	SNMP_SEND_TRAP("/testTrap"),
	SNMP_CHECK_PORT("/checkPort"),
	PREFERENCES("/preferences"),
	
	SHUTDOWN_WIZARD("/config"),
	SHUTDOWN_SETTINGS("/shutdownsettings"),
	SHUTDOWN_SETTINGS_CMD_FILE_TEST("/shutdownsettingscmdfiletest"),
	OUTLET_CFG("/outletcfg"),
	
	MANUAL_SHUTDOWN("/manualshutdown"),
	SCHEDULED_SHUTDOWN("/scheduledshutdown"),
	
	ENERGY_REPORTING("/energyreporting"),
  	ENERGY_SETTINGS("/energysettings"),
    SET_ENERGY_REPORTING_CFG("/setenergyreporting"),
    SET_ENERGY_SETTINGS_CFG ("/setenergysettings"),
    JQUERY_GRID_DATA_DUMMY_URL("/energyeditcosthistoryjqgriddata"),
	
	EVENT_LOG_VIEWER("/eventlog"),
    EVENT_LOG_UPDATE("/eventlogupdate"),
    EVENT_LOG_EXPORT("/eventlogexport"),
    
    LOG_SETTINGS("/logsettings"),
    
    DATA_LOG_VIEWER("/datalog"),
    DATA_LOG_UPDATE("/datalogupdate"),
	
    
    SHUTDOWN_NOW("/shutdownnow"),
    
    HELP_CONTENTS("/help"),
    HELP_ABOUT("/helpabout"),
    
	PCBE_SUMMARY("/summary"),
	
	LOGIN("/logon"),
	LOGIN_INVALID("/accessdenied"),
	LOGOUT("/logoff"),
	
	SECURITY("/j_security_check"),
	
	CONTEXT_HELP("/contexthelp"),
	
	LOAD_SHED("/loadshed"),
    SET_LOAD_SHED("/setloadshed"),
    
    OUTLET_CMD("/outletcmd"),
    SET_OUTLET_CMD("/setoutletcmd"),
    OUTLET_SETUP("/outletsetup"),
    SET_OUTLET_SETUP("/setoutletsetup"),
    SET_OUTLET_CFG("/setoutletcfg")

;

	private static Logger logger = LogManager.getLogger(TargetUrls.class);
	/**
	 * Set once by the constructor and never changed; both checks below compare it ignoring case,
	 * so "/Status" matches STATUS.
	 */
	public final String path;
	
	private TargetUrls(String path) {
		this.path = path;
	}
	
	/**
	 * Returns true only when the whole string equals some constant's path ignoring case, e.g.
	 * "/STATUS" is true but "/status/x" is false; null logs a warning and gives false.
	 */
	public static boolean isTargetUrl(String pathToCheck) {
		
		boolean isCorrectPath = false;
		
		if (pathToCheck == null) {
			logger.warn("isTargetUrl() - parameter to check is null");
			return isCorrectPath;
		}
		
		logger.trace("isTargetUrl() - checking if parameter {} is an accepted target url", pathToCheck);
		// values() returns a fresh array on each call, and anyMatch stops at the first constant
		// whose path matches.
		isCorrectPath = Arrays.stream(TargetUrls.values())
				.anyMatch(tu -> tu.path.equalsIgnoreCase(pathToCheck));
		
		return isCorrectPath;
	}
	
	/**
	 * Same comparison as isTargetUrl but against this constant alone, e.g.
	 * STATUS.isParameterCorrectUrl("/Status") is true while "/quickstatus" is false; null gives
	 * false.
	 */
	public boolean isParameterCorrectUrl(String pathToCheck) {
		
		boolean isCorrectPath = false;
		
		if (pathToCheck == null) {
			logger.warn("isCorrectPath() - path to check is blank");
			return isCorrectPath;
		}
		
		logger.trace("isCorrectPath() - checking if parameter {} is the correct target url", pathToCheck);
		isCorrectPath = this.path.equalsIgnoreCase(pathToCheck);
		return isCorrectPath;
	}
}
