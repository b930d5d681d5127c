/*
 * Reads load current from the device and keeps the last valid reading as a cached Float.
 * updateData drives the cycle: it calls getNonCachedData, which queries the device translator,
 * converts the raw usage data and validates it. updateData then stores the value and reports a
 * DataChange only when it differs from the cache. getData answers from the cache alone, so
 * attribute 0 throws NotInitializedException until one update has succeeded.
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

public class LoadCurrent extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject  
{

	private IDeviceTranslator theDeviceTranslator;

	private static final String kDataObjectName = "LoadCurrent";
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.LoadCurrent.kOid;

	/**
	 * Null until the first successful updateData; the answers getData gives for attributes 0 and 1
	 * both depend on it.
	 */
	private Float theCachedValue;
	private IConverter theConverter;
	private IValidator theValidator;

	
	public LoadCurrent(IDeviceTranslator theDeviceTranslator)
	{
		super();
		this.theDeviceTranslator = theDeviceTranslator;
		
		setDataObjectName(kDataObjectName);
		setDynamic(true);
		
		this.addSupportedOid(kObjectId);

		// The validator receives the translator and the oid as well as the value, and both helpers
		// are built once, here.
		theValidator = new FloatValidator(theDeviceTranslator, kObjectId);
		theConverter = new FloatConverter(-2);
	
		
	}
	
	public GetResult getData(ObjectId aOid, int aAttributeId) 
	throws InvalidObjectIdException, NotInitializedException
	{
		GetResult aResult = new GetResult();

		if (!supportsOid(aOid))
			{
		 	DEBUG.Trace("LoadCurrent invalid oid exception");
		 	throw new InvalidObjectIdException();
			}
		
		switch (aAttributeId)
			{
			// Attribute 0 returns the cached reading itself.
			case 0:
				if (null == theCachedValue)
					throw new NotInitializedException ();
				aResult.setValue(theCachedValue);
				break;
	
			// Attribute 1 is an availability flag that turns to kAvailable once any reading has
			// been cached.
			case 1:
				aResult.setValue( (null==theCachedValue)?kNotAvailable:kAvailable);
				break;
	
			// Attribute 3 returns a formatter bound to this object; any other id, 2 included,
			// marks the result as an error rather than throwing.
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
		 	DEBUG.Trace("LoadCurrent invalid oid exception");
		 	throw new InvalidObjectIdException();
			}
		
			try {
				anIUsageData = theDeviceTranslator.queryDevice(kObjectId.toString());
			} catch (Exception anException) {
				// Typed failures from the translator are rewrapped with the original as cause;
				// anything else, unchecked exceptions included, surfaces as
				// CommunicationException.
				if (anException instanceof InvalidValueException)
					{ throw new InvalidValueException(anException); }
				else if (anException instanceof InvalidObjectIdException)
					{ throw new InvalidObjectIdException(anException); }
				else
					{ throw new CommunicationException(anException); }
			}
			
			// Null usage data and usage data with no data present both end in
			// InvalidValueException, so a returned result always holds a converted value that
			// passed validation.
			if (null != anIUsageData  && anIUsageData.isDataPresent() )
			{
				aValue = theConverter.convertToComponentFormat(anIUsageData);
				if (theValidator.validateValue(aValue))
					{
					aResult.setValue(aValue);
					}
				else
					{
					if (M11Debug.Development) M11Debug.log("LoadCurrent validate failed "+anIUsageData);
					throw new InvalidValueException ();
					}
			}
			else
			{
				if (M11Debug.Development) M11Debug.log("LoadCurrent not present "+anIUsageData);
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
			// An InvalidObjectIdException is rethrown here as an InvalidValueException, so aResult
			// is never null below.
			aResult = getNonCachedData(kObjectId);
			if (aResult.hasError ())
				throw new InvalidValueException();
		} catch (InvalidObjectIdException anException){
			throw new InvalidValueException(anException);
		}
		
		assert (aResult != null);
			
		
		aValue = (Float)aResult.getValue();
		// A null cache or a different reading refreshes the cache and yields a one-element vector;
		// an equal reading returns null and changes nothing. Example: with 1.5 cached, a new 1.5
		// returns null, while 1.6 replaces the cache and yields one DataChange for kObjectId.
		// Float.equals compares bit patterns, so two NaN readings count as equal.
		if (null == theCachedValue || !theCachedValue.equals(aValue))
		{
			theCachedValue = aValue;
			aDataChangeVector =new Vector();
			aDataChangeVector.addElement(new DataChange(kObjectId,theCachedValue));
		}
				
		return aDataChangeVector;
	}
	
	
}
