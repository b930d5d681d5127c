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
import com.meldevo.m11.components.stdpowersource.formatters.IpAddressFormatter;

import java.net.InetAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A data access interface to the PS LocalHostAddress.
 * 
 */

public class LocalHostAddress implements IDataObject
{
	/**
	 * Logger shared by all instances of this data object.
	 */
	static private final Logger logger = LogManager.getLogger(LocalHostAddress.class);

	private PowerSourceComponent thePowerSourceComponent;

	public LocalHostAddress(PowerSourceComponent thePowerSourceComponent)
	{
		this.thePowerSourceComponent = thePowerSourceComponent;
	}

	/**
	 * Gets an object for the specified data identifier.
	 * 
	 * @return the local host address
	 */
	public Object getValue() throws CommunicationException
	{
		Object theValue = null;

		// Null here is treated as a read failure and turned into a CommunicationException.
		InetAddress theLocalhostAddress = thePowerSourceComponent.getLocalhostAddress();

		if (theLocalhostAddress == null)
		{
			logger.warn("Error obtaining PS host address");

			// Callers can rely on getValue never returning null.
			throw new CommunicationException();
		}
		else
		{
			theValue = theLocalhostAddress;
		}

		return theValue;
	}

	/**
	 * Sets the specified value (must be an InetAddress)
	 */
	public void setValue(Object value, SetResult result) throws InvalidValueException, CommunicationException
	{
		// Any InetAddress subtype is accepted, IPv4 or IPv6; null fails this check and is
		// rejected.
		if (value instanceof InetAddress)
		{
			InetAddress localHostAddress = (InetAddress) value;

			// The setter's outcome is not checked, so any accepted address reports success.
			thePowerSourceComponent.setLocalHostAddress(localHostAddress);

			result.setSuccessful(true);
		}
		else
		{
			// Non-address values, including strings holding an address, are rejected here.
			logger.warn("Invalid IP address specified");

			result.setSuccessful(false);

			throw new InvalidValueException();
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
		// The value is an InetAddress, so it is formatted as an IP address.
		return new IpAddressFormatter();
	}
}
