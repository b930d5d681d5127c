/*
 * Exposes the power source's shutdown delay as a data object that can be read, written and polled
 * for one OID. updateData reads the delay from the device through getNonCachedData, stores it as a
 * decimal string in theCachedValue, and reports a DataChange only when the value differs. getData
 * serves that cache, so index 0 throws NotInitializedException until one updateData has succeeded.
 * setData writes the new number of seconds to the OS shutdown data model rather than to the device
 * translator, then calls updateData so the cache reflects the device before it reports the change.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IOSShutdown;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.IndependentPowerSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShutdownDelay extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject, IWritableDataObject
{
	private static final Logger theLogger = LogManager.getLogger( ShutdownDelay.class );

	private IDeviceTranslator         theDeviceTranslator; 
	private IndependentPowerSource            thePowerSource;	
	/**
	 * Last value read from the device, as the decimal string of a long. It stays null until the
	 * first successful updateData, and getData uses that null to report not initialized or not
	 * available.
	 */
	private String                    theCachedValue;
	private static final String       kDataObjectName 	= "ShutdownDelay";
	private static final ObjectId     kObjectId       	= com.meldevo.m11.ds.powersource.configuration.ShutdownDelay.kOid;

	public ShutdownDelay(IDeviceTranslator theDeviceTranslator, IndependentPowerSource thePowerSource)
	{
		this.theDeviceTranslator = theDeviceTranslator;
		this.thePowerSource		 = thePowerSource;
		setDataObjectName(kDataObjectName);
		this.setDynamic(true);
		this.addSupportedOid(kObjectId);
	}

	@Override
	public GetResult getData(ObjectId oid, int index) throws InvalidObjectIdException, NotInitializedException
	{
		GetResult 		toReturn;

		if (!supportsOid(oid))
		{
			if (M11Debug.Development)
				M11Debug.log("ShutdownDelay invalid oid exception");

			throw new InvalidObjectIdException();
		}

		toReturn = new GetResult();

		// The index selects a facet. 0 is the cached value, 1 is an availability flag, 2 asks for
		// allowed values, which this object does not offer, and 3 is a NumberFormatter bound to
		// this object. Any other index gives an error result.
		switch (index)
		{
			case 0	:	if (null == theCachedValue)
							throw new NotInitializedException();
						toReturn.setValue(theCachedValue);
						break;
				
			case 1	:	toReturn.setValue(null == theCachedValue? kNotAvailable : kAvailable);
						break;
			
			case 2	:   M11Debug.log("!!!!!!!!!!!!Tried to get allowed values from ShutdownDelay!!!!!!!!");
						toReturn.setError();
						break;
			case 3	:	toReturn.setValue(new NumberFormatter(this));
						break;
			default			:	toReturn.setError();
		}

		return toReturn;
	}

	@Override
	public GetResult getNonCachedData(ObjectId oid) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		IUsageData 		whatShutdownDelay;
		String			theShutdownDelay;
		GetResult		toReturn;

		if (!supportsOid(oid))
		{
			if (M11Debug.Development)
				M11Debug.log("ShutdownDelay invalid oid exception");

			throw new InvalidObjectIdException();
		}

		theShutdownDelay = null;
		toReturn         = new GetResult();

		try
		{
			// The device is addressed by the string form of the OID. A missing reply, or one
			// without data, raises InvalidValueException inside the try, and the catch below wraps
			// it again.
			whatShutdownDelay = theDeviceTranslator.queryDevice(kObjectId.toString());
			
			if (null == whatShutdownDelay || !whatShutdownDelay.isDataPresent())
			{
				if (M11Debug.Critical)
					M11Debug.log("ShutdownDelay not present ");

				throw new InvalidValueException();
			}
			else
			{
				// A present value that is not a long leaves the result value null without raising
				// an error; updateData then rejects that null.
				if (null != whatShutdownDelay.toLong() )
				{
					// Example: a device long of 30 becomes the cached string "30".
					theShutdownDelay = whatShutdownDelay.toLong().toString();
					
					if (M11Debug.Development)
						M11Debug.log(kDataObjectName + " received " + whatShutdownDelay.toString());
				}
				else
				{
					if (M11Debug.Development)
						M11Debug.log(kDataObjectName + " invalid data type " + whatShutdownDelay.toString());
				}
			}
		}
		catch (Exception e)
		{
			if (M11Debug.Development)
				M11Debug.log(e);

			// Wrapping keeps the two checked types apart for the caller. Any other failure,
			// including runtime errors from the translator, is reported as CommunicationException.
			if 		(e instanceof InvalidValueException)
				throw new InvalidValueException(e);
			else if (e instanceof InvalidObjectIdException)
				throw new InvalidObjectIdException(e);
			else 	
				throw new CommunicationException(e);
		}

		toReturn.setValue(theShutdownDelay);

		return toReturn;
	}
	
	@Override
	public DataChange setData(ObjectId oid, Object value, SetResult result) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		DataChange 		dataChange    	= null;
		int				retryCounter;
		
		if (!supportsOid(oid))
		{
			if (M11Debug.Development)
				M11Debug.log("ShutdownDelay invalid oid exception");

			throw new InvalidObjectIdException();
		}

		// A null result, a null value or a value that is not a String is rejected before anything
		// is written.
		if (null == result 		||		
			null == value      	||
			!(value instanceof String)	)
		{
			if (M11Debug.Development)
				M11Debug.log("ShutdownDelay invalid value exception");

			throw new InvalidValueException();
		}
		else
		{
			try
			{
				if (oid.equals(kObjectId))
				{
					IOSShutdown oSShutdown = DataModelRegistry.getDataModel(IOSShutdown.class);
					assert oSShutdown != null;
					
					// The String is parsed as whole seconds, so "120" gives 120. A non-numeric
					// string throws NumberFormatException, which the catch below turns into
					// CommunicationException.
					int seconds = Integer.parseInt(value.toString());
					theLogger.warn("Setting new Shutdown Delay (via PCBE Console - Configuration Profile): " + seconds);
					oSShutdown.setOSShutdownDuration(seconds);
					theLogger.warn("Setting new Shutdown Delay (via PCBE Console - Configuration Profile): " + "Success");
				}
			}
			catch(Exception e)
			{
				if 		(e instanceof InvalidObjectIdException)
					throw new InvalidObjectIdException(e);
				else if (e instanceof InvalidValueException)
					throw new InvalidValueException(e);
				else 
					throw new CommunicationException(e);
			}

			// After the write, the cache is refreshed from the device with up to three updateData
			// attempts, 50 ms apart. Failures are swallowed and do not change the successful
			// result. The DataChange carries the value cached at that moment, which is the new
			// value only if one attempt succeeded.
			retryCounter = 0;
			while (retryCounter < 3)
			{
				try
				{
					updateData();
				}
				catch (Exception e)
				{
					try
					{
						Thread.sleep(50);
					}
					catch(Exception f) {}
						
					retryCounter ++;
					continue;
				}
				
				break;
			}

			dataChange = new DataChange(kObjectId, theCachedValue);
			
			result.setSuccessful(true);
		}

		return dataChange;
	}

	@Override
	public Vector updateData() throws InvalidValueException, CommunicationException
	{
		Vector            		changes			= null;
		GetResult				retrievalResult	= null;
		String              	newData			= null;
		
		try
		{
			retrievalResult = getNonCachedData(kObjectId);
			if (retrievalResult.hasError())
				throw new InvalidValueException();
		}
		catch(InvalidObjectIdException sue){}
			
		assert retrievalResult != null;		
		newData = (String)retrievalResult.getValue();
		if (null == newData)
			throw new InvalidValueException();
		
		// Change detection example: with cache "30" and a device value of 30 the method returns
		// null. With a device value of 60 the cache becomes "60" and the returned Vector holds one
		// DataChange.
		if (null == theCachedValue || !theCachedValue.equals(newData) )
		{
			theCachedValue = newData;
			// newData is never null here, so the cached value is non-null.
			theLogger.warn(theCachedValue.toString());
			
			changes = new Vector();
			changes.addElement(new DataChange(kObjectId, theCachedValue));
		}

		return changes;
	}
}
