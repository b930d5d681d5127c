/*
 * Creates a vCenter alarm that reacts to UPS critical events on ESXi hosts, and posts those
 * events. createAlarm installs an alarm on the root folder whose OR expression maps three custom
 * EventEx type ids to red, yellow and green host status. It then registers a vCenter extension
 * that declares those ids and their localized message formats. createUPSCriticalEvent later posts
 * an EventEx with one of the same ids for a host found by IP or DNS name, and that event is what
 * drives the alarm. Localized names, messages, vendor and version are read once, when the single
 * shared instance is constructed.
 */
package com.meldevo.m11.components.webserver.util.virtualization.vmware;

import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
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
import com.vmware.vim25.mo.ExtensionManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ServiceInstance;

import java.rmi.RemoteException;
import java.util.Calendar;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Class CreateVCenterAlarm.
 */
public class CreateVCenterAlarm
{
	private static final Logger logger = LogManager.getLogger(CreateVCenterAlarm.class);

	/**
	 * Base name of the UTF-8 resource bundle from which initialize reads every alarm and plugin
	 * string.
	 */
	private static final String kWebServerProperties = "com.meldevo.m11.components.webserver.i18n.VCenterPlugin";

	/**
	 * Key prefix for alarm strings; joined with a suffix such as kAlarmName it gives the bundle
	 * key CreateVCenterAlarm.AlarmName.
	 */
	public static final String alarmPrefix = "CreateVCenterAlarm";

	/**
	 * Key prefix for plugin strings, e.g. CreateVCenterPlugin.PluginVersion for the extension
	 * version.
	 */
	public static final String pluginPrefix = "CreateVCenterPlugin";
	
	/**
	 * Accepted values of the eventSent argument of createUPSCriticalEvent, compared ignoring case;
	 * normal posts the clear event, alert the error event and warning the warning event.
	 */
	public static final String NORMALEVENT = "normal";

	public static final String ALERTEVENT = "alert";

	public static final String WARNINGEVENT = "warning";

	/**
	 * Bundle key suffixes, appended to alarmPrefix or pluginPrefix in initialize.
	 */
	public static final String kAlarmName = ".AlarmName";

	private static final String kAlarmDescription = ".AlarmDescription";

	private static final String kVersion = ".PluginVersion";

	private static final String kCompanyName = ".PluginVendor";

	private static final String kAlarmUPSFailureAlertMessage = ".AlarmUPSFailureAlertMessage";

	private static final String kAlarmUPSFailureWarningMessage = ".AlarmUPSFailureWarningMessage";

	private static final String kAlarmUPSFailureClearMessage = ".AlarmUPSFailureClearMessage";

	/**
	 * Event type used by every alarm expression, so the alarm reacts to EventEx events whose type
	 * id equals one of the three ids below.
	 */
	private static final String ALARM_EXPRESSION_EVENT_TYPE = "EventEx";

	/**
	 * Suffixes appended to an event id to form the extension's resource keys, e.g.
	 * UPS_CRITICAL_EVENT_OCCURRED.category with value info.
	 */
	private static final String ALARM_CATEGORY = ".category";

	private static final String ALARM_CATEGORY_TYPE = "info";

	private static final String ALARM_FORMAT_ON_HOST = ".formatOnHost";

	private static final String ALARM_FULL_FORMAT = ".fullFormat";

	private static final String ALARM_FORMAT_ON_DATACENTER = ".formatOnDatacenter";

	/**
	 * Resource module name under which the extension's message keys are registered.
	 */
	private static final String ALARM_MODULE = "event";

	/**
	 * Extension key; registration is skipped when an extension with this key already exists, and
	 * unregistration removes the extension by it.
	 */
	private static final String UPS_CRITICAL_EVENT_KEY = "UPSCriticalEventKey";

	/**
	 * Event type ids shared by the alarm expression, the extension event list and the posted
	 * events; alert maps to red, warning to yellow and clear to green host status.
	 */
	private static final String UPS_EVENT_ALERT_ID = "UPS_CRITICAL_EVENT_OCCURRED";

	private static final String UPS_EVENT_WARNING_ID = "UPS_CRITICAL_EVENT_INITIATED";

