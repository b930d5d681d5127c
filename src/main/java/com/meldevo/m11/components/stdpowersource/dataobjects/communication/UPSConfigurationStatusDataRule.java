/*
 * Derives a configuration code from another data source entry. It reads
 * OperatingStatus.ParallelUnitsCount and returns 108 when that count is above 1, otherwise 101. An
 * exception thrown by the lookup or the Integer cast is swallowed and leaves the count at 0, which
 * yields 101. Writes are refused, and values are shown through CommunicationStatusFormatter.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.communication;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.IDataObject;
import com.meldevo.m11.components.stdpowersource.formatters.CommunicationStatusFormatter;
import com.meldevo.m11.ds.powersource.OperatingStatus;

public class UPSConfigurationStatusDataRule implements IDataObject
{
    /**
     * It is consulted on every read, and nothing is cached.
     */
    private IDataSource theDataSource;

    public UPSConfigurationStatusDataRule(IDataSource theDataSource)
    {
        this.theDataSource = theDataSource;
    }
    
    public Object getValue() throws CommunicationException, InvalidValueException
    {
    	// This default is returned unless the count exceeds 1.
    	Integer theValue = Integer.valueOf(101);
    	// Starting at 0 means a failed lookup falls through to the default code.
    	Integer parallelUnitsCount = Integer.valueOf(0);
        try
        {
        	// For example, a count of 2 or 3 gives 108, while 1 or 0 gives 101.
        	parallelUnitsCount  = (Integer)this.theDataSource.get(OperatingStatus.ParallelUnitsCount.getObjectId()).getValue();
        }
        catch (Exception e)
        {
        }
        // More than one unit means a parallel UPS configuration
        if (parallelUnitsCount.intValue() > 1)
        {
        	theValue = Integer.valueOf(108);
        }
    	return theValue;
    }

    public void setValue(Object newDataSourceValue, SetResult theResult) throws InvalidValueException, CommunicationException 
    {
    	// The object is read-only, so the result is marked failed before InvalidValueException(3)
    	// is thrown.
    	theResult.setSuccessful(false);
    	throw new InvalidValueException(3);
    }

    public IAvailability getAvailability()
    {
        return Availability.AVAILABLE;
    }
    
    public IAllowedValues getAllowedValues()
    {
        return null;
    }
    
    public IFormatter getFormatter()
    {
    	return new CommunicationStatusFormatter();
    }
}
