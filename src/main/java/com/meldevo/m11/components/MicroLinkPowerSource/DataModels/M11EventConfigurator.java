package com.meldevo.m11.components.MicroLinkPowerSource.DataModels;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IEventConfigurator;
import com.meldevo.datamodel.IEventsConfigured;
import com.meldevo.datamodel.IUPSStatus;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.HelperClasses.EventsConfigured;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.TimeOnBatteryThresholdExceeded;
import com.meldevo.m11.ds.services.SMTPMailer.EventRegistrationList;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.commandExecution.ListOfCommandObjects;
import com.meldevo.m11.ds.services.picard.FlexEventList;
import com.meldevo.m11.ds.services.picard.IFlexEventDescriptor;
import com.meldevo.m11.ds.services.shutdownGroup.ShutdownTriggers;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of the IEventConfigurator interface to aggregate
 * various configuration settings from M11 data in order to fulfill the role
 * of IEventConfigurator.
 *
 */
public class M11EventConfigurator implements IEventConfigurator {
	private final static Logger logger = LogManager.getLogger(M11EventConfigurator.class);
 
    private IDataSource theM11DataSource = null;
    
    /**
     * Lazily fetched IBatterySystem.
     * 
     * See addEventIfConfiguredForShutdown().
     */
    private IBatterySystem batterySystem = null;
    
    /**
     * Lazily fetched IUPSStatus.
     * 
     * See getEventsConfigured().
     */
    private IUPSStatus upsStatus = null;
    
	/**
	 * Sets the data source used to read M11 data.
	 * 
	 * @param pDataSource the M11 data source
	 */
    @Override
	public synchronized void setDataSource(IDataSource pDataSource) {
		theM11DataSource = pDataSource;
	}

	/**
	 * Returns a new object on every call. The three maps are filled only while the UPS reports
	 * communication; otherwise the object holds whatever EventsConfigured starts with.
	 */
	public IEventsConfigured getEventsConfigured() {
		// An empty IEventsConfigured object is returned when
		// there is no communication with the UPS.
		IEventsConfigured eventsConfigured = new EventsConfigured();
		
		// Cached after the first lookup; a null from the registry is not guarded and fails on the
		// next line.
		if (null == upsStatus) {
			upsStatus = DataModelRegistry.getDataModel(IUPSStatus.class);
		}
		
		if (upsStatus.isCommunicationEstablished()) {
			Map<String, Integer> shutdownEvents = new HashMap<String, Integer>();
			final ArrayList<String> emailEvents = new ArrayList<String>();
			final Map<String, Integer> commandFiles = new HashMap<String, Integer>();
			
			// Grab data needed to determine what events are turned on and off
			final ArrayList<String> oidsConfiguredForShutdown = getOidsConfiguredForShutdown();
			final ArrayList<String> oidsConfiguredForEmail = getOidsConfiguredForEmail();
			final Hashtable<String, Object> oidsConfiguredForCommandFile = getOidsConfiguredForCommandFile();
			
			// Fetch that flex event of interest
			final Hashtable<String, IFlexEventDescriptor> descriptors = getFlexEventDescriptors();
			final Enumeration<IFlexEventDescriptor> eventsEnum = (null != descriptors) ? descriptors.elements() : new Hashtable<String, IFlexEventDescriptor>().elements();
			while (eventsEnum.hasMoreElements()) {
				final IFlexEventDescriptor descriptor = eventsEnum.nextElement();
				String eventName = null;
				String oid = null;
				
				// A descriptor whose name or OID cannot be read is logged and skipped rather than
				// ending the loop.
				try {
					eventName = descriptor.getName(Locale.ENGLISH);
					oid = descriptor.getObjectId().toString();
				}
				catch (Exception e) {
					logger.warn("Problem getting details from event descriptor");
				}
				
				// One event can land in all three collections; each is keyed or listed by its
				// English name, so two events with the same name overwrite each other in the maps.
				if (null != eventName && null != oid) {
					// Add event to proper list if it's configured for shutdown, email or a command file
					addEventIfConfiguredForShutdown(oidsConfiguredForShutdown, oid, eventName, shutdownEvents);
					addEventIfConfiguredForEmail(oidsConfiguredForEmail, oid, eventName, emailEvents);
					addEventIfConfiguredForCommandFile(oidsConfiguredForCommandFile, oid, eventName, commandFiles);
				}
			}
			
			// Set it all up
			eventsConfigured.setShutdownEvents(shutdownEvents);
			eventsConfigured.setEmailEvents(emailEvents);
			eventsConfigured.setCommandFileEvents(commandFiles);
		}
		
		return eventsConfigured;
	}