	private static final String UPS_EVENT_CLEAR_ID = "UPS_CRITICAL_EVENT_CLEARED";

	/** The single instance. */
	private static CreateVCenterAlarm theInstance = null;

	/** The Alarm name. */
	private String theAlarmName;

	/** The Alarm description. */
	private String theAlarmDescription;

	/** The Alarm locale. */
	private String theAlarmLocale;

	/** The the version. */
	private String theVersion;

	/** The Company name. */
	private String theCompanyName;

	/** The the alarm UPS failure alert message. */
	private String theAlarmUPSFailureAlertMessage;

	/** The the alarm UPS failure warning message. */
	private String theAlarmUPSFailureWarningMessage;

	/**
	 * Localized clear message, used both as the posted event message and as the extension's three
	 * format strings for the clear id.
	 */
	private String theAlarmUPSFailureClearMessage;

	/**
	 * Host lookup helper, taken from ServiceManager in initialize; protected so subclasses can
	 * replace it.
	 */
	protected HostSystemUtils hostSystemUtils;
	
	/**
	 * Configuration source whose isPluginEnabled gates every event post.
	 */
	protected VirtualConfigurationManager vmwareConfigUtils;

	/**
	 * Instantiates a new create vcenter alarm.
	 */
	protected CreateVCenterAlarm()
	{

		// Everything is loaded here, so ServiceManager must already provide its helpers before the
		// first getInstance call.
		initialize();
	}

	/**
	 * Gets the single instance of CreateVCenterAlarm.
	 * 
	 * @return single instance of CreateVCenterAlarm
	 */
	public static synchronized CreateVCenterAlarm getInstance()
	{
		// Lazy creation under the class lock, so concurrent first callers all receive the same
		// instance.
		if (theInstance == null)
		{
			theInstance = new CreateVCenterAlarm();
		}

		return theInstance;
	}

	/**
	 * Replaces the single instance.
	 * 
	 * @param instance
	 */
	public static synchronized void setInstance(CreateVCenterAlarm instance)
	{
		// Replaces the shared instance for every later getInstance caller; passing null makes the
		// next getInstance build and initialize a fresh one.
		theInstance = instance;
	}

	/**
	 * Creates the alarm.
	 * 
	 * @param instance
	 *            the instance
	 */
	public synchronized void createAlarm(ServiceInstance instance)
	{
		boolean containsAlarm = false;

		final Folder rootFolder = instance.getRootFolder();

		// The spec is fully built before contacting vCenter but is only sent if no alarm of the
		// same name exists yet.
		final AlarmSpec spec = new AlarmSpec();
		final AlarmSetting setting = new AlarmSetting();

		final AlarmManager alarmManager = instance.getAlarmManager();

		spec.setExpression(createEventAlarmExpression());
		spec.setName(theAlarmName);
		spec.setDescription(theAlarmDescription);
		spec.setEnabled(true);

		// Zero reporting frequency and zero tolerance range put no minimum interval or margin on
		// triggering.
		setting.setReportingFrequency(0);
		setting.setToleranceRange(0);

		spec.setSetting(setting);

		try
		{
			// Alarms on the root folder are matched by name ignoring case, so an alarm with the
			// same name, from an earlier call or made by hand, prevents a duplicate; the first
			// match ends the scan.
			for (final Alarm alarm : alarmManager.getAlarm(rootFolder))
			{
				if (alarm.getAlarmInfo().getName().equalsIgnoreCase(theAlarmName))
				{
					containsAlarm = true;
					break;
				}
			}

			if (!containsAlarm)
			{
				alarmManager.createAlarm(rootFolder, spec);
			}
			// Runs whether or not the alarm was new, so a missing extension is registered again;
			// it is skipped if getAlarm or createAlarm throws, because it shares their try block.
			registerExtensionForUPSCriticalEvent(instance);
		}
		catch (final RuntimeFault re)
		{
			logger.error("createAlarm", re);
		}
		catch (final RemoteException e)
		{
			logger.error("createAlarm", e);
		}
	}

