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
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.MainRelayMalfunction;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.MainRelayNormal;

import java.util.Vector;

/**
 * Interface class for tracking  and reporting the state of the main relay of the UPS.
 */
public class MainRelayState
	extends BaseDataObject
	implements IDataObject, IStateDataObject {
	
	
	// Reference to powerSource datasource
	private IPowerSourceDataSource thePowerSourceDataSource;
	
	// event ID's
	private static final ObjectId kFaultEventId
									= MainRelayMalfunction.kOid;
	/**
	 * The Normal event is raised only after a fault has been seen, never on the first report.
	 */
	private static final ObjectId kNormalEventId
									= MainRelayNormal.kOid;
	
	/**
	 * Bit 2 of the trip register marks a main relay fault; for example a register value of 6
	 * (binary 110) is a fault and 3 (binary 011) is not.
	 */
	private static final int kMainRelayFaultMask = 0x4;
	
	// Name of this data object
	private static final String kDataObjectName = "MainRelayState";
	
	// the object ID
	private static final ObjectId kObjectId = 
							com.meldevo.m11.ds.powersource.device.MainRelayMalfunction.kOid;

	// cached value
	private Integer theCachedValue = null;
	
	// cached last event
	private Event theLastEvent = null;
	
	
	/**
	 * MainRelayState constructor
	 *
	 * @param powerSourceDataSource The power source data source
	 */
	public MainRelayState(IPowerSourceDataSource powerSourceDataSource) {
	
		// save the reference to powerSource data source
		thePowerSourceDataSource = powerSourceDataSource;
		
		setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
		
	} // constructor	
	
	/**
 	 * getData
 	 * 
 	 * Gets the data.  
 	   @param objectId the oid of the data to be retrieved.
 	 * @see com.meldevo.m11.arch.datasource.IDataSource#getData
 	 */
 	public GetResult getData(ObjectId objectId, int field)
				      throws InvalidObjectIdException, NotInitializedException
	{
		if ((objectId == null) || !objectId.equals(kObjectId)) {
			throw new InvalidObjectIdException();
		}
	
		GetResult gr = new GetResult();
		
		// report the value 
		switch (field) {
		case 0 :
			if (theCachedValue != null) {
				// The cached value holds the raw trip register; callers get only the fault bit as
				// a Boolean.
				gr.setValue(new Boolean(isMainRelayFault(theCachedValue)));
			} else {
				throw new NotInitializedException();
			}
			break;
		case 1 :
			gr.setValue(new Availability( theCachedValue != null));
			break;
		default :
			gr.setError();
			break;
		}
		
		return gr;
		
	} // getData	
	
	/**
	 * Notifies of an update in the trip Register data object.
	 *
	 * Returns an event if appropriate
	 *@param oid The id of the data object that changed.  Should be the trip register oid.
	 *@param data Contains the value of the Trip Register
	 *
	 */
	 public Vector dataChangeNotify(ObjectId oid, Object data) {
		Vector events = new Vector();
		
		Integer currentValue = null;
		Event event = null;
		
		// Only trip register updates are handled; any other oid returns an empty vector and leaves
		// the cache unchanged.
		if (oid != null && oid.equals(com.meldevo.m11.ds.powersource.device.TripRegister.kOid)) {
		
			currentValue = (Integer) data;
	
			if (currentValue != null) {
				// An event is raised only on an edge; a first report with the fault bit set counts
				// as a new fault.
				if ( isMainRelayFault(currentValue) 
					&& (theCachedValue == null || !isMainRelayFault(theCachedValue)) )
				{
					// Any outstanding event is cleared before the opposite one is raised, so only
					// one of fault or normal is active at a time.
					undoLastEvent(events, theLastEvent);
					
					event = makeEvent(kFaultEventId);
					events.addElement(event);
					theLastEvent = event;
				} else if ( !isMainRelayFault(currentValue) 
							&& theCachedValue != null && isMainRelayFault(theCachedValue) )
				{
					undoLastEvent(events, theLastEvent);
				
					event = makeEvent(kNormalEventId);
					events.addElement(event);
					theLastEvent = event;
				}
			}
			// A null update still overwrites the cache, so the next fault is treated as a new edge
			// and getData reports not initialized.
			theCachedValue = currentValue;
		}
		return(events);
	} // dataChangeNotify
	
	private boolean isMainRelayFault(Integer currentValue) {
		return (currentValue.intValue() & kMainRelayFaultMask) == kMainRelayFaultMask;
	}
	
}; // MainRelayState
