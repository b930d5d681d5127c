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
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.IsolationUnitFanFailure;
import com.meldevo.m11.ds.events.flexEvents.powerSource.fan.IsolationUnitFanNormal;
import com.meldevo.m11.ds.powersource.device.FaultConditions;

import java.util.Vector;

/**
 * Isolation Unit Fan Faults Stateful Data Object Responsible for monitoring and
 * notifying Fan Faults related system events (Isolation unit fan in Fault,
 * Isolation unit fan in normal state) and other event implications.
 */
public class IsolationUnitFanStatus extends BaseDataObject implements
		IDataObject, IStateDataObject {
	
	/**
	 * Local Variable for the PowerSourceDataSource
	 */
	private IPowerSourceDataSource thePowerSourceDataSource;
	
	/**
	 * Isolation Unit fan fault Id
	 */
	private static final ObjectId kFaultEventId = IsolationUnitFanFailure.kOid;

	/**
	 * Isolation Unit fan normal Id
	 */
	private static final ObjectId kNormalEventId = IsolationUnitFanNormal.kOid;

	/**
	 * ObjectId for the faultConditions
	 */
	private static final ObjectId kFaultConditionId = FaultConditions.kOid;
	
	/**
	 * Mask for the fault condition
	 */
	private static final int kFanFaultMask = 0x0002;

	/**
	 * DataObject Name
	 */
	private static final String kDataObjectName = "IsolationUnitFanStatus";

	/**
	 * ObjectId for the IsolationUnitFanFailure data value
	 */
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.device.IsolationUnitFanFailure.kOid;
	
	/**
	 * Cached values for the Fan faults
	 */
	private Integer theCachedValue = null;
	
	/**
	 * Last event to be stored
	 */
	private Event theLastEvent = null;
	/**
	 * Constructor 
	 * @param aPowerSourceDataSource PowerSource DataSource
	 */
	public IsolationUnitFanStatus(
			IPowerSourceDataSource aPowerSourceDataSource) {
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
		// Only the isolation unit fan failure id is served; the fault conditions id it listens to
		// cannot be read here.
		if (displayId == null || !displayId.equals(kObjectId)) {
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();

		switch (attribute) {
			case 0:
					if (theCachedValue != null) {
						result.setValue(new Boolean(isFanFault(theCachedValue)));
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
		Vector vector = new Vector();
		Event event = null;

		// This object derives its state from the shared fault conditions word rather than from its
		// own id.
		if (id != null && id.equals(kFaultConditionId)) {
			Integer newFaults = (Integer)newValue;

			if (newFaults != null) {
				// The first reading with the fan bit set raises a fault; a first reading without
				// it raises no normal event, since no fault was outstanding.
				if (isFanFault(newFaults)
						&& (theCachedValue == null || !isFanFault(theCachedValue)))
				{
					undoLastEvent(vector,theLastEvent);
					event = makeEvent(kFaultEventId);		
					vector.addElement(event);
					theLastEvent = event;

				}
				else if (!isFanFault(newFaults)
						&& theCachedValue != null
						&& isFanFault(theCachedValue)) {
					// The earlier fault event is undone before normal is added, so only the latest
					// state stays active.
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

	/**
	 * Internal method to check if the device is in a Fan fault state
	 * @param cachedValue Cached value to be used
	 * @return boolean true indicates device is in fan fault, otherwise false.
	 */
	private boolean isFanFault(Integer cachedValue) {
		boolean retVal = false;
		// Bit 0x0002 set means fan fault; 0x0003 is a fault, 0x0001 is not.
		if ((cachedValue.intValue() &  kFanFaultMask)== kFanFaultMask) {
			retVal = true;
		}
		return retVal;
	}
}
