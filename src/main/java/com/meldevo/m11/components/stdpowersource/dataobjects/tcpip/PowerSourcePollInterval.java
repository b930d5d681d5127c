/*
 * Adapts the power source component's poll interval to the data-object interface as an integer
 * value. Reads and writes pass through to the component. A null reading becomes a
 * CommunicationException, while a refused or wrongly typed write marks the SetResult failed and
 * throws InvalidValueException.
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
import com.meldevo.m11.components.stdpowersource.formatters.IntegerFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PowerSourcePollInterval implements IDataObject
{
	// Log4j2 logger
	private static final Logger logger = LogManager.getLogger(PowerSourcePollInterval.class);

	private PowerSourceComponent thePowerSourceComponent;

	public PowerSourcePollInterval(PowerSourceComponent thePowerSC)
	{
		thePowerSourceComponent = thePowerSC;
	}

	public Object getValue() throws CommunicationException
	{
		Integer thePollInterval = thePowerSourceComponent.getPollInterval();

		// A null interval from the component is treated as a communication failure rather than
		// returned.
		if (thePollInterval == null)
		{
			logger.warn("Error obtaining PS poll interval");

			throw new CommunicationException();
		}

		return (thePollInterval);
	}

	public void setValue(Object theValue, SetResult theResult) throws InvalidValueException, CommunicationException
	{
		// Any Number is accepted and narrowed with intValue, so 2.9 becomes 2 and a Long outside
		// int range wraps. Null and non-numeric values fail.
		if (theValue instanceof Number)
		{
			Integer thePollInterval = ((Number)theValue).intValue();

			// Whether the interval is accepted is decided entirely by the component's boolean
			// return.
			if (thePowerSourceComponent.setPollInterval(thePollInterval))
			{
				theResult.setSuccessful(true);
			}
			else
			{
				logger.warn("Error setting PS poll interval");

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
		// A new IntegerFormatter is returned on each call.
		return (new IntegerFormatter());
	}
}
