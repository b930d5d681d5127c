/*
 * Reports the link state from checks in the base class. It returns 1 when isCommEstablished holds,
 * otherwise 2 when isNetworkCommEstablished holds, and throws CommunicationException with code 1
 * when neither holds. Writes are refused, and values are shown through
 * CommunicationStatusFormatter.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.communication;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;
import com.meldevo.m11.components.stdpowersource.formatters.CommunicationStatusFormatter;

public class CommunicationStatus extends AbstractDataObject 
{
	public CommunicationStatus(DataStore theDataStore)
	{
		super(theDataStore);
	}

	public Object getValue() throws CommunicationException
	{
		Integer theValue = null;
		// The direct check runs first, so when both checks hold the value is 1, not 2.
		if (this.isCommEstablished())
		{
			theValue = Integer.valueOf(1);
		}
		else if (this.isNetworkCommEstablished())
		{
			theValue = Integer.valueOf(2);
		}
		else
		{
			// When neither link is up, no value is returned at all.
			throw new CommunicationException(1);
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
