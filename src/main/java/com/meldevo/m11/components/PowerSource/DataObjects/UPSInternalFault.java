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
import com.meldevo.m11.ds.events.flexEvents.powerSource.device.UPSInternalNormal;
import com.meldevo.m11.ds.powersource.device.FaultConditions;
import com.meldevo.m11.ds.powersource.device.UPSInternalFaultStatus;

import java.util.Vector;

/**
 * This class represents the UPS Internal Fault state of the device.
 */
public class UPSInternalFault 
		extends BaseDataObject 
		implements IDataObject, IStateDataObject
{
        //////////////////////////////////////////////////////////////////////
        ////Instance Data Members
        //////////////////////////////////////////////////////////////////////
 	/** Reference to the power source data source */
	private IPowerSourceDataSource thePowerSourceDataSource;

	//event data
	private static final ObjectId kFaultEventId =
		com.meldevo.m11.ds.events.flexEvents.powerSource.device.UPSInternalFault.kOid;
	private static final ObjectId kNormalEventId = UPSInternalNormal.kOid;

	//Bit mapped fault register
	private static final int kFaultMask = 0x80;

       	//////////////////////////////////////////////////////////////////////
        ////Static Data Members
        //////////////////////////////////////////////////////////////////////
	private static final String kDataObjectName = "UPSInternalFault";
	private static final ObjectId kObjectId = UPSInternalFaultStatus.kOid;

	private static final ObjectId kFaultRegister = FaultConditions.kOid;

        //////////////////////////////////////////////////////////////////////
        ////Instance Data Members
        //////////////////////////////////////////////////////////////////////
	//Cached value... read values are cached here.  These objects have no
	//provision for modification
	private Integer theCachedValue = null;

	private Event theLastEvent = null;

        //////////////////////////////////////////////////////////////////////
        ////Public Methods
        //////////////////////////////////////////////////////////////////////
	/**
	 * UPSInternalFault constructor.  
	 */
	public UPSInternalFault(IPowerSourceDataSource aPowerSourceDataSource)
	{
		super();

		thePowerSourceDataSource = aPowerSourceDataSource;

		setDataObjectName(kDataObjectName);

		addSupportedOid(kObjectId);
	}

        //////////////////////////////////////////////////////////////////////
        ////Interface: IDataObject
        //////////////////////////////////////////////////////////////////////
	public GetResult getData(ObjectId anOid, int anAttributeId) 
		throws InvalidObjectIdException, NotInitializedException
	{
		if (anOid == null || !anOid.equals(kObjectId))
			throw new InvalidObjectIdException();

		GetResult _ret_val = new GetResult();

		switch(anAttributeId)
		{
			case 0:
				if (theCachedValue != null)
				{
					// Attribute 0 exposes only the fault bit as a Boolean, not the whole register
					// value.
					_ret_val.setValue(new Boolean(isFault(theCachedValue)));
				}
				else
				{
					throw new NotInitializedException();
				}
				break;
			case 1:
				_ret_val.setValue(new Availability(theCachedValue != null));
				break;
			default:
				_ret_val.setError();
				break;
		}

		return _ret_val;
	}

        //////////////////////////////////////////////////////////////////////
        ////Interface: IStateDataObject
        //////////////////////////////////////////////////////////////////////
	/** 
	 * This method gets the value of the data object out of the notification
	 * object and updates itself.
	 */
	public Vector dataChangeNotify(ObjectId anOid, Object anUnused)
	{

		Vector _events = new Vector();

		Integer _val = null;

		if (anOid != null && anOid.equals(kFaultRegister))
		{
			// The payload must be an Integer for the fault register oid; other oids are ignored
			// and return an empty vector.
			Integer _register = (Integer)anUnused;

			_val = _register;

			if (_val != null)
			{
				// The fault event fires on a transition from normal or unknown to fault; repeated
				// fault readings add no events.
				if (isFault(_val) && (theCachedValue == null || !isFault(theCachedValue)))
				{
					//then we have gone from normal or unknown to fault
					undoLastEvent(_events, theLastEvent);
					Event _event = makeEvent(kFaultEventId);
					_events.addElement(_event);

					theLastEvent = _event;

				}
				else if (!isFault(_val) && theCachedValue != null && isFault(theCachedValue))
				{
					//then we have gone from fault to normal
					undoLastEvent(_events, theLastEvent);
					Event _event = makeEvent(kNormalEventId);
					_events.addElement(_event);

					theLastEvent = _event;
				}
			}


			//cache off the new value; a null value leaves the cache unchanged
			if (_val != null)
				theCachedValue = _val;
		}

		return _events;
	}

        //////////////////////////////////////////////////////////////////////
        ////Protected or Private Methods
        //////////////////////////////////////////////////////////////////////
	/**
	 * Accepts an value and interprets the "FaultRegister" style bit mapped value
	 * to figure out if the object is currently in a fault state.
	 * 
	 * @return boolean value indicating whether the device is in a fault or not.
	 */
	private boolean isFault(Integer aFaultValue)
	{
		// Bit 0x80 alone decides the fault state; for example 0x81 is a fault and 0x7F is normal.
		return (aFaultValue.intValue() & kFaultMask) == kFaultMask;
	}

}
