package com.meldevo.m11.components.EventTracker;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.arch.interfaces.Component;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.Group;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactFault1;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactFault2;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactFault3;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactFault4;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal1;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal2;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal3;
import com.meldevo.m11.ds.events.flexEvents.environment.ContactNormal4;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentCommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentCommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.environment.EnvironmentNoCommunicationSinceLastReboot;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityInRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityInRangeProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityOutOfRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.HumidityOutOfRangeProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.TempInRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.TempInRangeProbe2;
import com.meldevo.m11.ds.events.flexEvents.environment.TempOutOfRangeProbe1;
import com.meldevo.m11.ds.events.flexEvents.environment.TempOutOfRangeProbe2;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryAdded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryChargeInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDischarged;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDisconnected;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryInstalled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryNeedsReplacing;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryReconnected;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryRemoved;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryReplaced;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.CheckSmartCellSignal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.GracefulShutdown;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.InsufficientRuntimeAvailable;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowRuntimeRemaining;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.SmartCellSignalReturned;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.SufficientRuntimeAvailable;
import com.meldevo.m11.ds.events.flexEvents.powerSource.battery.TimeOnBatteryThresholdExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassContactorFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassContactorOk;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassDisabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassEnded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassInternalFault;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassMaintenance;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassRelayMalfunction;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassRelayNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassUserInitiated;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.ContactorStuckInBypass;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.ContactorStuckInOnPosition;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLost;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLostWhileOnBattery;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationNotEstablished;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.MonitoringStarted;
import com.meldevo.m11.ds.events.flexEvents.powerSource.comm.MonitoringStopped;
import com.meldevo.m11.ds.events.flexEvents.powerSource.config.InvalidShutdownDelay;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.AVRRelayFault;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.AVRRelayNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.BatteryChargerFailure;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.BatteryChargerNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.BypassPowerSupplyFailure;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.BypassPowerSupplyNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.InverterFault;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.InverterNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.MainRelayMalfunction;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.MainRelayNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.SiteWiringFault;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.SiteWiringNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.UPSInternalFault;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.UPSInternalNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.calibration.CalibrationCanceled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.calibration.CalibrationComplete;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.calibration.CalibrationStarted;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.selfTest.SelfTestFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.selfTest.SelfTestInitiated;
import com.meldevo.m11.ds.events.flexEvents.powerSource.diagnostics.selfTest.SelfTestPassed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.ElectronicsUnitFanFailure;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.ElectronicsUnitFanNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.FanFailure;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.FanNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.IsolationUnitFanFailure;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.IsolationUnitFanNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.SystemLevelFanFault;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.SystemLevelFanNormal;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.temperature.InternalTemperatureWarning;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OutputLoadInRange;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OutputLoadThresholdExceeded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.Overload;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.OverloadSolved;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartBoostEnabled;
import com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.SmartTrimEnabled;
import com.meldevo.m11.ds.events.flexEvents.shutdown.AdminShutdownCancelled;
import com.meldevo.m11.ds.events.flexEvents.shutdown.AdminShutdownPending;
import com.meldevo.m11.ds.events.flexEvents.shutdown.AdministrativeShutdown;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownCanceled;
import com.meldevo.m11.ds.events.flexEvents.shutdown.ShutdownStarting;
import com.meldevo.m11.ds.services.EventTracker.GetAllEventStates;
import com.meldevo.m11.ds.services.EventTracker.GetEventState;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Component that keeps a table of event OID strings mapped to Boolean active states, fed by
 * update() from a registered event producer and read through the data source get() calls. Only
 * GetEventState and GetAllEventStates can be read; set() is never supported.
 */