	/**
	 * Generates alarm upon reception of a critical UPS event or clear condition.
	 * 
	 * @param ipAddressOfESXiBox
	 *            the IP address of ESXi box
	 * @param eventSent
	 *            the value (normal, alert or warning)
	 */
	public void createUPSCriticalEvent(String ipAddressOfESXiBox, String eventSent)
	{

		logger.debug("createUPSCriticalEvent start");

		// Nothing is posted when the plugin is disabled, there is no vCenter connection or the
		// host isn't found; each case falls through to the end log without an error.
		if (vmwareConfigUtils.isPluginEnabled())
		{
			ServiceInstance serviceInstance = ServiceManager.getInstance().getVmWareConnection().getVCenterConnection();
			if (serviceInstance != null)
			{
				HostSystem hostSystem = hostSystemUtils.getHostUsingIPOrDNSName(serviceInstance, ipAddressOfESXiBox);

				if (hostSystem != null)
				{
					// The event is attributed to the user name of the current vCenter session.
					String userName = serviceInstance.getSessionManager().getCurrentSession().getUserName();

					logger.debug("create Event - VMware");

					EventEx eventInfo = new EventEx();
					eventInfo.setUserName(userName);

					logger.debug("create event username" + userName);
					logger.debug("create event hostSystem " + hostSystem.getName());
					HostEventArgument hostEventArgument = new HostEventArgument();

					// Binds the event to the host's managed object, which lets the
					// HostSystem-scoped alarm expressions match it.
					hostEventArgument.setHost(hostSystem.getMOR());
					hostEventArgument.setName("HostSystem");
					// inject the HostEventArgument
					eventInfo.setHost(hostEventArgument);
					eventInfo.setChainId(0);
					eventInfo.setKey(0);
					eventInfo.setCreatedTime(Calendar.getInstance());
					// check the value of eventSent

					if (eventSent.equalsIgnoreCase(CreateVCenterAlarm.ALERTEVENT))
					{
						// Alert uses error severity and the id that turns the alarm red; if
						// eventSent matches none of the three values, no type id, message or
						// severity is set before posting.
						eventInfo.setEventTypeId(UPS_EVENT_ALERT_ID);
						eventInfo.setMessage(theAlarmUPSFailureAlertMessage);
						eventInfo.setFullFormattedMessage(theAlarmUPSFailureAlertMessage);
						eventInfo.setSeverity(EventEventSeverity.error.name());

					}
					else if (eventSent.equalsIgnoreCase(CreateVCenterAlarm.WARNINGEVENT))
					{
						// Warning uses the id that turns the alarm yellow.
						eventInfo.setEventTypeId(UPS_EVENT_WARNING_ID);
						eventInfo.setMessage(theAlarmUPSFailureWarningMessage);
						eventInfo.setFullFormattedMessage(theAlarmUPSFailureWarningMessage);
						eventInfo.setSeverity(EventEventSeverity.warning.name());
					}
					else if (eventSent.equalsIgnoreCase(CreateVCenterAlarm.NORMALEVENT))
					{
						// Normal uses info severity and the id that turns the alarm green,
						// clearing an earlier alert or warning state.
						eventInfo.setEventTypeId(UPS_EVENT_CLEAR_ID);
						eventInfo.setMessage(theAlarmUPSFailureClearMessage);
						eventInfo.setFullFormattedMessage(theAlarmUPSFailureClearMessage);
						eventInfo.setSeverity(EventEventSeverity.info.name());
					}
					try
					{
						logger.debug("createUPSCriticalEvent" + " - calling postEvent for eventType " + eventSent);

						// Posts with no task info; the specific vSphere faults are caught ahead of
						// RemoteException and Exception so each is logged with its own label, and
						// no failure reaches the caller.
						serviceInstance.getEventManager().postEvent(eventInfo, null);

					}
					catch (InvalidEvent i)
					{
						logger.error("InvalidEvent" + " - createEvent", i);
					}
					catch (NotAuthenticated i)
					{
						logger.error("NotAuthenticated" + " - createEvent", i);
					}
					catch (RuntimeFault i)
					{
						logger.error("RuntimeFault" + " - createEvent", i);
					}
					catch (RemoteException e)
					{
						logger.error("RemoteException" + " - createEvent", e);
					}
					catch (Exception e)
					{
						logger.error("Exception" + " - createEvent", e);
					}
				}

			}
		}
		logger.debug("createUPSCriticalEvent end");
	}

