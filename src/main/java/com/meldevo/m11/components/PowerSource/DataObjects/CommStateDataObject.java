/*
 * Tracks whether communication with the power-source device is established, and turns
 * device-detection, start-up and serial-number notifications into M11 events. dataChangeNotify
 * sends each notification to a handler. The handler updates theCachedComStValue (null when
 * unknown, 1 when established, 2 when not established), may tell the state monitor, and returns a
 * Vector of events. Most events are held back until the all-components-started notification
 * arrives, and that notification reports the cached state once. Before a handler adds a new event
 * it passes theLastEvent to undoLastEvent, then remembers the new event as theLastEvent. getData
 * serves the one cached value under two object ids.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateMonitor;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.state.OnBattery;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.util.Vector;

public class CommStateDataObject 
	extends
		BaseDataObject
	implements
		IDataObject,
		IStateDataObject {
	/* fields */
	private IDataSource theDataSource;
	private IPermanentStorage thePermanentStorage;
	private ComponentID theComponentId;
	private IStateMonitor theStateMonitor;
	
	/* events */
	private static final ObjectId kComEstEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationEstablished.kOid;
	private static final ObjectId kComLostEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLost.kOid;
	private static final ObjectId kComLostOnBatteryEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationLostWhileOnBattery.kOid;
	private static final ObjectId kComNotEstEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.comm.CommunicationNotEstablished.kOid;
	/**
	 * Values stored in theCachedComStValue and returned as the value attribute; null stands for no
	 * known state.
	 */
	private static final int kComEstablished = 1;
	private static final int kComNotEstablished = 2;
	private static final String kDataObjectName = "CommunicationStatus";
	
	/* duplicates */
	private static final ObjectId kSerialObjectId =
		com.meldevo.m11.ds.powersource.communication.serial.CommunicationStatus.kOid;
	private static final ObjectId kObjectId =
		com.meldevo.m11.ds.powersource.communication.CommunicationStatus.kOid;
	
	/* event dependencies */
	private static final ObjectId kAllStartedEvent = 
		com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted.kOid;
	private static final ObjectId kDeviceDetectEvent = 
		com.meldevo.m11.ds.powersource.device.DetectDevice.kOid;
	/**
	 * Integer values carried by the DetectDevice notification, switched on in
	 * processDeviceDetectionEvent.
	 */
	private static final int kDeviceResetState = 3;
	private static final int kDeviceDetectedState = 1; 
	private static final int kDeviceNotRespState = 2;
	private static final int kDeviceSuspendState = 4;

	/* property dependencies */
	private static final ObjectId kSmartModeId = com.meldevo.m11.ds.powersource.device.SmartMode.kOid;
	private static final ObjectId kSerialId = com.meldevo.m11.ds.powersource.identification.SerialNumber.kOid;
	/*
	 * M11 events:
	 * CommunicationEstablished
	 * CommunicationNotEstablished
	 * CommunicationLost
	 * CommunicationLostWhileOnBattery
	 * */
	private boolean allComponentsStarted = false;
	/*
	 * UPS_ComEst_MSK_e			(0x01)
	 * UPS_ComNotEst_MSK_e		(0x02)
	 * */
	private Integer theCachedComStValue = null;
	
	/**
	 * Event most recently added to a returned Vector; it is handed to undoLastEvent before a
	 * replacement is added, and suspend sets it to null after undoing it.
	 */
	private Event theLastEvent = null;
	
	/**
	 * Registers both the generic and the serial CommunicationStatus ids, so getData accepts
	 * either; allComponentsStarted starts false, which holds back established and not-established
	 * events until the start-up notification.
	 */
	public CommStateDataObject(
			IConfiguration theConfiguration, 
			IStateMonitor theStateMonitor, 
			IDataSource theDataSource) {
		if (M11Debug.Invocations) M11Debug.enter(this);
		this.theDataSource = theDataSource;
		this.theStateMonitor = theStateMonitor;
		this.thePermanentStorage = theConfiguration.getPermanentStorage();
		this.theComponentId = theConfiguration.getComponentId();
		this.allComponentsStarted = false;
		this.setDataObjectName(kDataObjectName);
		this.addSupportedOid(kObjectId);
		this.addSupportedOid(kSerialObjectId);
		if (M11Debug.Invocations) M11Debug.exit(this);
	}
	
	public GetResult getData(ObjectId oid, int attribute) 
		throws
		 	InvalidObjectIdException,
			NotInitializedException {
		if (M11Debug.Invocations) M11Debug.enter(this);
		// Only the two CommunicationStatus ids are accepted; null or any other id is rejected
		// before the attribute is looked at.
		if ((oid == null) || 
			(!(oid.equals(kObjectId) || oid.equals(kSerialObjectId))))
			throw new InvalidObjectIdException();
		GetResult result = new GetResult();
		switch (attribute) {
		case 0 : /* value */
			// Reading the value before any detection, or after reset or suspend has cleared the
			// cache, throws instead of returning a default.
			if (this.theCachedComStValue == null)
				throw new NotInitializedException();
			result.setValue(new Integer(this.theCachedComStValue.intValue()));
			break;
			
		case 1 : /* availability */
			// Availability is set only for the generic id and is true whenever a state is cached;
			// for the serial id the result comes back with no value set.
			if (oid.equals(kObjectId)) {
				result.setValue(new Availability(theCachedComStValue != null));
			}
			/* I'm not interested in serial */
			break;
		case 3 : /* formatter */
			result.setValue(
					new TranslatingFormatter("CommunicationStatus"));
			break;
		// Attribute 2 and any number other than 0, 1 and 3 give an error result.
		default :
			result.setError();
			break;
		}
		if (M11Debug.Invocations) M11Debug.exit(this);
		return result;
	}

	public Vector dataChangeNotify(ObjectId oid, Object value) {
		if (M11Debug.Invocations) M11Debug.enter(this);
		Vector result = new Vector();
		// Only three notification ids are handled. Any other id, or a DetectDevice notification
		// with a null value, returns an empty Vector. A DetectDevice value must be an Integer, or
		// the cast throws ClassCastException.
		if (oid.equals(kAllStartedEvent)) {
			result.addAll(processAllComponentsStartedEvent());
		} else if ((oid.equals(kDeviceDetectEvent)) && 
				   (value != null)) {
			result.addAll(processDeviceDetectionEvent(((Integer)value).intValue()));
		} else if (oid.equals(kSerialId)) {
			result.addAll(processSerialNumberChangeEvent());
		}
		if (M11Debug.Invocations) M11Debug.exit(this);
		return result;
	}

	/**
	 * A serial-number change drops the state to not established and emits CommunicationLost. It
	 * does this without checking allComponentsStarted or what state was cached before.
	 */
	private Vector processSerialNumberChangeEvent() {
		if (M11Debug.Invocations) M11Debug.enter(this);
		Vector result = new Vector();
		Event theEvent = null;
		this.theCachedComStValue = new Integer(kComNotEstablished);
		theEvent = makeEvent(kComLostEventId);
		// The previous event is undone before the new one is added, so the Vector holds the undo
		// step ahead of the replacement.
		undoLastEvent(result, theLastEvent);
		result.addElement(theEvent);
		theLastEvent = theEvent;
		if (M11Debug.Invocations) M11Debug.exit(this);
		return result;
	}

	private Vector processAllComponentsStartedEvent() {
		if (M11Debug.Invocations) M11Debug.enter(this);
		Vector result = new Vector();
		Event theEvent = null;
		// Runs once, so a repeated start-up notification returns an empty Vector. If no state is
		// cached yet nothing is emitted here, but allComponentsStarted is now true, so the next
		// detection emits its event directly.
		if (!allComponentsStarted) {
			this.allComponentsStarted = true;
			if (this.theCachedComStValue != null) {
				if (this.theCachedComStValue.intValue() ==
					kComEstablished) {
					undoLastEvent(result, theLastEvent);
					theEvent = makeEvent(kComEstEventId);
					result.addElement(theEvent);
					theLastEvent = theEvent;
					if (OEMDebug.OEM) OEMDebug.log("CommEstablished");
				} else {
					undoLastEvent(result, theLastEvent);
					theEvent = makeEvent(kComNotEstEventId);
					result.addElement(theEvent);
					theLastEvent = theEvent;
					if (OEMDebug.OEM) OEMDebug.log("CommNotEstablished");
				}
			}
			// no else here - if serial state is not established we have
			// nothing to do 
		}
		if (M11Debug.Invocations) M11Debug.exit(this);
		return result;
	}

	/**
	 * Device states are 1 detected, 2 not responding, 3 reset and 4 suspend; any other state only
	 * logs. Each branch that emits undoes theLastEvent first; suspend only undoes it.
	 */
	private Vector processDeviceDetectionEvent(int deviceState) {
		if (M11Debug.Invocations) M11Debug.enter(this);
		Vector result = new Vector();
		Event theEvent = null;
		switch (deviceState) {
		case kDeviceDetectedState : 
			// Emits only on a change into established; a repeated detection while already
			// established does nothing. The monitor and cache are updated even before start-up,
			// but the event then waits for processAllComponentsStartedEvent. Example: cache 2 and
			// state 1 give cache 1, and after start-up the last event is undone and
			// CommunicationEstablished is added.
			if ((theCachedComStValue == null) || 
					(theCachedComStValue.intValue() == kComNotEstablished)) {
				theStateMonitor.setCommEstablishedState(true);
				this.theCachedComStValue = new Integer(kComEstablished);
				if (this.allComponentsStarted) {
					undoLastEvent(result, theLastEvent);
					theEvent = makeEvent(kComEstEventId);
					result.addElement(theEvent);
					theLastEvent = theEvent;
					if (OEMDebug.OEM) OEMDebug.log("comm state: - established");
				}
			}
			break;
		case kDeviceNotRespState : 
			/* if there was no request after response,
			 * we need only hold comm established state and not 
			 * report anything, or else we must send 'comm lost' event
			 * and comm lost on battery event, depending on power state
			 * of device
			 * */
			if (theCachedComStValue == null) {
				if (OEMDebug.OEM) OEMDebug.log("comm state: - got timeout");
				// First timeout with no known state sets the cache to not established. The monitor
				// is told, and CommunicationNotEstablished emitted, only once start-up has
				// completed.
				theCachedComStValue = new Integer(kComNotEstablished);
				if (allComponentsStarted) {
					theStateMonitor.setCommEstablishedState(false);
					undoLastEvent(result, theLastEvent);
					theEvent = makeEvent(kComNotEstEventId);
					result.addElement(theEvent);
					theLastEvent = theEvent;
				}
			} else if (theCachedComStValue.intValue() == kComEstablished) {

				// Loss is reported only when the monitor also reports communication as
				// established. Otherwise the cache stays at established and only a log line is
				// written.
				if (theStateMonitor.isCommEstablishedState()) {
					if (OEMDebug.OEM) OEMDebug.log("comm stat: - comm lost");
					theCachedComStValue = new Integer(kComNotEstablished); 
					// Stays false when OnBattery cannot be read, returns an error or throws, so
					// CommunicationLost is chosen in those cases.
					Boolean onBattery = new Boolean(false);
					try {
						GetResult gr = null;
						gr = theDataSource.get(OnBattery.kOid);
						if (gr.hasError() == false) {
							onBattery = (Boolean)gr.getValue();
						}
					} catch (Exception e) {
						// TODO: handle exception - can do nothing
					}
					
					// Example: OnBattery reads true, so CommunicationLostWhileOnBattery is
					// emitted; false or unreadable gives CommunicationLost.
					if (onBattery.booleanValue() == false) {
						theEvent = makeEvent(kComLostEventId);
					} else {
						theEvent = makeEvent(kComLostOnBatteryEventId);
					}
					undoLastEvent(result, theLastEvent);
					result.addElement(theEvent);
					theLastEvent = theEvent;
				} else {
					if (OEMDebug.OEM)
						OEMDebug.log("theStateMonitor is not" +
								" comm established state");					
				}
				/* if theCachedComStValue was comNotEstablished there is no
				 * reason to report anything, since if there was comm lost
				 * before device detected, event was generated
				 * */
			}
			break;
		case kDeviceResetState :
			// Reset emits CommunicationLost only when the state was established; in every case the
			// cache becomes null, so reading the value throws until the next detection.
			if ((theCachedComStValue != null)&&(theCachedComStValue.intValue() == kComEstablished)) {
				theStateMonitor.setCommEstablishedState(false);
				theEvent = makeEvent(kComLostEventId);
				undoLastEvent(result, theLastEvent);
				result.addElement(theEvent);
				theLastEvent = theEvent;
				if (OEMDebug.OEM) OEMDebug.log("comm state: - device reset");
			}
			theCachedComStValue = null;
			break;
		case kDeviceSuspendState:
			/* put communications on suspend state
			 * */
			if (theCachedComStValue != null) {
				// Suspend adds no new event: it clears the monitor flag and the cache, undoes the
				// last event and forgets it, so a later detection counts as a fresh establishment.
				theStateMonitor.setCommEstablishedState(false);
				theCachedComStValue = null;
				undoLastEvent(result, theLastEvent);
				theLastEvent = null;
				if (OEMDebug.OEM) OEMDebug.log("comm state: - Suspend");
			}
			break;
		default:
			if (OEMDebug.OEM) OEMDebug.log("comm stat; unknown device state");
		}
		if (M11Debug.Invocations) M11Debug.exit(this);
		return result;
	}


}