public class EventTracker implements IM11Component, IComponent, IDataSource, IEventConsumer {
	private static final String kComponentName = "EventTracker";
	static final ComponentID kComponentID = new ComponentID(kComponentName);
	private static final String kComponentVersion = "1.0.0";
	/**
	 * Keys are ObjectId strings (kOid.toString()), not ObjectId instances, so every lookup must
	 * convert to a string first. Values are Boolean. The table stays null until init() or the
	 * first update() that reaches resetUPSEvents() creates it.
	 */
	private Hashtable theEvents = null;
	private IEventProducer theEventProducer = null;
	/**
	 * These three environment communication OIDs are cached as strings so update() can save and
	 * restore them around resetUPSEvents(), which would otherwise clear them along with every
	 * other environment event.
	 */
	private static final String kEnvCardCommEstEventOid = EnvironmentCommunicationEstablished.kOid.toString();
	private static final String kEnvCardCommLostEventOid = EnvironmentCommunicationLost.kOid.toString();
	private static final String kEnvCardNoCommEventOid = EnvironmentNoCommunicationSinceLastReboot.kOid.toString();

	/**
	 * Return the appropriate component interface.
	 * @param pOid  ObjectId of interface desired.
	 * @return an object supporting the desired interface.
	 * @exception InvalidObjectIdException  Requested interface not supported.
	 */
	public Object getInstanceOf(ObjectId pOid) throws InvalidObjectIdException {
		if (M11Debug.Invocations){
			M11Debug.enter(this);
		}

		// Only M11Component and Component are answered here; the data source and event consumer
		// interfaces are reachable only through getInterface().
		Object lReturnObject = null;

		// if pOid is null, throw an InvalidObjectIdException
		if (pOid == null){
			InvalidObjectIdException e = new InvalidObjectIdException();
			throw e;
		} else if (pOid.equals(M11Component.kOid)) {
			//Return a reference to this component
			lReturnObject = this;
		} else if (pOid.equals(Component.kOid)) {
			//Return a reference to this component
			lReturnObject = this;
		} else {
			InvalidObjectIdException e = new InvalidObjectIdException();
			throw e;
		}
		
		if (M11Debug.Invocations){
			M11Debug.exit(this);
		}
		return lReturnObject;
	}

	// initializes the component
	public void init(IPermanentStorage pPermSource) throws ComponentFailureException {
		if (M11Debug.Invocations){
			M11Debug.enter(this);
		}

		// init() builds the full default table, including the shutdown group events that
		// resetUPSEvents() does not touch. Calling init() again clears any state that update() has
		// recorded.
		setupDefaultEvents();
		
		if (M11Debug.Invocations){
			M11Debug.exit(this);
		}
	}

	// starts up the component
	public void start() throws ComponentFailureException {
		if (M11Debug.Invocations){
			M11Debug.enter(this);
		}

		    
		if (M11Debug.Invocations){
			M11Debug.exit(this);
		}
	}

	// shuts down the component
	public void stop() {
		if (M11Debug.Invocations){
			M11Debug.enter(this);
		}

		if (M11Debug.Invocations){
			M11Debug.exit(this);
		}
	}

	/**
	 * Return the appropriate component interface.
	 * @param id  ObjectId of interface desired.
	 * @return an object supporting the desired interface.
	 * @exception InvalidObjectIdException  Requested interface not supported.
	 */
	public Object getInterface(ObjectId id)
		throws InvalidObjectIdException {
		if (M11Debug.Invocations){
			M11Debug.enter(this);
		}

		// Every supported interface resolves to this same object, so the caller's choice of OID
		// only acts as a check that the interface is supported.
		Object lReturnObject = null;

		// If id is null, throw an InvalidObjectIdException.
		if (id == null) {
			InvalidObjectIdException e =
				new InvalidObjectIdException("<null> interface specified");
			throw e;
		} else if (id.equals(M11Component.kOid)) {
			//Return a reference to this component
			lReturnObject = this;
		} else if (id.equals(Component.kOid)) {
			//Return a reference to this component
			lReturnObject = this;
		} else if (id.equals(DataSource.kOid)) {
			//Return a reference to this component
			lReturnObject = this;
		} else if (id.equals(EventConsumer.kOid)) {
			//Return a reference to this component
			lReturnObject = this;
		} else {
			InvalidObjectIdException e =
				new InvalidObjectIdException("Interface Not Supported");
			throw e;
		}

		if (M11Debug.Invocations){
			M11Debug.exit(this);
		}
		return lReturnObject;
	}

