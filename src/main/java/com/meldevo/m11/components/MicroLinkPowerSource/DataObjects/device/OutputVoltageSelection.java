package com.meldevo.m11.components.MicroLinkPowerSource.DataObjects.device;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkBitFieldDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IValue;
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
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConverter;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IReadableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IUpdatableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValidator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IWritableDataObject;
import com.meldevo.m11.components.MicroLinkPowerSource.utils.ValueValidatorConverter;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.Utils;

import java.util.List;
import java.util.Vector;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Configurable output voltage selection. The device reports and accepts one bit per setting, and
 * this object exposes each setting as a voltage string.
 */
public class OutputVoltageSelection extends BaseDataObject implements IReadableDataObject, IUpdatableDataObject, IWritableDataObject
{		    
	
    /**
     * The field is named like the Logger class, so inside this class the name Logger refers to
     * this field.
     */
    private static final Logger Logger = LogManager.getLogger(OutputVoltageSelection.class);
    
    //
    //  Class Variables
    //

    // our device translator
    private IDeviceTranslator theDeviceTranslator;

    // our cached value
    private String theCachedValue;
    // the device flag last read; several flags share one string, so that string is written
    // back as this flag
    private Long theCachedFlag;
    /**
     * theConverter and theValidator are both the same ValueValidatorConverter instance, assigned
     * in the constructor.
     */
    private IConverter theConverter;
    private IValidator theValidator;
    private ValueValidatorConverter theValidatorConverter;

    // our logical data object name
    private static final String kDataObjectName = "OutputVoltageSelection";

    // our ObjectId
    private static final ObjectId kObjectId = com.meldevo.m11.ds.powersource.configuration.OutputVoltageSelection.kOid;

    // our UPS values
    private static final long kVAC100         = 1<<0;
    /**
     * Each setting is a distinct bit: bit n of the device field is the n-th table entry below.
     */
    private static final long kVAC120         = 1<<1;
    private static final long kVAC200         = 1<<2;
    private static final long kVAC208         = 1<<3;
    private static final long kVAC220         = 1<<4;
    private static final long kVAC230         = 1<<5;
    private static final long kVAC240         = 1<<6;
    private static final long kVAC220_380     = 1<<7;
    private static final long kVAC230_400     = 1<<8;
    private static final long kVAC240_415     = 1<<9;
    private static final long kVAC277_480     = 1<<10;
    private static final long kVAC110         = 1<<11;
    private static final long kVAC127         = 1<<12;
    private static final long kVACAUTO120or240= 1<<13;
    private static final long kVAC120_208     = 1<<14;
    private static final long kVAC120_240     = 1<<15;
    private static final long kVAC120_200     = 1<<16;
    private static final long kVAC254_440     = 1<<17;
    private static final long kVAC115         = 1<<18;
    private static final long kVAC125         = 1<<19;

    /**
     * Used both as the log message and as the key for Utils throttling, so logWithThreshold and
     * resetlogThreshold must pass the same string.
     */
    private static final String cannotConvertMsg = "Could not convert Output Voltage selection";
    
    // they're longs to make the compiler happy about matching types in the 
    // ValideValueConverter
	Object[] microLinkValues;
    /**
     * Parallel to microLinkValues: index i of one table matches index i of the other, and both
     * hold 20 entries.
     */
    Object[] m11Values;
    
   //
    //  Public Methods
    //
    
