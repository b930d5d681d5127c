/*
 * Exposes the username held by a PowerSourceComponent as a readable and writable string value,
 * without touching any DataStore. getValue and setValue delegate to the component's getUsername
 * and setUsername. Availability is reported as true on every call, and a StringFormatter renders
 * the value.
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

public class PowerSourceAuthUsername implements IDataObject
{
    /**
     * Component holding the username; it is used without a null check.
     */
    private PowerSourceComponent	thePowerSourceComponent;

    public PowerSourceAuthUsername(PowerSourceComponent component_)
    {
        this.thePowerSourceComponent = component_;
    }

    public Object getValue() throws CommunicationException
    {
		Object	returnValue = null;
		
		String	authorizationUsername = thePowerSourceComponent.getUsername();
		
		// A null username is logged and surfaces as a CommunicationException with no code.
		if (authorizationUsername == null)
		{
            DEBUG.Log("StdPowerSource", "Error obtaining PS username");
            throw new CommunicationException();
		}
		else
		{
			returnValue = (Object)authorizationUsername;
		}
		
		return returnValue;
    }


    public void setValue(Object _value, SetResult result) throws InvalidValueException, CommunicationException
    {
		// Non-String input, null included, marks the result failed and throws
		// InvalidValueException without reaching the component.
		if (_value instanceof String)
		{
			String value = (String)_value;
			boolean setResult = thePowerSourceComponent.setUsername(value);
			
			// Success follows the component's boolean. On false the SetResult is flagged failed
			// before the exception, so both report the same outcome.
			if (!setResult)
			{
				DEBUG.Log("StdPowerSource", "Error setting PS username");
				result.setSuccessful(false);
				throw new InvalidValueException();
			}
			else
			{
				result.setSuccessful(true);
			}
		}
		else
		{
			DEBUG.Log("StdPowerSource", "Invalid Object specified");
            result.setSuccessful(false);
            throw new InvalidValueException();
		}
    }


    public IAvailability getAvailability()
    {
		// Availability does not depend on the component and is true on every call.
		return new Availability(true);
    }


    public IAllowedValues getAllowedValues()
    {
		return null; // Not supported
    }


    public IFormatter getFormatter()
    {
		return new StringFormatter();
    }
}
