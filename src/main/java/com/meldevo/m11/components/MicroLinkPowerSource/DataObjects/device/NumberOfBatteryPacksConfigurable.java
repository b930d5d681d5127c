/*
 * Reads the configurable battery-pack count from the device translator and reports it only when it
 * changes. updateData calls getNonCachedData, which looks up the usage descriptor, queries the
 * device, validates the integer and returns it. updateData then compares that value with
 * theCachedValue and emits a DataChange only on the first read or on a new value. getData and
 * setData always throw InvalidObjectIdException, so the value can be obtained only through updates
 * or non-cached reads.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValidator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.IntegerValidator;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.battery.NumberOfBatteriesConfigurable;

import java.util.Vector;

public class NumberOfBatteryPacksConfigurable extends BaseDataObject
                        implements IReadableDataObject, IUpdatableDataObject, IWritableDataObject
{

	private IDeviceTranslator theDeviceTranslator;
	/**
	 * Holds the last value reported by updateData; it stays null until the first successful read,
	 * so that first read always produces a change.
	 */
	private Integer theCachedValue;
	private IValidator theValidator;

	private static final String kDataObjectName = "NumberOfBatteryPacksConfigurable";
	private static final ObjectId kObjectId = NumberOfBatteriesConfigurable.kOid;

	public NumberOfBatteryPacksConfigurable(IDeviceTranslator iTranslator)
	{
		super();

		theDeviceTranslator = iTranslator;

		setDataObjectName(kDataObjectName);
		setDynamic(true);

		addSupportedOid(kObjectId);
		// Built once from the translator and this OID; getNonCachedData relies on it to accept or
		// reject each integer the device returns.
		theValidator = new IntegerValidator(theDeviceTranslator, kObjectId);
	}

	public GetResult getData(ObjectId oid, int attType) throws InvalidObjectIdException, NotInitializedException
	{
		M11Debug.log("Unexpectedly called getData for "+kDataObjectName);
		throw (new InvalidObjectIdException());
	}
	public GetResult getNonCachedData( ObjectId oid)
				throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		if( supportsOid(oid) == false )
		{
			DEBUG.Trace(kDataObjectName + " invalid oid exception");
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();

		IUsageData usageData = null;
		Integer valueInteger = null;
		IUsageDescriptor ud = null;

		try
		{
			// If the descriptor is null, the device is never queried, so usageData stays null and
			// the method ends by throwing InvalidObjectIdException further down.
			ud = theDeviceTranslator.getUsageDescriptorWithNullReturn(kObjectId.toString());
			if(ud!=null)
			{
				usageData = theDeviceTranslator.queryDevice( kObjectId.toString());
			}
		}
		catch (Exception e)
		{
			// Every failure is narrowed to the three declared types: the two known kinds are
			// rethrown wrapped in a new exception of the same type, and anything else becomes
			// CommunicationException.
			if(e instanceof InvalidValueException)
			{
				throw new InvalidValueException(e);
			}
			else if(e instanceof InvalidObjectIdException)
			{
				throw new InvalidObjectIdException(e);
			}
			throw new CommunicationException(e);
		}

		// All three checks must pass. If usageData exists but has no data or no integer, the else
		// branch below does nothing and the GetResult is returned with no value set.
		if( (usageData != null) && (usageData.isDataPresent()) && (usageData.toInteger() != null) )
		{
			valueInteger = usageData.toInteger();
			if(ud != null)
			{
				if(theValidator.validateValue(valueInteger))
				{
					result.setValue(valueInteger);
				}
				else
				{
					if(M11Debug.Development)
					{
						M11Debug.log(kDataObjectName+" validate failed "+usageData);
					}
					// A value the validator rejects is neither stored nor returned.
					throw new InvalidValueException();
				}
			}
			else if(ud == null)
			{
				result.setValue(valueInteger);
			}
		}
		else
		{
			if(usageData == null)
			{
				if(M11Debug.Development)
					M11Debug.log(kDataObjectName+" not present indicating that this data item is not present in this UPS");
				// updateData catches this exception and returns null, so a unit without this data
				// point produces no updates instead of an error.
				throw new InvalidObjectIdException();
			}
		}
		return result;
	}

	public DataChange setData(ObjectId oid, Object value, SetResult setResult)
			throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		M11Debug.log("Unexpectedly called setData for "+kDataObjectName);
		throw (new InvalidObjectIdException());
	}

	public Vector updateData() throws InvalidValueException, CommunicationException
	{
		Vector updates = null;
		GetResult gr = null;

		try
		{
			gr = getNonCachedData(kObjectId);
			if( gr.hasError() )
			{
				// An error result escapes as InvalidValueException, because only
				// InvalidObjectIdException is caught below.
				throw new InvalidValueException();
			}
		}
		catch( InvalidObjectIdException e )
		{
			if(M11Debug.Development)
			{
				M11Debug.log(kDataObjectName+" - InvalidObjectID Exception thrown, most likely the datapoint does not exist");
			}
		}

		if( gr != null )
		{
			// Integer.equals compares numeric values, so an unchanged count is not reported a
			// second time.
			Integer newValue = (Integer)gr.getValue();

			//If there is no change in value, do not report the value again
			if((theCachedValue == null) || (theCachedValue.equals(newValue) == false))
			{
				// Reached on the first read or on a new value. With 2 cached, reading 2 skips this
				// block and returns null, while reading 3 stores 3 and returns a Vector with one
				// DataChange for 3.
				updates = new Vector();
				theCachedValue = newValue;
				updates.addElement( new DataChange( kObjectId, theCachedValue ) );
			}
		}

		// Null means there is nothing to report: either the value did not change or the data point
		// was missing.
		return updates;
	}

}
