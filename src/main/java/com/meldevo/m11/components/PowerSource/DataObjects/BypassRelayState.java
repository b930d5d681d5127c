package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassRelayMalfunction;
import com.meldevo.m11.ds.events.flexEvents.powerSource.bypass.BypassRelayNormal;

import java.util.Vector;

/**
 * Read-only Boolean data object for the bypass relay malfunction bit of the trip register; it
 * raises a malfunction or normal event when that bit changes.
 */
public class BypassRelayState extends BaseDataObject implements IDataObject, IStateDataObject
{
	private IPowerSourceDataSource	thePowerSourceDataSource = null;
//------------------------------------------------------------------------------
//	Constants
//------------------------------------------------------------------------------
	private static final ObjectId	kFaultEventId = 
						BypassRelayMalfunction.kOid;
	private static final ObjectId	kNormalEventId = BypassRelayNormal.kOid;
	/**
	 * Bit 6 of the trip register, 0x40.
	 */
	private static final int		kBypassRelayFaultMask = 0x0040;
	
	private static final String		kDataObjectName = "BypassRelayState";
	// type is Boolean (read-only)
	private static final ObjectId	kObjectId = 
					com.meldevo.m11.ds.powersource.bypass.BypassRelayMalfunction.kOid;
//------------------------------------------------------------------------------
//	Attributes
//------------------------------------------------------------------------------
	// cache value as an  "int" because it is more efficient for notifications
	// cache consists of all the bits in the trip register
	private Integer					theCachedValue = null;
	
	// keep track of last event in case we have to erase it
	private Event					theLastEvent = null;
//------------------------------------------------------------------------------
//	Public Methods
//------------------------------------------------------------------------------
	public BypassRelayState(IPowerSourceDataSource powerSourceDataSource)
	{
		thePowerSourceDataSource = powerSourceDataSource;
		setDataObjectName(kDataObjectName);

		addSupportedOid(kObjectId);
	}
//------------------------------------------------------------------------------
//	IDataObject interface methods
//------------------------------------------------------------------------------
	/*
	*   Gets information from the device
	*
	*/ 
	public GetResult getData(ObjectId pObjectId, int attribute) 
							throws InvalidObjectIdException,
							NotInitializedException
	{
		if ((pObjectId == null) || (!pObjectId.equals(kObjectId)))
		{
			throw new InvalidObjectIdException();
		}
		GetResult result = new GetResult();

		switch (attribute)
		{
			case 0 :	// value
				// No value exists before the first trip-register notification, so reading throws
				// instead of reporting no fault.
				if (theCachedValue != null)
				{
					Boolean boolReturn = new Boolean(
								isBypassRelayFault(theCachedValue));
					result.setValue(boolReturn);
				}
				else
				{
					throw new NotInitializedException();
				}
				break;
			case 1 :	// availability
				// Availability never throws: false before the first notification, true after it.
				boolean availability = (theCachedValue != null);
				Availability avail = new Availability(availability);
				result.setValue(avail);
				break;
			default :
				result.setError();
				break;
		}
		return result;
	}
//------------------------------------------------------------------------------
//	IStateDataObject interface  method
//------------------------------------------------------------------------------
	/*
	*   Receives notice that the trip register has changed.  If the bypass
	*	relay fault bit becomes set a malfunction event is created; if it
	*	becomes clear a normal event is created.
	*/
	public Vector dataChangeNotify(ObjectId pObjectId, Object pChangeValue) 
	{
		Vector events = new Vector();
		Event event = null;
		// Only trip-register updates count here, not the fault-condition register used by the
		// other fault objects.
		if ((pObjectId != null) && (pObjectId.equals(com.meldevo.m11.ds.powersource.device.TripRegister.kOid)))
		{
			Integer newValue = (Integer)pChangeValue;
			if (newValue != null)
			{
				// A null cache counts as "no fault", so a malfunction already present at the first
				// update still raises an event, while a clear first update raises nothing.
				if (isBypassRelayFault(newValue) &&
					((theCachedValue == null) || (!isBypassRelayFault(theCachedValue))))
				{
					// new fault 
					undoLastEvent(events,theLastEvent);
					event = makeEvent(kFaultEventId);
					events.addElement(event);
					theLastEvent = event;
				}
				else if (  (!isBypassRelayFault(newValue)) &&
					(theCachedValue != null) && (isBypassRelayFault(theCachedValue)))
				{
					// now cleared
					undoLastEvent(events,theLastEvent);
					event = makeEvent(kNormalEventId);
					events.addElement(event);
					theLastEvent = event;
				}
			}
			// The cache follows every trip-register update, null included, so a later set bit
			// raises a new malfunction event.
			theCachedValue = newValue;
		}
		return events;
	}
				
	// returns TRUE if bypass relay is faulted
	private boolean isBypassRelayFault(Integer theFaults)
	{
		boolean returnValue = false;
		// trip register has a bit mask for bypass relay malfunction
		if ((theFaults.intValue() & kBypassRelayFaultMask) == 
			kBypassRelayFaultMask)
		{
			returnValue = true;
		}
		return returnValue;
	}
}
