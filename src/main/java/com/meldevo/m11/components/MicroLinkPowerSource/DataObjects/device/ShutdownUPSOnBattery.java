/*
 * Sends the shutdown-on-battery control write to the device, using the configured shutdown delay
 * as the written value. setData reads that delay through the power source data source under the
 * ShutdownDelay OID and parses it as an Integer. It then writes it with the device translator
 * under this object's OID, retrying the whole read, parse and write sequence. The object is
 * write-only and is not marked dynamic.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.M11Debug;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShutdownUPSOnBattery extends BaseDataObject implements IWritableDataObject 
{
	private static final Logger       theLogger = LogManager.getLogger( ShutdownUPSOnBattery.class );

	private IDeviceTranslator         theDeviceTranslator; 
	/**
	 * Used only to read the configured ShutdownDelay value at write time.
	 */
	private IPowerSourceDataSource    thePowerSource;	
	private static final String       kDataObjectName 	= "ShutdownUPSOnBattery";
	private static final ObjectId     kObjectId       	= com.meldevo.m11.ds.powersource.control.ShutdownUPSOnBattery.kOid;
	private static final ObjectId     kShutdownDelay  	= com.meldevo.m11.ds.powersource.configuration.ShutdownDelay.kOid;
    
	public 		  ShutdownUPSOnBattery(IDeviceTranslator theDeviceTranslator, IPowerSourceDataSource thePowerSource)
	{
		this.theDeviceTranslator = theDeviceTranslator;
		this.thePowerSource		 = thePowerSource;
		setDataObjectName(kDataObjectName);
		this.addSupportedOid(kObjectId);
	}
	
	@Override
	public DataChange setData(ObjectId oid, Object value, SetResult result) throws InvalidObjectIdException, CommunicationException, InvalidValueException
	{
		DataChange        dataChange     = null;
		Integer	          valueToWrite   = null;
		GetResult         shutDelay;
		int               retryCounter;
		
		if (!supportsOid(oid))
		{
			if (M11Debug.Development)
				M11Debug.log("ShutdownUPSOnBattery invalid oid exception");

			throw new InvalidObjectIdException();
		}

		if (null == result) 
		{
			throw new InvalidValueException();
		}
		else
		{
			shutDelay = null;
		}

		valueToWrite = null;
		// Up to three attempts are made, 50 ms apart. Each attempt reads the delay again, so a
		// value changed between attempts is picked up.
		retryCounter = 0;

		// the passed value is ignored; the configured shutdown delay is written to the device
		while (retryCounter < 3)
		{
			try
			{
				shutDelay = thePowerSource.get(kShutdownDelay);
				// The delay must be a numeric String such as "120". A null, non-String or
				// non-numeric value throws, and that counts as a failed attempt.
				valueToWrite = Integer.valueOf((String)shutDelay.getValue());
				theLogger.warn("turn off ups " + valueToWrite.toString());
				theDeviceTranslator.writeToDevice(kObjectId.toString(), valueToWrite);
				result.setSuccessful(true);
				theLogger.warn("turn off ups OK");
			}
			catch (Exception e)
			{
				theLogger.error(e);
				try
				{
					Thread.sleep(50);
				}
				catch(Exception f) {}
				
				if (retryCounter == 2) 
				{
					theLogger.warn("Failed to set ShutdownUPSOnBattery. retry over.");
				}
				// After the third failure the result stays unsuccessful. A successful attempt
				// leaves it true and leaves the loop.
				result.setSuccessful(false);
				retryCounter ++;
				continue;
			}
			
			break;
						
		} 

		// No DataChange is ever assigned, so whenever the method returns, callers receive null.
		return dataChange;
	
	}

}
