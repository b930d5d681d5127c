/*
 * Supplies the battery's remaining runtime as an Integer. getNonCachedData first checks the
 * battery-disconnected value from the power source. When that value is true it returns 0 without
 * querying the device; otherwise it queries the device translator and converts the answer with a
 * TimeConverter. updateData stores each changed reading in theCachedValue and reports it as a
 * DataChange. getData serves attribute reads from that cache only, so updateData must succeed once
 * before getData attribute 0 stops throwing NotInitializedException.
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
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConverter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.TimeConverter;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.battery.BatteryDisconnected;

import java.util.Vector;

public class RuntimeRemaining extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject
{
	private IDeviceTranslator theDeviceTranslator;
	/**
	 * Last runtime value stored by updateData; null until the first successful poll, which also
	 * makes attribute 1 report kNotAvailable.
	 */
	private Integer theCachedValue;
	private IPowerSourceDataSource thePowerSource;
	private IConverter theConverter;

	private static final String kDataObjectName = "RuntimeRemaining";
	private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.battery.RuntimeRemaining.kOid;
	private static final ObjectId kBatteryDisconnectOid = BatteryDisconnected.kOid;	
	/**
	 * Value reported instead of a device reading while the battery is flagged as disconnected.
	 */
	private static final Integer kDisconnectedBatteryDefault = 0;
	
	//-------------------------------------------------------------------------------------------------------
	// RuntimeRemaining()
	//-------------------------------------------------------------------------------------------------------
	public RuntimeRemaining(IDeviceTranslator theDeviceTranslator, IPowerSourceDataSource thePowerSource)
	{
		this.thePowerSource = thePowerSource;
		this.theDeviceTranslator = theDeviceTranslator;
		setDataObjectName(kDataObjectName);
		setDynamic(true);
		addSupportedOid(kObjectId);
		theConverter = new TimeConverter(1, 0); 
	}

	//-------------------------------------------------------------------------------------------------------
	// getData()
	//-------------------------------------------------------------------------------------------------------
	public GetResult getData(ObjectId oid, int attribute) throws InvalidObjectIdException, com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException  
	{
		if(!supportsOid(oid))
		{
			DEBUG.Trace("RuntimeRemaining invalid oid exception");
			throw new InvalidObjectIdException();
		}
		
		GetResult theResult = new GetResult();
		
		// Attribute 0 returns the cached runtime, 1 whether a value has been cached, and 3 a
		// formatter bound to this object. Other attributes yield an error result rather than an
		// exception.
		switch(attribute)
		{
			case 0:
			{
				if(null == theCachedValue)
				{
					throw new com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException();
				}
				theResult.setValue(theCachedValue);
				break;
			}
			case 1:
			{
				theResult.setValue(null == theCachedValue ? kNotAvailable : kAvailable);
				break;
			}
			case 3:
			{
				theResult.setValue(new NumberFormatter(this));
				break;
			}
			default:
			{
				theResult.setError();
			}
		}
		
		return theResult;
	}
	
	//-------------------------------------------------------------------------------------------------------
	// getNonCachedData()
	//-------------------------------------------------------------------------------------------------------
	public GetResult getNonCachedData(ObjectId oid)
	throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		if(!supportsOid(oid))
		{
			DEBUG.Trace("RuntimeRemaining invalid oid exception");
			throw new InvalidObjectIdException();
		}
		
		// Defaults to not disconnected: an error result or any exception while reading the flag
		// lets the device query go ahead.
		Boolean test = Boolean.FALSE;
		try
		{
			GetResult result = thePowerSource.get(kBatteryDisconnectOid);
			if( !result.hasError())
				test = (Boolean)result.getValue();
		}
		catch(Exception e){}
		
		GetResult theResult = new GetResult();
		IUsageData theQueryValue = null;

		if(!test)
		{
			try
			{
				theQueryValue = theDeviceTranslator.queryDevice(kObjectId.toString());
			}
			catch(Exception e)
			{
				// Failures keep their invalid-value or invalid-oid type, wrapped around the cause;
				// anything else is rethrown as a CommunicationException.
				if(e instanceof InvalidValueException)
				{
					throw new InvalidValueException(e);
				}
				else if(e instanceof InvalidObjectIdException)
				{
					throw new InvalidObjectIdException(e);
				}
				else
				{
					throw new CommunicationException(e);
				}
			}
	
			// An answer without data raises InvalidValueException instead of returning an empty
			// result, so a returned result always holds a value.
			if(theQueryValue.isDataPresent())
			{
				theResult.setValue(theConverter.convertToComponentFormat(theQueryValue));
			}
			else
			{
				if(M11Debug.Development){M11Debug.log("RuntimeRemaining not present "+theQueryValue);}
				throw new InvalidValueException();
			}
		}
		else
		{
			theResult.setValue(kDisconnectedBatteryDefault);
		}
		
		return theResult;
	}
	
    //-------------------------------------------------------------------------------------------------------
    // updateData()
    //-------------------------------------------------------------------------------------------------------
    public Vector updateData()
	throws InvalidValueException, CommunicationException
	{
    	GetResult theResult = null;
    	Vector theChanges = null;
    	
    	try
    	{
    		// An InvalidObjectIdException is swallowed here and leaves theResult null; invalid
    		// values and communication failures propagate to the caller.
    		theResult = getNonCachedData(kObjectId);
    		
    		if(theResult.hasError())
    		{
    			throw new InvalidValueException();
    		}
    	}
    	catch(InvalidObjectIdException e)
    	{
    	}
    	
    	assert(null != theResult);
    	Integer newCachedValue = (Integer)theResult.getValue();
		// Only a differing value, or the first one, produces a change. For example, cache 120 and
		// new 90 give one DataChange for kObjectId carrying 90, while reading 90 again returns
		// null.
		if((null == theCachedValue) || (!theCachedValue.equals(newCachedValue)))
		{
			theCachedValue = newCachedValue;
			theChanges = new Vector();
			theChanges.addElement(new DataChange(kObjectId, theCachedValue));
		}
    	
    	return theChanges;
	}
}
