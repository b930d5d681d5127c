/*
 * Starts the battery self test and keeps a cached copy of the status word read back from the
 * device. setData writes the start command, then calls updateData up to three times. updateData
 * calls getNonCachedData, which queries the status usage, and stores any changed word in
 * theCachedValue. getData serves only that cache, so it throws NotInitializedException until a
 * refresh has succeeded. The constructor registers only the perform oid, and every entry point
 * checks supportsOid first.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.SimpleFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.PerformSelfTest;
import com.meldevo.m11.ds.powersource.diagnostics.selfTest.SelfTestStatus;

import java.util.Vector;

/**
 * Data object for the battery self test: writes the start command to the device and caches the
 * status word read back from the status usage.
 */
public class SelfTest extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject, IWritableDataObject
{
	private IDeviceTranslator theDeviceTranslator;
	/**
	 * Raw status word from the last successful refresh; while null, attribute 0 throws and
	 * attribute 1 reports kNotAvailable.
	 */
	private Integer theCachedValue;
	
	private static final String kDataObjectName = "SelfTest";
	private static final ObjectId kObjectId = PerformSelfTest.kOid;
	/**
	 * Never added as a supported oid, so getData and setData reject it; it serves only as the
	 * device query key and as the key of change events.
	 */
	private static final ObjectId kStateOid = SelfTestStatus.kOid;
	
	public static final int kMLUsageStart = 1;

	/**
	 * Value that setData writes under the perform oid to start the test.
	 */
	private static final Integer kTestCommand = 1;
	
	//-------------------------------------------------------------------------------------------------------
	// SelfTest()
	//-------------------------------------------------------------------------------------------------------
	public SelfTest(IDeviceTranslator theDeviceTranslator)
	{
		this.theDeviceTranslator = theDeviceTranslator;
		setDataObjectName(kDataObjectName);
		// Without this registration supportsOid fails and every public call throws
		// InvalidObjectIdException.
		addSupportedOid(kObjectId);
		setDynamic(true);
	}
	
	//-------------------------------------------------------------------------------------------------------
	// getData()
	//-------------------------------------------------------------------------------------------------------
	public GetResult getData(ObjectId oid, int attribute)
	throws InvalidObjectIdException,  com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException
	{
		if(!supportsOid(oid))
		{
			if(M11Debug.Development){M11Debug.log("SelfTest invalid oid exception");}
			throw new InvalidObjectIdException();
		}
		
		GetResult theResult = new GetResult();
		
		// Only attributes 0, 1 and 3 are served; any other, for example 2, gives a result with its
		// error set rather than an exception.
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
				theResult.setValue(new SimpleFormatter(this));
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
	throws InvalidObjectIdException,  CommunicationException, InvalidValueException
	{
		if(!supportsOid(oid))
		{
			if(M11Debug.Development){M11Debug.log("SelfTest invalid oid exception");}
			throw new InvalidObjectIdException();
		}
		
		GetResult theResult = new GetResult();
		IUsageData theQueryValue = null;
		
		try
		{
			// Always reads the status oid, whatever oid was passed in; updateData passes kObjectId
			// but caches the status.
			theQueryValue = theDeviceTranslator.queryDevice(kStateOid.toString());
		}
		catch(Exception e)
		{
			// Translator failures are rewrapped by type so only the three declared checked
			// exceptions escape; any other failure, runtime ones included, becomes a
			// CommunicationException.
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

		// A missing answer, absent data or a non-integer value throws InvalidValueException, so a
		// refresh through here never stores null in the cache.
		if((null != theQueryValue) && ( theQueryValue.isDataPresent() ))
		{
 			if(null != theQueryValue.toInteger())
			{
 				theResult.setValue(theQueryValue.toInteger());
 			}
			else
			{
				if(M11Debug.Development)
				{
					M11Debug.log("SelfTest validate failed "+theQueryValue);
				}
				throw new InvalidValueException();
			}
		}
		else
		{
			if(M11Debug.Development){M11Debug.log("SelfTest not present "+theQueryValue);}
			throw new InvalidValueException();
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
    		// An InvalidObjectIdException is swallowed below and leaves theResult null, so nothing
    		// changes; InvalidValueException and CommunicationException reach the caller,
    		// including the retry loop in setData.
    		theResult = getNonCachedData(kObjectId);
    		
    		if(theResult.hasError())
    		{
    			throw new InvalidValueException();
    		}
    	}
    	catch(InvalidObjectIdException e)
    	{
    	}
    	
    	if(null != theResult)
    	{
    		Integer newCachedValue = (Integer)theResult.getValue();
    		// A change is reported on the first read or when the word differs; an unchanged word
    		// returns null, not an empty Vector, so callers must handle null.
    		if((null == theCachedValue) || (!theCachedValue.equals(newCachedValue)))
    		{
    			theCachedValue = newCachedValue;
    			theChanges = new Vector();
    			// The change is filed under the status oid, while setData reports under the
    			// perform oid.
    			theChanges.addElement(new DataChange(kStateOid, theCachedValue));
    		}
    	}
    	
    	return theChanges;
	}
	
	//-------------------------------------------------------------------------------------------------------
	// setData()
	//-------------------------------------------------------------------------------------------------------
    public DataChange setData(ObjectId oid, Object value, SetResult returnSetResult)
    throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
    	DataChange changedValue = null;
    	
		if(!supportsOid(oid))
		{
			if(M11Debug.Development){M11Debug.log("SelfTest invalid oid exception");}
			throw new InvalidObjectIdException();
		}
		
		// Checked after the oid, so a bad oid with a null SetResult still yields
		// InvalidObjectIdException.
		if(null == returnSetResult)
		{
			if(M11Debug.Development){M11Debug.log("SelfTest invalid value exception");}
			throw new InvalidValueException();
		}

		// The value argument is ignored; any set writes the start command.
		try
		{
			theDeviceTranslator.writeToDevice(kObjectId.toString(), kTestCommand);
		}
		catch(Exception e)
		{
			if(e instanceof InvalidObjectIdException)
			{
				throw new InvalidObjectIdException(e);
			}
			else if(e instanceof InvalidValueException)
			{
				throw new InvalidValueException(e);
			}
			else
			{
				throw new CommunicationException(e);
			}
		}
		
		
		// Example: if the first two refreshes throw and the third succeeds, two 50 ms pauses pass
		// and i ends at 3; if all three throw, the last exception is dropped after 150 ms of
		// pauses.
		boolean done = false;
		int i=0;
		
		// retry the status refresh up to three times
		while(i<3 && !done)
		{
			try
			{
				// The Vector that updateData returns is discarded here; only its side effect on
				// theCachedValue is used below.
				updateData();
				done = true;
			}
			catch(Exception e)
			{
				// An interruption during the pause is swallowed and the loop simply goes on to the
				// next attempt.
				try{Thread.sleep(50);}
				catch(Exception ee){}
			}
			i++;
		}
		
		// Built even when no refresh succeeded, so it may carry a stale or null status.
		changedValue = new DataChange(kObjectId, theCachedValue);
	
		// Success means the command was written; a failed refresh does not change it.
		returnSetResult.setSuccessful(true);
		
		return changedValue;
    }
}
