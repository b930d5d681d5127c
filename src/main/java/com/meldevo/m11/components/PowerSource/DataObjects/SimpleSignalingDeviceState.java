package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSource.BaseDataObject;
import com.meldevo.m11.components.PowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.PowerSource.Interfaces.IDataObject;
import com.meldevo.m11.components.PowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.PowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.PowerSource.NotInitializedException;
import com.meldevo.m11.ds.powersource.state.LowBattery;
import com.meldevo.m11.ds.powersource.state.OnBattery;
import com.meldevo.m11.ds.powersource.state.OnLine;

import java.util.Vector;

/**
 * This is an intermediate state layer between the status register and the
 * PowerSource Device. It remembers the previous status register value and
 * can then provide events to the StateMonitor which allows for the detection
 * of state changes.
 *
 */
public class SimpleSignalingDeviceState
	extends BaseDataObject
	implements IDataObject, IStateDataObject
{

	/**
	 * The SimpleSignalingDeviceState is backed by a power source data source.
	 */
	private IPowerSourceDataSource theDataSource;

	/**
	 * This object knows about the DeviceState OID.
	 */
	private static final ObjectId kObjectId =
		com.meldevo.m11.ds.powersource.state.DeviceState.kOid;

	private static final ObjectId kOnBatteryId =
		OnBattery.kOid;

	private static final ObjectId kLowBatteryId =
		LowBattery.kOid;

	private static final ObjectId kOnLineId =
		OnLine.kOid;

	/**
	 * Status register OID, watched in dataChangeNotify; it is not one of the OIDs this object
	 * serves.
	 */
	private static final ObjectId kStatusRegisterId =
		com.meldevo.m11.ds.powersource.state.StatusRegister.kOid;

	/**
	 * Possible values of battery state
	 */
	private static final int kLowBatteryState = 1;

	private static final int kBatteryDischarged = 2;

	private static final int kBatteryChargeInRange = 3;

	/**
	 * Possible values of device state
	 */
	private static final int kOnLineVal = 1;
	private static final int kOnBatteryVal = 2;
	/**
	 * Status value 6 counts as on line as well as battery discharged, and 5 counts as on battery
	 * as well as low battery (see onLine and onBattery).
	 */
	private static final int kBatteryDischargedVal = 6;
	private static final int kLowBatteryVal = 5;

	/**
	 * Event OIDs
	 */
	private static final ObjectId kPowerRestoredEventId =
		com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerRestored.kOid;

	private static final ObjectId kPowerFailedEventId =
		com.meldevo.m11.ds.events.flexEvents.powerSource.utilityLineStatus.PowerFailed.kOid;

	private static final ObjectId kBatteryDischargedEventId =
		com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryDischarged.kOid;

	private static final ObjectId kLowBatteryEventId =
		com.meldevo.m11.ds.events.flexEvents.powerSource.battery.LowBattery.kOid;

	private static final ObjectId kBatteryRechargedEventId =
		com.meldevo.m11.ds.events.flexEvents.powerSource.battery.BatteryChargeInRange.kOid;
	
	/**
	 * The name of the SimpleSignalingDeviceState.
	 */
	private static final String kDataObjectName = "SimpleSignalingDeviceState";

	/**
	 * Event which would have/was so we can unthrow it.
	 */
	private Event theLastOnlineEvent = null;

	/**
	 * Each stream keeps the last event it threw, so undoLastEvent can retract it before a new one
	 * on the same stream is raised.
	 */
	private Event theLastLowBatteryEvent = null;

	// The in memory copy of the current status.
	private Integer theCachedValue;

	/**
	 * Constructor for the SimpleSignalingDeviceState class.
	 *
	 * @param aDataSource reference to the data source for the Power Source.
	 */
	public SimpleSignalingDeviceState(IPowerSourceDataSource aDataSource)
	{
		theDataSource = aDataSource;

		// Set the name of the dataObject.
		setDataObjectName(kDataObjectName);

		// Add the list of ObjectIds this object understands.
		addSupportedOid(kObjectId);
		addSupportedOid(kOnBatteryId);
		addSupportedOid(kLowBatteryId);
		addSupportedOid(kOnLineId);

	} // end constructor

	//========================================
	// IStateDataObject methods
	//========================================
	/**
	 * Notifies the IStateDataObject of a change which is known about. In this
	 * case compares each state against the last so that we provide intermediate
	 * events not just the state changes.
	 *
	 * @param <b>anOid</b> OID of what StateMonitor has changed
	 * @param <b>anObject</b> new value of the OID
 	 * @return A Vector of class com.meldevo.m11.arch.event.Event.
	 * @see IStateDataObject#dataChangeNotify()
	 */
	public Vector dataChangeNotify(ObjectId anOid, Object anObject)
	{
		Vector toReturn = new Vector();

		if (null != anOid) 
		{
			if (anOid.equals(kStatusRegisterId))
			{
				// The cast assumes the status register value is an Integer; any other OID is
				// ignored and produces an empty Vector.
				toReturn.addAll(processStatusRegister(
					(Integer) anObject));
			} // end if OID = status register
		} // end if oid not null

		return toReturn;

	} // end dataChangeNotify()

	/**
	 * This method is responsible for seeing whether the internal state of the device
	 * has changed, and thus whether events should be thrown.
	 */
	private Vector processStatusRegister(Integer theState)
	{
		Vector toReturn = new Vector();

		if (null != theState)
		{
			// Both checks compare against the previous value, so theCachedValue is only updated
			// after both have run.
			toReturn.addAll(processOnlineState(theState));
			toReturn.addAll(processLowBatteryState(theState));
		}

		// A null state also clears the cache, so the next non-null state is handled as a first
		// reading.
		theCachedValue = theState;

		return toReturn;

	} // end of processStatusRegister

	/**
	 * This method is responsible for seeing whether the on line state of the device
	 * has changed, and thus whether events should be thrown.
	 */
	private Vector processOnlineState(Integer theState)
	{
		Vector toReturn = new Vector();

		ObjectId anEventId = null;

		// Power restored needs a known earlier off-line state, so nothing is raised on the first
		// reading; power failed is raised on the first reading too, for example when the first
		// value is 2 or 5.
		if (
			(onLine(theState)) &&
			(theCachedValue != null) &&
			(!onLine(theCachedValue)) )
		{
			anEventId = kPowerRestoredEventId;
		}
		else if (
			(onBattery(theState)) &&
			((theCachedValue == null) || (!onBattery(theCachedValue))) )
		{
			anEventId = kPowerFailedEventId;
		}

		if (anEventId != null)
		{
			//undo the last event
			undoLastEvent(toReturn, theLastOnlineEvent);

			//throw the event
			Event aNewEvent = makeEvent(anEventId);
			toReturn.addElement(aNewEvent);

			//remember the current event
			theLastOnlineEvent = aNewEvent;

		} // end if eventId != null

		return toReturn;
	} // end method processOnlineState

	/**
	 * This method is responsible for seeing whether the battery state of the device
	 * has changed, and thus whether events should be thrown.
	 */

	private Vector processLowBatteryState(Integer theState)
	{
		Vector toReturn = new Vector();

		ObjectId anEventId = null;

		// The branches are tried in order, so a state that is low battery never also counts as
		// discharged.
		if (
			(lowBattery(theState)) &&
			((theCachedValue == null) || (!lowBattery(theCachedValue))) )
		{
			anEventId = kLowBatteryEventId;
		}
		else if (
			(batteryDischarged(theState)) &&
			((theCachedValue == null) || (!batteryDischarged(theCachedValue))) )
		{
			anEventId = kBatteryDischargedEventId;
		}
		else if (
			(!lowBattery(theState)) &&
			(!batteryDischarged(theState)) &&
			(

			//old battery state is not null &&
			//old battery state is low or discharged
			((theCachedValue != null) &&
			((lowBattery(theCachedValue)) ||
			(batteryDischarged(theCachedValue)))) ) )
		{
			anEventId = kBatteryRechargedEventId;
		}

		if (anEventId != null)
		{
			//undo the last event
			undoLastEvent(toReturn, theLastLowBatteryEvent);

			//throw the event
			Event aNewEvent = makeEvent(anEventId);
			toReturn.addElement(aNewEvent);

			//remember the current event
			theLastLowBatteryEvent = aNewEvent;

		} // end if eventId != null

		return toReturn;
	} // end method processLowBatteryState



	/**
	 * Method to support client retrieval of values. The overall state of the
	 * device will be available with this method.
	 * @param <b>anOid</b> The Oid requested
	 * @param <b>aDataKind</b> The type of information about the OID requested.
 	 * @return the requested value; for the DeviceState OID a Vector with all
 	 * currently active states.
	 * @exception throws an exception if the OID is something unknown.
	 * @exception throws an exception if the value has not been initialized yet.
	 * @see IStateDataObject#getData()
	 */
	public GetResult getData(ObjectId anOid, int aDataKind) throws
		InvalidObjectIdException,
		NotInitializedException
	{
		if (null == anOid)
		{
			throw new InvalidObjectIdException();
		}

		GetResult toReturn = new GetResult();

		switch (aDataKind)
		{

			// value
			case 0 :
				// Every OID needs a cached status value; otherwise the caller gets
				// NotInitializedException.
				if (this.theCachedValue == null)
				{
					throw new NotInitializedException();
				}
				if (anOid.equals(kOnBatteryId))
				{
					toReturn.setValue(new Boolean(onBattery(this.theCachedValue)));
				}
				else if (anOid.equals(kLowBatteryId))
				{
					if (lowBattery(theCachedValue))
					{
						toReturn.setValue(new Integer(kLowBatteryState));
					}
					else if (batteryDischarged(theCachedValue))
					{
						toReturn.setValue(new Integer(kBatteryDischarged));
					}
					else
					{
						toReturn.setValue(new Integer(kBatteryChargeInRange));
					}
				}
				else if (anOid.equals(kOnLineId))
				{
					toReturn.setValue(new Boolean(onLine(this.theCachedValue)));
				}
				else if (anOid.equals(kObjectId))
				{
					// DeviceState returns a list of active state values, for example [2, 5] for on
					// battery with low battery, or [1, 6] for on line with battery discharged.
					toReturn.setValue(new Vector(this.getStateVector()));
				}
				else
				{
					throw new InvalidObjectIdException();
				}
				break;

			// availability
			case 1 :
				toReturn.setValue(new Availability(this.theCachedValue != null));
				break;

			// formatter
			case 3 :
				// Only DeviceState and LowBattery have formatters; other OIDs get an error flag in
				// the result.
				if (anOid.equals(kObjectId))
				{
					toReturn.setValue(new TranslatingFormatter(kDataObjectName));
				}
				else if (anOid.equals(kLowBatteryId))
				{
					toReturn.setValue(new TranslatingFormatter("LowBatteryState"));
				}
				else
				{
					toReturn.setError();
				}
				break;

			default :
				toReturn.setError();
				break;
		}
		return toReturn;

	} // end getData

	/**
	 * Return a Vector containing the values of the states which are currently active.
	 */
	private Vector getStateVector()
	{
		Vector toReturn = new Vector();

		if (onLine(this.theCachedValue) == true)
		{
			toReturn.addElement(new Integer(kOnLineVal));
			if (batteryDischarged(this.theCachedValue) == true)
			{
				toReturn.addElement(new Integer(kBatteryDischargedVal));
			}
		}
		else
		{
			toReturn.addElement(new Integer(kOnBatteryVal));
			if (lowBattery(this.theCachedValue) == true)
			{
				toReturn.addElement(new Integer(kLowBatteryVal));
			}
		}

		return toReturn;
	} // end method getStateVector


	// Methods for determining underlying OIDs
	// These are public so other data objects can use them
	public static boolean onBattery(Integer theState)
	{
		// Public and static so other data objects can read on battery from a raw status value; the
		// argument must not be null.
		return (theState.intValue() == kOnBatteryVal) || (lowBattery(theState));
	}

	public static boolean lowBattery(Integer theState)
	{
		return theState.intValue() == kLowBatteryVal;
	}

	// private methods for determining underlying OIDs
	private boolean batteryDischarged(Integer theState)
	{
		return (theState.intValue() == kBatteryDischargedVal);
	}

	private boolean onLine(Integer theState)
	{
		// Discharged (6) is counted as on line, so onLine and onBattery never both hold for the
		// same value.
		return (theState.intValue() == kOnLineVal) || (batteryDischarged(theState));
	}

} // end SimpleSignalingDeviceState