	/**
	 * Get the name of this component.
	 * @return Component name.
	 */
	public String getComponentName() {
		if (M11Debug.Invocations){
			M11Debug.enter(this);
		}

		if (M11Debug.Invocations){
			M11Debug.exit(this);
		}
		return kComponentName;
	}

	/**
	 * Get the ID of this component.
	 * @return an ID uniquely assigned to this component.
	 */
	public ComponentID getComponentID(){
		if (M11Debug.Invocations){
			M11Debug.enter(this);
		}

		if (M11Debug.Invocations){
			M11Debug.exit(this);
		}
		return(kComponentID);
	}

	/**
	 * Get the version of this component.
	 * @return this components version.
	 */
	public String getComponentVersion(){
		if (M11Debug.Invocations){
			M11Debug.enter(this);
		}

		if (M11Debug.Invocations){
			M11Debug.exit(this);
		}
		return(kComponentVersion);
	}

	/**
	 * Get the requested value.
	 * @param id - ObjectID of value to get
	 * @return GetResult - Requested data wrapped in a GetResult
	 * @exception InvalidObjectIdException - ObjectID is invalid or not supported
	 * @exception CommunicationException - Error occurred during communication (of any type)
	 */
	public GetResult get(ObjectId id) throws InvalidObjectIdException, CommunicationException {
		if (M11Debug.Invocations){
			M11Debug.enter(this);
		}

		// A null id throws NullPointerException before any OID check. If init() has not run,
		// theEvents is null and the clone below throws as well.
		GetResult theResult = new GetResult();
		if (id.equals(GetAllEventStates.kOid)) {
			String theStateTable = new String();
			boolean firstEvent = true;
			// The table is cloned so that a concurrent update() cannot change it while its keys
			// are being enumerated.
			Hashtable eventClone =  (Hashtable)theEvents.clone();
			Enumeration keys1 = eventClone.keys();
			while (keys1.hasMoreElements()) {
				String theEvent = (String)keys1.nextElement();
				Object lCurrState = eventClone.get(theEvent);
				// The result is built as "oid=true;oid=false;..." with no leading or trailing
				// separator. The order follows Hashtable enumeration, so it is not stable. For two
				// entries A active and B inactive, the value is "A=true;B=false" or
				// "B=false;A=true".
				if (firstEvent) {
					theStateTable = theEvent + "=" + lCurrState.toString();
					firstEvent = false;
				} else {
					theStateTable = theStateTable + ";" + theEvent + "=" + lCurrState.toString();
				}
				// setValue is called on each pass, and the last call holds the complete string. An
				// empty table never calls setValue, so the GetResult keeps whatever value its
				// constructor gave it.
				theResult.setValue(theStateTable);
			}
		} else {
			throw new InvalidObjectIdException();
		}

		if (M11Debug.Invocations){
			M11Debug.exit(this);
		}
		return theResult;
	}
	/**
	 * Get the requested value.
	 * @param id - ObjectID of value to get
	 * @param param - See datasource documentation
	 * @return GetResult - Requested data wrapped in a GetResult
	 * @exception InvalidObjectIdException - ObjectID is invalid or not supported
	 * @exception CommunicationException - Error occurred during communication (of any type)
	 * @exception InvalidValueException - ID supplied is not supported.
	 */
	public GetResult get(ObjectId id, Object param) throws InvalidObjectIdException, CommunicationException,
		InvalidValueException {
		if (M11Debug.Invocations){
			M11Debug.enter(this);
		}
		
		GetResult theResult = new GetResult();
		if (id.equals(GetEventState.kOid)) {
			// The check is for the exact class: a subclass of ObjectId or a String key is rejected
			// with InvalidValueException. A null param throws NullPointerException instead.
			if (param.getClass() == ObjectId.class) {
				String keyString = param.toString();
				// The lookup uses param.toString(), so it only matches if ObjectId.toString()
				// produces the same form as the kOid.toString() keys stored in the table.
				Boolean eventState = (Boolean)theEvents.get(keyString);
				if (eventState != null) {
					theResult.setValue(eventState);
				} else {
					// An OID that was never seeded or reported is flagged as an error rather than
					// being read as false.
					theResult.setError();
				}
			} else {
				throw new InvalidValueException();
			}
		} else {
			throw new InvalidObjectIdException();
		}

		if (M11Debug.Invocations){
			M11Debug.exit(this);
		}
		return theResult;
	}
	/**
	 * Get the requested value.
	 * @param id - ObjectID of value to get
	 * @param index - See datasource documentation
	 * @return GetResult - Requested data wrapped in a GetResult
	 * @exception InvalidObjectIdException - ObjectID is invalid or not supported
	 * @exception CommunicationException - Error occurred during communication (of any type)
	 */
	public GetResult get(ObjectId id, int index) throws InvalidObjectIdException, CommunicationException {
		if (M11Debug.Invocations){
			M11Debug.enter(this);
		}

		if (M11Debug.Invocations){
			M11Debug.exit(this);
		}
		// Indexed reads are never supported, so this overload always throws.
		throw new InvalidObjectIdException();
	}

