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
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;

import java.net.InetAddress;
import java.util.Vector;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A data access interface to the PS ip address.
 * 
 */

public class PowerSourceIpAddress implements IDataObject
{
	/**
	 * Logger shared by all instances of this data object.
	 */
	static private final Logger logger = LogManager.getLogger(PowerSourceIpAddress.class);

	private PowerSourceComponent thePowerSourceComponent;

	/**
	 * The service manager gives access to the configuration manager when a list of addresses is
	 * set.
	 */
	private ServiceManager services;

	public PowerSourceIpAddress(PowerSourceComponent thePowerSourceComponent, @NonNull ServiceManager sm)
	{
		this.thePowerSourceComponent = thePowerSourceComponent;
		this.services = sm;
	}

	/**
	 * Gets an object for the specified data identifier.
	 * 
	 * @return the PS ip address, or null if it could not be obtained
	 */
	public Object getValue() throws CommunicationException
	{
		Object theValue = null;

		// Unlike the other data objects, a null address is logged but returned as null rather than
		// thrown.
		InetAddress thePowerSourceIPAddress = this.thePowerSourceComponent.getNMCAddress();

		if (thePowerSourceIPAddress == null)
		{
			logger.warn("Error obtaining PS host address");
		}

		theValue = thePowerSourceIPAddress;

		return theValue;
	}

	/**
	 * Sets the specified value (must be an InetAddress or a Vector of InetAddress)
	 */
	public void setValue(Object value, SetResult result) throws InvalidValueException, CommunicationException
	{

		logger.debug("> setValue");

		// A single address goes to the component; a Vector is written straight into configuration.
		if (value instanceof InetAddress)
		{
			InetAddress psIpAddress = (InetAddress) value;

			// The component decides whether the address is acceptable; a false return is reported
			// as an invalid value.
			if (this.thePowerSourceComponent.setNMCAddress(psIpAddress))
			{
				logger.debug("success");

				result.setSuccessful(true);
			}
			else
			{
				logger.warn("Error setting PS host address");

				result.setSuccessful(false);

				throw new InvalidValueException();
			}
		}
		else if (value instanceof Vector)
		{
			// A Vector replaces the configured NMC address list index by index.
			logger.debug("Got an IPaddress vector.  Mode change coming.");

			Vector v = (Vector) value;

			ConfigurationManager configurationManager = services.getConfigurationManager();

			// Every element must be an InetAddress or the cast fails; index i sets address key i
			// and clears outlet group key i, so each slot gets a new address and no group.
			for (int i = 0; i < v.size(); i++)
			{
				configurationManager.setProperty("NetworkManagementCard", ConfigurationKeys.getNMCAddressKey(i), ((InetAddress) v.get(i)).getHostAddress());
				configurationManager.clearProperty("NetworkManagementCard", ConfigurationKeys.getOutletGroupKey(i));
			}

			// The Vector path reports success without contacting the component.
			result.setSuccessful(true);
		}
		else
		{
			// Any other type, including a String address or null, is rejected.
			logger.warn("Invalid IP address specified");

			result.setSuccessful(false);

			throw new InvalidValueException();
		}

		logger.debug("< setValue");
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
		return new IpAddressFormatter();
	}
}
