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
 * A data access interface to the PS authorization username.
 * 
 */

public class PowerSourceAuthUsername implements IDataObject
{
	/**
	 * Logger shared by all instances of this data object.
	 */
	static private final Logger logger = LogManager.getLogger(PowerSourceAuthUsername.class);

	private PowerSourceComponent thePowerSourceComponent;

	public PowerSourceAuthUsername(PowerSourceComponent thePowerSourceComponent)
	{
		this.thePowerSourceComponent = thePowerSourceComponent;
	}

	/**
	 * Gets an object for the specified data identifier.
	 * 
	 * @return the PS username
	 */
	public Object getValue() throws CommunicationException
	{
		Object theValue = null;

		// Null is treated as a read failure, not as an unset username.
		String thePowerSourceAuthUserName = thePowerSourceComponent.getUsername();

		if (thePowerSourceAuthUserName == null)
		{
			logger.warn("Error obtaining PS username");

			// Callers can rely on getValue never returning null.
			throw new CommunicationException();
		}
		else
		{
			theValue = thePowerSourceAuthUserName;
		}

		return theValue;
	}

	/**
	 * Sets the specified value (must be an String )
	 */
	public void setValue(Object value, SetResult result) throws InvalidValueException, CommunicationException
	{
		// Only a String is accepted; null fails this check and is rejected.
		if (value instanceof String)
		{
			String psAuthUsername = (String) value;

			// The component decides whether the username is acceptable; a false return is reported
			// as an invalid value.
			if (!thePowerSourceComponent.setUsername(psAuthUsername))
			{
				logger.warn("Error setting PS username");
				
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