	/**
	 * Set the requested data.
	 * @param id - ObjectID of value to set
	 * @param value - Value to set
	 * @exception InvalidObjectIdException - ObjectID is invalid or not supported
	 * @exception InvalidValueException - Value is out of range or otherwise not supported
	 * @exception CommunicationException - Error occurred during communication (of any type)
	 */
	public SetResult set(ObjectId id, Object value) throws InvalidValueException, InvalidObjectIdException,
		CommunicationException {
		// The exit trace is never logged here because the method always throws.
		if (M11Debug.Invocations){
			M11Debug.enter(this);
		}
		
		// This event tracker does not support any set functions.
		throw new InvalidObjectIdException();
	}

	/**
	 * Return an enumeration of the supported oid's.
	 * @return Enumeration - Enumeration of supported ObjectIds.
	 */
	public Enumeration getSupportedOids() {
		if (M11Debug.Invocations){
			M11Debug.enter(this);
		}

		// The two OIDs listed here must match the branches that get(ObjectId) and get(ObjectId,
		// Object) accept.
		Vector f = new Vector();
		f.addElement(GetEventState.kOid);
		f.addElement(GetAllEventStates.kOid);

		if (M11Debug.Invocations){
			M11Debug.exit(this);
		}
		return(f.elements());
	}

	/**
	 * Tell the event tracker which event producer it is supposed to register with.
	 * @param producer - The event producer to be registered
	 * @exception RegistrationException - Occurs if the consumer cant register with the producer.
	 */
	public void registerEventProducer(IEventProducer producer) throws RegistrationException {
		if (M11Debug.Invocations){
			M11Debug.enter(this);
		}

		// The producer is stored before registering so that unRegisterEventProducer() can reach it
		// later. A null producer throws here.
		theEventProducer = producer;
		theEventProducer.registerEventConsumer(this);

		if (M11Debug.Invocations){
			M11Debug.exit(this);
		}
	}

	/**
	 * Unregister from Event production.
	 * @param producer EventProducer that is unregistering for events.
	 * @exception RegistrationException
	 */
	public void unRegisterEventProducer(IEventProducer producer) throws RegistrationException {
		if (M11Debug.Invocations){
			M11Debug.enter(this);
		}
		
		// The stored producer is used, not the argument, so the argument is ignored. If
		// registerEventProducer() was never called, theEventProducer is null and this throws.
		theEventProducer.unRegisterEventConsumer(this);

		if (M11Debug.Invocations){
			M11Debug.exit(this);
		}
	}

