/*
 * Exposes the port number that a PowerSourceComponent returns from getNMCPort as a read-only
 * Integer value. Reads go straight to the component. Writes are refused on every call, and
 * availability is reported as true.
 */
package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.Formatters.IntegerFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.debug.DEBUG;

public class PowerSourceDataRequestPort implements IDataObject
{
    private PowerSourceComponent	thePowerSourceComponent;

    public PowerSourceDataRequestPort(PowerSourceComponent component_)
    {
        this.thePowerSourceComponent = component_;
    }

    public Object getValue() throws CommunicationException
    {
		Object	value = null;
		
		Integer value_int = thePowerSourceComponent.getNMCPort();
		
		// A null port is logged and reported as a CommunicationException with no code.
		if (value_int == null)
		{
            DEBUG.Log("StdPowerSource", "Error obtaining PS data request port");
            throw new CommunicationException();
		}
		else
		{
			value = (Object)value_int;
		}
		
		return value;
    }


    public void setValue(Object _value, SetResult result) throws InvalidValueException, CommunicationException
    {
		// Every write is rejected: the result is marked failed, then InvalidValueException(3) is
		// thrown.
		result.setSuccessful(false);
		throw new InvalidValueException(3);
    }


    public IAvailability getAvailability()
    {
		return new Availability(true);
    }


    public IAllowedValues getAllowedValues()
    {
		return null;
    }


    public IFormatter getFormatter()
    {
		// IntegerFormatter matches the Integer that getValue returns.
		return new IntegerFormatter();
    }
}
