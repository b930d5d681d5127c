/*
 * Reads item "43" from the shared DataStore as a Float and exposes it as a read-only IDataObject
 * formatted by TemperatureFormatter. Each call first runs isCommEstablished, which requires item
 * "UC" to equal the string "1". getValue parses "43" once that check passes, and getAvailability
 * reports whether "43" has a value. setValue always refuses.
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
import com.meldevo.m11.components.StdPowerSource.Formatters.TemperatureFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

public class InternalTemperature implements IDataObject
{


//**********************************************************************************************
//*** Data Members
//**********************************************************************************************

	private DataStore theDataStore = null;



//**********************************************************************************************
//*** Member Functions
//**********************************************************************************************

	public InternalTemperature(DataStore theDataStore)
	{
		this.theDataStore = theDataStore;
	}


	public Object getValue()
		throws CommunicationException
	{
		// Stays null only on paths that throw, so a normal return always carries a Float.
		Object value = null;
		
		if(theDataStore != null && isCommEstablished())
		{
			// Any exception in this block reaches the caller as CommunicationException(3),
			// including the null-read and parse failures thrown as code 1 inside.
			try
			{
				String str = theDataStore.readValue("43");

				if(str == null){
					throw new CommunicationException(1);
				}

				try
				{
					// For example "24.5" gives the Float 24.5, while "--" throws
					// NumberFormatException; the code 1 thrown for it is then caught by the outer
					// handler and rethrown as code 3.
					value = Float.valueOf(str);
				}
				catch(NumberFormatException e)
				{
					DEBUG.Log("StdPowerSource", e.toString());
					throw new CommunicationException(1);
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
			// A null store, or "UC" not equal to "1", fails here with code 1 and "43" is never
			// read.
			throw new CommunicationException(1);
		}

		return value;
	}

	public void setValue(Object value, SetResult result)
		throws InvalidValueException, CommunicationException
	{
		// The result is marked failed before throwing, so the value cannot be written through this
		// object.
		result.setSuccessful(false);
		throw new InvalidValueException(3);
	}

	public IAvailability getAvailability()
	{
		Availability avail= null;

		// Never throws: a null store, a failed check, a null "43" or any exception all give
		// Availability(false).
		if(theDataStore != null && isCommEstablished())
		{
			try
			{
				if(theDataStore.readValue("43") != null)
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
		return new TemperatureFormatter();
	}

	protected boolean isCommEstablished()
	{
		boolean status = false;

		try
		{
			// Exact string comparison: "1" passes, while "01", null or either store exception mean
			// no communication.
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