	/**
	 * Register extension for UPS critical event.
	 * 
	 * @param instance
	 *            the instance
	 */
	private void registerExtensionForUPSCriticalEvent(ServiceInstance instance)
	{
		logger.debug("registerExtensionForUPSCriticalEvent" + " - start");

		try
		{

			final ExtensionManager extensionManager = instance.getExtensionManager();

			// An existing extension with this key is kept as it is, so new version or message
			// strings reach vCenter only after unregisterExtensionForUPSCriticalEvent runs and a
			// later createAlarm registers again.
			final Extension findExistingExtension = extensionManager.findExtension(UPS_CRITICAL_EVENT_KEY);
			if (findExistingExtension != null)
			{
				logger.debug("registerExtensionForUPSCriticalEvent" + " - extension already registered");
			}
			else
			{
				final Extension alarmEventExtension;
				alarmEventExtension = new Extension();
				alarmEventExtension.setKey(UPS_CRITICAL_EVENT_KEY);
				alarmEventExtension.setVersion(theVersion);
				// The heartbeat is stamped with the time of registration.
				alarmEventExtension.setLastHeartbeatTime(Calendar.getInstance());
				alarmEventExtension.setCompany(theCompanyName);

				// Label and summary reuse the localized alarm name and description.
				final Description description = new Description();
				description.setLabel(theAlarmName);
				description.setSummary(theAlarmDescription);

				alarmEventExtension.setDescription(description);

				// Each of the three event ids gets four entries: category, format on host, full
				// format and format on datacenter; all three formats carry the same localized
				// message.
				final KeyValue occured = new KeyValue();
				occured.setKey(UPS_EVENT_ALERT_ID + ALARM_CATEGORY);
				occured.setValue(ALARM_CATEGORY_TYPE);

				final KeyValue occuredFormatOnHost = new KeyValue();
				occuredFormatOnHost.setKey(UPS_EVENT_ALERT_ID + ALARM_FORMAT_ON_HOST);
				occuredFormatOnHost.setValue(theAlarmUPSFailureAlertMessage);

				final KeyValue occuredFullFormat = new KeyValue();
				occuredFullFormat.setKey(UPS_EVENT_ALERT_ID + ALARM_FULL_FORMAT);
				occuredFullFormat.setValue(theAlarmUPSFailureAlertMessage);

				final KeyValue occuredDcFormat = new KeyValue();
				occuredDcFormat.setKey(UPS_EVENT_ALERT_ID + ALARM_FORMAT_ON_DATACENTER);
				occuredDcFormat.setValue(theAlarmUPSFailureAlertMessage);


				final KeyValue initiated = new KeyValue();
				initiated.setKey(UPS_EVENT_WARNING_ID + ALARM_CATEGORY);
				initiated.setValue(ALARM_CATEGORY_TYPE);

				final KeyValue initiatedFormatOnHost = new KeyValue();
				initiatedFormatOnHost.setKey(UPS_EVENT_WARNING_ID + ALARM_FORMAT_ON_HOST);
				initiatedFormatOnHost.setValue(theAlarmUPSFailureWarningMessage);

				final KeyValue initiatedFullFormat = new KeyValue();
				initiatedFullFormat.setKey(UPS_EVENT_WARNING_ID + ALARM_FULL_FORMAT);
				initiatedFullFormat.setValue(theAlarmUPSFailureWarningMessage);

				final KeyValue initiatedDcFormat = new KeyValue();
				initiatedDcFormat.setKey(UPS_EVENT_WARNING_ID + ALARM_FORMAT_ON_DATACENTER);
				initiatedDcFormat.setValue(theAlarmUPSFailureWarningMessage);

				final KeyValue cleared = new KeyValue();
				cleared.setKey(UPS_EVENT_CLEAR_ID + ALARM_CATEGORY);
				cleared.setValue(ALARM_CATEGORY_TYPE);

				final KeyValue clearedFormatOnHost = new KeyValue();
				clearedFormatOnHost.setKey(UPS_EVENT_CLEAR_ID + ALARM_FORMAT_ON_HOST);
				clearedFormatOnHost.setValue(theAlarmUPSFailureClearMessage);

				final KeyValue clearedFullFormat = new KeyValue();
				clearedFullFormat.setKey(UPS_EVENT_CLEAR_ID + ALARM_FULL_FORMAT);
				clearedFullFormat.setValue(theAlarmUPSFailureClearMessage);


				final KeyValue clearedDcFormat = new KeyValue();
				clearedDcFormat.setKey(UPS_EVENT_CLEAR_ID + ALARM_FORMAT_ON_DATACENTER);
				clearedDcFormat.setValue(theAlarmUPSFailureClearMessage);

				// The entries are registered for the single locale chosen in initialize, under
				// module event.
				final ExtensionResourceInfo resourceInfo = new ExtensionResourceInfo();
				resourceInfo.setLocale(theAlarmLocale);
				resourceInfo.setModule(ALARM_MODULE);

				// Twelve slots: three events times four entries, grouped per event in alert,
				// warning, clear order.
				final KeyValue[] data = new KeyValue[12];

				data[0] = occured;
				data[1] = occuredFormatOnHost;
				data[2] = occuredFullFormat;
				data[3] = occuredDcFormat;

				data[4] = initiated;
				data[5] = initiatedFormatOnHost;
				data[6] = initiatedFullFormat;
				data[7] = initiatedDcFormat;

				data[8] = cleared;
				data[9] = clearedFormatOnHost;
				data[10] = clearedFullFormat;
				data[11] = clearedDcFormat;

				resourceInfo.setData(data);

				final ExtensionResourceInfo[] resourcearray = new ExtensionResourceInfo[1];

				resourcearray[0] = resourceInfo;

				alarmEventExtension.setResourceList(resourcearray);

				// Declares the three event type ids to vCenter, the same ids posted by
				// createUPSCriticalEvent and watched by the alarm expression.
				final ExtensionEventTypeInfo occured_Event_id = new ExtensionEventTypeInfo();
				occured_Event_id.setEventID(UPS_EVENT_ALERT_ID);

				final ExtensionEventTypeInfo initiated_Event_id = new ExtensionEventTypeInfo();
				initiated_Event_id.setEventID(UPS_EVENT_WARNING_ID);

				final ExtensionEventTypeInfo cleared_Event_id = new ExtensionEventTypeInfo();
				cleared_Event_id.setEventID(UPS_EVENT_CLEAR_ID);

				final ExtensionEventTypeInfo[] eventList = new ExtensionEventTypeInfo[3];

				eventList[0] = occured_Event_id;
				eventList[1] = initiated_Event_id;
				eventList[2] = cleared_Event_id;

				alarmEventExtension.setEventList(eventList);

				logger.debug("registerExtensionForUPSCriticalEvent" + " - calling registerExtension");

				extensionManager.registerExtension(alarmEventExtension);
			}
		}
		catch (final RemoteException e)
		{
			// Failures are logged here and never passed back to createAlarm.
			logger.error("registerExtensionForUPSCriticalEvent" + " - register alarm event extension failed", e);
		}
		logger.debug("registerExtensionForUPSCriticalEvent" + " - end");
	}

