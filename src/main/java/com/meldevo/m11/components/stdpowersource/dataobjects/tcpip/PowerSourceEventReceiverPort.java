package com.meldevo.m11.components.stdpowersource.dataobjects.tcpip;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.IDataObject;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.components.stdpowersource.formatters.IntegerFormatter;

/**
 * A data access interface to the PS event receiver port
 * 
 */

public class PowerSourceEventReceiverPort implements IDataObject
{
	// default port for event monitoring
	public static final int DEFAULT_PORT = 3052;

	/**
	 * The component is not kept; this object reports a fixed port and needs no state.
	 */
	public PowerSourceEventReceiverPort(PowerSourceComponent thePowerSourceComponent)
	{
	}

	/**
	 * Gets an object for the specified data identifier.
	 * 
	 * @return the event receiver port
	 */
	public Object getValue() throws CommunicationException
	{
		// Always returns the fixed default and never contacts the power source.
		return DEFAULT_PORT;
	}

	/**
	 * The port is fixed; setting it always fails.
	 */
	public void setValue(Object value, SetResult result) throws InvalidValueException, CommunicationException
	{
		// The result is marked failed before throwing so callers that read only the result see the
		// refusal.
		result.setSuccessful(false);
		
		// The argument is passed on as the exception's code, unlike the no-argument form used by
		// the other data objects.
		throw new InvalidValueException(3);
	}

	/**
	 * Gets the availability of this data object.
	 * 
	 * @return The current availability.
	 */
	public IAvailability getAvailability()
	{
		IAvailability availability;

		availability = Availability.AVAILABLE;
		
		return availability;
	}

	/**
	 * Gets a collection of allowed values that can be set for this item.
	 * 
	 * @return the allowed values
	 */
	public IAllowedValues getAllowedValues()
	{
		// No allowed values are offered, since the port cannot be set.
		return null;
	}

	/**
	 * Gets an object that can be used to format an object from the getValue method to a string.
	 * 
	 * @return the formatter
	 */
	public IFormatter getFormatter()
	{
		return new IntegerFormatter();
	}
}
