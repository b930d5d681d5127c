/*
 * Reads item "38" from the shared DataStore as hexadecimal text and reports one bit of it as a
 * read-only warning indicator. Each call first runs isCommEstablished, which requires item "UC" to
 * be the string "1". getValue parses "38" in base 16 and tests bit 7 with BitField, returning
 * Integer 2 or 1. getAvailability reports whether "38" holds a value. setValue always refuses, and
 * no formatter is provided.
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

public class InternalTempWarningIndicator implements IDataObject
{


//**********************************************************************************************
//*** Data Members
//**********************************************************************************************

	private DataStore theDataStore = null;



//**********************************************************************************************
//*** Member Functions
//**********************************************************************************************

	public InternalTempWarningIndicator(DataStore theDataStore)
	{
		this.theDataStore = theDataStore;
	}


	public Object getValue()
		throws CommunicationException
	{
		// Stays null only on paths that throw, so a normal return is always Integer 1 or 2.
		Object value = null;
		
		if(theDataStore != null && isCommEstablished())
		{
			// Any exception in this block, including the null-read exception thrown inside and a
			// NumberFormatException from bad hex, reaches the caller as CommunicationException(3).
			try
			{
				String str = theDataStore.readValue("38");

				if(str == null)
				{
					throw new CommunicationException(1);
				}

				// The item is parsed in base 16 before the bit test, so "80" becomes 128 and "7F"
				// becomes 127; a string like "G1" throws and ends as code 3.
				if(BitField.isBitSet(Integer.parseInt(str, 16), 7L))
				{
					value = new Integer(2); // High temp warning
				}
				else
				{
					value = new Integer(1); // No high temp warning
				}
			}
			catch(Exception e)
			{
				DEBUG.Log("StdPowerSource", e.toString());
				throw new CommunicationException(3);
			}
		}
		else
		{
			// A null store, or "UC" not equal to "1", ends here with code 1 without reading "38".
			throw new CommunicationException(1);
		}

		return value;
	}

	public void setValue(Object value, SetResult result)
		throws InvalidValueException, CommunicationException
	{
		// The result is set to failed before the exception, so a caller catching it still sees the
		// refusal.
		result.setSuccessful(false);
		throw new InvalidValueException(3);
	}

	public IAvailability getAvailability()
	{
		Availability avail= null;

		// Never throws: a null store, a failed check, a null "38" or any exception all give
		// Availability(false).
		if(theDataStore != null && isCommEstablished())
		{
			try
			{
				if(theDataStore.readValue("38") != null)
					avail = new Availability(true);
				else
					avail = new Availability(false);
			}
			catch(Exception e)
			{
				avail = new Availability(false);
			}
		}
		else
			avail = new Availability(false);

		return avail;
	}

	public IAllowedValues getAllowedValues()
	{
		return null;
	}

	public IFormatter getFormatter()
	{
		// No formatter object is supplied for this value.
		return null;
	}

	protected boolean isCommEstablished()
	{
		boolean status = false;

		try
		{
			// Exact string comparison, so only "1" counts; "01", null or either store exception
			// give false.
			String commStatus  = theDataStore.readValue("UC");

			if(commStatus!=null)
			{
				if(commStatus.equalsIgnoreCase("1"))
				{
					status=true;
				}
			}
		}
		catch (CommunicationException cex)
		{
			status = false;
		}
		catch (InvalidDataIdentifierException idex)
		{
			status = false;
		}
		return status;
	}

}
