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
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.InverterNormal;
import com.meldevo.m11.ds.powersource.device.FaultConditions;

import java.util.Vector;

/**
 * Inverter Fault Stateful Data Object Responsible for monitoring and
 * notifying Inverter related system events (Inverter fault, Inverter
 * normal) and other event implications.
 */
public class InverterFault extends BaseDataObject implements IDataObject,
		IStateDataObject {
	/**
	 * Local Variable for the Power source data source
	 */
	private IPowerSourceDataSource thePowerSourceDataSource;

	/**
	 * Inverter fault Event ObjectId
	 */
	private static final ObjectId kFaultEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.device.InverterFault.kOid;

	/**
	 * Inverter normal Event ObjectId
	 */
	private static final ObjectId kNormalEventId = InverterNormal.kOid;
	
	/**
	 * Mask for the Inverter fault
	 */
	private static final int kInverterFaultMask = 0x0080;

	/**
	 * DataObject Name
	 */
	private static final String kDataObjectName = "InverterFault";

	/**
	 * Objectid for the InverterFault
	 */
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.device.InverterFault.kOid;

	/**
	 * Cached value for the faults
	 */
	private Integer theCachedValue = null;
	
	/**
	 * Last event to be stored
	 */
	private Event theLastEvent = null;
	
	/**
	 * Constructor
	 * 
	 * @param aPowerSourceDataSource
	 *            PowerSource DataSource Object
	 */
	public InverterFault(IPowerSourceDataSource aPowerSourceDataSource) {
			thePowerSourceDataSource = aPowerSourceDataSource;
			this.setDataObjectName(kDataObjectName);
			addSupportedOid(kObjectId);
			
	}

	/**
	 * Provide the explicit implementation for the getData method for a specific
	 * value requested
	 * 
	 * @param displayId
	 *            the id of the data value to retrieve
	 * @param attribute
	 *            the simple data attribute requested
	 * @returns GetResult the returned data
	 * @throws InvalidObjectIdException
	 *             if the displayId is not supported
	 * @throws NotInitializedException
	 *             if the attribute requested is dependent on initialization.
	 */
	@Override
	public GetResult getData(ObjectId displayId, int attribute)
			throws InvalidObjectIdException, NotInitializedException {
		if (displayId == null || !displayId.equals(kObjectId)) {
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();

		switch (attribute) {
			case 0:
				if (theCachedValue != null) {
					result.setValue(new Boolean(isInverterFault(theCachedValue)));
				}
				else {
					throw new NotInitializedException();
				}
				break;
			case 1:
				result.setValue(new Availability(theCachedValue!=null));
				break;
			default:
				result.setError();
				break;
		}
		return result;
	}

	/**
	 * Method called from the state monitor to notify the DataObject that the
	 * data identified by objectId has changed and this DataObject should
	 * perform any underlying implications of that table.
	 * 
	 * @param id
	 *            the id of the data that changed
	 * @param newValue
	 *            the new value of the data element
	 * 
	 * @return Vector implicationEvents a Vector of all events created by the
	 *         implications.
	 */
	@Override
	public Vector dataChangeNotify(ObjectId id, Object newValue) {
		// Returns an empty vector for any id other than the fault conditions word, or when nothing
		// changed.
		Vector vector = new Vector();
		Event event = null;

		if (id != null && id.equals(FaultConditions.kOid)) {
			// The fault conditions value is expected to be an Integer bit word.
			Integer newFaults = (Integer)newValue;

			if (newFaults != null) {
				// A fault is reported on the first reading too when the bit is set; a first
				// reading without the bit raises no normal event.
				if (isInverterFault(newFaults)
						&& (theCachedValue == null || !isInverterFault(theCachedValue)))
				{
					undoLastEvent(vector,theLastEvent);
					event = makeEvent(kFaultEventId);		
					vector.addElement(event);
					theLastEvent = event;
				}
				else if (!isInverterFault(newFaults)
						&& theCachedValue != null
						&& isInverterFault(theCachedValue)) {
					undoLastEvent(vector,theLastEvent);
					event = makeEvent(kNormalEventId);
					vector.addElement(event);
					theLastEvent = event;
				}
			}

			// A null value leaves the cache unchanged, so a later normal reading still ends a fault.
			if (newFaults != null)
				theCachedValue = newFaults;
		}
		return vector;
	}

	private boolean isInverterFault(Integer cachedValue) {
		boolean retVal = false;
		// Bit 0x0080 set means inverter fault; 0x0081 is a fault, 0x0001 is not.
		if ((cachedValue.intValue() &  kInverterFaultMask)== kInverterFaultMask) {
			retVal = true;
		}
		return retVal;
	}
}
