/*
 * Serves the SNMP settings page. A GET reads SNMP configuration values, user profiles and trap
 * receivers into request attributes and forwards to a JSP. A POST checks the form token, writes
 * the posted values back and redirects to the same URL. Both handlers use the shared
 * ConfigurationManager, and loadSettings and setSettings read and write the same "SNMP" section
 * keys, including per-event trap keys built from two event-group prefixes. Profile and receiver
 * lists arrive as single strings, with entries split on backspace characters and fields on tabs.
 * After saving, setSettings signals a configuration change through the static data source that
 * SetDataSource installs.
 */
package com.meldevo.m11.components.http.servlet;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.SNMPAgent.Agent.PcbeBaseAgent;
import com.meldevo.m11.components.SNMPAgent.Agent.PcbeTrapGenerator;
import com.meldevo.m11.components.SNMPAgent.Util.ApcSNMPTrapNMS;
import com.meldevo.m11.components.SNMPAgent.Util.ApcSNMPv1User;
import com.meldevo.m11.components.SNMPAgent.Util.ApcSNMPv3User;
import com.meldevo.m11.components.http.servlet.helper.Button;
import com.meldevo.m11.components.http.servlet.helper.FormPage;
import com.meldevo.m11.ds.services.Snmp.Snmp;
import com.meldevo.util.configservice.ConfigurationService;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.IntRangeSetValidator;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.smi.OctetString;

/**
*
* The SNMP servlet is used to configure SNMP 
*/
public class SNMPSettings extends PCBEServlet
{
	private static final long serialVersionUID = -8820972147598284247L;
	private static Logger logger = LogManager.getLogger(SNMPSettings.class);
    /**
     * Static, so it is shared by every instance of this servlet; it stays null until SetDataSource
     * is called, and setSettings uses it to announce a configuration change.
     */
    private static IDataSource theDataSource = null;
    
    /** Name for the form this servlet submits */
    private static final String FORM_NAME = "snmpsettingsform";
    
    /**
     * Identifiers for the enable-SNMP checkbox, published for other code to use; none of them is
     * read in this class.
     */
    public static final String kIdCheckBoxEnableSNMP = "id_enable_snmp";
    public static final String kNameCheckBoxEnableSNMP = "name_enable_snmp";
    public static final String kValueCheckBoxEnableSNMP = "value_enable_snmp";
    public static final String kAttrCheckBoxEnableSNMP = "attr_CheckBoxValueEnableSNMP";

    /** 
     *  Attribute key for object of boolean specifying if UPS has Simple Signalling.
     *  This is placed within the HTTP request 
     */
    private static final String ATTR_IS_SIMPLE_SIGNALING = "isSimpleSignaling";
    
    
    
    /** Parameter for form */
    public static final String VALUE_SNMPV1ENABLED 			= "SNMPV1Enabled";
    /**
     * The VALUE_ constants serve both as request attribute names on GET and as form parameter
     * names on POST; the RETURN variants name the tab- and backspace-encoded lists the page posts
     * back.
     */
    public static final String VALUE_SNMPV1PROFILES 		= "SNMPV1Profiles";
    public static final String VALUE_SNMPV1PROFILESRETURN 	= "V1ProfilesReturn";
    
    public static final String VALUE_SNMPV3ENABLED 			= "SNMPV3Enabled";
    public static final String VALUE_SNMPV3PROFILES 		= "SNMPV3Profiles";
    public static final String VALUE_SNMPV3PROFILESRETURN 	= "V3ProfilesReturn";
    
    /**
     * These two are not used in this class; the trap settings are keyed by the event-group strings
     * in loadSettings and setSettings instead.
     */
    public static final String VALUE_CRITICALTRAPENABLED 	= "CriticalTrapEnabled";
    public static final String VALUE_COMMTRAPENABLED 		= "CommTrapEnabled";
    public static final String VALUE_TRAPRECEIVERS 			= "SNMPTrapReceivers";
    public static final String VALUE_TRAPRECEIVERSRETURN 	= "TrapReceiversReturn";
    public static final String VALUE_SNMPPort 				= "SNMPPort";
    
