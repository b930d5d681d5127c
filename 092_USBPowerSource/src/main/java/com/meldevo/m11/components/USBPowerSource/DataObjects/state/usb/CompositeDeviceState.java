package com.meldevo.m11.components.USBPowerSource.DataObjects.state.usb;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.BaseStateDataObject;
import com.meldevo.m11.components.USBPowerSource.Formatters.TranslatingFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IStateDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.bypass.BypassState;
import com.meldevo.m11.ds.powersource.state.StatusRegister;
import com.meldevo.m11.ds.powersource.state.StatusRegisterData;

import java.util.Vector;

/**
 * Builds the composite device state from the cached status register and bypass state; values are
 * computed on each read rather than stored.
 */
public class CompositeDeviceState extends BaseStateDataObject implements IReadableDataObject, IStateDataObject
{
	// reference to the device
	private IPowerSourceDataSource thePowerSource;

	// holds the cached value of the device state register
	private StatusRegisterData theCachedStatusRegister = new StatusRegisterData();

	// holds the mode of the ups
	private int theCachedMode;

	// holds the current bypass state
	private int theCachedBypassState = 2;

	// the name of this data object
	private static final String kDataObjectName = "DeviceState";

	// the object id for this data object
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.state.DeviceState.kOid;

	// ids of the ups mode register and bypass register
	private static final ObjectId kStatusRegisterId = StatusRegister.kOid;
	private static final ObjectId kBypassId = BypassState.kOid;

	// values used in the device state
	private static final Integer kOverloadState = new Integer(3);
	private static final Integer kOnLineState = new Integer(1);
	private static final Integer kSmartTrimState = new Integer(8);
	private static final Integer kSmartBoostState = new Integer(7);
	private static final Integer kBadBatteryState = new Integer(4);
	private static final Integer kBatteryDischargedState = new Integer(6);
	private static final Integer kCalibratingState = new Integer(9);
	private static final Integer kOnBatteryState = new Integer(2);
	private static final Integer kLowBatteryState = new Integer(5);
	private static final Integer kNoState = new Integer(0);
	private static final Integer kBypassFaultState = new Integer(19);
	private static final Integer kInternalFaultState = new Integer(24);
	private static final Integer kUnknownState = new Integer(23);
	private static final Integer kInitializingState = new Integer(22);

	/**
	 * Bypass state 3 is the same fault value UPSInternalFaultStatus uses.
	 */
	private static final int kBypassFault = 0x03;


	public CompositeDeviceState(IPowerSourceDataSource thePowerSource)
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
	 * Attribute 0 throws until a status register value has arrived, while attribute 1 reports not
	 * available in that case instead of throwing.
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
				Vector stateVector = null;

				// requesting composite state vector
				if(kObjectId.equals(oid) == true)
				{
					stateVector = getStateVector();
				}

				// if there is a state vector, return it, else throw an exception
				if(stateVector != null)
				{
					theResult.setValue(stateVector);
				}
				else
				{
					throw new NotInitializedException();
				}

				break;
			}

			// requesting the initialized state of the state data object
			case 1:
			{
				Vector stateVector = null;

				// requesting composite state vector
				if(kObjectId.equals(oid) == true)
				{
					stateVector = getStateVector();
				}

				if(stateVector != null)
				{
					theResult.setValue(BaseDataObject.kAvailable);
				}
				else
				{
					theResult.setValue(BaseDataObject.kNotAvailable);
				}

				break;
			}

			// requesting a formatter for the value
			case 3:
			{
				if(kObjectId.equals(oid) == true)
				{
					theResult.setValue(new TranslatingFormatter(this));
				}
				else //else set error
				{
					theResult.setError();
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
	 * Only updates caches and always returns null, because changes are reported through the
	 * recomputed state vector rather than events.
	 */
	public Vector dataChangeNotify(ObjectId oid, Object newValue)
	{
		Vector theVector = null;

		// make the object is not null
		if(newValue != null)
		{
			// check if the new value is the ups mode register and the value is an Integer
			if((oid.equals(kStatusRegisterId)) && (newValue instanceof Integer))
			{
				// Replaced with a new object on every notification; the old one is discarded.
				theCachedStatusRegister = new StatusRegisterData(((Integer) newValue).intValue());
			} // end if(UPS Mode)
			else if((oid.equals(kBypassId)) && (newValue instanceof Integer))
			{
				theCachedBypassState = ((Integer) newValue).intValue();
			}
		} // end if(newValue != null)

		return theVector;
	} // end dataChanged


	/**
	 * Order matters: bypass fault first, then detail states, with the base online or on battery
	 * state always last. For example, online with the 2 and 128 bits set gives smart trim, bad
	 * battery, then online.
	 */
	private Vector getStateVector()
	{
		// make sure we have the status register cached
		if(theCachedStatusRegister.getRegisterData() == null)
		{
			return null;
		} // end if(no cached ups mode)

		// create a vector to hold the state info
		Vector stateVector = new Vector();

		// add Bypass Fault if bypass state is fault
		if(theCachedBypassState == kBypassFault)
		{
			stateVector.addElement(kBypassFaultState);
		}

		// if the UPS is not on battery (mode 2) and not calibrating (bit 1)
		if((theCachedStatusRegister.getUpsMode() != 2) && theCachedStatusRegister.isBitSet(1) == false)
		{
			// mode 1 is online
			if(theCachedStatusRegister.getUpsMode() == 1)
			{
				// send overload state
				if(theCachedStatusRegister.isBitSet(32) == true)
				{
					stateVector.addElement(kOverloadState);
				} // end if(overload)

				// add smart trim if needed
				if(theCachedStatusRegister.isBitSet(2) == true)
				{
					stateVector.addElement(kSmartTrimState);
				}
				// if not smart trim, then add smart boost if needed
				else if(theCachedStatusRegister.isBitSet(4) == true)
				{
					stateVector.addElement(kSmartBoostState);
				} // end if(not avr trim)

				// add bad battery state if needed
				if(theCachedStatusRegister.isBitSet(128) == true)
				{
					stateVector.addElement(kBadBatteryState);
				} // end if(bad battery)

				// add battery discharged state if needed
				if(theCachedStatusRegister.isBitSet(64) == true)
				{
					stateVector.addElement(kBatteryDischargedState);
				} // end if(battery discharged)

				// add the online state
				stateVector.addElement(kOnLineState);
			} //end if online state
			// mode 0: no state
			else if(theCachedStatusRegister.getUpsMode() == 0)
			{
				stateVector.addElement(kNoState);
			}
			// mode 3: initializing
			else if (theCachedStatusRegister.getUpsMode() == 3)
			{
				stateVector.addElement(kInitializingState);
			}
			else //unknown so add unknown state
			{
				stateVector.addElement(kUnknownState);
			}
		}
		else
		{
			// check for calibrating
			if(theCachedStatusRegister.isBitSet(1) == true)
			{
				stateVector.addElement(kCalibratingState);
			}

			// check for low battery
			if(theCachedStatusRegister.isBitSet(64) == true)
			{
				stateVector.addElement(kLowBatteryState);
			}

			// add the on battery state
			stateVector.addElement(kOnBatteryState);
		} // end if(UPS is on battery or calibrating)

		// return the state vector
		return stateVector;
	} // end getStateVector()
} // end CompositeDeviceState

// End of CompositeDeviceState