	/**
	 * Returns an enumeration of objectids that this eventconsumer wishes to recieve.
	 * @return Enumeration ObjectIds this consumer accepts.
	 */
	public Enumeration getConsumedEvents() {
		if (M11Debug.Invocations){
			M11Debug.enter(this);
		}

		Vector consumedEvents = new Vector();
		// One Group OID is requested, which asks for the whole event group rather than listing
		// each event.
		consumedEvents.add(Group.kOid);

		if (M11Debug.Invocations){
			M11Debug.exit(this);
		}
		return consumedEvents.elements();
	}

	/**
	 * Update the state table with the new event state.
	 * @param newEvent Event to add to the table.
	 */
	public void update(Event newEvent) {
		if (M11Debug.Invocations){
			M11Debug.enter(this);
		}
		
		// If getObjectId() returns null, toString() throws here, so the null check that follows
		// can only catch a toString() that itself returns null.
		String incomingEventOid = newEvent.getObjectId().toString();
		if (incomingEventOid != null) {
			// The reset happens only when CommunicationEstablished arrives as active; an inactive
			// CommunicationEstablished just records false below.
			if (newEvent.isActive()) {
				//When communication with a power unit is established, reset the power events but keep the environment communication states.
				if (incomingEventOid.equals(CommunicationEstablished.kOid.toString())) {
					try {
						//Store current states of the environment events
						Boolean theEnvCardCommEstStateCache = (Boolean)theEvents.get(kEnvCardCommEstEventOid);
						Boolean theEnvCardCommLostStateCache = (Boolean)theEvents.get(kEnvCardCommLostEventOid);
						Boolean theEnvCardNoCommStateCache = (Boolean)theEvents.get(kEnvCardNoCommEventOid);

						//Reset all UPS Flex Events to default states
						resetUPSEvents();

						//Set environment events states back to their current states in order to maintain their prior states
						if (theEvents != null) {
							// Restoring these values after the reset keeps the environment card's
							// communication state across a power unit reconnect, because
							// resetUPSEvents() sets these three entries back to false.
							theEvents.put(kEnvCardCommEstEventOid, theEnvCardCommEstStateCache);
							theEvents.put(kEnvCardCommLostEventOid, theEnvCardCommLostStateCache);
							theEvents.put(kEnvCardNoCommEventOid, theEnvCardNoCommStateCache);
						}
					}//End Try
					catch (Exception e) {
						if(M11Debug.Critical){
							M11Debug.log(M11Debug.kSeverityCritical, e);
						}
						//Start over with an empty state table
						theEvents = new Hashtable();
					}//End catch
				}//end if
			}
			// This runs for every event, including the CommunicationEstablished that caused the
			// reset, so that event ends up stored as true after its own reset. Any event OID is
			// accepted, even one that was never seeded.
			Boolean newState = new Boolean(newEvent.isActive());
			if (theEvents != null) {
				theEvents.put(incomingEventOid, newState);
			}
		}
		
		if (M11Debug.Invocations){
			M11Debug.exit(this);
		}
	}


	/**
	 * Populate the initial state table with default states
	 */
	private void setupDefaultEvents() {
		if (M11Debug.Invocations){
			M11Debug.enter(this);
		}
		
		// First check to see if we already have a hash table created
		if (theEvents == null) {
			theEvents = new Hashtable();
		} else {
			theEvents.clear();
		}

		//Reset all UPS Flex Events to default states
		resetUPSEvents();

		// Shutdown group events
		theEvents.put(AdministrativeShutdown.kOid.toString(), Boolean.FALSE);
		theEvents.put(AdminShutdownCancelled.kOid.toString(), Boolean.FALSE);
		theEvents.put(AdminShutdownPending.kOid.toString(), Boolean.FALSE);
		theEvents.put(ShutdownCanceled.kOid.toString(), Boolean.FALSE);
		theEvents.put(ShutdownStarting.kOid.toString(), Boolean.FALSE);
		if (M11Debug.Invocations){
			M11Debug.exit(this);
		}
	}

