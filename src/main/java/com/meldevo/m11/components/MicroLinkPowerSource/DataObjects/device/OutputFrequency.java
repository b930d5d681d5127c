/*
 * Polls the output frequency from the device translator, converts and validates it as a float,
 * caches it and serves reads from that cache. updateData drives each cycle: it calls
 * getNonCachedData and, when the value differs, stores it in theCachedValue and returns one
 * DataChange. getData never touches the device; it answers from theCachedValue. Until updateData
 * has stored a value, getData reports not available or throws NotInitializedException.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConverter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValidator;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.FloatConverter;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.FloatValidator;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

public class OutputFrequency extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject
{

	private IDeviceTranslator theDeviceTranslator;
	/**
	 * Written only by updateData and read by getData; null means no poll has succeeded yet.
	 */
	private Float theCachedValue;
	private IConverter theConverter;
	private IValidator theValidator;

	private static final String kDataObjectName = "OutputFrequency";
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.output.OutputFrequency.kOid;
	public OutputFrequency(IDeviceTranslator iTranslator)
	{
		super();

		theDeviceTranslator = iTranslator;

		setDataObjectName(kDataObjectName);
		setDynamic(true);

		addSupportedOid(kObjectId);

		// The -2 is passed to the converter as is; OutputLineMaxLoad uses the same argument, while
		// OutputLoad uses -1.
		theConverter = new FloatConverter(-2);
		theValidator = new FloatValidator(theDeviceTranslator,kObjectId);
	}
	public GetResult getData(ObjectId oid, int attType) throws InvalidObjectIdException, NotInitializedException
	{

		if(supportsOid(oid) == false)
		{
			if(M11Debug.Development)
			{
				M11Debug.log(kDataObjectName+" invalid oid exception");
			}
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();

		// attType selects what is returned: 0 gives the cached value, 1 an availability flag and 3
		// a NumberFormatter over this object. Any other value, such as 2, yields a result marked
		// as an error rather than an exception.
		switch(attType)
		{
			case 0:
			{
				if( theCachedValue == null )
				{
					// Asking for the value before updateData has stored one throws, whereas
					// attType 1 reports the same state as kNotAvailable.
					throw new NotInitializedException();
				}
				else
				{
					result.setValue(theCachedValue);
				}
			}
			break;

			case 1:
			{
				if( theCachedValue == null )
				{
					result.setValue(kNotAvailable);
				}
				else
				{
					result.setValue(kAvailable);
				}
			}
			break;

			case 3:
			{
				result.setValue( new NumberFormatter(this) );
			}
			break;

			default:
			{
				result.setError();
			}
		}

		return result;
	}
	public GetResult getNonCachedData( ObjectId oid)
				throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		if( supportsOid(oid) == false )
		{
			if(M11Debug.Development)
			{
				M11Debug.log(kDataObjectName+" invalid oid exception");
			}
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();
		IUsageData usageData = null;

		try
		{
			// Unlike NumberOfBatteryPacksConfigurable, this queries the device directly without
			// first looking up a usage descriptor.
			usageData = theDeviceTranslator.queryDevice( kObjectId.toString());
		}
		catch (Exception e)
		{
			if(M11Debug.Development)
			{
				M11Debug.log("Exception:"+e);
			}
			// The two known failure types keep their type, wrapped in a new instance; any other
			// exception becomes CommunicationException.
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

		if( (usageData != null) && (usageData.isDataPresent()) )
		{

			// The validator checks the converted value, not the raw usage data.
			Object convertedValue = theConverter.convertToComponentFormat(usageData);
			if(theValidator.validateValue(convertedValue)==true)
			{
				result.setValue(convertedValue);
			}
			else
			{
				if(M11Debug.Development)
				{
					M11Debug.log(kDataObjectName+" validate failed "+usageData);
				}
				throw new InvalidValueException();
			}
		}
		else
		{
			if(M11Debug.Development)
			{
				M11Debug.log(kDataObjectName+" not present "+usageData);
			}
			// Missing data raises InvalidValueException here, which updateData lets propagate
			// instead of skipping.
			throw new InvalidValueException();
		}
		return result;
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
				// Only InvalidObjectIdException is swallowed below; this exception and those from
				// getNonCachedData reach the caller.
				throw new InvalidValueException();
			}
		}
		catch( InvalidObjectIdException e )
		{
			// just skip this one
		}

		if( gr != null )
		{
			// The cast requires the converter to produce a Float. Float.equals compares exact
			// values, so 50.0 after 50.0 reports nothing, while 49.99 replaces the cache and
			// yields one DataChange.
			Float newValue = (Float)gr.getValue();

			//If there is no change in value, do not report the value again
			if((theCachedValue == null) || (theCachedValue.equals(newValue) == false))
			{
				updates = new Vector();
				theCachedValue = newValue;
				updates.addElement( new DataChange( kObjectId, theCachedValue ) );
			}
		}

		// Null when the value is unchanged or when the OID was rejected.
		return updates;

	}
	
}
