/*
 * Samples the maximum output line load from the device, keeps the last accepted reading and
 * answers attribute queries from it. Each updateData pass fetches a fresh reading through
 * getNonCachedData, which converts it to a float and validates it. updateData caches the reading
 * and returns a DataChange only when it differs from the previous one. getData depends on that
 * cache, so it has nothing to return until updateData has run successfully at least once.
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
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

public class OutputLineMaxLoad extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject
{

	private IDeviceTranslator theDeviceTranslator;
	/**
	 * The only state shared between updateData, which writes it, and getData, which reads it; null
	 * until the first accepted reading.
	 */
	private Float theCachedValue;
	private IConverter theConverter;
	private IValidator theValidator;

	private static final String kDataObjectName = "OutputLineMaxLoad";
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.output.OutputLineMaxLoad.kOid;
	public OutputLineMaxLoad(IDeviceTranslator iTranslator)
	{
		super();

		theDeviceTranslator = iTranslator;

		setDataObjectName(kDataObjectName);
		setDynamic(true);

		addSupportedOid(kObjectId);
		
		// Both helpers are created before any read. The validator is tied to this translator and
		// OID, and the converter receives the same -2 argument as OutputFrequency.
		theValidator = new FloatValidator(theDeviceTranslator,kObjectId);
        theConverter = new FloatConverter(-2);

	}
	public GetResult getData(ObjectId oid, int attType) throws InvalidObjectIdException, NotInitializedException
	{

		if(supportsOid(oid) == false)
		{
			// Rejected OIDs are traced unconditionally through DEBUG.Trace, not only when
			// M11Debug.Development is set.
			DEBUG.Trace(kDataObjectName+" invalid oid exception");
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();

		// 0 returns the cached float, 1 reports kAvailable or kNotAvailable, and 3 wraps this
		// object in a NumberFormatter. Every other attType sets the error flag and returns
		// normally.
		switch(attType)
		{
			case 0:
			{
				if(theCachedValue == null)
				{
					// Only attType 0 throws on a missing cache; attType 1 turns the same condition
					// into kNotAvailable.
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
				if(theCachedValue == null)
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
			DEBUG.Trace(kDataObjectName+" invalid oid exception");
			throw new InvalidObjectIdException();
		}

		GetResult result = new GetResult();

		IUsageData usageData = null;

		try
		{
			// Each call goes to the device; nothing here reads or writes theCachedValue.
			usageData = theDeviceTranslator.queryDevice( kObjectId.toString());
		}
		catch (Exception e)
		{
			// Failures are reduced to the three declared types: the two known ones are rewrapped
			// as themselves, and all others become CommunicationException.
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

			// Conversion happens before validation, so the validator sees the value in component
			// form.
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
			// A null or empty reading is reported as InvalidValueException, so a missing value
			// stops updateData with an exception rather than being skipped.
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
			// getNonCachedData either returns a value or throws, so this hasError check guards any
			// error flag the result may still carry.
			gr = getNonCachedData(kObjectId);
			if( gr.hasError() )
			{
				throw new InvalidValueException();
			}
		}
		catch( InvalidObjectIdException e )
		{
			// just skip this one
		}

		if( gr != null )
		{
			// The cast assumes the converter returned a Float. For example, with 80.0 cached a
			// reading of 80.0 returns null, while 85.5 becomes the new cache and the only element
			// of the returned Vector.
			Float newValue = (Float)gr.getValue();

			//If there is no change in value, do not report the value again
			if((theCachedValue == null) || (theCachedValue.equals(newValue) == false))
			{
				updates = new Vector();
				theCachedValue = newValue;
				updates.addElement( new DataChange( kObjectId, theCachedValue ) );
			}
		}

		// Null signals no change, or that the OID was rejected and the exception was swallowed.
		return updates;
	}
	
}