    //
    //  Constructor
    //
    public OutputVoltageSelection(IDeviceTranslator aDeviceTranslator)
    {
        // save parameter(s)
        theDeviceTranslator = aDeviceTranslator;

        // set our name
        setDataObjectName(kDataObjectName);

        // this is a dynamic data object
        setDynamic(true);
        
        // add the object ids that we support
        addSupportedOid(kObjectId);
        
        // initialize our converter
        microLinkValues = new Long[20];
        // initialize our allowed values
        microLinkValues[0] = kVAC100;
        // Entry i holds 1<<i, so the array index equals the bit index. The allowed-values loop in
        // getData relies on this.
        microLinkValues[1] = kVAC120;
        microLinkValues[2] = kVAC200;
        microLinkValues[3] =  kVAC208;
        microLinkValues[4] = kVAC220;
        microLinkValues[5] = kVAC230;
        microLinkValues[6] = kVAC240;
        microLinkValues[7] = kVAC220_380;
        microLinkValues[8] = kVAC230_400;
        microLinkValues[9] = kVAC240_415;
        microLinkValues[10] = kVAC277_480;
        microLinkValues[11] = kVAC110;
        microLinkValues[12] = kVAC127;
        microLinkValues[13] = kVACAUTO120or240;
        microLinkValues[14] = kVAC120_208;
        microLinkValues[15] = kVAC120_240;
        microLinkValues[16] = kVAC120_200;
        microLinkValues[17] = kVAC254_440;
        microLinkValues[18] = kVAC115;
        microLinkValues[19] = kVAC125;
        
        // Several bits map to the same string, so conversion to device format cannot be
        // one-to-one. For example "120" appears at indexes 1, 13, 14, 15 and 16, and "220" at 4
        // and 7.
        m11Values = new String[20];
        m11Values[0] = "100";
        m11Values[1] = "120";
        m11Values[2] = "200";
        m11Values[3] = "208";
        m11Values[4] = "220";
        m11Values[5] = "230";
        m11Values[6] = "240";
        m11Values[7] = "220";
        m11Values[8] = "230";
        m11Values[9] = "240";
        m11Values[10] = "277";
        m11Values[11] = "110";
        m11Values[12] = "127";
        m11Values[13] = "120";
        m11Values[14] = "120";
        m11Values[15] = "120";
        m11Values[16] = "120";
        m11Values[17] = "254";
        m11Values[18] = "115";
        m11Values[19] = "125";
        
        // The tables are passed in as stored, so their order and matching positions fix the
        // mapping in both directions.
        theValidatorConverter = new ValueValidatorConverter(m11Values, microLinkValues);
        theValidator = theValidatorConverter;
        theConverter = theValidatorConverter;
    }
    
    //
    //  getData
    //
    public GetResult getData(ObjectId anOid, int aProperty) throws InvalidObjectIdException, NotInitializedException
    {
        // validate parameter(s)
        if (!supportsOid(anOid)) 
        {
            // invalid object id
            if (M11Debug.Development) M11Debug.log("OutputVoltageSelection invalid oid exception");
            throw new InvalidObjectIdException();
        }

        // create our result to return
        GetResult result = new GetResult();

        // what property was asked for?
        switch (aProperty) 
        {
            case 0:
                // do we have a cached value?
                if (null == theCachedValue)
                {
                    // not initialized
                    throw new NotInitializedException();
                }
                
                // set the value
                result.setValue(theCachedValue);
                break;
            case 1:
                // what is our availability?
                result.setValue( (null == theCachedValue) ? kNotAvailable : kAvailable );
                break;
            // Property 2 is the list of allowed values. If the descriptor is not a bit field, or
            // the lookup fails, the list is empty rather than an error.
            case 2:
                // We construct the vector at runtime because the UPS can vary its
                // understanding of the allowed values for this data object
            	Vector av = new Vector();
            	
            	try
            	{
	            	IUsageDescriptor usage = theDeviceTranslator.getUsageDescriptor(kObjectId.toString());
	            	
	            	// Any other descriptor type leaves the list empty.
	            	if (usage instanceof MicroLinkBitFieldDescriptor)
	            	{
		            	MicroLinkBitFieldDescriptor mbf = (MicroLinkBitFieldDescriptor)usage;
		            	List allVals = mbf.getValueList();
		            	long mask;
		            	// Uses the position i in the device's value list to pick the label from
		            	// m11Values. So the labels are correct only when position i in that list
		            	// matches table index i, and a list with more than 20 entries would go
		            	// past the end of m11Values.
		            	for (int i = 0; i < allVals.size(); i++)
		            	{
		            		// The shift is done in int, so an index of 31 gives a negative mask
		            		// and larger indexes wrap around. Indexes 0 to 19 give masks 1 to
		            		// 524288; for example index 5 gives 32.
		            		mask = (1 << ((IValue)allVals.get(i)).getIndex());
		            		// A value is offered only when all of its mask bits are set in the
		            		// descriptor mask. For example, a mask of 0x22 offers the labels at
		            		// indexes 1 and 5.
		            		if ((mbf.getMask()&mask) == mask)
		            			av.add(m11Values[i].toString());
		            	}
	            	}
	            	// return the list of allowed values to the requester
	            	result.setValue(av);
            	}
            	catch (Exception e)
            	{
            		// The exception is swallowed. The result keeps no value and no error flag,
            		// because the failure happens before setValue is reached.
            		if (M11Debug.Development) M11Debug.log("Exception while building allowed values list: " + e.getMessage());
            	}
                break;
            case 3:
                // return a number formatter
                result.setValue(new NumberFormatter(this));
                break;
            default:
                // we don't support that property
                result.setError();
        }

        // return our result
        return result;
    }

