/*
 * Reports the UPS input line voltage as a read-only Float taken from the data store entry "4C".
 * getValue and getAvailability each read that entry again on every call when a data store exists
 * and the link is up, so they share no state. getValue turns failures into CommunicationException
 * codes, while getAvailability turns them into UNAVAILABLE. Writes are refused, and display goes
 * through a two-decimal float formatter.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.input;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.dataobjects.AbstractDataObject;
import com.meldevo.m11.components.stdpowersource.DataStore;
import com.meldevo.m11.components.stdpowersource.formatters.FloatFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Input Line Voltage to the UPS
 *
 */
public class InputLineVoltage extends AbstractDataObject 
{
	private static final Logger logger = LogManager.getLogger(InputLineVoltage.class);
	
	/**
	 * Decimal places handed to the FloatFormatter built in getFormatter.
	 */
	private static final int kNumberOfDecimalDigits = 2;
	
	/**
	 * Constructor
	 * @param aDataStore UPSDataStore used to gather data for this data object.
	 */
	public InputLineVoltage(DataStore aDataStore)
	{
		super(aDataStore);
	}
	
	@Override
	public Object getValue() throws CommunicationException 
	{
		String input_voltage = null;
		Object result = null;
		
		// Without a data store or an established link no read is tried, and code 1 is thrown.
		if ((getDataStore() != null) && isCommEstablished())
		{
			// Every exception raised inside this try is caught by the handler below and rethrown
			// as code 3. That includes the code-1 CommunicationExceptions thrown for a null
			// reading or unparsable text.
			try
			{
				input_voltage = getDataStore().readValue("4C");
				if (input_voltage == null)
				{
					throw new CommunicationException(1);
				}
				else
				{
					try
					{
						// The reading is parsed as decimal text, so "230.5" yields 230.5f. Text
						// such as "n/a" throws NumberFormatException.
						result = Float.valueOf(input_voltage);
					}
					catch (NumberFormatException e)
					{
						logger.warn(e);
						throw new CommunicationException(1);
					}
				}
			}
			catch (Exception e)
			{
				logger.warn(e);
				throw new CommunicationException(3);
			}
		}
		else
		{
			throw new CommunicationException(1);	// Comm Link is broken
		}
		
		return result;
	}

	@Override
	public void setValue(Object aValue, SetResult aResult) throws InvalidValueException, CommunicationException 
	{
		// The result is marked unsuccessful before the throw, so a caller that inspects aResult
		// after catching the exception sees the failure.
		aResult.setSuccessful(false);
		throw new InvalidValueException(3);	// Read only value
	}

	@Override
	public IAvailability getAvailability() 
	{
		IAvailability result = null;
		String input_voltage = null;
		
		if ((getDataStore() != null) && isCommEstablished())
		{
			try 
			{
				// Availability only asks whether "4C" returns text and does not check that the
				// text parses. A non-numeric reading is therefore AVAILABLE here yet fails in
				// getValue.
				input_voltage = getDataStore().readValue("4C");
				if (input_voltage != null)
					result = Availability.AVAILABLE;
				else
					result = Availability.UNAVAILABLE;
			} 
			catch (Exception e) 
			{
				result = Availability.UNAVAILABLE;
			}
		}
		else
		{
			result = Availability.UNAVAILABLE;
		}
		return result;
	}

	@Override
	public IAllowedValues getAllowedValues() 
	{
		return null;
	}

	@Override
	public IFormatter getFormatter() 
	{
		// A new formatter is built on each call.
		return new FloatFormatter(kNumberOfDecimalDigits);
	}
}