    /**
     * Validator objects to validate values
     */
    private IntRangeSetValidator theSNMPAgentTrapDelayValidator = null;
    /**
     * The three validators are passed only to the integer reads in loadSettings; setSettings
     * checks posted integers with isInteger alone.
     */
    private IntRangeSetValidator theSNMPAgentTrapRepeatIntervalValidator = null;
    private IntRangeSetValidator theSNMPAgentTrapRepeatTimesValidator = null;
    
    

	/**
     * Creates the servlet and sets context help URL 
     */
    public SNMPSettings()
    {
        setHelpPageURL("/contexthelp?index.html#context/PCSS/PowerChute_SNMPSettings");
        
        // Each validator is given the single range 0 to 100, so the delay, repeat interval and
        // repeat count reads share the same bounds.
        theSNMPAgentTrapDelayValidator = new IntRangeSetValidator(0);
        theSNMPAgentTrapDelayValidator.add(0, 100);

        theSNMPAgentTrapRepeatIntervalValidator = new IntRangeSetValidator(0);
        theSNMPAgentTrapRepeatIntervalValidator.add(0, 100);

        theSNMPAgentTrapRepeatTimesValidator = new IntRangeSetValidator(0);
        theSNMPAgentTrapRepeatTimesValidator.add(0, 100);
    }
    
    
    
    @Override
    protected void doGet(
		    		HttpServletRequest request, 
		    		HttpServletResponse response,
		    		@SuppressWarnings("rawtypes") Hashtable accessRights,
		    		LocaleData pLocaleData)
    throws ServletException, IOException {
        logger.debug("Processing GET request");
        
        try
        {
        	IUPSCapabilities theUPSData = DataModelRegistry.getDataModel(IUPSCapabilities.class);
        	// Back-UPS units are sent to the status page instead of this one; a missing
        	// capabilities model (null) falls through and the page is shown.
        	if (theUPSData != null && theUPSData.isBackUPS()) {
                response.sendRedirect(response.encodeRedirectURL("/status"));
			} else {
			       // Retrieve the configuration manager
	            ConfigurationManager configMgr = ConfigurationService.getInstance().getConfigurationManager();
	
	           
	            // Evaluates to false when no capabilities model is registered, so the JSP always
	            // finds a Boolean here.
	            request.setAttribute(ATTR_IS_SIMPLE_SIGNALING, theUPSData != null && theUPSData.isSimpleSignalling());
	        
	            FormPage page=new FormPage(pLocaleData, "PowerChute.SNMPSettings", FORM_NAME, FORM_NAME, "/snmpsettings", "PowerChute.SNMPSettings");
	            page.setBanner(this.getBanner(request, pLocaleData));
	            page.setMenus(this.getMenus(pLocaleData));
	            Button button = new Button(pLocaleData, "apply", "ButtonApply");
	            page.getButtons().add(button);
	            request.setAttribute("page", page);
	            
	            loadSettings(configMgr, request);
	            logger.debug("loadSettings done");

	        	request.setAttribute("localeData", pLocaleData);
	        	
	            // Runs before the forward, so the page rendered from this request can carry the
	            // token that doPost checks with verifyFormToken.
	            setFormToken(request);
	           
	            request.getRequestDispatcher("/jsp/snmpsettings.jsp").forward(request, response);
			}
        }
        catch (Exception e)
        {
            logger.error("Exception during page processing, diverting to error page: " + e);
            // Any failure, including one from the forward, is rethrown as a ServletException after
            // logging.
            throw new javax.servlet.ServletException(e);
        }
    }
 

