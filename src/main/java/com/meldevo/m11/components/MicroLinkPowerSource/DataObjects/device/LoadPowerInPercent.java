/*
 * Tracks load power as a percentage: it answers for LoadPower's battery oid but reads the device
 * through the LoadPowerPercent oid. updateData fetches through getNonCachedData, which queries the
 * translator with the device oid, converts the usage data to a Float and validates it against that
 * same device oid. updateData then caches the value and reports the change under kObjectId.
 * getData reads only the cache.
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
import com.meldevo.m11.ds.powersource.battery.LoadPowerPercent;

import java.util.Vector;

public class LoadPowerInPercent extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject
{
	private IDeviceTranslator theDeviceTranslator;
 
	private static final String kDataObjectName = "LoadPowerInPercent";
	/**
	 * Requests are accepted, and changes published, under this oid; kDeviceObjectId is used only
	 * when talking to the device and validating.
	 */
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.LoadPower.kOid;
	/**
	 * Both queryDevice and FloatValidator take this oid, so the device reading and its validation
	 * refer to the same device object.
	 */
	private static final ObjectId kDeviceObjectId = LoadPowerPercent.kOid;

	private Float theCachedValue;
	
	private IConverter theConverter;
	private IValidator theValidator;

	public LoadPowerInPercent(IDeviceTranslator theDeviceTranslator)
	{
		super();
		this.theDeviceTranslator = theDeviceTranslator;
		
		setDataObjectName(kDataObjectName);
		setDynamic(true);

		this.addSupportedOid(kObjectId);

		theValidator = new FloatValidator (theDeviceTranslator, kDeviceObjectId);
		theConverter = new FloatConverter (-1);
 

	}

	
	/**
	 * Answers from cached state only: attribute 0 is the cached value, 1 is the availability flag
	 * and 3 is a formatter, while any other id sets an error on the result.
	 */
	public GetResult getData(ObjectId aOid, int aAttributeId) 
	throws InvalidObjectIdException, NotInitializedException 
	{
		GetResult aResult = new GetResult();
		
		if (!supportsOid(aOid))
			{
		 	DEBUG.Trace("LoadPowerInPercent invalid oid exception");
		 	throw new InvalidObjectIdException();
			}
		
		switch (aAttributeId)
			{
			case 0:
				// Throws rather than returning null, so callers must call updateData successfully
				// at least once before reading attribute 0.
				if (null == theCachedValue)
					throw new NotInitializedException ();
				aResult.setValue(theCachedValue);
				break;
	
			case 1:
				aResult.setValue( (null==theCachedValue)?kNotAvailable:kAvailable);
				break;
	
			case 3:
				aResult.setValue(new NumberFormatter(this));
				break;
	
			default:
				aResult.setError();
				break;
	
			}

		return  aResult;
	}

	
	public GetResult getNonCachedData(ObjectId aOid) 
	throws InvalidObjectIdException, CommunicationException,InvalidValueException 
	{
		GetResult aResult = new GetResult();
		IUsageData anIUsageData;
		Object aValue = null;

		if (!supportsOid(aOid))
		{
		 DEBUG.Trace("LoadPowerInPercent invalid oid exception");
		 throw new InvalidObjectIdException();
		}
		
		try {
			// Keyed by kDeviceObjectId, not by the oid passed in; aOid only has to pass the
			// supportsOid check above.
			anIUsageData = theDeviceTranslator.queryDevice(kDeviceObjectId.toString());
		} catch (Exception anException) {
			if (anException instanceof InvalidValueException)
			{ throw new InvalidValueException(anException); }
		    else if (anException instanceof InvalidObjectIdException)
			{ throw new InvalidObjectIdException(anException); }
			else
			{ throw new CommunicationException(anException); }					
		}
		
	
		
		// A null reply, or one without data present, is reported as InvalidValueException, as is a
		// converted value the validator rejects.
		if (null != anIUsageData && anIUsageData.isDataPresent() )
		{
			aValue = theConverter.convertToComponentFormat(anIUsageData);
			if (theValidator.validateValue(aValue))
				{
				aResult.setValue(aValue);
				}
			else
				{
				if (M11Debug.Development) M11Debug.log("LoadPowerInPercent validate failed "+anIUsageData);
				throw new InvalidValueException ();
				}
		}
		else
		{
			if (M11Debug.Development) M11Debug.log("LoadPowerInPercent not present "+anIUsageData);
			throw new InvalidValueException ();
		}

		return aResult;

	}
	
	
	public Vector updateData()
	throws InvalidValueException,CommunicationException 
	{

		GetResult aResult = null;
		Float aValue = null;
		Vector aDataChangeVector = null;
		
			
		try {
			// An InvalidObjectIdException is rethrown as InvalidValueException, so aResult is set below.
			aResult = getNonCachedData(kObjectId);
			if (aResult.hasError ())
				throw new InvalidValueException();
		} catch (InvalidObjectIdException anException){
			throw new InvalidValueException(anException);
			
		}
		
		assert (aResult != null);
		
		aValue = (Float)aResult.getValue();
		// On the first reading, or any differing one, the cache is replaced and a vector with one
		// DataChange under kObjectId is returned; an unchanged reading returns null. Example: with
		// 45.0 cached, 45.0 gives null and 47.0 gives one change.
		if (null == theCachedValue || !theCachedValue.equals(aValue))
		{
			theCachedValue = aValue;
			aDataChangeVector =new Vector();
			aDataChangeVector.addElement(new DataChange(kObjectId,theCachedValue));
		}
				
		return aDataChangeVector;
	}

}
