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
 * A data access interface to the PowerSourceComponent's ESXI Configuration Mode.
 * 
 */

public class ESXIConfigurationMode implements IDataObject
{
	/**
	 * Logger shared by all instances; failures here are logged at info level rather than warn.
	 */
	static private final Logger logger = LogManager.getLogger(ESXIConfigurationMode.class);

	/**
	 * Every read and write goes straight through to this component; this object keeps no copy of
	 * the mode.
	 */
	private PowerSourceComponent thePowerSourceComponent;

	public ESXIConfigurationMode(PowerSourceComponent thePowerSourceComponent)
	{
		this.thePowerSourceComponent = thePowerSourceComponent;
	}

	/**
	 * Gets an object for the specified data identifier.
	 * 
	 * @return the ESXi configuration mode
	 */
	public Object getValue() throws CommunicationException
	{
		Object theValue = null;

		// A null mode is taken to mean the power source could not be read, not that no mode is
		// configured.
		Integer theESXIConfigurationMode = thePowerSourceComponent.getESXiConfigurationMode();

		// A missing value becomes a CommunicationException, so callers never receive null from
		// this getter.
		if (theESXIConfigurationMode == null)
		{
			logger.info("Error obtaining ESXi Configuration Mode");

			throw new CommunicationException();
		}
		else
		{
			theValue = theESXIConfigurationMode;
		}

		return theValue;
	}

	/**
	 * Sets the specified value (must be an Integer )
	 */
	public void setValue(Object value, SetResult result) throws InvalidValueException, CommunicationException
	{
		// Only Integer is accepted; a Long or String holding the same number is rejected.
		if (value instanceof Integer)
		{
			Integer theValue = (Integer) value;

			// The component decides which modes are valid; a false return is reported as an
			// invalid value.
			if (
				!thePowerSourceComponent.setESXiConfigurationMode(theValue)
				)
			{
				logger.info("Error setting ESXi Configuration Mode");
				
				// The result is marked failed before throwing so callers that read the result
				// rather than the exception still see the failure.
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
		// No list of allowed values is offered, so the caller cannot check the mode before setting
		// it.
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