    @Override
    protected void doPost(
		    		HttpServletRequest request, 
		    		HttpServletResponse response,
		    		@SuppressWarnings("rawtypes") Hashtable accessRights,
		    		LocaleData pLocaleData)
    throws ServletException, IOException
    {
        

        // The token check comes before any parameter is read, so a request without a matching
        // token changes nothing and gets 401.
        if(!this.verifyFormToken(request))
        {
        	response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
        	return;
        }
        
        
        try
        {
            // Retrieve the POST content
			Map<String, String[]> theSettings= null; 
        	if (request != null) {
        		theSettings= request.getParameterMap();
        	}
        	
        	Set<String> theKeys = theSettings.keySet();
        	StringBuilder theStringBuilder = new StringBuilder();        	
        	// Profile parameters carry credentials and are kept out of the log
        	for (String key:theKeys) {
        		// Trap receiver lists and ordinary settings are logged in full; only the two
        		// profile lists and the token fields are left out.
        		if (!key.equals(VALUE_SNMPV3PROFILESRETURN) &&
        			 		!key.equals(VALUE_SNMPV1PROFILESRETURN) &&
        			 		!key.equals("formtoken") &&
        			 		!key.equals("formtokenid"))
        		theStringBuilder.append(key).append("=").append(Arrays.toString(theSettings.get(key)));
        	}
        	logger.info("Processing POST request: " + theStringBuilder );

            // Retrieve the configuration manager
            ConfigurationManager configMgr = ConfigurationService.getInstance().getConfigurationManager();
            
            // Set all the settings and save them in the persistent storage
            setSettings(configMgr, theSettings);
            
            // Redirect to same page, this is a well known web-design pattern
            response.sendRedirect(response.encodeRedirectURL("/snmpsettings"));
        }
        catch (Exception e)
        {
            logger.error("Exception during page processing, diverting to error page: " + e);
            throw new javax.servlet.ServletException(e);
        }
    }
    

