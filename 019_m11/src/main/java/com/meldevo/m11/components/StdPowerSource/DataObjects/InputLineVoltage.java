/*
 * Reads item "4C" from the shared DataStore as a Float and exposes it as a read-only IDataObject.
 * Each call first runs isCommEstablished, which checks only that item "UC" is the string "1".
 * getValue parses "4C" after that check, and getAvailability reports whether "4C" currently holds
 * a value. getFormatter pairs the value with a FloatFormatter set to two decimal digits. setValue
 * always refuses.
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

public class InputLineVoltage implements IDataObject
{


//**********************************************************************************************
//*** Private Constants
//**********************************************************************************************

	private static final int kNumberOfDecimalDigits = 2;



//**********************************************************************************************
//*** Data Members
//**********************************************************************************************

	private DataStore theDataStore = null;



//**********************************************************************************************
//*** Member Functions
//**********************************************************************************************

	public InputLineVoltage(DataStore theDataStore)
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
			// Every exception here, including the null-read and parse failures thrown as code 1
			// inside, is caught below and reaches the caller as CommunicationException(3).
			try
			{
				String str = theDataStore.readValue("4C");

				if(str == null){
					throw new CommunicationException(1);
				}

				try
				{
					// For example "230.5" gives the Float 230.5, while "n/a" throws
					// NumberFormatException and takes the handler below.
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
			// A null store, or "UC" not equal to "1", fails here with code 1 before "4C" is read.
			throw new CommunicationException(1);
		}

		return value;
	}

	public void setValue(Object value, SetResult result)
		throws InvalidValueException, CommunicationException
	{
		// The result is marked failed before throwing, so nothing can be written through this
		// object.
		result.setSuccessful(false);
		throw new InvalidValueException(3);
	}

	public IAvailability getAvailability()
	{
		Availability avail= null;

		// Never throws: a null store, a failed check, a null "4C" or any exception give
		// Availability(false).
		if(theDataStore != null && isCommEstablished())
		{
			try
			{
				if(theDataStore.readValue("4C") != null)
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
		return new FloatFormatter(kNumberOfDecimalDigits);
	}

	protected boolean isCommEstablished()
	{
		boolean status = false;

		try
		{
			// Unlike the integer check used elsewhere, this is a string comparison, so "1" passes
			// but "01" or " 1" do not; a null item or either store exception also means no
			// communication.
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
