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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A data access interface to the PS data request port
 * 
 */

public class PowerSourceDataRequestPort implements IDataObject
{
	/**
	 * Logger shared by all instances of this data object.
	 */
	static private final Logger logger = LogManager.getLogger(PowerSourceDataRequestPort.class);

	private PowerSourceComponent thePowerSourceComponent;
	
	public PowerSourceDataRequestPort(PowerSourceComponent thePowerSourceComponent)
	{
		this.thePowerSourceComponent = thePowerSourceComponent;
	}

	/**
	 * Gets an object for the specified data identifier.
	 * 
	 * @return the PS data request port
	 */
	public Object getValue() throws CommunicationException
	{
		Object theValue = null;

		// The port comes from the component's NMC port setting.
		Integer thePort = thePowerSourceComponent.getNMCPort();

		// Null is taken as a read failure, so this getter never returns null.
		if (thePort == null)
		{
			logger.warn("Error obtaining PS data request port");

			throw new CommunicationException();
		}
		else
		{
			theValue = thePort;
		}

		return theValue;
	}

	/**
	 * Sets the specified value (must be an Integer )
	 */
	public void setValue(Object value, SetResult result) throws InvalidValueException, CommunicationException
	{
		// The result starts as failed, so any value that is not an Integer leaves it false without
		// an exception.
		result.setSuccessful(false);

		// Only Integer is accepted; the port number is passed on without a range check here.
		if (value instanceof Integer)
		{
			Integer thePort = (Integer) value;

			// The setter's outcome is not checked, so any Integer reports success.
			thePowerSourceComponent.setNMCPort(thePort);
			
			result.setSuccessful(true);
		}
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
		return null;
	}

	/**
	 * Gets an object that can be used to format an object from the getValue method to a string.
	 * 
	 * @return the formatter
	 */
	public IFormatter getFormatter()
	{
		// The value is an Integer port, so it is formatted as an integer.
		return new IntegerFormatter();
	}

}