    /**
     * Loads the current SNMP settings into request attributes for the page
     * @param configMgr The configuration manager to read variables from
     * @param request The request receiving the attributes
     */
	private void loadSettings(ConfigurationManager configMgr, ServletRequest request)
    {
    	// Each value below falls back to a default when the configuration lacks its key, so the
    	// page can still render on a fresh configuration.
    	String theValue;
    	logger.debug("loadSettings ");
    	// The outer catch of Throwable means a failure stops only the remaining reads; the
    	// attributes already set stay, and doGet still forwards to the JSP.
    	try {
	    	//Use engineID
	    	logger.debug("localEngineID");
	    	
	    	IPCBESettings theSettings =  DataModelRegistry.getDataModel(IPCBESettings.class);
	    	assert (theSettings != null);
	    	
	    	OctetString theLocalEngineID = theSettings.getSNMPEngineId();
	    	// Without a stored engine ID the localEngineID attribute is simply not set.
	    	if (theLocalEngineID != null) {
	    		request.setAttribute("localEngineID", theLocalEngineID.toString());
	    	} else {
	    		logger.debug("No engineID in storage, making a new one");
	    	}

	    	//SNMP port
	    	logger.debug("Discovery Port");
	    	// 161 is the standard SNMP agent port; it is used both when the key is missing and
	    	// when the lookup returns null.
	    	theValue = "161";
	
	        // Retrieve the discovery port, it returns a null object if no return string is found.
	        try
	        {
	        	theValue = configMgr.getString("SNMP", "SNMP_DiscoveryPort");
	        }
	        catch (NoSuchElementException nsee)
	        {
	            logger.error("Error getting the v1 enabled flag", nsee);
	        }
	        if (theValue == null) {
	        	theValue = "161";
	        }
	        request.setAttribute("discoveryPort", theValue);
	    	
	    	
			// The SNMPv1 enabled flag
			
			logger.debug("V1 Enabled");
			// Starts as false so the attribute is still a Boolean when the key is missing.
			Boolean theBooleanV1Enabled = false;
	        try
	        {
	            theBooleanV1Enabled = configMgr.getBoolean("SNMP", "SNMPv1_Enabled");
	        }
	        catch (NoSuchElementException nsee)
	        {
	            logger.error("Error getting the v1 enabled flag", nsee);
	        }
	        request.setAttribute(VALUE_SNMPV1ENABLED, theBooleanV1Enabled); 
	    	
	        // The SNMPv1 User Profiles
	        
	    	logger.debug("V1 profiles");
	       	
	    	// The v1 profiles come from the agent class, not from the configuration manager.
	    	request.setAttribute(VALUE_SNMPV1PROFILES, PcbeBaseAgent.getSNMPv1ProfilesStatic());
	
		// The SNMPv3 enabled flag
		
	    	logger.debug("V3 Enabled");
			Boolean theBooleanV3Enabled = false; 
	        try
	        {
	        	theBooleanV3Enabled = configMgr.getBoolean("SNMP", "SNMPv3_Enabled"); 
	        }
	        catch (NoSuchElementException nsee)
	        {
	            logger.error("Error getting the v3 enabled flag", nsee);
	        }
	        
	        request.setAttribute(VALUE_SNMPV3ENABLED, theBooleanV3Enabled); 
	
	        // The SNMPv3 User Profiles
	
	    	logger.debug("V3 Profiles");
	        // Unlike the v1 profiles, the v3 users are read from the settings model's permanent
	        // storage.
	        request.setAttribute(VALUE_SNMPV3PROFILES, PcbeBaseAgent.getSNMPv3UsersStatic(theSettings.getPermanentStorage()));
	        
	        // The SNMPAgentTraps, etc
	    	
	        logger.debug("traps");
	    	// Both event groups share one set of suffixed keys, so "UPSCriticalEvents" yields keys
	    	// such as "UPSCriticalEvents_Delay"; setSettings uses the same list.
	    	String[] theEnableConfiguration =
        	{
        			"UPSCriticalEvents",
        			"LostCommsEvents"
	    	};
	        // Each of the six reads has its own try block, so a missing key affects only that one
	        // attribute.
	        for (String theConstant:theEnableConfiguration) {
	        	// READ enable flag
	        	try
	        	{
	            	request.setAttribute(theConstant + "_Enabled", configMgr.getBoolean("SNMP", theConstant + "_Enabled"));
	        	}
	        	catch (NoSuchElementException nsee)
	        	{
	           		request.setAttribute(theConstant + "_Enabled", false);
	        	}
	        	// READ Clearing trap
	        	try
	        	{
	            	request.setAttribute(theConstant + "_SendClearingTrap", 
	            			configMgr.getBoolean("SNMP", theConstant + "_SendClearingTrap"));
	        	}
	        	catch (NoSuchElementException nsee)
	        	{
	           		request.setAttribute(theConstant + "_SendClearingTrap", false);
	        	}
	        	// READ Delay
	        	try
	        	{
		    	    // Integer settings are placed on the request as strings; a missing delay shows
		    	    // as "0".
		    	    request.setAttribute(theConstant + "_Delay", 
			    			configMgr.getInt("SNMP", 
				    									theConstant + "_Delay",
				    									theSNMPAgentTrapDelayValidator).toString());
	        	}
	        	catch (NoSuchElementException nsee)
	        	{
					request.setAttribute(theConstant + "_Delay", "0");
	        	}
	        	// READ RepeatInterval
	        	try
	        	{
		      	    request.setAttribute(theConstant + "_RepeatInterval", 
		        			configMgr.getInt("SNMP", 
		        								theConstant + "_RepeatInterval",
		        								theSNMPAgentTrapRepeatIntervalValidator).toString());
		    	}
	        	catch (NoSuchElementException nsee)
	        	{
					// A missing repeat interval shows as "1", not "0".
					request.setAttribute(theConstant + "_RepeatInterval", "1");
	        	}
	        	// READ RepeatTimes
	        	try
	        	{
	        		Integer theInteger = configMgr.getInt("SNMP", 
	        				theConstant + "_RepeatTimes",
	        				theSNMPAgentTrapRepeatTimesValidator);
	      		    request.setAttribute(theConstant + "_RepeatTimes", theInteger.toString());
	        	}
	        	catch (NoSuchElementException nsee)
	        	{
					// A missing repeat count leaves the field empty rather than filling in a
					// number.
					request.setAttribute(theConstant + "_RepeatTimes", ""); 
	        	}
	        	// READ RepeatUntilCleared
	        	try
	        	{
	        		Boolean theBoolean = configMgr.getBoolean("SNMP", 
	        				theConstant + "_RepeatUntilCleared"); 
				    request.setAttribute(theConstant + "_RepeatUntilCleared", theBoolean);
	        	}
	        	catch (NoSuchElementException nsee)
	        	{
					request.setAttribute(theConstant + "_RepeatUntilCleared", false); 
	        	}	
	        }
	        
	        // read the trap receivers
	        
	        logger.debug("Trap Receivers");
	        // Trap receivers are read from the trap generator rather than from the configuration
	        // manager.
	        request.setAttribute(VALUE_TRAPRECEIVERS, PcbeTrapGenerator.getTrapNMSs(null));
    	} catch (Throwable e) {
           	logger.error("loadSettings error:", e);
        }
    	logger.debug("loadSettings DONE");
    }

    
 
