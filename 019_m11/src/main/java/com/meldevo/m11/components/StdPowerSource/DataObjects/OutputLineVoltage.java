/*
 * Reads the output line voltage from the "4F" reply of a shared DataStore and returns it as a
 * Float; the value cannot be written. Reads are gated on the store being present and on the "UC"
 * flag from isCommEstablished. getAvailability uses the same "4F" read but does not parse it, so a
 * reply that reads non-null counts as available even when getValue would fail on it.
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
import com.meldevo.m11.components.StdPowerSource.Formatters.FloatFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

public class OutputLineVoltage implements IDataObject {
	/**
	 * Decimal places passed to the FloatFormatter from getFormatter.
	 */
	private static final int kNumberOfDecimalDigits = 2;
	/**
	 * Shared store; may be null, which getValue and getAvailability check before any read.
	 */
	private DataStore theDataStore;

	public OutputLineVoltage(DataStore dataStore) {
		this.theDataStore = dataStore;
	}

	/*
	 * Command : "4F" Output Format: a decimal voltage value.
	 */
	public Object getValue() throws CommunicationException {
		Object value = null;

		// Order matters: isCommEstablished dereferences the store unchecked, so the null test must
		// short-circuit first.
		if (this.theDataStore == null || !isCommEstablished()) {
			throw new CommunicationException(1);
		}
		try {
			String value_str = this.theDataStore.readValue("4F");
			if (value_str == null) {
				throw new CommunicationException(1);
			}
			try {
				// Example: "230.4" becomes Float 230.4; text such as "N/A" throws
				// NumberFormatException and is logged.
				value = new Float(value_str);
			} catch (NumberFormatException nfe) {
				DEBUG.Log("StdPowerSource", nfe.toString());
				throw new CommunicationException(1);
			}
		} catch (Exception e) {
			// Catches everything in the try, including the code 1 exceptions above, and rethrows
			// it as CommunicationException(3).
			DEBUG.Log("StdPowerSource", e.toString());
			throw new CommunicationException(3);
		}

		return value;
	}

	public void setValue(Object _value, SetResult result)
			throws InvalidValueException, CommunicationException {
		result.setSuccessful(false);
		// Every write is refused: the result is flagged unsuccessful and a no-argument
		// InvalidValueException follows.
		throw new InvalidValueException();
	}


    public IAvailability getAvailability()
    {
		Object	value = null;
		IAvailability availability;
		
		if (theDataStore == null || !isCommEstablished())
		{
			availability = new Availability(false);
		}
		else
		{
			try
			{
				// Any exception from this read counts as not available rather than propagating.
				String	value_str = theDataStore.readValue("4F");
				
				if (value_str != null)
					availability = new Availability(true);
				else
					availability = new Availability(false);
			}
			catch (Exception e)
			{
				availability = new Availability(false);
			}
		}
		
		return availability;
    }


    public IAllowedValues getAllowedValues()
    {
		return null;	// Not supported
    }


    public IFormatter getFormatter()
    {
		return new FloatFormatter(kNumberOfDecimalDigits);
    }


    protected boolean isCommEstablished()
    {
		boolean returnValue = false;
		
		try
		{
			// Established only for a "UC" reply of "1" in any case; a null reply, other text, or
			// the two caught exceptions yield false.
			String	value_str = theDataStore.readValue("UC");
			
			if (value_str != null && value_str.equalsIgnoreCase("1"))
				returnValue = true;
        }
        catch (CommunicationException e)
		{
			returnValue = false;
        }
        catch (InvalidDataIdentifierException e)
		{
			returnValue = false;
        }
		
		return returnValue;
    }
}
