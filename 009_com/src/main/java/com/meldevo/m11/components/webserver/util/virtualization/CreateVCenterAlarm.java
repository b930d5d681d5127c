/*
 * Keeps a vCenter alarm that turns custom UPS events on a host into a red, yellow or green host
 * status, and posts those events. A single shared instance reads its localized texts once, in the
 * constructor, into fields that all later calls use. createAlarm builds an alarm whose OR
 * expression watches three event type IDs. It adds the alarm to the root folder if no alarm with
 * the same name is there, then registers an extension that declares those IDs and their message
 * formats. createUPSCriticalEvent posts an EventEx that carries one of the same IDs. The three ID
 * constants must stay the same in the expression, the extension and the posted event, or alarms
 * stop firing.
 */
package com.meldevo.m11.components.WebServer.util.virtualization;

import com.meldevo.m11.components.WebServer.util.Utils;
import com.meldevo.pcns.util.ResourceBundleWrapper;
import com.vmware.vim25.AlarmExpression;
import com.vmware.vim25.AlarmSetting;
import com.vmware.vim25.AlarmSpec;
import com.vmware.vim25.Description;
import com.vmware.vim25.EventAlarmExpression;
import com.vmware.vim25.EventEventSeverity;
import com.vmware.vim25.EventEx;
import com.vmware.vim25.Extension;
import com.vmware.vim25.ExtensionEventTypeInfo;
import com.vmware.vim25.ExtensionResourceInfo;
import com.vmware.vim25.HostEventArgument;
import com.vmware.vim25.InvalidEvent;
import com.vmware.vim25.KeyValue;
import com.vmware.vim25.ManagedEntityStatus;
import com.vmware.vim25.NotAuthenticated;
import com.vmware.vim25.OrAlarmExpression;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.mo.Alarm;
import com.vmware.vim25.mo.AlarmManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;