    //
    //  getNonCachedData
    //
    public GetResult getNonCachedData(ObjectId anOid) throws InvalidObjectIdException, CommunicationException, InvalidValueException 
    {
        // validate parameter(s)
        if (!supportsOid(anOid)) 
        {
            // invalid object id
            if (M11Debug.Development) M11Debug.log("OutputVoltageSelection invalid oid exception");
            throw new InvalidObjectIdException();
        }

        // create our result to return
        GetResult result = new GetResult();

        // we will hold our value here
        Object value = null;
        
        IUsageData usageData = null;
        
        // ask Micro-Link device for the data
        try
        {
            usageData = theDeviceTranslator.queryDevice(kObjectId.toString());
        }
        catch (Exception e) 
        {
            // what type of exception was thrown?
            if (e instanceof InvalidValueException)
            {
                // re-throw exception
                throw new InvalidValueException(e);
            }
            else if (e instanceof InvalidObjectIdException)
            {
                // re-throw exception
                throw new InvalidObjectIdException(e);
            }
            else 
            {   
                // re-throw exception
                throw new CommunicationException(e);
            }
        }

        // did we get data from the UPS?
        if (null == usageData || !usageData.isDataPresent()) 
        {
            // we didn't receive data from the UPS
            // so throw an exception
            if (M11Debug.Development) M11Debug.log("OutputVoltageSelection not present " + usageData);
            throw new InvalidValueException();
        }
                
        // get our data value
        try
        {
        	value = theConverter.convertToComponentFormat(usageData);
        	
        }
        catch (InvalidValueException ive)
        {
			// Failures are logged through the threshold helper so a repeating conversion error
			// does not flood the log. The original exception is rethrown unchanged.
			Utils.logWithThreshold(Logger, Level.ERROR, cannotConvertMsg );		
        	throw ive;
        }

        if (theValidator.validateValue(value))
        {
            result.setValue(value);
            theCachedFlag = Long.valueOf(usageData.toString());
            // A successful read resets the throttling for this message, so the next failure is
            // logged again.
            Utils.resetlogThreshold(cannotConvertMsg );
        } 
        else 
        {   // Validate failed
            if (M11Debug.Development) M11Debug.log("OutputVoltageSelection validate failed " + usageData);
            throw new InvalidValueException();
        }
        
        // return our result
        return result;
    }

