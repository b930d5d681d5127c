/*
 * Read-only view of the component's communication status-log status, fetched with the argument
 * true. CommunicationConnect polls the same method with false. A null status is logged and turned
 * into a CommunicationException, and any Integer is returned unchanged. Writes always throw
 * InvalidValueException.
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
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.components.stdpowersource.formatters.IpAddressFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommunicationStatusLogFinished implements IDataObject {
    private static final Logger logger = LogManager.getLogger(CommunicationStatusLogFinished.class);
    private PowerSourceComponent thePowerSourceComponent;

    public CommunicationStatusLogFinished(PowerSourceComponent thePowerSourceComponent) 
    {
		this.thePowerSourceComponent = thePowerSourceComponent;
	}

	public Object getValue() throws CommunicationException {
		// The argument is true here, while CommunicationConnect passes false. What it changes is
		// decided inside the component.
		Integer status = thePowerSourceComponent.getCommunicationStatusLogStatus(true);
    	// Null is the only failure case, and values such as 0 or 1 pass through as boxed Integers.
    	if (status == null)
    	{
    		logger.warn("Error obtaining CommunicationStatusLog");
    		throw new CommunicationException();
    	}
    	
        return status;
    }

    public void setValue(Object newDataSourceValue, SetResult theResult) throws InvalidValueException, CommunicationException 
    {
		// Unlike the other data objects, this does not mark the SetResult failed, so the caller
		// learns of the refusal only from the exception.
		throw new InvalidValueException();
    }

    public IAvailability getAvailability() {
        return Availability.AVAILABLE;
    }
    
    public IAllowedValues getAllowedValues() {
        return null;
    }
    
    public IFormatter getFormatter() {
    	return new IpAddressFormatter();
    }
}
