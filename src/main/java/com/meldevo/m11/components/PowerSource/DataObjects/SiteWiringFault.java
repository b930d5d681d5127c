/*
 * Derives a boolean site-wiring-fault flag from the device's abnormal condition register and turns
 * changes of that flag into events. Register values arrive through dataChangeNotify, which caches
 * the latest value and returns a fault or normal event whenever the fault bit changes. getData
 * answers reads of the fault oid from that cache alone, so no value exists until the first
 * register update arrives.
 */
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
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.SiteWiringNormal;

import java.util.Vector;

/** 
 * The Site Wiring fault data                   
 */
public class SiteWiringFault extends BaseDataObject implements IDataObject, IStateDataObject {
	
	private IPowerSourceDataSource thePowerSourceDataSource;
	private static final ObjectId kFaultEventId = com.meldevo.m11.ds.events.flexEvents.powerSource.device.SiteWiringFault.kOid;
	private static final ObjectId kNormalEventId =  SiteWiringNormal.kOid;
	private static final ObjectId kAbnormalCondId = com.meldevo.m11.ds.powersource.device.AbnormalConditionRegister.kOid;
	/**
	 * Single bit 26 of the abnormal condition register: 0x04000001 reads as a fault, 0x00000001
	 * does not.
	 */
	private static final int kSiteWiringFaultMask = 0x04000000;
	private static final String kDataObjectName = "SiteWiringFault";
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.device.SiteWiringFault.kOid;
	/**
	 * Last abnormal condition register value seen. It is null until the first update, and again
	 * after a null update, which makes getData report the flag as unavailable.
	 */
	private Integer theCachedValue = null;
	/**
	 * Event most recently emitted. It is handed to undoLastEvent before each new event is added to
	 * the vector.
	 */
	private Event theLastEvent = null;

	/**
	 * Construct the object
	 * @param aPowerSourceDataSource IPowerSourceDataSource object
	 */
	public SiteWiringFault (IPowerSourceDataSource aPowerSourceDataSource) {
		thePowerSourceDataSource = aPowerSourceDataSource;
		setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
	}

	/**
	 * getData - returns the data for this object
	 * @param oid ObjectId of the data object
	 * @param request type of the data request
	 * @returns the data from the object
	 * @throws InvalidObjectIdException the Oid does not correspond to a
	 * supported data object
	 * @throws NotInitializedException data is not ready yet
	 */
	public GetResult getData(ObjectId oid, int request)
				throws  InvalidObjectIdException, NotInitializedException {
		if ((oid == null) || (!oid.equals(kObjectId))) {
			throw new InvalidObjectIdException();
		}
		GetResult result = new GetResult();
		// Request 0 returns the fault flag, 1 returns availability (true once a register value is
		// cached), and any other code sets an error.
		switch (request) {
			case 0 :
				if (theCachedValue != null) {
					result.setValue(new Boolean(isSiteWiringFault(theCachedValue)));
				} else {
					throw new NotInitializedException();
				}
				break;
			case 1 :
				result.setValue(new Availability( (theCachedValue != null) ));
				break;
			default :
				result.setError();
		}
		return result;
	}

	public Vector dataChangeNotify(ObjectId sourceObjectId, Object objectData) {
		Vector eventsVector = new Vector();
		Event event  = null;
		// Updates from any other source oid are ignored; they produce an empty vector and leave
		// the cache as it was.
		if ((sourceObjectId != null) && (sourceObjectId.equals(kAbnormalCondId))) {
			Integer conditions = (Integer)objectData;
			if (conditions != null) {
				// Check for a fault.  Handle initial update reported in theCachedValue == null.
				if (isSiteWiringFault(conditions) && ((theCachedValue == null) || (!isSiteWiringFault(theCachedValue)))) {
					undoLastEvent(eventsVector, theLastEvent);
					event = makeEvent(kFaultEventId);
					eventsVector.addElement(event);
					theLastEvent = event;
				} else if (!isSiteWiringFault(conditions) && (theCachedValue != null) && (isSiteWiringFault(theCachedValue))) {
					undoLastEvent(eventsVector, theLastEvent);
					event = makeEvent(kNormalEventId);
					eventsVector.addElement(event);
					theLastEvent = event;
				}
			}
			// The cache is updated even when no event fires, including to null.
			theCachedValue = conditions;
		}
		return eventsVector;
	}

	private boolean isSiteWiringFault(Integer abnormalConditionRegister) {
		return ((abnormalConditionRegister.intValue() & kSiteWiringFaultMask) == kSiteWiringFaultMask);
	}
	
}
