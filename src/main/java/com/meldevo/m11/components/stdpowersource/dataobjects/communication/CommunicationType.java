/*
 * A constant, read-only data object. getValue always returns Integer 2, and writes mark the result
 * failed and throw InvalidValueException(3). Availability is always AVAILABLE, and no allowed
 * values or formatter are provided.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.communication;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.IDataObject;

public class CommunicationType implements IDataObject {

	/**
	 * There is no state and no dependency, so nothing needs to be passed in.
	 */
	public CommunicationType() 
	{
	}

	public Object getValue() throws CommunicationException
	{
		// This is fixed and does not query any device or store.
		return Integer.valueOf(2);
	}

    public void setValue(Object newDataSourceValue, SetResult theResult) throws InvalidValueException, CommunicationException 
    {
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
    	// Callers get no formatter for this object.
    	return null;
    }
}
