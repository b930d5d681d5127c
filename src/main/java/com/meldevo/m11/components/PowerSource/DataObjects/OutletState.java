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
import com.meldevo.m11.ds.events.flexEvents.powerSource.outlets.Outlet1Off;
import com.meldevo.m11.ds.events.flexEvents.powerSource.outlets.Outlet1On;

import java.util.Vector;

/** Manages the outlet state data object.
*/
public class OutletState extends BaseDataObject implements IDataObject, IStateDataObject {

	// data
	private IPowerSourceDataSource thePowerSourceDataSource;

	// Constants
	private static final ObjectId kOffEventId  = Outlet1Off.kOid;
	/**
	 * Only the outlet 1 on and off events are used, so this object speaks for outlet 1 only.
	 */
	private static final ObjectId kOnEventId   = Outlet1On.kOid;
	private static final ObjectId kOutletSettingsId = com.meldevo.m11.ds.powersource.outlets.OutletSetting.kOid;
	private static final String kDataObjectName = "OutletState";
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.outlets.OutletState.kOid;

	// private data
	private Boolean 				theCachedValue = null;
	/**
	 * The last published event is kept so the opposite one can be withdrawn before a new one is
	 * posted.
	 */
	private Event 	    			theLastEvent = null;


	// methods
	/** Creates an outlet state object
	@param aPowerSourceDataSource IPowerSourceDataSource interface of object's parent
	*/
	public OutletState(IPowerSourceDataSource aPowerSourceDataSource) {
		thePowerSourceDataSource = aPowerSourceDataSource;

		setDataObjectName(kDataObjectName);
		addSupportedOid(kObjectId);
	}


	/** Gets cached/meta-data for this object
	 @param anOid The object Id for the attribute being retrieved
	 @param aType The type of data value being requested.  One of the following:
		   <ul>
		   <li>DataSource.VALUE
		   <li>DataSource.AVAILABILITY
		   </ul>
	@return The requested data.
	@throws InvalidObjectIdException thrown if anOid is invalid
	@throws NotInitializedException thrown if all the necessary values required for the requested value have not been set
	*/
	public GetResult getData(ObjectId anOid, int aType) throws InvalidObjectIdException, NotInitializedException {
		if ((anOid == null) || !anOid.equals(kObjectId)) {
			throw new InvalidObjectIdException();
		}

		GetResult	retVal = new GetResult();
		switch (aType) {
		 case 0 :	// value
			 if (theCachedValue != null) {
				 retVal.setValue(new Boolean(theCachedValue.booleanValue()));
			 } else {
				 throw new NotInitializedException();
			 }
			 break;

		 case 1 :	// availability
			 retVal.setValue(new Availability((theCachedValue != null)));
			 break;

		 default :
			 retVal.setError();
			 break;
		}


		return retVal;
	}


	// process the notifications
	public Vector dataChangeNotify(ObjectId anObjectId, Object anUpdatedData) {
	    // this is where we publish our events to
		Vector newEvents = new Vector();
		Event event = null;

		if ((anObjectId != null) && anObjectId.equals(kOutletSettingsId)) {
		    // get the string from the update event and update the cached value.
			String outletAnnouncement = (String)anUpdatedData;

			if (outletAnnouncement != null) {
				// A leading '0' means on and '2' means off; each is published only when the state
				// flips or is first known, so repeated settings add no events.
				if ((outletAnnouncement.charAt(0) == '0') && ((theCachedValue == null) || !theCachedValue.booleanValue())) {
				    // we have a new value indicating the outlet has been turned on
				    // make that public
					theCachedValue = new Boolean(true);
					// The previous event is withdrawn first so on and off are never both active.
					undoLastEvent(newEvents, theLastEvent);
					event = makeEvent(kOnEventId);
					newEvents.addElement(event);
					// Any other leading character leaves both the state and the events as they
					// were.
					theLastEvent = event;
				} else if ((outletAnnouncement.charAt(0) == '2') && ((theCachedValue == null) || theCachedValue.booleanValue())) {
				    // we have a new value indicating the outlet has been turned off
				    // make that public
					theCachedValue = new Boolean(false);
					undoLastEvent(newEvents, theLastEvent);
					event = makeEvent(kOffEventId);
					newEvents.addElement(event);
					theLastEvent = event;
				}
			} else {
				// A null setting clears the state so availability turns false, but the last event
				// is not withdrawn.
				theCachedValue = null;
			}
		}

		return newEvents;
	}
}
