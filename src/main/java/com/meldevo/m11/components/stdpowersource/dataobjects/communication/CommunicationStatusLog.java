/*
 * Exposes the power source component's communication status log as a Vector and lets a write of 1
 * clear it. getValue hands on whatever Vector the component returns, and a null from the component
 * is logged as a warning and turned into a CommunicationException. setValue accepts only an
 * Integer equal to 1. It clears the log and then marks the result successful, and any other value
 * marks failure and throws InvalidValueException.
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

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommunicationStatusLog implements IDataObject {
    private static final Logger logger = LogManager.getLogger(CommunicationStatusLog.class);
    private PowerSourceComponent thePowerSourceComponent;

    public CommunicationStatusLog(PowerSourceComponent thePowerSourceComponent) 
    {
		this.thePowerSourceComponent = thePowerSourceComponent;
	}

	public Object getValue() throws CommunicationException {
    	// This class returns the Vector it receives without copying it, so callers share it with
    	// the component.
    	Vector commLog = thePowerSourceComponent.getCommunicationStatusLog();
    	// Null is the only failure checked here, and an empty Vector is returned normally.
    	if (commLog == null)
    	{
    		logger.warn("Error obtaining CommunicationStatusLog");
    		throw new CommunicationException();
    	}
    	
        return commLog;
    }

    public void setValue(Object newDataSourceValue, SetResult theResult) throws InvalidValueException, CommunicationException 
    {
    	// A null value throws NullPointerException here before the result is set.
    	if (newDataSourceValue.equals(Integer.valueOf(1)))
    	{
    		// The clear runs before success is recorded, so if clearCommunicationStatusLog throws,
    		// the result is left untouched.
    		thePowerSourceComponent.clearCommunicationStatusLog();
    		theResult.setSuccessful(true);
    	}
    	else
    	{
    		// Any value other than 1, such as 0 or the String "1", is refused.
    		theResult.setSuccessful(false);
    		throw new InvalidValueException();
    	}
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
