/*
 * Reads and writes the power source's unicast address. getValue returns the component's stored
 * address string and raises CommunicationException when it is null. setValue accepts only an
 * Inet6Address and rebuilds it from its textual form. It then passes both the text and the rebuilt
 * address object to the component.
 */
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
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UnicastAddress implements IDataObject
{
	// Log4j2 logger
	private static final Logger logger = LogManager.getLogger(UnicastAddress.class);

	private PowerSourceComponent thePowerSourceComponent;

	public UnicastAddress(PowerSourceComponent thePSC)
	{
		thePowerSourceComponent = thePSC;
	}

	public Object getValue() throws CommunicationException
	{
		String theUnicastAddress = thePowerSourceComponent.getUnicastAddress();

		// A missing address is reported as a communication failure instead of returning null.
		if (theUnicastAddress == null)
		{
			logger.warn("Error obtaining MulticastAddress");

			throw new CommunicationException();
		}

		return (theUnicastAddress);
	}

	public void setValue(Object theValue, SetResult theResult) throws InvalidValueException, CommunicationException
	{
		// Only IPv6 addresses are accepted; an IPv4 InetAddress or any other type marks the result
		// failed and throws.
		if (theValue instanceof Inet6Address)
		{
			Inet6Address theInetUnicastAddress = (Inet6Address) theValue;

			Inet6Address theNewAddress = null;
			try
			{
				// For a numeric address literal, getByName parses the text without a DNS lookup.
				// If it throws, the exception is logged and theNewAddress stays null.
				theNewAddress = (Inet6Address) InetAddress.getByName(theInetUnicastAddress.getHostAddress());
			}
			catch (UnknownHostException theException)
			{
				logger.error(theException);
			}

			if (theNewAddress != null)
			{
				// The component gets the string form first and then the address object, both taken
				// from the same rebuilt address.
				thePowerSourceComponent.setUnicastAddress(theNewAddress.getHostAddress());
                thePowerSourceComponent.setLocalHostAddress(theNewAddress);

				theResult.setSuccessful(true);
			}
			else
			{
				// A failed rebuild marks the result failed but does not throw, unlike a value of
				// the wrong type.
				theResult.setSuccessful(false);
			}
		}
		else
		{
			theResult.setSuccessful(false);
			throw new InvalidValueException();
		}
	}

	public IAvailability getAvailability()
	{
		return (Availability.AVAILABLE);
	}

	public IAllowedValues getAllowedValues()
	{
		return (null);
	}

	public IFormatter getFormatter()
	{
		return (new IpAddressFormatter());
	}
}
