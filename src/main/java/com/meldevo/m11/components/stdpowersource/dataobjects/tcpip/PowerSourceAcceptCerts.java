/*
 * Exposes the power source's accept-certificates flag as a data object: reads and writes go
 * straight to the PowerSourceComponent, and failures are logged and turned into exceptions.
 * Availability is reported as the AVAILABLE constant.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.tcpip;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.formatters.IntegerFormatter;
import com.meldevo.m11.components.stdpowersource.IDataObject;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PowerSourceAcceptCerts implements IDataObject 
{
	private static final Logger logger;
	private PowerSourceComponent thePowerSourceComponent;

	static
	{
		logger = LogManager.getLogger(PowerSourceAcceptCerts.class);
	}
	
	public PowerSourceAcceptCerts(PowerSourceComponent aPowerSourceComponent)
	{
		thePowerSourceComponent = aPowerSourceComponent;
	}
	
	public Object getValue() throws CommunicationException
	{
		Object result = null;
		
		result = thePowerSourceComponent.getAcceptCerts();
		// A null from the component is treated as a failed read, so callers never receive null.
		if (result == null)
		{
			logger.warn("Error obtaining PS acceptCerts");
			throw new CommunicationException();		
		}
		return result;		
	}
	
	public void setValue(Object aValue, SetResult aResult) throws InvalidValueException, CommunicationException
	{
		if (aValue instanceof Boolean)
		{
			// The result is marked unsuccessful before throwing, so aResult reflects the failure
			// even if the exception is caught.
			if (thePowerSourceComponent.setAcceptCerts((Boolean)aValue) == false)
			{
				logger.warn("Error setting PS acceptcert");
				aResult.setSuccessful(false);
				throw new InvalidValueException();
			}
		}
		else
		{
			// Non-Boolean values, including null, are rejected without contacting the component.
			logger.warn("Invalid acceptCert object specified");
			aResult.setSuccessful(false);
			throw new InvalidValueException();
		}
		
		// Reached only when the component accepted the Boolean value.
		aResult.setSuccessful(true);         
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
		// Each call creates a new formatter instance.
		return new IntegerFormatter();
	}
}