    //
    //  setData
    //
    public DataChange setData(ObjectId anOid, Object aValue, SetResult result) throws InvalidObjectIdException, CommunicationException, InvalidValueException 
    {
        // we have not yet received response from the set
        DataChange returnChange = null;

        // validate parameter(s)
        if (!supportsOid(anOid)) 
        {
            // invalid object id
            if (M11Debug.Development) M11Debug.log("OutputVoltageSelection invalid oid exception");
            // Checks run in order: oid first, then the result holder and the value type. Only a
            // String value is accepted.
            throw new InvalidObjectIdException();
        }

        // is the result an invalid parameter?
        if ((null == result) || null == aValue || !(aValue instanceof String)) 
        {
            // can't complete the set
            if (M11Debug.Development) M11Debug.log("OutputVoltageSelection invalid value exception");
            throw new InvalidValueException();
        }

            // convert the value; the string last read keeps the device's own flag
            Object tempValue = aValue.equals(theCachedValue) ? theCachedFlag : theConverter.convertToDeviceFormat(aValue);

            // the converted value must be a Long object
            if (!(tempValue instanceof Long))
            {
                // Device writes must be Long bit values, matching the Long entries in
                // microLinkValues.
                throw new InvalidValueException("convertToDeviceFormat did not return a java.lang.Long");
            }

            // set our value to the converted value
            Long newValue = (Long)tempValue;
            
            // write the value to the UPS
            try
            {
                // The write maps its exceptions the same way as the read. A failed write throws
                // before the cache or the result is touched.
                theDeviceTranslator.writeToDevice(kObjectId.toString(), newValue);
            } 
            catch (Exception e) 
            {
                // what type of exception was thrown?
                if (e instanceof InvalidObjectIdException)
                {
                    // re-throw exception
                    throw new InvalidObjectIdException(e);
                }
                else if (e instanceof InvalidValueException)
                {
                    // re-throw exception
                    throw new InvalidValueException(e);
                }
                else 
                {   // not communication
                    // re-throw exception
                    throw new CommunicationException(e);
                }
            }

        
        // now we need to verify that we've written the value
        if (!isUPSDataCurrent(kObjectId, aValue)){    
    		// A value that does not match after the write is only logged in development builds;
    		// the method carries on and still reports success.
    		if (M11Debug.Development) M11Debug.log("Expected value not yet written to UPS: " + aValue.toString());  		
    	 }   

                   // refresh our cached value, retrying a few times on failure
                   for (int i = 0; i < 3; i++)
                   {
                       // Tries at most three times with 50 ms between tries, so it waits at most
                       // about 150 ms. If every try fails, the exceptions are dropped and the
                       // cache keeps its old value.
                       try
                       {
                           updateData();
                           // Leaves the loop on the first success. updateData returns null when
                           // nothing changed, and that still counts as success.
                           break;
                       }
                       catch (Exception e)
                       {
                           // delay a little before trying again
                           try
                           {
                               // Runs after each failed try, including the third.
                               Thread.sleep(50);
                           }
                           catch (Exception e1)
                           {
                               // ignore exceptions here
                           }
                       }
                   }

                   // we're done
                   returnChange = new DataChange(kObjectId,theCachedValue);
                
            
      
            // Reached on every path that does not throw, even when the read-back did not confirm
            // the value.
            result.setSuccessful(true);
            
      

        // return the result to the caller
        return returnChange;
    }
    
	/**
	 * Same change detection as the other data objects. Here the cached value is the voltage
	 * string, compared with equals.
	 */
	public Vector updateData() throws InvalidValueException, CommunicationException
	{
		// create our result to return
		GetResult result = null;
		Vector returnEventList = null;
		
		// get our current data value
		try
		{
			result = getNonCachedData(kObjectId);

			// An InvalidObjectIdException cannot really occur here because kObjectId is the oid
			// added in the constructor.
			if (result.hasError())
				throw new InvalidValueException();
		}
		catch (InvalidObjectIdException e)
		{
			// will never happen.
		}

		// Holds because getNonCachedData either returns a non-null result or throws.
		assert (result != null);
		
		// get our value
		String newVal = (String) result.getValue();

        // The new value is logged in development builds even when it has not changed.
        if (M11Debug.Development)
        {
            M11Debug.log(newVal);
        }

        // has our data changed?
        if ((null == theCachedValue) || (!theCachedValue.equals(newVal)))
        {
            // our data has changed
            // remember our new data
            theCachedValue = newVal;

            // allocate a vector to hold our events
            returnEventList = new Vector();

            // add new value to the list
            returnEventList.addElement(new DataChange(kObjectId, theCachedValue));
        }
		
		// return our list of events to the caller
		return returnEventList;
	}
}
