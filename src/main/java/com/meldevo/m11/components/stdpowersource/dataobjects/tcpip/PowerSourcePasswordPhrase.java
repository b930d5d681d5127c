/*
 * Adapts the power source component's authentication phrase to the data-object interface as a
 * string value. getValue and setValue pass straight through to the component's getter and setter.
 * A null read or a refused write is turned into an exception, and each failure is logged as a
 * warning.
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
import com.meldevo.m11.components.stdpowersource.formatters.StringFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PowerSourcePasswordPhrase implements IDataObject
{
	// Log4j2 logger
	private static final Logger logger = LogManager.getLogger(PowerSourcePasswordPhrase.class);

	private PowerSourceComponent thePowerSourceComponent;

	public PowerSourcePasswordPhrase(PowerSourceComponent thePowerSC)
	{
		thePowerSourceComponent = thePowerSC;
	}

	public Object getValue() throws CommunicationException
	{
		String thePhrase = thePowerSourceComponent.getAuthenticationPhrase();

		// A null phrase is reported as a communication failure instead of being returned to the
		// caller.
		if (thePhrase == null)
		{
			logger.warn("Error obtaining PS password phrase");

			throw new CommunicationException();
		}

		return (thePhrase);
	}

	public void setValue(Object theValue, SetResult theResult) throws InvalidValueException, CommunicationException
	{
		// Only String values are accepted; any other type, including null, marks the result failed
		// and throws.
		if (theValue instanceof String)
		{
			String thePhrase = (String)theValue;

			// The component's boolean return decides success. On false the result is marked failed
			// and InvalidValueException is also thrown, so callers see the failure both ways.
			if (thePowerSourceComponent.setAuthenticationPhrase(thePhrase))
			{
				theResult.setSuccessful(true);
			}
			else
			{
				logger.warn("Error setting PS password phrase");

				theResult.setSuccessful(false);
				throw new InvalidValueException();
			}
		}
		else
		{
			logger.warn("Invalid Object specified");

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
		// A new StringFormatter is created on each call.
		return (new StringFormatter());
	}
}
