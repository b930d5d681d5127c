/*
 * Tracks one flag, bit 0x40 of an integer fault-condition reading pushed in through
 * dataChangeNotify, and turns its changes into events. dataChangeNotify caches each non-null
 * reading, emits a fault event when the bit turns on and a normal event when it turns off, and in
 * both cases first hands the previous event to undoLastEvent. getData answers only from that
 * cache, so its value aspect throws until the first reading has arrived.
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
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.AVRRelayFault;
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.AVRRelayNormal;
import com.meldevo.m11.ds.powersource.device.FaultConditions;

import java.util.Vector;

public class AVRRelayStatus extends BaseDataObject 
								   implements IDataObject, IStateDataObject {

	// Constructors

	public AVRRelayStatus(IPowerSourceDataSource theDataSource) {
		
		super();
		thePowerSourceDataSource = theDataSource;
		
		setDataObjectName(kDataObjectName);
		
		addSupportedOid(kObjectId);
	}

	// Public

	// From IDataObject
	public GetResult getData(ObjectId attribute, int aspect)
			throws InvalidObjectIdException, NotInitializedException {
		
		// Only the relay-status object id is served; null or any other id is rejected before the
		// aspect is looked at.
		if (attribute == null || !attribute.equals(kObjectId)) {
			throw new InvalidObjectIdException();
		}
		
		GetResult getResult = new GetResult();
		
		switch(aspect) {
			case 0: // value
				// The value is the fault bit of the cached integer, not the integer itself: a
				// cached 0x41 gives true, a cached 0x01 gives false.
				if (theCachedValue != null) {
					getResult.setValue(
								new Boolean(
										isFault(theCachedValue)
											   )
									  );
				} else {
					throw new NotInitializedException();
				}
				
				break;
			case 1: // availability
				getResult.setValue(
									new Availability(
													theCachedValue != null
												    )
								  );
				
				break;
			default:
				getResult.setError();
		}

		return getResult;
	}

	// From IStateDataObject
	public Vector dataChangeNotify(ObjectId dataSource, Object theValue) {
		Vector theEvents = new Vector();
		Integer currentValue = null;
		
		// Readings for any other source id are ignored and an empty Vector is returned; theValue
		// must be an Integer or null, because the cast throws ClassCastException for other types.
		if (dataSource != null && dataSource.equals(kFaultConditionId)) {
			currentValue = ((Integer) theValue);
			if (currentValue != null) {
				// A null cache counts as not faulted, so a first reading that already has the bit
				// set fires a fault event, while a first reading without it fires nothing.
				if (isFault(currentValue) &&
				  ((theCachedValue == null) || !isFault(theCachedValue))) {
					undoLastEvent(theEvents, theLastEvent);
					
					Event event = makeEvent(kFaultEventId);
					theEvents.addElement(event);
					// The event is remembered so the next transition can pass it to undoLastEvent
					// before adding its own.
					theLastEvent = event;
					
				} else if (!isFault(currentValue) && 
						   (theCachedValue != null) &&
						   isFault(theCachedValue)) {
				  	// Undo last event
					undoLastEvent(theEvents, theLastEvent);
					
				  	// Make new event
					Event event = makeEvent(kNormalEventId);
					theEvents.addElement(event);
					
					theLastEvent = event;
				}
			}
			// A null value leaves the cache unchanged, so a later normal reading still ends a fault.
			if (currentValue != null)
				theCachedValue = currentValue;
		}
		return theEvents;
	}

	// Private Constants
	private static final ObjectId kFaultEventId = AVRRelayFault.kOid;
	private static final ObjectId kNormalEventId = AVRRelayNormal.kOid;
	private static final ObjectId kFaultConditionId = FaultConditions.kOid;
	private static final int      kFaultMask = 0x40;
	private static final String   kDataObjectName = "AVRRelayStatus";
	
	private static final ObjectId kObjectId = 
							com.meldevo.m11.ds.powersource.device.AVRRelayStatus.kOid;
	
	// Private Attributes
	private IPowerSourceDataSource thePowerSourceDataSource;
	private Integer                theCachedValue = null;
	private Event				   theLastEvent = null;
	
	// Private methods
	private boolean isFault(Integer theValue) {
		boolean returnValue = false;
		
		// Masking keeps only bit 0x40: for 0x4C, 0x4C & 0x40 = 0x40, so it is a fault; for 0x0C
		// the result is 0, so it is not.
		if ((theValue.intValue() & kFaultMask) == kFaultMask) {
			returnValue = true;
		}
		return returnValue;
	}
	
	// End Private methods
}
