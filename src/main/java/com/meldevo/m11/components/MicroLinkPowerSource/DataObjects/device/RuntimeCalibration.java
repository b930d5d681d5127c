/*
 * Exposes a power source's runtime-calibration state and lets callers start or abort a
 * calibration. updateData polls the device status word through getNonCachedData, which queries the
 * device translator, and stores it in theCachedValue. getData answers from that cache and reports
 * bit 1 as the calibrating flag. setData never touches the device translator: it forwards start
 * and abort requests to the IBatterySystem model looked up from DataModelRegistry. okToExecute
 * weighs the cached status, the output line load and AC presence, read through the power source
 * data source, to decide whether a start or abort may proceed.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.MicroLinkPowerSource.BaseDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.DataChange;
import com.meldevo.m11.components.MicroLinkPowerSource.Formatters.NumberFormatter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IPowerSourceDataSource;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.CalibrationStatus;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.CancelCalibration;
import com.meldevo.m11.ds.powersource.diagnostics.runtimeCalibration.PerformCalibration;
import com.meldevo.m11.ds.powersource.output.OutputLineLoad;

import java.util.Vector;

public class RuntimeCalibration extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject, IWritableDataObject
{
	private IDeviceTranslator theDeviceTranslator;
	private IPowerSourceDataSource thePowerSource;
	/**
	 * Last status word stored by updateData. It is null until the first successful poll, which
	 * makes getData attribute 0 throw NotInitializedException and attribute 1 report
	 * kNotAvailable.
	 */
	private Integer theCachedValue;
	
	/**
	 * Resolved lazily in setData. While the registry has no IBatterySystem it stays null and is
	 * looked up again on each set.
	 */
	private IBatterySystem theBatterySystem = null;
	
	private static final String kDataObjectName = "RuntimeCalibration";
	private static final ObjectId kPerformTestOid = PerformCalibration.kOid;
	private static final ObjectId kAbortTestOid   = CancelCalibration.kOid;
	private static final ObjectId kStateOid = CalibrationStatus.kOid;
	
	private static final ObjectId kACPresentId = com.meldevo.m11.ds.powersource.state.ACPresent.kOid;

	public static final int kMLUsageStart = 1;
	public static final int kMLUsageAbort = 2;
	
	/**
	 * Command codes compared against okToExecute's argument: 1 asks whether a start is allowed, 2
	 * whether an abort is.
	 */
	private static final Integer kTestCommand = 1;
	private static final Integer kAbortCommand = 2;

	//-------------------------------------------------------------------------------------------------------
	// RuntimeCalibration()
	//-------------------------------------------------------------------------------------------------------
	public RuntimeCalibration(IDeviceTranslator theDeviceTranslator, IPowerSourceDataSource thePowerSource)
	{
		this.thePowerSource = thePowerSource;
		this.theDeviceTranslator = theDeviceTranslator;
		setDynamic(true);
		setDataObjectName(kDataObjectName);
		// The perform and abort oids are registered here, so supportsOid gates getData and setData
		// to those oids plus whatever BaseDataObject adds; getNonCachedData also reads the status
		// oid, which CalibrationState serves.
		addSupportedOid(kPerformTestOid);
		addSupportedOid(kAbortTestOid);
	}
	
	//-------------------------------------------------------------------------------------------------------
	// getData()
	//-------------------------------------------------------------------------------------------------------
	public GetResult getData(ObjectId oid, int attribute)
	throws InvalidObjectIdException, com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException 
	{
		if(!supportsOid(oid))
		{
			if(M11Debug.Development){M11Debug.log("RuntimeCalibration invalid oid exception");}
			throw new InvalidObjectIdException();
		}
		
		GetResult theResult = new GetResult();
		
		// Attribute 0 is the calibrating flag, 1 the availability and 3 a formatter bound to this
		// object. Any other attribute yields an error result rather than an exception.
		switch(attribute)
		{
			case 0:
			{
				if(null == theCachedValue)
				{
					throw new com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.NotInitializedException();
				}
				
				// Only bit 1 of the status word is tested: a cached 3 gives 3&2=2, so true; a
				// cached 1 gives 0, so false.
				Boolean v = ((theCachedValue.intValue() & 2) == 2);
				
				if(M11Debug.Development){M11Debug.log("theCachedValue: "+theCachedValue+" isCalibrating: " + v);}
				
				theResult.setValue(v);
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
		// Unlike getData and setData, this method accepts the status oid even though it is not
		// added as a supported oid, so updateData can poll it.
		if(!supportsOid(oid) && !kStateOid.equals(oid))
		{
			if(M11Debug.Development){M11Debug.log("RuntimeCalibration invalid oid exception");}
			throw new InvalidObjectIdException();
		}
			
		GetResult theResult = new GetResult();
		IUsageData theQueryValue = null;
		
		try
		{
			// The device is addressed by the oid's string form.
			theQueryValue = theDeviceTranslator.queryDevice(oid.toString());
		}
		catch(Exception e)
		{
			// Invalid-value and invalid-oid failures are rethrown as their own type wrapping the
			// cause. Every other failure, runtime exceptions included, becomes a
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

		// A null answer, an answer without data, or one whose integer form is null all end in
		// InvalidValueException, so a returned result always carries an Integer.
		if((null != theQueryValue) && ( theQueryValue.isDataPresent())) 
		{
 			if(null != theQueryValue.toInteger())
			{
 				Integer newValue = theQueryValue.toInteger();
 				
 				theResult.setValue(newValue);
 				if(M11Debug.Development){M11Debug.log("getNonCachedData, ObjectId: "+ oid+" newValue: "+theQueryValue);}
			}
			else
			{
				if(M11Debug.Development)
				{
					M11Debug.log("RuntimeCalibration validate failed "+theQueryValue);
				}
				throw new InvalidValueException();
			}
		}
		else
		{
			if(M11Debug.Development){M11Debug.log("RuntimeCalibration not present "+theQueryValue);}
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
    		// An InvalidObjectIdException from the poll is swallowed, leaving theResult null; this
    		// call then returns null without touching the cache. Invalid values and communication
    		// failures propagate to the caller.
    		theResult = getNonCachedData(kStateOid);
    		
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
    		// A change is reported only when the status differs from the cache, or on the first
    		// successful poll. For example, cache 0 and new 2 yield one DataChange for the status
    		// oid carrying 2; polling 2 again returns null.
    		if((null == theCachedValue) || (!theCachedValue.equals(newCachedValue)))
    		{
    			theCachedValue = newCachedValue;
    			theChanges = new Vector();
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
			if(M11Debug.Development){M11Debug.log("RuntimeCalibration invalid oid exception");}
			throw new InvalidObjectIdException();
		}
		
		// The outcome is reported only through returnSetResult, so it must be supplied; the
		// returned DataChange is always null.
		if(null == returnSetResult)
		{
			throw new InvalidValueException();
		}
		
        if(null == theBatterySystem)
        {
       		theBatterySystem = DataModelRegistry.getDataModel(IBatterySystem.class);
       	}
        
        // With no battery model available, every request is marked unsuccessful. Otherwise the
        // perform and abort oids map to starting and aborting the runtime calibration test on the
        // model, which reports whether it succeeded.
        if(null != theBatterySystem)
        {
			if(kPerformTestOid.equals(oid))
			{
				returnSetResult.setSuccessful(theBatterySystem.startRunTimeCalibrationTest());
			}
			else if(kAbortTestOid.equals(oid))
			{
				returnSetResult.setSuccessful(theBatterySystem.abortRunTimeCalibrationTest());
			}
			else
			{
				returnSetResult.setSuccessful(false);
			}
        }
        else
        {
        	returnSetResult.setSuccessful(false);
        }

		return changedValue;
    }
    
    /**
     * Decides whether a start (kTestCommand) or abort (kAbortCommand) may run. It returns false
     * when no status is cached, and true for any other command code once the load check passes.
     */
    private boolean okToExecute(Integer usageCommand)
    {
    	if(theCachedValue==null)
    		return false;
    	
    	// get returns null when the load cannot be read, which skips the load check instead of
    	// blocking.
    	Float theOutputLineLoad = (Float)get(OutputLineLoad.kOid);

    	// do not execute while the output line load is below 10%
    	if(null!=theOutputLineLoad && theOutputLineLoad<10f)
    		{return false;}
    	
    	int v = theCachedValue.intValue();
    	boolean enable = true;
		if(kTestCommand.equals(usageCommand))
		{	
				// disabled if bit0 or bit1 set
				if( ((v&1)==1)||((v&2)==2))
				{
					enable = false;
				}
				else
				{
					try
					{
						// With neither status bit set, a start is allowed only when the AC-present
						// value, read uncached from the power source, is true. If that read fails
						// in any way, the start is allowed.
						enable = ((Boolean)thePowerSource.getNonCached(kACPresentId).getValue()).booleanValue();						
					}
					catch(Exception e)
					{
						enable = true;
					}
				}
		}
		// abort is only allowed while a calibration is running (bit1 set)
		else if(!((v&2)==2) && kAbortCommand.equals(usageCommand))
		{
			enable = false;
		}
    	return enable;
    }
    /**
     * Reads a cached value from the power source data source. It returns null for a null oid, and
     * also returns null after tracing and logging an invalid-oid or communication failure.
     */
    public Object get(ObjectId oid)
	{
		Object obj = null;
		if (oid == null)
			return obj;

		try
		{
			obj = thePowerSource.get(oid).getValue();
		}
		catch (InvalidObjectIdException ex)
		{
			String msg = "getObject: InvalidObjectIdException - " + oid.toString();
			DEBUG.Trace(msg);
			DEBUG.Log(getClass().getName(), msg, new com.meldevo.m11.debug.util.StackTraceDebugModel(ex));
		}
		catch (CommunicationException ex)
		{
			String msg = "getObject: CommunicationException - " + oid.toString();
			DEBUG.Trace(msg);
			DEBUG.Log(getClass().getName(), msg, new com.meldevo.m11.debug.util.StackTraceDebugModel(ex));
		}
		return obj;
	}
		
}
