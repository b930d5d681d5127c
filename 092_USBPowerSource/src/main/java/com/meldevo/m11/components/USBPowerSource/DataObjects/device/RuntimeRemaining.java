package com.meldevo.m11.components.USBPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.USBPowerSource.BaseDataObject;
import com.meldevo.m11.components.USBPowerSource.DataChange;
import com.meldevo.m11.components.USBPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.USBPowerSource.NotInitializedException;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.powersource.battery.BatteryDisconnected;

import java.util.Vector;

/**
 * RuntimeRemaining.java
 *
 * USB master data object class implementation for the
 * RuntimeRemaining data object.  The object
 * implements the behavior and capabilities of
 * this USB mastered data point.
 *
 */
public class RuntimeRemaining extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject
{
	// The member data
	//
	private IDeviceTranslator theDeviceTranslator;
	private Integer theCachedValue;
	private IPowerSourceDataSource thePowerSource;

	// The object ID constants
	//
	private static final String kDataObjectName = "RuntimeRemaining";
 	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.RuntimeRemaining.kOid;
 	private static final ObjectId kBatteryDisconnectOid = BatteryDisconnected.kOid;
 	/**
 	 * Reported as the runtime whenever the battery is flagged disconnected, without querying the
 	 * device.
 	 */
 	private static final Integer kDisconnectedBatteryDefault = new Integer(0);

	/**
	 * Constructor.
	 *
	 * Declare supported object id data object behavior.
	 *
	 * @param theDeviceTranslator  The device translator
	 * @param thePowerSource       The power source data source
	 */
	public RuntimeRemaining(IDeviceTranslator theDeviceTranslator, IPowerSourceDataSource thePowerSource)
	{
	    this.thePowerSource = thePowerSource;
 		this.theDeviceTranslator = theDeviceTranslator;

        // set object fundaments
		//
		setDataObjectName(kDataObjectName);
		setDynamic(true);

		// declare supported object id commands
		//
		addSupportedOid(kObjectId);
	}

	/**
	 * Retrieves data value.
	 *
	 * You can use this method to retrieve data and support methods in
	 * this data object.
	 *
	 * If this data object doesn't support this oid, then throw an
	 * invalid oid exception.
	 *
	 * If this data object doesn't support this feature, then the
	 * result is flagged with an error.
	 *
	 *  @param oid        The data object id.
	 *  @param argument   The argument.
	 *  @return           The retrieval result of this data retrieval method.
	 *  @exception InvalidObjectIdException if invalid oid.
	 *  @exception NotInitializedException if the cached value is requested before it was initialized.
	 */
	public GetResult getData(ObjectId oid, int argument) throws InvalidObjectIdException, NotInitializedException
	{
		GetResult result = null;

		// does this data object support this oid?
		//
		if (supportsOid(oid))
		{
			result = new GetResult();

			// perform data retrieval method
			//
			switch(argument)
			{
				case 0: // cached value
					if (null == theCachedValue)
					{
						throw new NotInitializedException();
					}
					result.setValue(theCachedValue);
					break;

			 	case 1: // availability
					// Availability only reflects whether a value has ever been cached.
					result.setValue((null == theCachedValue) ? kNotAvailable : kAvailable);
					break;

                case 3: // formatter
					result.setValue(new NumberFormatter(this));
					break;

		      // This object has no allowed values, so argument 2 also falls through to an error
		      // result.
		      default:
					result.setError();
					break;
			}
		}
		else
		{
			// invalid oid exception
			//
			DEBUG.Trace("RuntimeRemaining invalid oid exception");
			throw new InvalidObjectIdException();
		}

		// return result
		//
		return result;
  }

	/**
	 * Retrieves data value.
	 *
	 * You can use this method to retrieve data in this data object.
	 *
	 * The implementation of this method gets the value from the
	 * device and returns it in a GetResult.
	 *
	 * @param oid The data object id.
	 * @return   A data object containing the retrieve value.
	 * @exception InvalidObjectIdException If this data object doesn't recognize this oid.
	 * @exception InvalidValueException
	 * @exception CommunicationException
	 */
	public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, InvalidValueException, CommunicationException
	{
		GetResult result = null;
		Object returnValue = null;
	    GetResult efficiencyResult = null;
	    Boolean isDisconnected = Boolean.FALSE;

		// this data object does support this oid?
		//
		if (supportsOid(oid))
		{
	        // Has the battery been disconnected.  That is the runtime by definition is zero.
            // now get the data
            //
		    try
	        {
	            // The disconnect flag is read from the power source first; if it reports an error
	            // or throws, the battery is treated as connected and the device is queried.
	            efficiencyResult = thePowerSource.get(kBatteryDisconnectOid);
                if (!efficiencyResult.hasError())
                    isDisconnected = (Boolean)efficiencyResult.getValue();
	        }
	        catch(Exception ex)
	        {
	            // treat the battery as connected
	        }

			result = new GetResult();

		    // retrieve from device
			//
		    if (!isDisconnected)
		    {
		        try
			    {
			        // Translator failures are narrowed to three exception types, dropping the
			        // original cause.
			        returnValue = theDeviceTranslator.queryDevice(kObjectId.toString());
			    }
			    catch(Exception ex)
			    {
			        if (ex instanceof InvalidValueException)
			            throw new InvalidValueException();

		            else if (ex instanceof InvalidObjectIdException)
			            throw new InvalidObjectIdException();

					else
			            throw new CommunicationException();
	        	}
		    }
		    else
		    {
		        returnValue = kDisconnectedBatteryDefault;
		    }
		    
	        // is return value the correct type
			//
            if (returnValue instanceof Integer)
			{
			    result.setValue(returnValue);
			}
            else
			{
				// invalid value exception
				//
                DEBUG.Trace("RuntimeRemaining invalid type " + returnValue);
				throw new InvalidValueException();
			}
		}
		else
		{
			// invalid oid exception
			//
            DEBUG.Trace("RuntimeRemaining invalid oid exception");
			throw new InvalidObjectIdException();
		}

		// return results
		//
		return result;
	}


	/**
	 * Update the cached data value.
	 *
	 * This method is used by the system to notify data objects
	 * that they should update their cached data values.
	 *
	 * @return Vector   A vector containing data change objects or null if no data change objects generated.
	 * @exception InvalidValueException if the device returned an invalid value.
	 * @exception CommunicationException if the device could not be queried.
	 */
	public Vector updateData() throws InvalidValueException, CommunicationException
	{
		GetResult result = null;
		Vector data = null;
		Integer newValue = null;

		try
		{
			// A swallowed InvalidObjectIdException leaves result null, so the cast below would
			// throw.
			result = getNonCachedData(kObjectId);
			if (result.hasError())
				throw new InvalidValueException();
		}
		catch(InvalidObjectIdException ex)
		{
			// not possible to receive this exception since this data object supports this oid
		}

		// have we previously initialized the value and are they different?
		//
		newValue = (Integer)result.getValue();
		// The first successful read always counts as a change; equal values produce no change
		// entry.
		if ((null == theCachedValue) || !(theCachedValue.equals(newValue)))
		{
			// save new value
			//
			theCachedValue = newValue;

			// add this data object's changes result
			//
			data = new Vector();
			data.addElement(new DataChange(kObjectId, theCachedValue));
		}

		// Null when unchanged, not an empty vector.
		return data;
	}
}
