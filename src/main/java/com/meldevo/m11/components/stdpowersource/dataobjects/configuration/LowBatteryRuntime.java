/*
 * Reads a runtime value from the DataStore as an Integer and reports whether it is available, and
 * both depend on the base-class isCommEstablished check. getValue reads key "UC", checks
 * communication again, then reads key "71" and parses it. Every failure becomes a
 * CommunicationException, with code 3 for unexpected exceptions and code 1 for the rest.
 * getAvailability reads only "71" and maps a non-null string to AVAILABLE, and null or any
 * exception to UNAVAILABLE. Writes are refused.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.configuration;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;
import com.meldevo.m11.components.stdpowersource.formatters.IntegerFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LowBatteryRuntime extends AbstractDataObject
{
    private static final Logger logger = LogManager.getLogger(LowBatteryRuntime.class);
	
	public LowBatteryRuntime(DataStore theDataStore)
	{
		super(theDataStore);
	}

    public Object getValue() throws CommunicationException
    {
    	// Every path either parses a value into this or throws, so getValue never returns null.
    	Object theValue = null;
    	// With a null store or no communication, the else branch throws code 1 without reading
    	// anything.
    	if (this.getDataStore() != null && isCommEstablished())
    	{
    		try
			{
    			// Read "UC" first, then re-check communication before reading the runtime value
    			this.getDataStore().readValue("UC");
    			// This exception is thrown inside the try, so the catch below logs it and throws a
    			// fresh code-1 exception.
    			if (!this.isCommEstablished())
    			{
    				throw new CommunicationException(1);
    			}
        		// A missing value gives code 1, and it is caught and rethrown by the outer catch
        		// in the same way.
        		String value = this.getDataStore().readValue("71");
        		if (value == null)
        		{
        			throw new CommunicationException(1);
        		}
        		
        		try
        		{
        			// For example, "15" gives 15, while "15.5" or "" raise NumberFormatException,
        			// which is logged here and then logged again by the outer catch.
        			theValue = Integer.valueOf(value);
        		}
        		catch (NumberFormatException e)
        		{
        		    logger.warn(e);
        			throw new CommunicationException(1);
        		}
			}
    		catch (CommunicationException e)
    		{
    		    logger.warn(e);
    			// Every CommunicationException from the block comes out as a new code-1 exception,
    			// and the original is not attached as its cause.
    			throw new CommunicationException(1);
    		}
			catch (Exception e)
			{
			    logger.warn(e);
				// Any other exception, such as a runtime failure inside readValue, is reported as
				// code 3.
				throw new CommunicationException(3);
			}
    	}
    	else
    	{
			throw new CommunicationException(1);
    	}
    	
        return theValue;
    }
    
    public void setValue(Object newDataSourceValue, SetResult theResult) throws InvalidValueException, CommunicationException
    {
    	theResult.setSuccessful(false);
    	// The object is read-only, so the result is marked failed before InvalidValueException(3)
    	// is thrown.
    	throw new InvalidValueException(3);
    }
    
    public IAvailability getAvailability()
    {
    	IAvailability theAvailability = null;
    	
    	// This uses the same guard as getValue but skips the "UC" read and only checks that "71"
    	// is non-null. A non-numeric string therefore shows AVAILABLE while getValue throws code
    	// 1.
    	if (this.getDataStore() != null && isCommEstablished())
    	{
    		try
			{
        		String data = this.getDataStore().readValue("71");
        		if (data != null)
        		{
        			theAvailability = Availability.AVAILABLE;
        		}
        		else
        		{
        			theAvailability = Availability.UNAVAILABLE;
        		}
			}
			catch (Exception e)
			{
     			// Exceptions are not logged here and simply count as UNAVAILABLE.
     			theAvailability = Availability.UNAVAILABLE;
 			}
    	}
    	else
    	{
			theAvailability = Availability.UNAVAILABLE;
    	}
    	
        return theAvailability;
    }
    
    public IAllowedValues getAllowedValues()
    {
        return null;
    }
    
    public IFormatter getFormatter()
    {
    	// Read values are Integers, which this formatter renders.
    	return new IntegerFormatter();
    }
}
