package com.meldevo.m11.components.USBPowerSource.DataObjects.state;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassEnded;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassInternalFault;
import com.meldevo.m11.ds.powersource.bypass.BypassState;

import java.util.Vector;

/**
 * Reports whether the device is in an internal fault, driven only by bypass state register
 * changes: state 3 enters the fault, state 2 leaves it, and any other value leaves the state
 * unchanged.
 */
public class UPSInternalFaultStatus extends BaseStateDataObject implements IReadableDataObject, IStateDataObject
{
	// reference to the device
	private IPowerSourceDataSource thePowerSource;
	
	// state variables
	private boolean isInFault;
	/**
	 * Set once a bypass state notification is received; until then attribute 0 throws and
	 * attribute 1 reports not available.
	 */
	private boolean isInitialized;
	
	// the oid of the fault event
	private static final ObjectId kFaultEventId = BypassInternalFault.kOid;
	
	// the oid of the normal event
	private static final ObjectId kNormalEventId = BypassEnded.kOid;
	
	// the oid of the register to change
	private static final ObjectId kRegisterId = BypassState.kOid;
	
	private static final String kDataObjectName = "UPSInternalFaultStatus";
	
	// the object id for this data object
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.device.UPSInternalFaultStatus.kOid;
	
	
	
	/**
	 * Registers only the device fault oid, so getData rejects every other oid before looking at
	 * the attribute.
	 */
	public UPSInternalFaultStatus(IPowerSourceDataSource thePowerSource)
	{
		super();
		
		// save the reference to the power source
		this.thePowerSource = thePowerSource;
		
		// set the name of this data object
		this.setDataObjectName(kDataObjectName);
		
		// this data object supports the following ids
		this.addSupportedOid(kObjectId);
	} // end constructor
	
	
	/**
	 * Attribute 0 returns the fault flag as a Boolean, attribute 1 reports availability, and any
	 * other attribute returns an error result rather than throwing.
	 */
	public GetResult getData(ObjectId oid, int attributeId)
		throws InvalidObjectIdException, NotInitializedException
	{
		// throw an exception if the object id is not supported
		if(this.supportsOid(oid) == false)
		{
			DEBUG.Trace(kDataObjectName + " invalid oid exception");
			throw new InvalidObjectIdException();
		}
		
		// create a result
		GetResult theResult = new GetResult();
		
		// switch on the requested attribute id
		switch(attributeId)
		{
			// requesting the value of the state data object
			case 0:
			{
				// send back the value if initialized
				if(this.isInitialized == true)
				{
					Boolean resultValue = new Boolean(isInFault);
					theResult.setValue(resultValue);
				}
				
				// otherwise throw a not initialized exception
				else
				{
					throw new NotInitializedException();
				}
				break;
			}
			
			// requesting the initialized state of the state data object
			case 1:
			{
				if(this.isInitialized == true)
				{
					theResult.setValue(BaseDataObject.kAvailable);
				}
				else
				{
					theResult.setValue(BaseDataObject.kNotAvailable);
				}
				break;
			}
			
			// unsupported attribute id, set error
			default:
			{
				theResult.setError();
				break;
			}
		} // end switch(attributeId)
		
		return theResult;
	} // end getData(oid, attributeId)
	
	
	/**
	 * Ignores null values, other oids and non-Integer values, returning an empty vector; a value
	 * that causes no transition returns null from the helper instead.
	 */
	public Vector dataChangeNotify(ObjectId oid, Object newValue)
	{
		Vector eventVector = new Vector();
		
		// make sure there is a value and is the correct oid and type
		if((newValue != null) && (kRegisterId.equals(oid)))
		{
			if(newValue instanceof Integer)
			{
				int stateValue= ((Integer) newValue).intValue();
				this.isInitialized = true;
				
				// we have either started in the fault conditon or
				// a new transtion occurred
				if(this.isInFault == true)
				{
					// looking for a normal stae change event
					eventVector = transitionFromFault(stateValue);			
				} // end if(in fault)
				else
				{
					// looking for a fault condition final
					// detect change event
					eventVector = transitionFromNoFault(stateValue);
				} // end else
				
			} // end if Integer value occured
		} // end if oid and newValue correct
		
		return eventVector;
	} // end dataChanged
	
	
	// returns a vector of events that occurred from this transition or null for no events
	private Vector transitionFromFault(int stateValue)
	{
		// Stays null when the value is not 2, so callers must accept either null or a vector.
		Vector eventsToReturn = null;
		
		// looking for a normal stae change event (bypass state 2)
		if(stateValue == 2)
		{
			eventsToReturn = new Vector();
			Event incomingEvent = makeEvent(kNormalEventId);
			// The undo for the previous event is added before the new event so receivers see the
			// old condition retracted first.
			undoLastEvent(eventsToReturn, theLastEvent);
			eventsToReturn.addElement(incomingEvent);
			// Remembered so the next transition can retract this event.
			theLastEvent = incomingEvent;
			this.isInFault = false;
		} // end if normal state occured
		
		return eventsToReturn;
	} // end transitionFromFault(stateValue)
	
	
	// returns a vector of events that occurred from this transition or null for no events
	private Vector transitionFromNoFault(int stateValue)
	{
		Vector eventsToReturn = null;
		
		// looking for a fault condition final detect change event (bypass state 3)
		if(stateValue == 3)
		{
			// Only bypass state 3 counts as a fault; other values, including 2 while already
			// normal, produce no events.
			eventsToReturn = new Vector();
			Event incomingEvent = makeEvent(kFaultEventId);
			undoLastEvent(eventsToReturn, theLastEvent);
			eventsToReturn.addElement(incomingEvent);
			theLastEvent = incomingEvent;
			this.isInFault = true;
		}
		
		return eventsToReturn;
	} // end transitionFromNoFault(stateValue)
	
} // end UPSInternalFaultStatus
