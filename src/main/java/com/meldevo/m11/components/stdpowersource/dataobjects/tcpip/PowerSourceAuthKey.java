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

/**
 * A data access interface to the PS authorization key.
 * 
 */

public class PowerSourceAuthKey implements IDataObject
{
	/**
	 * Logger shared by all instances of this data object.
	 */
	static private final Logger logger = LogManager.getLogger(PowerSourceAuthKey.class);

	private PowerSourceComponent thePowerSourceComponent;

	public PowerSourceAuthKey(PowerSourceComponent thePowerSourceComponent)
	{
		this.thePowerSourceComponent = thePowerSourceComponent;
	}

	/**
	 * Gets an object for the specified data identifier.
	 * 
	 * @return the PS authorization key
	 */
	public Object getValue() throws CommunicationException
	{
		Object theValue = null;

		// The key is read through the component's password getter.
		String thePowerSourceAuthKey = thePowerSourceComponent.getPassword();

		// Null is taken as a read failure, so this getter never returns null.
		if (thePowerSourceAuthKey == null)
		{
			// The key value itself is never written to the log.
			logger.info("Error obtaining PS authorization key");

			throw new CommunicationException();
		}
		else
		{
			theValue = thePowerSourceAuthKey;
		}

		return theValue;
	}

	/**
	 * Sets the specified value (must be a String )
	 */
	public void setValue(Object value, SetResult result) throws InvalidValueException, CommunicationException
	{
		// Only a String is accepted; null fails this check and is rejected.
		if (value instanceof String)
		{
			String psAuthKey = (String) value;

			// The component decides whether the key is acceptable; a false return is reported as
			// an invalid value.
			if (
				!thePowerSourceComponent.setPassword(psAuthKey)
				)
			{
				logger.info("Error setting PS authorization key");
				
				// The result is marked failed before throwing so callers that read only the result
				// still see the failure.
				result.setSuccessful(false);

				throw new InvalidValueException();
			}
			else
			{
				result.setSuccessful(true);
			}
		}
		else
		{
			logger.warn("Invalid Object specified");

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
		// No allowed values are offered; any string may be attempted.
		return null;
	}

	/**
	 * Gets an object that can be used to format an object from the getValue method to a string.
	 * 
	 * @return the formatter
	 */
	public IFormatter getFormatter()
	{
		return new StringFormatter();
	}
}