	/**
	 * Unregister extension for UPS critical event.
	 * 
	 * @param instance
	 *            the instance
	 */
	public synchronized void unregisterExtensionForUPSCriticalEvent(ServiceInstance instance)
	{
		logger.debug("unregisterExtensionForUPSCriticalEvent" + " - start");

		try
		{
			final ExtensionManager extensionManager = instance.getExtensionManager();

			// Unregisters only when the key is found, otherwise just warns; the alarm made by
			// createAlarm stays in place.
			final Extension findExistingExtension = extensionManager.findExtension(UPS_CRITICAL_EVENT_KEY);

			if (findExistingExtension != null)
			{
				extensionManager.unregisterExtension(UPS_CRITICAL_EVENT_KEY);
			}
			else
			{
				logger.warn("unregisterExtensionForUPSCriticalEvent" + " - alarm event extension not found");
			}
		}
		catch (final RemoteException e)
		{
			logger.error("unregisterExtensionForUPSCriticalEvent" + " - unregister alarm event extension failed", e);
		}
		logger.debug("unregisterExtensionForUPSCriticalEvent" + " - end");
	}

	/**
	 * Creates the event alarm expression.
	 * 
	 * @return the or alarm expression
	 */
	private OrAlarmExpression createEventAlarmExpression()
	{
		// OR of three event expressions, one per event id, so any matching event sets the host's
		// alarm status: alert red, warning yellow, clear green.
		final OrAlarmExpression orAlarmExpr = new OrAlarmExpression();
		final AlarmExpression[] alarmExpressions = new AlarmExpression[3];

		final EventAlarmExpression alarmExpressionEvent1 = new EventAlarmExpression();
		alarmExpressionEvent1.setEventType(CreateVCenterAlarm.ALARM_EXPRESSION_EVENT_TYPE);
		alarmExpressionEvent1.setEventTypeId(UPS_EVENT_ALERT_ID);
		// Scoped to HostSystem, matching the host argument that createUPSCriticalEvent attaches to
		// each event.
		alarmExpressionEvent1.setObjectType("HostSystem");
		alarmExpressionEvent1.setStatus(ManagedEntityStatus.red);

		alarmExpressions[0] = alarmExpressionEvent1;

		final EventAlarmExpression alarmExpressionEvent2 = new EventAlarmExpression();
		alarmExpressionEvent2.setEventType(CreateVCenterAlarm.ALARM_EXPRESSION_EVENT_TYPE);
		alarmExpressionEvent2.setEventTypeId(UPS_EVENT_WARNING_ID);
		alarmExpressionEvent2.setObjectType("HostSystem");
		alarmExpressionEvent2.setStatus(ManagedEntityStatus.yellow);

		alarmExpressions[1] = alarmExpressionEvent2;

		final EventAlarmExpression alarmExpressionEvent3 = new EventAlarmExpression();
		alarmExpressionEvent3.setEventType(CreateVCenterAlarm.ALARM_EXPRESSION_EVENT_TYPE);
		alarmExpressionEvent3.setEventTypeId(UPS_EVENT_CLEAR_ID);
		alarmExpressionEvent3.setObjectType("HostSystem");
		alarmExpressionEvent3.setStatus(ManagedEntityStatus.green);

		alarmExpressions[2] = alarmExpressionEvent3;

		orAlarmExpr.setExpression(alarmExpressions);

		return orAlarmExpr;
	}

