/*
 * Holds the URL path strings used by the web server pages as public constants with no behaviour.
 * Pages refer to these constants instead of literals: OmahaSingleSelectEventPage posts its event
 * form to kSingleSelectEvent, and OmahaTargetHostSelectionPage posts to
 * kConfigureTargetHostSelection. A request path is compared with the string value, not the
 * constant name. Names and values often differ in wording and case, so changing a value changes
 * the URL, while renaming a constant does not.
 */
package com.meldevo.m11.components.webserver.pages;

/**
 * The OmahaServletPaths class contains the ServletPaths for the Omaha related
 * pages.
 */
public class OmahaServletPaths
{
	/**
	 * The bare root. As a string it equals no other constant here, so requests for /index.html or
	 * /main are separate entries.
	 */
	public static final String kDefaultPath 			= "/";
	
	public static final String kLoginPath				= "/login";
	
	public static final String kLogoutPath				= "/logout";
	
	public static final String kHomePath				= "/index.html";
	
	public final static String OVERVIEW					= "/overview";
	
	public static final String kMenuPath				= "/menu";
	
	public static final String kConfigurePath			= "/configure";

	/**
	 * The name has an AJAX prefix but the value does not, and the same holds for kAJAXVerifyFile,
	 * kAJAXTestTrap, kAJAXAbout and kAJAXCheckPortInUse, so search by value when tracing a
	 * request.
	 */
	public static final String kAJAXCheckPasswordPath   = "/checkaccess";
	
	public static final String kAJAXVMCheckPasswordPath = "/checkvmaccess";
	
	public static final String AJAX_SIMPLIVITY_CHECK_CREDENTIALS        = "/checksimplivityaccess";
	
	public static final String kUpdatesPath				= "/updates";
	
	public static final String kCEIPPath				= "/ceip";
	
	public static final String kCheckUpdatesPath		= "/AJAXCheckUpdates";
	
	public static final String kEventLogPath			= "/eventlog";
	
	public static final String kEventLogDeletePath		= "/eventlogdelete";
	
	public static final String kDebugGetSetPath 		= "/debug_getset";
	
	public static final String kDebugLogPath			= "/debug_log";
	
	public static final String kMainPath				= "/main";

	/**
	 * OmahaSingleSelectEventPage uses this as the target of its event selection form, so the
	 * selected event comes back to this path under the Event query key.
	 */
	public static final String kSingleSelectEvent		= "/sse";
	
	public static final String kCfgWizard				= "/cfgwizard";

	public static final String kConnectionLog			= "/connectionlog";
	
	public static final String kCfgNotifyUsers			= "/cfgnotifyusers";

	public static final String kCfgShutdown             = "/cfgshutdown";

	public static final String kCfgLogEvent				= "/cfglogevent";

	public static final String kCfgRunCommandFile		= "/cfgruncmdfile";

	public static final String kSelectEvents			= "/selectevents";

	public static final String kCfgEventAction			= "/cfgeventaction";

	/**
	 * Mixed case is part of the value: /ConfigureShutdown and /cfgshutdown are different strings,
	 * and servlet path matching is case-sensitive, so the exact case must be kept.
	 */
	public static final String kConfigureShutdown		= "/ConfigureShutdown";

	public static final String kConfigureShutdownSettings = "/configureshutdownsettings";

    public final static String kConfigureSNMPSettings     = "/configuresnmpsettings";

    public final static String kAdvancedShutdown          = "/advancedshutdown";

	public static final String kVMSettings				= "/vmsettings";

	public static final String kUPSSetupVMSettings	= "/individualvmsettings";
	
	public static final String kConfigureHostNMCMapping  = "/hostnmcmapping";

	/**
	 * OmahaTargetHostSelectionPage uses this as the post action of its form, while
	 * kAJAXTargetHostSelection is a separate path.
	 */
	public static final String kConfigureTargetHostSelection = "/targethostselection";
	