import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CreateVCenterAlarm {
    private static final Logger logger = LogManager.getLogger(CreateVCenterAlarm.class);
    /**
     * Base name of the resource bundle that initialize loads for the JVM default locale.
     */
    private static final String kWebServerProperties = "com.meldevo.m11.components.WebServer.I18n.VCenterPlugin";
    /**
     * Prefixes are joined to the key suffixes below to form bundle keys, e.g. "CreateVCenterAlarm"
     * + ".AlarmName" gives "CreateVCenterAlarm.AlarmName".
     */
    public static final String alarmPrefix = "CreateVCenterAlarm";
    public static final String pluginPrefix = "CreateVCenterPlugin";
    
    //Event types and resource keys for the alarm name and description
    public static final String NORMALEVENT = "normal";
    /**
     * createUPSCriticalEvent compares these eventType values without regard to case, so "Alert"
     * also selects the alert branch.
     */
    public static final String ALERTEVENT = "alert";
    public static final String WARNINGEVENT = "warning";
    public static final String kAlarmName = ".AlarmName";
    private static final String kAlarmDescription = ".AlarmDescription";
    // Version of the plugin
    private static final String kVersion = ".PluginVersion";
    
    // Company supplying the plugin
    private static final String kCompanyName = ".PluginVendor";
    
    /**
     * The texts behind these keys serve both as the message of posted events and as the format
     * strings in the registered extension.
     */
    private static final String kAlarmUPSFailureAlertMessage = ".AlarmUPSFailureAlertMessage";
    private static final String kAlarmUPSFailureWarningMessage = ".AlarmUPSFailureWarningMessage";
    private static final String kAlarmUPSFailureClearMessage = ".AlarmUPSFailureClearMessage";
    
    // Alarm Expression
    private static final String ALARM_EXPRESSION_EVENT_TYPE = "EventEx";
    //Description related properties
    private static final String ALARM_CATEGORY = ".category";
    /**
     * Extension resource keys are built as event ID + suffix, e.g.
     * "UPS_CRITICAL_EVENT_OCCURRED.category" with value "info"; ALARM_MODULE is the module of that
     * resource block.
     */
    private static final String ALARM_CATEGORY_TYPE = "info";
    private static final String ALARM_FORMAT_ON_HOST = ".formatOnHost";
    private static final String ALARM_FULL_FORMAT = ".fullFormat";
    private static final String ALARM_FORMAT_ON_DATACENTER = ".formatOnDatacenter";
    private static final String ALARM_MODULE = "event";
    
    /**
     * Extension key checked before registering or unregistering, so each call is a no-op when the
     * key is already in the wanted state.
     */
    private static final String UPS_CRITICAL_EVENT_KEY = "UPSCriticalEventKey";
    /**
     * The event IDs that tie the alarm expressions, the extension's event list and posted events
     * together; renaming one in only one place breaks the match.
     */
    private static final String UPS_EVENT_ALERT_ID = "UPS_CRITICAL_EVENT_OCCURRED";
    private static final String UPS_EVENT_WARNING_ID = "UPS_CRITICAL_EVENT_INITIATED";
    private static final String UPS_EVENT_CLEAR_ID = "UPS_CRITICAL_EVENT_CLEARED";
    
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static CreateVCenterAlarm theInstance = null;
    /**
     * These fields are filled only by initialize, so the default locale at first use of
     * getInstance fixes every text for the life of the process.
     */
    private String theAlarmName;
    private String theAlarmDescription;
    private String theAlarmLocale;
    private String theVersion;
    private String theCompanyName;
    private String theAlarmUPSFailureAlertMessage;
    private String theAlarmUPSFailureWarningMessage;
    private String theAlarmUPSFailureClearMessage;
    
    protected CreateVCenterAlarm(){
    	initialize();
    }
    
    /**
     * Synchronized so concurrent first callers cannot build two instances, each reading the
     * bundle.
     */
    public static synchronized CreateVCenterAlarm getInstance() {
    	if (theInstance == null) {
    		theInstance = new CreateVCenterAlarm();
    	}
    	
    	return theInstance;
    }
    
    /**
    * Creates the UPS alarm on the root folder, if not already present, and registers the alarm 
    * event extension key on vCenter Server.
    */
    public synchronized void createAlarm(ServiceInstance vCenterServerInstance) {
        // If it already exists, the alarm is not created again.
    	int alarmFound = 0;
        // All alarm lookups and creation happen on the root folder.
        Folder rootFolder = vCenterServerInstance.getRootFolder();
        AlarmSpec spec = new AlarmSpec();
        AlarmSetting setting = new AlarmSetting();
        AlarmManager alarmManager = vCenterServerInstance.getAlarmManager();
         
        spec.setExpression(createEventAlarmExpression());  
        // The duplicate check below compares by this localized name only.
        spec.setName(theAlarmName);
        spec.setDescription(theAlarmDescription);
        spec.setEnabled(true);
        
          /*
          * Interval (in seconds) before alarm is repeated: if value is 0, 
          * then the alarm is not repeated
         */ 
        setting.setReportingFrequency(0); 
              
        /*
         * The number of discrete steps within the threshold values towhich
         * sensitivity has been explicitly configured. This setting is only
         * meaningful if the type of the alarm is MetricAlarm or PerfQuertThreshold
         * and the expression for the alarm is an AndAlarmExpressionor OrAlarmExpression
         */         
        setting.setToleranceRange(0);        
        
        // Reporting frequency 0 stops repeat reports; tolerance 0 has no effect for this
        // OR-of-events expression, per the comment above it.
        spec.setSetting(setting);
        
        try {
			// Lists the alarms defined on the root folder, to look for one already created on an
			// earlier call.
			Alarm[] alarms = alarmManager.getAlarm(rootFolder);
			for (Alarm alarm2 : alarms) {
				// Names compare without regard to case, so "UPS Alarm" and "ups alarm" count as
				// the same alarm.
				if(alarm2.getAlarmInfo().getName().equalsIgnoreCase(theAlarmName)) {
					alarmFound = 1;
					break;
				} 
			}
			
			// The alarm is created only when absent. The extension is registered after this
			// whether or not the alarm already existed, so a missing extension is restored on each
			// call.
			if(alarmFound == 0) {
				alarmManager.createAlarm(rootFolder, spec);
			}
			
			   // Register all of the events used on the alert, etc.
			registerExtensionForUPSCriticalEvent(vCenterServerInstance);
		} catch (RuntimeFault e) {
			// Faults are logged and swallowed; the caller gets no signal that the alarm or
			// extension is missing.
			logger.error("createAlarm", e);
		} catch (RemoteException e) {
			logger.error("createAlarm", e);
		} 
    }
    
    public void createUPSCriticalEvent(String host, final String eventType) {
    	logger.debug("createUPSCriticalEvent start");
    	
    	// Nothing is posted unless the plugin is enabled, a vCenter connection exists and the host
    	// resolves; each miss returns quietly after the end log.
    	if(VMWareUtils.isPluginEnabled()) {
    		ServiceInstance vCenterServerInstance = VMWareConnection.getInstance().getVCenterServerInstance();
    		
    		if(vCenterServerInstance != null) {
    			// The host argument may be an IP address or a DNS name.
    			HostSystem hostSystem = VMWareUtils.getHostUsingIPOrDNSName(vCenterServerInstance, host);
    			
                if(hostSystem != null) {
                	// The event is attributed to the user of the current vCenter session.
                	String userName = vCenterServerInstance.getSessionManager().getCurrentSession().getUserName();
                	
                	logger.debug("create Event - VMware");
                    
            		EventEx event = new EventEx();
            		event.setUserName(userName);
            		logger.debug("create event username" + userName);
            		logger.debug("create event hostSystem " + hostSystem.getName());
            		
            		HostEventArgument hostEventArgument = new HostEventArgument();
            		// Binding the host's managed object reference makes the event belong to that
            		// host, which the HostSystem object type in the alarm expressions requires.
            		hostEventArgument.setHost(hostSystem.getMOR());
            		hostEventArgument.setName(VirtualizationUtils.HostsystemEntity);
            		
            		event.setHost(hostEventArgument);
            		
            		/*
            		 *  initialize the optional chainId and key event fields
            		 */
            		event.setChainId(0);
            		// Key and chainId 0 leave their assignment to the server.
            		event.setKey(0);
            		event.setCreatedTime(Calendar.getInstance());
            		
            		// eventType picks the ID, text and severity, e.g. "warning" gives
            		// UPS_CRITICAL_EVENT_INITIATED, severity "warning", and through the alarm
            		// expression a yellow host status.
            		if (eventType.equalsIgnoreCase(ALERTEVENT)) {
            			event.setEventTypeId((String)UPS_EVENT_ALERT_ID);
            			event.setMessage(theAlarmUPSFailureAlertMessage);
            			event.setFullFormattedMessage(theAlarmUPSFailureAlertMessage);
            			// Severity is passed as the enum constant name, here "error".
            			event.setSeverity(EventEventSeverity.error.name());
                    } else if (eventType.equalsIgnoreCase(WARNINGEVENT)) {
                    	event.setEventTypeId((String)UPS_EVENT_WARNING_ID);
                    	event.setMessage(theAlarmUPSFailureWarningMessage);
            			event.setFullFormattedMessage(theAlarmUPSFailureWarningMessage);
            			event.setSeverity(EventEventSeverity.warning.name());
                    } else if (eventType.equalsIgnoreCase(NORMALEVENT)) {
                    	event.setEventTypeId((String)UPS_EVENT_CLEAR_ID);
                    	event.setMessage(theAlarmUPSFailureClearMessage);
            			event.setFullFormattedMessage(theAlarmUPSFailureClearMessage);
            			event.setSeverity(EventEventSeverity.info.name());
                    }
            		
            		try {
            			logger.debug("createUPSCriticalEvent - calling postEvent for eventType " + eventType);
            			
            			// The second argument is the optional task, not used here.
            			vCenterServerInstance.getEventManager().postEvent(event, null);
            			
            		} catch (InvalidEvent e) {
            			logger.error("InvalidEvent - createEvent", e);
                    } catch (NotAuthenticated e) {
            			logger.error("NotAuthenticated - createEvent", e);
                    } catch (RuntimeFault e) {
            			logger.error("RuntimeFault - createEvent", e);
                    } catch (RemoteException e) {
            			logger.error("RemoteException - createEvent", e);
                    } catch (Exception e) {
            			logger.error("Exception - createEvent", e);
                    }
            	}
    		}
    	}
    	logger.debug("createUPSCriticalEvent end");
    }
    
    private void registerExtensionForUPSCriticalEvent(ServiceInstance vCenterServerInstance) {
    	logger.debug("registerExtensionForUPSCriticalEvent - start");
    	
        try {
            // Registers only when the key is unknown; an existing extension is never updated, so a
            // changed version or message text is not pushed to vCenter.
            if (vCenterServerInstance.getExtensionManager().findExtension(UPS_CRITICAL_EVENT_KEY) == null) {
                Extension extn = new Extension();
                
                extn.setKey(UPS_CRITICAL_EVENT_KEY);
                extn.setVersion(theVersion);
                // Heartbeat set to the registration time.
                extn.setLastHeartbeatTime(Calendar.getInstance());
                extn.setCompany(theCompanyName);
            
                Description desc = new Description();
                // Label and summary reuse the alarm's localized name and description.
                desc.setLabel(theAlarmName);
                desc.setSummary(theAlarmDescription);
                extn.setDescription(desc);
                
                //ALERT DESC               
                
                KeyValue alertCat = new KeyValue();
                // Each event ID gets four entries: category, formatOnHost, fullFormat and
                // formatOnDatacenter. The three format entries hold the same text.
                alertCat.setKey(UPS_EVENT_ALERT_ID + ALARM_CATEGORY);
                alertCat.setValue(ALARM_CATEGORY_TYPE); 
                
                KeyValue alertHost = new KeyValue();
                alertHost.setKey(UPS_EVENT_ALERT_ID + ALARM_FORMAT_ON_HOST);
                alertHost.setValue(theAlarmUPSFailureAlertMessage);
                
                KeyValue alertFullHost = new KeyValue();
                alertFullHost.setKey(UPS_EVENT_ALERT_ID + ALARM_FULL_FORMAT);
                alertFullHost.setValue(theAlarmUPSFailureAlertMessage);
                
                KeyValue alertDataCenter = new KeyValue();
                alertDataCenter.setKey(UPS_EVENT_ALERT_ID + ALARM_FORMAT_ON_DATACENTER);
                alertDataCenter.setValue(theAlarmUPSFailureAlertMessage);
                
                // WARNING DESC
                
                KeyValue warningCat = new KeyValue();
                warningCat.setKey(UPS_EVENT_WARNING_ID + ALARM_CATEGORY);
                warningCat.setValue(ALARM_CATEGORY_TYPE); 
                
                KeyValue warningHost = new KeyValue();
                warningHost.setKey(UPS_EVENT_WARNING_ID + ALARM_FORMAT_ON_HOST);
                warningHost.setValue(theAlarmUPSFailureWarningMessage);
                
                KeyValue warningFullHost = new KeyValue();
                warningFullHost.setKey(UPS_EVENT_WARNING_ID + ALARM_FULL_FORMAT);
                warningFullHost.setValue(theAlarmUPSFailureWarningMessage);
                
                KeyValue warningDataCenter = new KeyValue();
                warningDataCenter.setKey(UPS_EVENT_WARNING_ID + ALARM_FORMAT_ON_DATACENTER);
                warningDataCenter.setValue(theAlarmUPSFailureWarningMessage);
                
                // CLEAR DESC
                
                KeyValue clearCat = new KeyValue();
                clearCat.setKey(UPS_EVENT_CLEAR_ID + ALARM_CATEGORY);
                clearCat.setValue(ALARM_CATEGORY_TYPE); 
                
                KeyValue clearHost = new KeyValue();
                clearHost.setKey(UPS_EVENT_CLEAR_ID + ALARM_FORMAT_ON_HOST);
                clearHost.setValue(theAlarmUPSFailureClearMessage);
                
                KeyValue clearFullHost = new KeyValue();
                clearFullHost.setKey(UPS_EVENT_CLEAR_ID + ALARM_FULL_FORMAT);
                clearFullHost.setValue(theAlarmUPSFailureClearMessage);
                
                KeyValue clearDataCenter = new KeyValue();
                clearDataCenter.setKey(UPS_EVENT_CLEAR_ID + ALARM_FORMAT_ON_DATACENTER);
                clearDataCenter.setValue(theAlarmUPSFailureClearMessage);
                
                ExtensionResourceInfo extnRes = new ExtensionResourceInfo();
                // Language code from initialize, "en" when the default locale is not supported.
                extnRes.setLocale(theAlarmLocale);
                extnRes.setModule(ALARM_MODULE);
                // Twelve entries, four for each of the three event IDs.
                extnRes.setData(new KeyValue[] {alertCat, alertHost, alertFullHost, alertDataCenter, 
                                                warningCat, warningHost, warningFullHost, warningDataCenter,
                								clearCat, clearHost, clearFullHost, clearDataCenter});
                extn.setResourceList(new ExtensionResourceInfo[] {extnRes});
                
                //Event collections
                
                ExtensionEventTypeInfo alert = new ExtensionEventTypeInfo();
                alert.setEventID(UPS_EVENT_ALERT_ID);
                
                ExtensionEventTypeInfo warning = new ExtensionEventTypeInfo();
                warning.setEventID(UPS_EVENT_WARNING_ID);
                
                ExtensionEventTypeInfo clear = new ExtensionEventTypeInfo();
                clear.setEventID(UPS_EVENT_CLEAR_ID);
                
                // Declares the three event IDs that the alarm expressions and posted events use.
                extn.setEventList(new ExtensionEventTypeInfo[] {alert, warning, clear});
                
                logger.debug("registerExtensionForUPSCriticalEvent - calling registerExtension");
               
                vCenterServerInstance.getExtensionManager().registerExtension(extn);
            }
            else {
            	logger.debug("registerExtensionForUPSCriticalEvent - extension already registered");
            }
        }
        catch (RemoteException e) {
        	// Logged only; createAlarm continues as if registration had succeeded.
        	logger.error("registerExtensionForUPSCriticalEvent - register alarm event extension failed", e);
        }
        
        logger.debug("registerExtensionForUPSCriticalEvent - end");
    }
    
    /**
     * This function unregisters the extension keys from vCenter Server.
     */
    public synchronized void unregisterExtensionForUPSCriticalEvent(ServiceInstance vCenterServerInstance) {
    	logger.debug("unregisterExtensionForUPSCriticalEvent - start");
    		
    	try {
    		// Looks the key up first, so a missing extension logs a warning instead of raising a
    		// server fault. The alarm itself is left in place.
    		if (vCenterServerInstance.getExtensionManager().findExtension(UPS_CRITICAL_EVENT_KEY) != null) {
    			vCenterServerInstance.getExtensionManager().unregisterExtension(UPS_CRITICAL_EVENT_KEY);
    		} else {
    			logger.warn("unregisterExtensionForUPSCriticalEvent - alarm event extension not found");
    		}
    	} catch (RemoteException e) {
    		// Failures are logged and not rethrown.
    		logger.error("unregisterExtensionForUPSCriticalEvent - unregister alarm event extension failed", e);
    	}
    		
    	logger.debug("unregisterExtensionForUPSCriticalEvent - end");
    }
    
    private OrAlarmExpression createEventAlarmExpression () {
         // Create EventAlarmExpressions.
        OrAlarmExpression oAExp = new OrAlarmExpression();
    	
        // Each expression matches EventEx events with one event type ID on a host and sets a
        // status. Alert sets red, warning sets yellow, and clear sets green, so a later clear
        // event brings a red host back to green.
        EventAlarmExpression laEaeeLost = 
            new EventAlarmExpression();
         
        laEaeeLost.setEventType(ALARM_EXPRESSION_EVENT_TYPE);
        laEaeeLost.setEventTypeId((String)UPS_EVENT_ALERT_ID);
        laEaeeLost.setObjectType(VirtualizationUtils.HostsystemEntity);
        laEaeeLost.setStatus(ManagedEntityStatus.red);
        
        EventAlarmExpression laEaeeWarn = 
            new EventAlarmExpression();
         
        laEaeeWarn.setEventType(ALARM_EXPRESSION_EVENT_TYPE);
        laEaeeWarn.setEventTypeId((String)UPS_EVENT_WARNING_ID);
        laEaeeWarn.setObjectType(VirtualizationUtils.HostsystemEntity);
        laEaeeWarn.setStatus(ManagedEntityStatus.yellow);
        
        EventAlarmExpression laEaeeClear = 
            new EventAlarmExpression();
         
        laEaeeClear.setEventType(ALARM_EXPRESSION_EVENT_TYPE);
        laEaeeClear.setEventTypeId((String)UPS_EVENT_CLEAR_ID);
        laEaeeClear.setObjectType(VirtualizationUtils.HostsystemEntity);
        laEaeeClear.setStatus(ManagedEntityStatus.green);
        
        // The OR combination lets any of the three events drive the alarm.
        AlarmExpression[] expressions = new AlarmExpression[] {laEaeeLost, laEaeeWarn, laEaeeClear};
                
        oAExp.setExpression(expressions);
        
        return oAExp;
    } 
    
    /**
     * Read the key value pairs from properties to cater for internationalization.
     */
    private void initialize(){
		String i18NValue = null;
		String i18NXmlFile = kWebServerProperties;
		// The bundle is read for the JVM default locale at construction time.
		Locale locale = Locale.getDefault();
		ResourceBundleWrapper bundle = Utils.getUTF8ResourceBundle(i18NXmlFile, locale);

		// Setup the alarm locale
		theAlarmLocale = Locale.ENGLISH.getLanguage(); // Default to english
		// The extension's resource locale falls back to English unless Utils accepts the default
		// locale; only the language part is kept.
		if (Utils.isSupportedLocale(locale)){
			theAlarmLocale = locale.getLanguage();
		}
    	
    	// Each text is read with prefix + suffix; the alarm texts use alarmPrefix.
    	i18NValue = Utils.getResourceString(bundle, alarmPrefix + kAlarmName);
    	theAlarmName = i18NValue;
    	
    	i18NValue = Utils.getResourceString(bundle, alarmPrefix
				+ kAlarmDescription);
		theAlarmDescription = i18NValue;
		
		i18NValue = Utils.getResourceString(bundle, alarmPrefix
				+ kAlarmUPSFailureWarningMessage);
		theAlarmUPSFailureWarningMessage = i18NValue;
		
		i18NValue = Utils.getResourceString(bundle, alarmPrefix
				+ kAlarmUPSFailureAlertMessage);
		theAlarmUPSFailureAlertMessage = i18NValue;
		
		i18NValue = Utils.getResourceString(bundle, alarmPrefix
				+ kAlarmUPSFailureClearMessage);
		theAlarmUPSFailureClearMessage = i18NValue;
		
		// Version and vendor are read with pluginPrefix instead of alarmPrefix.
		i18NValue = Utils.getResourceString(bundle, pluginPrefix + kVersion);
		theVersion = i18NValue;
		
		i18NValue = Utils.getResourceString(bundle, pluginPrefix + kCompanyName);
		theCompanyName = i18NValue;
	}
}
