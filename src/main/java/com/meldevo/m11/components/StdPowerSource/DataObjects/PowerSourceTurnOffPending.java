/*
 * Reports whether a power source turn-off is pending, as a Boolean derived from DataStore record
 * "SD". The "UC" connection check gates both the value read and the availability probe. The value
 * cannot be written, and no formatter is provided.
 */
package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

public class PowerSourceTurnOffPending implements IDataObject
{
	private DataStore theDataStore;

	public PowerSourceTurnOffPending(DataStore ds)
	{
		theDataStore = ds;
	}

	public Object getValue() throws CommunicationException
	{
		Object theValue = null;
		// isCommEstablished reads from theDataStore directly, so the null check must come first.
		// Failing either condition throws code 1.
		if (theDataStore != null && isCommEstablished())
		{
			try
			{
				String value = theDataStore.readValue("SD");
				if (value == null)
				{
					throw new CommunicationException(1);
				}
				// Parsed as hex, only the number 1 means pending: "1" and "01" give true, while
				// "0" and "10" (16) give false.
				if (Integer.parseInt(value, 16) == 1)
					theValue = new Boolean(true);
				else
					theValue = new Boolean(false);
			}
			catch (Exception e)
			{
				DEBUG.Log("StdPowerSource", "[PowerSourceTurnOffPending.getValue] " + e.toString());
				throw new CommunicationException(3);
			}
		}
		else {
			throw new CommunicationException(1);
		}
		return theValue;
	}

	/**
	 * Always marks the result unsuccessful and throws code 3.
	 */
	public void setValue(Object value, SetResult processResult) throws InvalidValueException, CommunicationException
	{
		processResult.setSuccessful(false);
		throw new InvalidValueException(3);
	}

	public IAvailability getAvailability()
	{
		IAvailability availability = null;
		String value = null;
		if (theDataStore != null && isCommEstablished())
		{
			try
			{
				// A non-null "SD" string is enough for Availability(true). Exceptions are
				// swallowed into false.
				value = theDataStore.readValue("SD");
				if (value != null)
					availability = new Availability(true);
				else
					availability = new Availability(false);
			}
			catch (Exception e)
			{
				availability = new Availability(false);
			}
		}
		else
		{
			availability = new Availability(false);
		}
		return availability;
	}

	public IAllowedValues getAllowedValues()
	{
		return null;
	}

	public IFormatter getFormatter()
	{
		return null;
	}

	/**
	 * Connected only when "UC" reads "1". Both checked read exceptions are treated as not
	 * connected.
	 */
	protected boolean isCommEstablished()
	{
		boolean commEstablished = false;
		try
		{
			String comm_state = theDataStore.readValue("UC");
			if (comm_state != null && comm_state.equalsIgnoreCase("1"))
				commEstablished = true;
		}
		catch (CommunicationException ce)
		{
			commEstablished = false;
		}
		catch (InvalidDataIdentifierException idie)
		{
			commEstablished = false;
		}
		return commEstablished;
	}

}
