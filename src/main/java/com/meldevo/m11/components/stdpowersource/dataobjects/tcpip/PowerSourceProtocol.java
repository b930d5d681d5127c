/*
 * Adapts the NMC protocol string held by the power source component to the data-object interface.
 * getValue returns the component's protocol, raising CommunicationException when it is null.
 * setValue accepts only strings and passes them to the component. It marks the result failed and
 * throws when the component refuses or the type is wrong.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PowerSourceProtocol implements IDataObject
{
	// Log4j2 logger
	private static final Logger logger = LogManager.getLogger(PowerSourceProtocol.class);

	private PowerSourceComponent thePowerSourceComponent;

	public PowerSourceProtocol(PowerSourceComponent thePowerSC)
	{
		thePowerSourceComponent = thePowerSC;
	}

	public Object getValue() throws CommunicationException
	{
		String theProtocol = thePowerSourceComponent.getNMCProtocol();

		// Null from the component is reported as a communication failure, not returned.
		if (theProtocol == null)
		{
			logger.warn("Error obtaining PS Protocol");

			throw new CommunicationException();
		}

		return (theProtocol);
	}

	public void setValue(Object theValue, SetResult theResult) throws InvalidValueException, CommunicationException
	{
		// Non-String values, including null, are rejected before the component is consulted.
		if (theValue instanceof String)
		{
			String theProtocol = (String)theValue;

			// Whether the protocol text is valid is left to the component; this class does not
			// check it.
			if (thePowerSourceComponent.setNMCProtocol(theProtocol))
			{
				theResult.setSuccessful(true);
			}
			else
			{
				logger.warn("Error setting PS Protocol");

				theResult.setSuccessful(false);
				throw new InvalidValueException();
			}
		}
		else
		{
			logger.warn("Invalid Protocol object specified");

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
		// A new formatter instance is returned on each call.
		return (new IpAddressFormatter());
	}
}