    /**
     * Saves the page settings using the supplied configuration manager
     * @param configMgr The configuration manager to use for setting variables
     * @param theSettings The HTML form settings
     */
	private void setSettings(ConfigurationManager configMgr, Map<String, String[]> theSettings)
    {
    	logger.debug("setSettings");
    	
    	String theValue;
    	
    	// The "Errors" section is emptied before any SNMP value is written.
    	configMgr.clearSection("Errors");

    	// Enabled.
    	configMgr.setProperty("SNMP", 
    				"SNMPv1_Enabled", 
    				getPostQueryValue(theSettings, VALUE_SNMPV1ENABLED) != null);
    	
    	// Users
    	theValue = getPostQueryValue(theSettings, VALUE_SNMPV1PROFILESRETURN);
    	// An absent parameter leaves the stored v1 profiles untouched, while a present but empty
    	// one replaces them with an empty list. An empty string splits into one empty entry, which
    	// has one field and is skipped.
    	if (theValue != null) {
    		// The split pattern is the backspace character, not a regex word boundary, because
    		// Java turns "\b" into that character before the pattern is compiled.
    		String[] theV1Strings = theValue.split("\b");
    		Vector<ApcSNMPv1User> theV1Users = new Vector<ApcSNMPv1User>();
    		for (String userString:theV1Strings) {
    			String[] theUserStrings = userString.split("\t");
    			// String.split drops trailing empty fields, so "x\ty\t" yields two fields and is
    			// skipped just like "x\ty".
    			if (theUserStrings.length == 3) {
	    			try {
		    			// The first and second fields go to the constructor unchanged, with the
		    			// third parsed as an AccessType name. An unknown name throws
		    			// IllegalArgumentException, and that one entry is dropped.
		    			theV1Users.add( new ApcSNMPv1User(theUserStrings[0], 
		    														ApcSNMPv1User.AccessType.valueOf(theUserStrings[2]),
		    														theUserStrings[1]));
	    			} catch (IllegalArgumentException e) {
	    				logger.error("Error creating SNMPv1User from :" + userString);
	    			}
    			} else {
    				logger.debug("invalid SNMPv1 user string returned:" + userString);
    			}
    		}
    		logger.debug("Users received from UI");
			// The whole list is replaced in one call, so any entry that was skipped above is gone
			// from the saved profiles.
			PcbeBaseAgent.setSNMPv1ProfilesStatic(theV1Users);
    	}
    	
    	// V3 enabled
    	configMgr.setProperty("SNMP", 
    			"SNMPv3_Enabled", 
    			getPostQueryValue(theSettings, VALUE_SNMPV3ENABLED) != null);
    	// V3 Users
    	theValue = getPostQueryValue(theSettings, VALUE_SNMPV3PROFILESRETURN);
    	if (theValue != null) {
    		String[] theV3Strings = theValue.split("\b");
    		Vector<ApcSNMPv3User> theV3Users = new Vector<ApcSNMPv3User>();
    		for (String userString:theV3Strings) {
    			String[] theUserStrings = userString.split("\t");
    			// A v3 entry needs exactly six fields, in the order name, auth protocol, auth
    			// value, priv protocol, priv value, access type.
    			if (theUserStrings.length == 6) {
	    			try {
		    			// The two protocol fields are upper-cased before the enum lookup, so
		    			// lower-case names from the page are accepted, but the access type must
		    			// match its enum name exactly.
		    			theV3Users.add( new ApcSNMPv3User(theUserStrings[0], 
		    														ApcSNMPv3User.AuthProtocol.valueOf(theUserStrings[1].toUpperCase()),
		    														theUserStrings[2],
		    														ApcSNMPv3User.PrivProtocol.valueOf(theUserStrings[3].toUpperCase()),		
		    														theUserStrings[4],		
		    														ApcSNMPv1User.AccessType.valueOf(theUserStrings[5])));
	    			} catch (IllegalArgumentException e) {
	    				logger.error("Error creating SNMPv3User from :" + userString);
	    			}
    			} else {
    				logger.debug("invalid SNMPv1 user string returned:" + userString);
    			}
    		}
    		logger.debug("Users received from UI");
    		IPCBESettings thePCBESettings =  DataModelRegistry.getDataModel(IPCBESettings.class);
	    	assert (thePCBESettings != null);
	    	
			// The parsed users are written together with the permanent storage from the settings
			// model, the same storage loadSettings reads them from.
			PcbeBaseAgent.setSNMPv3UsersStatic(theV3Users, thePCBESettings.getPermanentStorage());
    	}
    		
    	
    	Boolean enabled;
    	Boolean sendClearingTrap;
    	
    	String[] theEnableConfiguration =
    	{
    			"UPSCriticalEvents",
    			"LostCommsEvents"
    	};
    	for (String theConstant:theEnableConfiguration) {
   			// Boolean.valueOf gives true only for the text "true", in any case. A missing
   			// parameter or a value such as "on" is saved as false. The v1 and v3 enabled flags
   			// above count any posted value as true.
   			enabled = Boolean.valueOf(getPostQueryValue(theSettings, theConstant + "_Enabled"));
    		configMgr.setProperty("SNMP", theConstant + "_Enabled", enabled);
    		sendClearingTrap = Boolean.valueOf(getPostQueryValue(theSettings, theConstant + "_SendClearingTrap")); 
    		configMgr.setProperty("SNMP", theConstant + "_SendClearingTrap", sendClearingTrap);
    		
    		// an Integer should always send a non-empty string
    		theValue = getPostQueryValue(theSettings, theConstant + "_Delay"); 
    		
    		// isInteger fails for a missing field, so an absent or non-numeric delay leaves the
    		// stored value unchanged; the value is saved as the posted string.
    		if (isInteger(theValue)) {
    			configMgr.setProperty("SNMP", theConstant + "_Delay", theValue);
    		}
    		
    		theValue = getPostQueryValue(theSettings, theConstant + "_RepeatInterval"); 
    		
    		if(isInteger(theValue)) {
    			configMgr.setProperty("SNMP", theConstant + "_RepeatInterval", theValue);
    		}
    		
    		theValue = getPostQueryValue(theSettings, theConstant + "_RepeatTimes"); 
    		
    		if (isInteger(theValue)) {
    			configMgr.setProperty("SNMP", theConstant + "_RepeatTimes", theValue);
    		}
    		// As with the enabled flag, an unchecked or absent box saves false.
    		Boolean repeatUntil = Boolean.valueOf(getPostQueryValue(theSettings, theConstant + "_RepeatUntilCleared"));
    		configMgr.setProperty("SNMP", theConstant + "_RepeatUntilCleared", repeatUntil); 
    	}
    	
    	// add in the trap reciever setting
    	theValue = getPostQueryValue(theSettings, VALUE_TRAPRECEIVERSRETURN);
    	// Presence rules match the profile lists: absent keeps the current receivers, and present
    	// replaces them all with whatever entries parse.
    	if (theValue != null) {
    		String[] theV1Strings = theValue.split("\b");
    		Vector<ApcSNMPTrapNMS> theTrapReceivers = new Vector<ApcSNMPTrapNMS>();
    		for (String trapReceiverString:theV1Strings) {
    			String[] theTrapReceiverStrings = trapReceiverString.split("\t");
    			// Fields arrive as enabled, server, port, format, name, but the constructor takes
    			// them as server, port, format, name, enabled, hence the reordering below.
    			if (theTrapReceiverStrings.length == 5) {					
	    			// A non-numeric port throws NumberFormatException, a subclass of
	    			// IllegalArgumentException, so it is caught here along with unknown SNMPType
	    			// names.
	    			try {
	    				
	    				//enabled, server, port, format, name
		    			theTrapReceivers.add( 	new ApcSNMPTrapNMS(
		    														theTrapReceiverStrings[1],
		    														Integer.valueOf(theTrapReceiverStrings[2]).intValue(),
		    														ApcSNMPTrapNMS.SNMPType.valueOf(theTrapReceiverStrings[3]),	
		    														theTrapReceiverStrings[4],
		    														Boolean.valueOf(theTrapReceiverStrings[0])));
						
	    			} catch (IllegalArgumentException e) {
	    				logger.error("Error creating ApcSNMPTrapNMS from :" + trapReceiverString);
	    			}
    			} else {
    				logger.debug("invalid trapReceiver user string returned:" + trapReceiverString);
    			}
    		}
    		logger.debug("Trap Receivers received from UI");
    		PcbeTrapGenerator.setTrapNMSs(theTrapReceivers);
    	}
    	
    	//SNMP port
    	theValue = getPostQueryValue(theSettings, VALUE_SNMPPort);
    	// The port is saved as the posted text without a numeric check, unlike the trap integers.
    	if (theValue != null) {
	    	String value = null;
	    	(value) = theValue;
	    	configMgr.setProperty("SNMP", "SNMP_DiscoveryPort" , value);
    	}        
    	
    	try {
			// Set last, after every property above has been written. If SetDataSource was never
			// called, the call on the null data source throws, and the exception is only logged,
			// so the saved settings remain.
			theDataSource.set(Snmp.ConfigChange.getObjectId(), Boolean.TRUE);
		} 
		catch (Exception e)
		{
			logger.error("Error telling SNMP to restart via M11. " + e.getMessage());
		}
		
		logger.debug("setSettings");
    }
    
