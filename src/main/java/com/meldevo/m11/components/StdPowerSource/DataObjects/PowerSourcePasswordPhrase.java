/*
 * Lets callers read and replace the authentication phrase kept by a PowerSourceComponent, shown
 * through a string formatter. Both directions delegate to the component with no UPS link check,
 * and availability is always reported true.
 */
package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.Formatters.StringFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.debug.DEBUG;

public class PowerSourcePasswordPhrase implements IDataObject
{
	private PowerSourceComponent thePowerSourceComponent;
	
	public PowerSourcePasswordPhrase(PowerSourceComponent thePowerSourceComponent)
	{
		this.thePowerSourceComponent = thePowerSourceComponent;
	}
		
	/**  obtain the UPS password phrase   */
	public Object getValue() throws CommunicationException
	{
		Object value = null;

		String theUpsPasswordPhrase = thePowerSourceComponent.getAuthenticationPhrase();
		// A missing phrase is reported as a CommunicationException, so getValue never returns
		// null.
		if(theUpsPasswordPhrase == null)
		{
			DEBUG.Log("StdPowerSource","Error obtaining PS password phrase");
			throw new CommunicationException();
		}
		value = theUpsPasswordPhrase;
		
		return value;		
	}
	
	/**  specify the UPS password phrase */
	public void setValue(Object value, SetResult result) throws InvalidValueException, CommunicationException
	{
		// Only a String passes; any other type, including null since instanceof is false for null,
		// marks the result failed and throws InvalidValueException.
		if(value instanceof String)
		{
			String theUpsPasswordPhrase = (String)value;
			// The component decides whether the phrase is acceptable; on refusal the result is
			// marked failed before throwing, and success is set only once it returns true.
			if(thePowerSourceComponent.setAuthenticationPhrase(theUpsPasswordPhrase) == false)
			{
				DEBUG.Log("StdPowerSource","Error setting PS password phrase");
				result.setSuccessful(false);
				throw new InvalidValueException();
			}
			
			result.setSuccessful(true);
		}
		else
		{
			DEBUG.Log("StdPowerSource","Invalid Object specified");
			result.setSuccessful(false);
			throw new InvalidValueException();
		}
	}
	
	public IAvailability getAvailability(){ return new Availability(true); }

	public IAllowedValues getAllowedValues(){ return null; }
	public IFormatter getFormatter(){ return new StringFormatter(); }

}