	/**
	 * Requests a Hastable object which will be a collection of IFlexEventDescriptor objects
	 * describing all available flex events on the M11 system. The keys in the Hashtable
	 * are the OID string representations for the events and the easiest way to access
	 * the flex events this.
	 */
	public Hashtable<String, IFlexEventDescriptor> getFlexEventDescriptors() {
		Hashtable<String, IFlexEventDescriptor> result = null;
		
		final Object o = get(FlexEventList.kOid);
		if (o instanceof Hashtable<?, ?>) {
			@SuppressWarnings("unchecked")
			Hashtable<String, IFlexEventDescriptor> h = (Hashtable<String, IFlexEventDescriptor>)o;
			result = h;
		}
		
		return result;
	}

	/**
	 * Get the list of configured command files from M11
	 *
	 * @return
	 */
	private Hashtable<String, Object> getOidsConfiguredForCommandFile() {
		Hashtable<String, Object> result = null;
		Object o = get(ListOfCommandObjects.kOid);
		if (o instanceof Hashtable<?, ?>) {
			@SuppressWarnings("unchecked")
			Hashtable<String, Object> h = (Hashtable<String, Object>)o;
			result = h;
		}
		else {
			// If M11 does not have a command file configured, we should initialize our collection here
			// to prevent an NPE in the method which uses this method's collection.
			result = new Hashtable<String, Object>();
		}
		return result;
	}
	
	/**
	 * Get the OIDs of the events registered for email from M11
	 * 
	 * @return
	 */
	private ArrayList<String> getOidsConfiguredForEmail() {
		ArrayList<String> oids = new ArrayList<String>();
		
		Object o = get(EventRegistrationList.kOid);
		// Only ObjectId elements count; others are ignored. A missing or non-Enumeration value
		// gives an empty list.
		if (o instanceof Enumeration<?>) {
			@SuppressWarnings("unchecked")
			Enumeration<Object> e = (Enumeration<Object>)o;
			while (e.hasMoreElements()) {
				Object obj = e.nextElement();
				if (obj instanceof ObjectId) {
					ObjectId oid = (ObjectId)obj;
					oids.add(oid.toString());
				}
			}
		}
		
		return oids;
	}

	/**
	 * 
	 * Determine current state of the Shutdown settings by comparing 
	 * OID in FlexEvent with list of OIDs from ShutdownTriggers object in M11
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<String> getOidsConfiguredForShutdown() {
		// Null, not empty, when the triggers are missing or not a Vector;
		// addEventIfConfiguredForShutdown then adds nothing.
		ArrayList<String> oids = null;
		
		// Get from M11
		final Object o = get(ShutdownTriggers.kOid);
		if (o instanceof Vector) {
			final Vector<VariableBinding> triggers = (Vector<VariableBinding>)o;
			oids = new ArrayList<String>();
			int size = triggers.size();
			for (int i = 0; i < size; i++) {
				// A bad element is logged and skipped so the rest of the triggers are still
				// collected.
				try {
					VariableBinding vb = triggers.elementAt(i);
					oids.add(vb.getObjectId().toString());
				}
				catch(Exception e) {
					logger.warn("Problem converting element {}, continuing with other elements");
				}
			}
		}
		
		return oids;
	}
	
	/**
	 * Send in an OID associated with a command line or script file setting and determine
	 * if it is configured as a trigger for running of the file. If so, add it to the collection 
	 * organized by eventName with associated delay'
	 * 
	 * @param oidsTriggeringCommandFile
	 * @param eventName
	 * @param commandFiles
	 */
	private void addEventIfConfiguredForCommandFile(final Hashtable<String, Object> oidsTriggeringCommandFile, final String oid, final String eventName, final Map<String, Integer> commandFiles) {
		if (null != oidsTriggeringCommandFile) {
			if (oidsTriggeringCommandFile.containsKey(oid)) {
				Integer delay = null;
				try {
					// The delay is the periodic interval of the first CommandFile in the Vector
					// for this OID. If that fails, the event is still added, with a null delay.
					delay = ((CommandFile)(((Vector<?>)oidsTriggeringCommandFile.get(oid)).firstElement())).getPeriodicInterval();
				}
				catch (Exception e) {
					logger.warn("Problem converting element {}, continuing with other elements");
				}
				logger.debug("Adding {} OID {} with associated delay of {} as event configured for command file",eventName,oid,delay);
				commandFiles.put(eventName,delay);
			}
			else {
				logger.debug("addEventsConfiguredForEmail() - {} - Not enabled",eventName);
			}

		}
	}
	