	public static final String kConfigureTurnOffUps		= "/ConfigureTurnOffUps";
	
	public static final String kUPSConfig           	= "/upsconfig";
	
	public static final String kConnectedServers		= "/ConnectedServers";
	
	public static final String kAJAXConnectedServers	= "/AJAXConnectedServers";

	public static final String kConnectedUps		= "/ConnectedUps";

	public static final String kAdvancedConfig		= "/AdvancedConfig";

	public static final String kLinkToGroups		= "/LinkToGroups";

	public static final String kDisplayEventDetails		= "/DisplayEventDetails";


	// AJAX pages.
	public static final String kAJAXLog					= "/AJAXLog";

	public static final String kAJAXConnectButton		= "/AJAXConnectButton";

	public static final String kAJAXSetOGButton			= "/AJAXSetOGButton";

	public static final String kAJAXApplyStatus			= "/AJAXApplyStatus";

	public static final String kAJAXApplySOGStatus		= "/AJAXApplySOGStatus";

	public static final String kAJAXStatusIconTray		= "/AJAXStatusIconTray";

	public static final String kAJAXVerifyFile			= "/verifyfile";

    public static final String kAJAXTestTrap            = "/testTrap";
    
    public static final String kAJAXVMList            = "/ajaxvmlist";

    public static final String kHeartbeat				= "/Heartbeat";

	public static final String kHTTPRedirect			= "/*";
	
	// Configuration wizard UPS configuration page
	public static final String kAjaxCfgWizUPSConfig		= "/AJAXCfgWizUPSConfig";

	public static final String kExportLog				= "/ExportLog";

	public static final String kCheckNMCDetails			= "/CheckNMCDetails";

	public static final String kAJAXCheckHostConnection = "/AJAXCheckHostConnection";

    public static final String kHyperVVMSettings     = "/HyperVVMSettings";
	
	public static final String kAJAXTargetHostSelection     = "/AJAXTargetHostSelection";
	
	public static final String kAJAXisDRSFullyManaged     = "/AJAXisDRSFullyManaged";

	public static final String kAJAXHostNMCMapping        = "/AJAXHostNMCMapping";

	public static final String kErrorPath				= "/error";
	
	public static final String kVMPrioritization = "/vmprioritization";
	
	public static final String kAJAXAbout				= "/about";
	
	/**
	 * The REST entries share the /REST/ prefix, and the licensing ones sit one level further down
	 * under /REST/licensing/.
	 */
	public static final String kRESTRemoteShutdown				= "/REST/remoteShutdown";

    public static final String kRESTupdateJRE            = "/REST/updateJRE";
    
    public static final String REST_LICENSING_LICENSE    = "/REST/licensing/license";
    public static final String REST_LICENSING_DETAILS    = "/REST/licensing/details";
    public static final String REST_LICENSING_OFFLINE    = "/REST/licensing/offline";

    public static final String REST_CERTIFICATES		= "/REST/Certificates";
    
    public static final String REST_VCENTER_ROOT_CERT			= "/REST/VCenterRootCert";

    /**
     * This value and LOG_BUNDLE below are different paths that end in the same segment; the
     * /REST/licensing/ entries and LICENSING are paired the same way.
     */
    public static final String REST_LOG_BUNDLE			= "/REST/logBundle";
	
	public static final String kSSHSettings			= "/sshsettings";
	
	public static final String kAdvancedSSHSettings = "/advancedsshsettings";
	
	public static final String kAJAXSSHSettings 	= "/AJAXSshSettings";

	public static final String kNutanixSettings 	= "/NutanixSettings";

	public static final String kAJAXCheckNutanixHostDetails      = "/AJAXCheckNutanixHostDetails";

	public final static String kAJAXCheckPortInUse = "/checkPort";

	public final static String OVC_FINDER = "/ovcfinder";
	
	public static final String LICENSING = "/licensing";
	
	public static final String LOG_BUNDLE = "/logBundle";
	
}
