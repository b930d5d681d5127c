/*
 * Reads load power from the device and caches the last valid Float. updateData calls
 * getNonCachedData, which queries the translator, converts the raw usage data and validates it.
 * updateData then replaces the cache and emits a DataChange only when the value moved. getData
 * serves reads from the cache alone. Unlike a plain float conversion, the converter here is given
 * the translator and two further oids, so the result can depend on other device values.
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
import com.meldevo.m11.components.MicroLinkPowerSource.utils.FloatValidator;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.LoadPowerConverter;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.identification.ModelName;

import java.util.Vector;

public class LoadPower extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject
{
	private IDeviceTranslator theDeviceTranslator;

	private static final String kDataObjectName = "LoadPower";
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.LoadPower.kOid;


	/**
	 * Stays null until updateData first succeeds; until then, attribute 0 throws and attribute 1
	 * reports kNotAvailable.
	 */
	private Float theCachedValue;

	private IConverter theConverter;
	private IValidator theValidator;

	public LoadPower(IDeviceTranslator theDeviceTranslator)
	{
		super();
		this.theDeviceTranslator = theDeviceTranslator;

		setDataObjectName(kDataObjectName);
		setDynamic(true);
		
		this.addSupportedOid(kObjectId);

		theValidator = new FloatValidator(theDeviceTranslator, kObjectId);
		// The converter receives the model name and output voltage selection oids along with the
		// translator, so the conversion can draw on those device values as well as the raw
		// reading.
		theConverter = new LoadPowerConverter(theDeviceTranslator, ModelName.kOid,com.meldevo.m11.ds.powersource.configuration.OutputVoltageSelection.kOid);
	
		
	}
	
	public GetResult getData(ObjectId aOid, int aAttributeId) 
	throws InvalidObjectIdException, NotInitializedException
	{
		GetResult aResult = new GetResult();

		if (!supportsOid(aOid))
			{
		 	DEBUG.Trace("LoadPower invalid oid exception");
		 	throw new InvalidObjectIdException();
			}
		
		switch (aAttributeId)
			{
			case 0:
				if (null == theCachedValue)
				throw new NotInitializedException();
				aResult.setValue(theCachedValue);
				break;

			case 1:
				aResult.setValue( (null==theCachedValue)?kNotAvailable:kAvailable);
				break;

			// Attribute 3 hands back a NumberFormatter over this object; unknown ids, 2 included,
			// fall to the default and set an error flag instead of throwing.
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
		DEBUG.Trace("LoadPower invalid oid exception");
		throw new InvalidObjectIdException();
		}
		
		try {
			anIUsageData = theDeviceTranslator.queryDevice(kObjectId.toString());
		} catch (Exception anException) {
			// InvalidValueException and InvalidObjectIdException are rethrown as fresh instances
			// without the original, while any other failure becomes CommunicationException with
			// the original as cause.
			if (anException instanceof InvalidValueException)
				{ throw new InvalidValueException(); }
			else if (anException instanceof InvalidObjectIdException)
				{ throw new InvalidObjectIdException(); }
			else 
				{ throw new CommunicationException(anException); }					
		}
		
		// Missing usage data, or data marked not present, raises InvalidValueException rather than
		// returning an empty result.
		if (null != anIUsageData && anIUsageData.isDataPresent() )
		{
			aValue =  theConverter.convertToComponentFormat(anIUsageData);
			if (theValidator.validateValue(aValue))
				{
				aResult.setValue(aValue);
				}
			else
				{
				if (M11Debug.Development) M11Debug.log("LoadPower validate failed "+anIUsageData);
				throw new InvalidValueException ();}
		}
		else
		{
			if (M11Debug.Development) M11Debug.log("LoadPower not present "+anIUsageData);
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
			// If the oid check fails, the exception is rethrown as an invalid value.
			aResult = getNonCachedData(kObjectId);
			// An error flag on the result is also treated as an invalid value, so the cache is
			// only touched by a result without one.
			if (aResult.hasError ())
				throw new InvalidValueException();
		} catch (InvalidObjectIdException anException){
			throw new InvalidValueException(anException);
		}
		
		assert (aResult != null);
			
		aValue = (Float)aResult.getValue();
		// An update is reported only on change. Example: with 120.0 cached, a reading of 120.0
		// returns null, while 118.5 replaces the cache and returns a vector with one DataChange
		// for kObjectId; the first successful reading always produces a change.
		if (null == theCachedValue || !theCachedValue.equals(aValue))
		{
			theCachedValue = aValue;
			aDataChangeVector =new Vector();
			aDataChangeVector.addElement(new DataChange(kObjectId,theCachedValue));
		}
				
		return aDataChangeVector;
	}


}