	/**
	 * 
	 * Send in an OID and determine if it is in the collection and if so add
	 * it to the collection of events. 
	 * 
	 * 
	 * @param oidsTriggeringEmail
	 * @param eventName
	 * @param emailEvents
	 */
	private void addEventIfConfiguredForEmail(final ArrayList<String> oidsTriggeringEmail, final String oid, final String eventName, final ArrayList<String> emailEvents) {
		if (null != oidsTriggeringEmail) {
			if (oidsTriggeringEmail.contains(oid)) {
				logger.debug("Adding {} OID {} as event configured for email",eventName,oid);
				emailEvents.add(eventName);
			}
			else {
				logger.debug("addEventsConfiguredForEmail() - {} - Not enabled",eventName);
			}
		}
	}

	/**
	 * Send in an OID associated with a shutdown setting and determine
	 * if it is configured as a trigger for shutdown. If so, add it to 
	 * the collection organized by event name with associated delay (if 
	 * configured)
	 * 
	 * @param oidsTriggeringShutdown
	 * @param oid
	 * @param eventName
	 * @param shutdownEvents
	 */
	private void addEventIfConfiguredForShutdown(final ArrayList<String> oidsTriggeringShutdown, final String oid, final String eventName, final Map<String, Integer> shutdownEvents) {
		if (null != oidsTriggeringShutdown) {
			if (oidsTriggeringShutdown.contains(oid)) {
				Integer delay = null;
				// Only the time-on-battery and low-battery events carry a delay; other shutdown
				// events are put with null.
				if (oid.equals(TimeOnBatteryThresholdExceeded.kOid.toString())) {
                    if (null == batterySystem) {
                        // Fetched lazily and cached; it is fetched again only while it is still
                        // null.
                        batterySystem = DataModelRegistry.getDataModel(IBatterySystem.class);                        
                    }

                    if (batterySystem != null) {
                        delay = batterySystem.getTimeOnBatteryThreshold();
                    }
				}
				
				if (oid.equals(LowBattery.kOid.toString())) {
				    if (null == batterySystem) {
				        batterySystem = DataModelRegistry.getDataModel(IBatterySystem.class);                        
				    }
				    
				    if (batterySystem != null) {
				        delay = batterySystem.getLowRuntimeWarningSetting();
				    }
				}
				
				logger.debug("Adding {} OID {} with associated delay of {} as event configured for shutdown",eventName,oid,delay);
				shutdownEvents.put(eventName,delay);
			}
			else {
				logger.debug("getEventsConfiguredForShutdown() - {} - Not enabled",eventName);
			}
		}
	}

	/**
	 * Get data from M11
	 * 
	 * @param oid
	 * @return the M11 data associated with the passed in OID
	 */
	private Object get(final ObjectId oid) {
		Object result = null;
		
		if (null != oid) {
			try {
				// Lookup and communication failures are logged and give null. The data source is
				// not null-checked, so it must be set before use.
				result = theM11DataSource.get(oid).getValue();
			}
			catch (InvalidObjectIdException e) {
				logger.error("get(): InvalidObjectIdException {}",oid);
			}
			catch (CommunicationException e) {
				logger.error("get(): CommunicationException {}",oid);
			}
		}
		
		return result;
	}
}