    /**
     * Returns the first value posted for a key
     * @param theQueryStringData The posted form data
     * @param theQueryKey The key to look up
     * @return The first value, or null if there is none
     */
    @SuppressWarnings({ "unused" })
	public String getPostQueryValue(Map<String, String[]> theQueryStringData, String theQueryKey) {
    	// Only the first value for a key is returned; further values posted under the same name
    	// are ignored.
    	String theResult = null;
    	String[] theValues = null;
    	// A null map, a missing key and an empty value array all return null, each logged at info
    	// level.
    	if (theQueryStringData != null) {
	    	theValues = theQueryStringData.get(theQueryKey);
	    	if (theValues != null) {
		    	if (theValues.length > 0 ) {
		    		theResult = theValues[0];
		    	} else {
		    		logger.info("getPostQueryValue empty values:" + Arrays.toString(theValues));
		    	}
	    	} else {
	    		logger.info("getPostQueryValue values is null");
	    	}
    	} else {
    		logger.info("getPostQueryValue is null");
    	}
    	
    	return theResult;
    }
    
	/**
	 * @param theIntegerString The string to check
	 * @return true if the string parses as an int
	 */
	private boolean isInteger(String theIntegerString) {
		// Integer.parseInt throws for null, empty, decimal or out-of-range text, so "12" passes
		// while "", "1.5" and "99999999999" all return false.
		boolean theResult = true;
		try {
			@SuppressWarnings("unused")
			int theInteger = Integer.parseInt(theIntegerString);
		} catch(Exception e) {
			theResult = false;
		}
		return theResult;
	}
    

    /**
     * Replaces the data source shared by every instance of this servlet; setSettings reads it when
     * a POST is saved.
     */
    public static void SetDataSource(IDataSource theDataSource) {
        logger.debug("SetDataSource: " + theDataSource);

        SNMPSettings.theDataSource = theDataSource;
    }

}
