/*
 * Tracks the output line load by reading OutputLineLoad.kOid from the device, converting the
 * reading to a float and checking it with a FloatValidator. updateData is the only path that
 * refreshes the value: it calls getNonCachedData, caches the result and returns a DataChange
 * whenever the value is new. getData only inspects that cache, so callers must let updateData run
 * before the value can be read.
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
import com.meldevo.m11.ds.powersource.output.OutputLineLoad;

import java.util.Vector;

public class OutputLoad extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject
{

	private IDeviceTranslator theDeviceTranslator;
	/**
	 * Filled in by updateData and read by getData; null means no reading has been accepted yet.
	 */
	private Float theCachedValue;
	private IConverter theConverter;
	private IValidator theValidator;
	
	private static final String kDataObjectName = "OutputLoad";
	/**
	 * The OID comes from OutputLineLoad, not from a class named after this one; it is the only OID
	 * this object supports.
	 */
	private static final ObjectId kObjectId = OutputLineLoad.kOid;
	public OutputLoad(IDeviceTranslator iTranslator)
	{
		super();

		theDeviceTranslator = iTranslator;

		setDataObjectName(kDataObjectName);
		setDynamic(true);

		addSupportedOid(kObjectId);
		// Unlike the two output objects that pass -2, this converter receives -1, so readings are
		// converted differently here.
		theConverter = new FloatConverter(-1);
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

		// 0 returns the cached load, 1 gives kAvailable once a value exists and kNotAvailable
		// before that, and 3 gives a NumberFormatter for this object. Any other attType returns a
		// result flagged as an error.
		switch(attType)
		{
			case 0:
			{
				if( theCachedValue == null )
				{
					// Requesting the value itself before the first update is an error, not an
					// empty result.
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
			// The lookup key is the OID's string form, and there is no descriptor check
			// beforehand.
			usageData = theDeviceTranslator.queryDevice( kObjectId.toString() );
		}
		catch (Exception e)
		{
			// Callers see only InvalidValueException, InvalidObjectIdException or
			// CommunicationException; the first two are rewrapped as the same type, and everything
			// else becomes CommunicationException.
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

			// Validation applies to the converted value, so a reading is accepted or rejected in
			// its final form.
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
			// No reading is treated as an invalid value rather than an unsupported OID, so
			// updateData propagates it.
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
				// Only an unsupported OID is tolerated below; error results and every other
				// failure reach the caller.
				throw new InvalidValueException();
			}
		}
		catch( InvalidObjectIdException e )
		{
			// just skip this one
		}

		if( gr != null )
		{
			// The cast requires a Float from the converter. Example: with 40.0 cached, reading
			// 40.0 leaves updates null, while 42.0 is cached and returned as a single DataChange.
			Float newValue = (Float)gr.getValue();

			//If there is no change in value, do not report the value again
			if((theCachedValue == null) || (theCachedValue.equals(newValue) == false))
			{
				updates = new Vector();
				theCachedValue = newValue;
				updates.addElement( new DataChange( kObjectId, theCachedValue ) );
			}
		}

		// A null return tells the caller there is nothing to report on this pass.
		return updates;
	}

}
