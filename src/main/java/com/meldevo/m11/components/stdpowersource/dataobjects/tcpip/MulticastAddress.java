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

import java.net.Inet6Address;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A data access interface to the MulticastAddress.
 * 
 */

public class MulticastAddress implements IDataObject
{
	/**
	 * Logger shared by all instances of this data object.
	 */
	static private final Logger logger = LogManager.getLogger(MulticastAddress.class);

	private PowerSourceComponent thePowerSourceComponent;

	public MulticastAddress(PowerSourceComponent thePowerSourceComponent)
	{
		this.thePowerSourceComponent = thePowerSourceComponent;
	}

	/**
	 * Gets an object for the specified data identifier.
	 * 
	 * @return the multicast address
	 */
	public Object getValue() throws CommunicationException
	{
		Object theValue = null;

		// The address is stored as a string, not an InetAddress, yet is still formatted by the IP
		// address formatter.
		String theMulticastAddress = thePowerSourceComponent.getMulticastAddress();

		// Null is taken as a read failure, so this getter never returns null.
		if (theMulticastAddress == null)
		{
			logger.warn("Error obtaining MulticastAddress");

			throw new CommunicationException();
		}
		else
		{
			theValue = theMulticastAddress;
		}

		return theValue;
	}

	/**
	 * Sets the specified value (must be an Inet6Address)
	 */
	public void setValue(Object value, SetResult result) throws InvalidValueException, CommunicationException
	{
		// Only IPv6 addresses are accepted; an IPv4 address fails this check and is rejected.
		if (value instanceof Inet6Address)
		{
			Inet6Address multicastAddress = (Inet6Address) value;

			// The address is stored in its textual host form, the same form getValue returns.
			thePowerSourceComponent.setMulticastAddress(multicastAddress.getHostAddress());

			result.setSuccessful(true);
		}
		else
		{
			// This rejection path does not log, unlike the other data objects.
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
		// The formatter receives the stored string, not an InetAddress.
		return new IpAddressFormatter();
	}
}