	/**
	 * Populate the state table with all UPS default states
	 */
	private void resetUPSEvents() {
		if (M11Debug.Invocations){
			M11Debug.enter(this);
		}

		// This creates the table when update() triggers a reset before init() has run.
		if (theEvents == null) {
			theEvents = new Hashtable();
		}

		//Clear hashtable of all Power and Environment events
		Enumeration eventKeys = theEvents.keys();
		List eventRemoveList = null;
		try {
			while (eventKeys.hasMoreElements()) {
				String theEvent = (String)eventKeys.nextElement();
				// Every key is parsed back into an ObjectId so its prefix can be tested. If a key
				// fails to parse, the catch stops the removal pass and leaves later stale keys in
				// place.
				ObjectId currentEventOid = new ObjectId(theEvent);
				if (currentEventOid.hasPrefixOf(com.meldevo.m11.ds.events.flexevents.powersource.Group.kOid) ||
					currentEventOid.hasPrefixOf(com.meldevo.m11.ds.events.flexEvents.environment.Group.kOid)){
					if (eventRemoveList == null) {
						eventRemoveList = new ArrayList();
					}
					eventRemoveList.add(currentEventOid);
					if (M11Debug.Development) {
						M11Debug.log("Removing " + currentEventOid + " from list of events in EventTracker.");
					}
				}
			}
			if (eventRemoveList != null) {
				for (Iterator i = eventRemoveList.iterator();i.hasNext();) {
					Object theEventToBeRemoved = i.next();
					// The table's keys are the oid strings.
					theEvents.remove(theEventToBeRemoved.toString());
				}
			}
			if (M11Debug.Development) {
				M11Debug.log("After remove, events has: " + theEvents.size() + " events.");
			}
		}
		catch (Exception e) {
			// A failure here is only printed; the defaults below are still written, so the table
			// is never left without the UPS entries.
			e.printStackTrace();
		}


		//Environment card event defaults states
		//Default states for no contacts connected
		theEvents.put(ContactFault1.kOid.toString(),Boolean.FALSE);
		theEvents.put(ContactFault2.kOid.toString(),Boolean.FALSE);
		theEvents.put(ContactFault3.kOid.toString(),Boolean.FALSE);
		theEvents.put(ContactFault4.kOid.toString(),Boolean.FALSE);
		theEvents.put(ContactNormal1.kOid.toString(),Boolean.TRUE);
		theEvents.put(ContactNormal2.kOid.toString(),Boolean.TRUE);
		theEvents.put(ContactNormal3.kOid.toString(),Boolean.TRUE);
		theEvents.put(ContactNormal4.kOid.toString(),Boolean.TRUE);

		// All three communication states start false, which means none of them is asserted until
		// the environment card reports one.
		theEvents.put(EnvironmentCommunicationEstablished.kOid.toString(), Boolean.FALSE);
		theEvents.put(EnvironmentCommunicationLost.kOid.toString(), Boolean.FALSE);
		theEvents.put(EnvironmentNoCommunicationSinceLastReboot.kOid.toString(), Boolean.FALSE);

		theEvents.put(HumidityInRangeProbe1.kOid.toString(), Boolean.TRUE);
		theEvents.put(HumidityInRangeProbe2.kOid.toString(), Boolean.TRUE);
		theEvents.put(HumidityOutOfRangeProbe1.kOid.toString(), Boolean.FALSE);
		theEvents.put(HumidityOutOfRangeProbe2.kOid.toString(), Boolean.FALSE);
		theEvents.put(TempInRangeProbe1.kOid.toString(), Boolean.TRUE);
		theEvents.put(TempInRangeProbe2.kOid.toString(), Boolean.TRUE);
		theEvents.put(TempOutOfRangeProbe1.kOid.toString(), Boolean.FALSE);
		theEvents.put(TempOutOfRangeProbe2.kOid.toString(), Boolean.FALSE);

		//Power source event default states
		//Battery group events
		theEvents.put(BatteryChargeInRange.kOid.toString(), Boolean.TRUE);
		theEvents.put(BatteryDischarged.kOid.toString(), Boolean.FALSE);
		theEvents.put(BatteryAdded.kOid.toString(), Boolean.FALSE);
		theEvents.put(BatteryRemoved.kOid.toString(), Boolean.FALSE);
		theEvents.put(BatteryDisconnected.kOid.toString(), Boolean.FALSE);
		theEvents.put(BatteryReconnected.kOid.toString(), Boolean.FALSE);
		theEvents.put(BatteryInstalled.kOid.toString(), Boolean.FALSE);
		theEvents.put(BatteryNeedsReplacing.kOid.toString(), Boolean.FALSE);
		theEvents.put(BatteryReplaced.kOid.toString(), Boolean.FALSE);
		theEvents.put(CheckSmartCellSignal.kOid.toString(), Boolean.FALSE);
		theEvents.put(InsufficientRuntimeAvailable.kOid.toString(), Boolean.FALSE);
		theEvents.put(LowBattery.kOid.toString(), Boolean.FALSE);
		theEvents.put(GracefulShutdown.kOid.toString(), Boolean.FALSE);
		theEvents.put(LowRuntimeRemaining.kOid.toString(), Boolean.FALSE);
		theEvents.put(SmartCellSignalReturned.kOid.toString(), Boolean.TRUE);
		theEvents.put(SufficientRuntimeAvailable.kOid.toString(), Boolean.TRUE);
		theEvents.put(TimeOnBatteryThresholdExceeded.kOid.toString(), Boolean.FALSE);
		//End Battery group events

		//Bypass group events
		theEvents.put(BypassContactorFailed.kOid.toString(), Boolean.FALSE);
		theEvents.put(BypassContactorOk.kOid.toString(), Boolean.TRUE);
		theEvents.put(BypassDisabled.kOid.toString(), Boolean.TRUE);
		theEvents.put(BypassEnabled.kOid.toString(), Boolean.FALSE);
		theEvents.put(BypassEnded.kOid.toString(), Boolean.FALSE);
		theEvents.put(BypassInternalFault.kOid.toString(), Boolean.FALSE);
		theEvents.put(BypassMaintenance.kOid.toString(), Boolean.FALSE);
		theEvents.put(BypassRelayMalfunction.kOid.toString(), Boolean.FALSE);
		theEvents.put(BypassRelayNormal.kOid.toString(), Boolean.TRUE);
		theEvents.put(BypassUserInitiated.kOid.toString(), Boolean.FALSE);
		theEvents.put(ContactorStuckInBypass.kOid.toString(), Boolean.FALSE);
		theEvents.put(ContactorStuckInOnPosition.kOid.toString(), Boolean.FALSE);
		//End Bypass group events

		//Comm group events
		theEvents.put(CommunicationEstablished.kOid.toString(), Boolean.FALSE);
		theEvents.put(CommunicationLost.kOid.toString(), Boolean.FALSE);
		theEvents.put(CommunicationLostWhileOnBattery.kOid.toString(), Boolean.FALSE);
		theEvents.put(CommunicationNotEstablished.kOid.toString(), Boolean.FALSE);
		theEvents.put(MonitoringStarted.kOid.toString(), Boolean.FALSE);
		theEvents.put(MonitoringStopped.kOid.toString(), Boolean.FALSE);
		//End Comm group events

		//Config group events
		theEvents.put(InvalidShutdownDelay.kOid.toString(), Boolean.FALSE);
		//End Config group events

		//Device group events
		theEvents.put(BypassPowerSupplyFailure.kOid.toString(), Boolean.FALSE);
		theEvents.put(BypassPowerSupplyNormal.kOid.toString(), Boolean.TRUE);
		theEvents.put(BatteryChargerFailure.kOid.toString(), Boolean.FALSE);
		theEvents.put(BatteryChargerNormal.kOid.toString(), Boolean.TRUE);
		theEvents.put(InverterFault.kOid.toString(), Boolean.FALSE);
		theEvents.put(InverterNormal.kOid.toString(), Boolean.TRUE);
		theEvents.put(MainRelayMalfunction.kOid.toString(), Boolean.FALSE);
		theEvents.put(MainRelayNormal.kOid.toString(), Boolean.TRUE);
		theEvents.put(SiteWiringFault.kOid.toString(), Boolean.FALSE);
		theEvents.put(SiteWiringNormal.kOid.toString(), Boolean.TRUE);
		theEvents.put(AVRRelayFault.kOid.toString(), Boolean.FALSE);
		theEvents.put(AVRRelayNormal.kOid.toString(), Boolean.TRUE);
		theEvents.put(UPSInternalFault.kOid.toString(), Boolean.FALSE);
		theEvents.put(UPSInternalNormal.kOid.toString(), Boolean.TRUE);
		//End Device group events

		//Diagnostics group events
		theEvents.put(CalibrationStarted.kOid.toString(), Boolean.FALSE);
		theEvents.put(CalibrationCanceled.kOid.toString(), Boolean.FALSE);
		theEvents.put(CalibrationComplete.kOid.toString(), Boolean.FALSE);
		theEvents.put(SelfTestFailed.kOid.toString(), Boolean.FALSE);
		theEvents.put(SelfTestInitiated.kOid.toString(), Boolean.FALSE);
		theEvents.put(SelfTestPassed.kOid.toString(), Boolean.FALSE);
		//End Diagnostics group events

		//Fan group events
		theEvents.put(IsolationUnitFanFailure.kOid.toString(), Boolean.FALSE);
		theEvents.put(IsolationUnitFanNormal.kOid.toString(), Boolean.TRUE);
		theEvents.put(ElectronicsUnitFanFailure.kOid.toString(), Boolean.FALSE);
		theEvents.put(ElectronicsUnitFanNormal.kOid.toString(), Boolean.TRUE);
		theEvents.put(FanFailure.kOid.toString(), Boolean.FALSE);
		theEvents.put(FanNormal.kOid.toString(), Boolean.TRUE);
		theEvents.put(SystemLevelFanFault.kOid.toString(), Boolean.FALSE);
		theEvents.put(SystemLevelFanNormal.kOid.toString(), Boolean.TRUE);
		//End Fan group events

		//Temperature group events
		theEvents.put(InternalTemperatureExceeded.kOid.toString(), Boolean.FALSE);
		theEvents.put(InternalTemperatureWarning.kOid.toString(), Boolean.FALSE);
		theEvents.put(InternalTemperatureInRange.kOid.toString(), Boolean.TRUE);
		//End Temperature group events

		//UtilityLineStatus group events
		theEvents.put(OutputLoadInRange.kOid.toString(), Boolean.TRUE);
		theEvents.put(OutputLoadThresholdExceeded.kOid.toString(), Boolean.FALSE);
		theEvents.put(Overload.kOid.toString(), Boolean.FALSE);
		theEvents.put(OverloadSolved.kOid.toString(), Boolean.TRUE);
		theEvents.put(PowerFailed.kOid.toString(), Boolean.FALSE);
		theEvents.put(PowerRestored.kOid.toString(), Boolean.TRUE);
		theEvents.put(SmartBoostEnabled.kOid.toString(), Boolean.FALSE);
		theEvents.put(SmartTrimEnabled.kOid.toString(), Boolean.FALSE);
		//End UtilityLineStatus group events

		if (M11Debug.Invocations){
			M11Debug.exit(this);
		}
	}
}