	/**
	 * Initializes the helpers and the localized alarm strings.
	 */
	private void initialize()
	{
		// Helpers are fetched once at construction; later changes in ServiceManager are not seen
		// by this instance.
		hostSystemUtils = ServiceManager.getInstance().getHostSystemUtils();
		vmwareConfigUtils=ServiceManager.getInstance().getVirtualConfigurationManager();

		final ResourceBundleWrapper propFileRB = Utils.getUTF8ResourceBundle(kWebServerProperties, Locale.getDefault());

		// Extension resource locale: the default locale's language code when Utils accepts it,
		// otherwise en; the bundle itself is still loaded for Locale.getDefault().
		theAlarmLocale = Locale.ENGLISH.getLanguage();
		if (Utils.isSupportedLocale(Locale.getDefault()))
		{
			theAlarmLocale = Locale.getDefault().getLanguage();
		}

		// All strings are read once, so a changed bundle or default locale needs a new instance,
		// e.g. set through setInstance.
		theAlarmName = Utils.getResourceString(propFileRB, alarmPrefix + kAlarmName);
		theAlarmDescription = Utils.getResourceString(propFileRB, alarmPrefix + kAlarmDescription);
		theAlarmUPSFailureWarningMessage = Utils.getResourceString(propFileRB, alarmPrefix
				+ kAlarmUPSFailureWarningMessage);
		theAlarmUPSFailureAlertMessage = Utils.getResourceString(propFileRB, alarmPrefix
				+ kAlarmUPSFailureAlertMessage);
		theAlarmUPSFailureClearMessage = Utils.getResourceString(propFileRB, alarmPrefix
				+ kAlarmUPSFailureClearMessage);

		// Vendor and version use the plugin prefix, e.g. key CreateVCenterPlugin.PluginVendor.
		theVersion = Utils.getResourceString(propFileRB, pluginPrefix + kVersion);
		theCompanyName = Utils.getResourceString(propFileRB, pluginPrefix + kCompanyName);
	}
}
