/*
 * Reads item "71" from the shared DataStore as an Integer and exposes it as a read-only
 * IDataObject formatted by IntegerFormatter. Access is gated by isCommEstablished, which requires
 * item "UC" to equal the string "1", and getValue runs that check twice: before the try and again
 * inside it. Unlike the sibling data objects, a CommunicationException raised inside getValue
 * keeps code 1 instead of becoming code 3. getAvailability reports whether "71" has a value.
 * setValue always refuses.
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
import com.meldevo.m11.components.StdPowerSource.Formatters.IntegerFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

public class LowBatteryRuntime implements IDataObject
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

	public LowBatteryRuntime(DataStore theDataStore)
	{
		this.theDataStore = theDataStore;
	}


	public Object getValue()
			throws CommunicationException
	{
		Object value = null;

		// A null store is caught by the short-circuit, so isCommEstablished never runs without a
		// store.
		if(theDataStore != null && isCommEstablished())
		{
			try
			{
				theDataStore.readValue("UC");
				// If the link check fails on this second pass, code 1 is thrown and then rethrown
				// as code 1 by the first handler below.
				if (!isCommEstablished())
				{
					throw new CommunicationException(1);
				}

				String str = theDataStore.readValue("71");

				if(str == null)
				{
					throw new CommunicationException(1);
				}

				try
				{
					// For example "15" gives Integer 15, while "15.5" or "" throw
					// NumberFormatException, which becomes code 1 here and stays code 1 through
					// the CommunicationException handler.
					Integer tempValue = Integer.valueOf(str);
					value = tempValue;
				}
				catch(NumberFormatException e)
				{
					DEBUG.Log("StdPowerSource", e.toString());
					throw new CommunicationException(1);
				}
			}
			catch (CommunicationException ce)
			{
				// This handler comes before the general one, so a null read, a failed link check
				// or a parse failure all reach the caller as code 1.
				DEBUG.Log("StdPowerSource", ce.toString());
				throw new CommunicationException(1);
			}
			catch(Exception e)
			{
				DEBUG.Log("StdPowerSource", e.toString());
				// Only exceptions other than CommunicationException reach here and become code 3.
				throw new CommunicationException(3);
			}
		}
		else
		{
			throw new CommunicationException(1);
		}

		return value;
	}

	public void setValue(Object value, SetResult result)
			throws InvalidValueException, CommunicationException
	{
		// The result is marked failed before the exception, so a caller that catches it still sees
		// the refusal.
		result.setSuccessful(false);
		throw new InvalidValueException(3);
	}

	public IAvailability getAvailability()
	{
		Availability avail= null;

		// Never throws: a null store, a failed check, a null "71" or any exception give
		// Availability(false).
		if(theDataStore != null && isCommEstablished())
		{
			try
			{
				if(theDataStore.readValue("71") != null)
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
		return new IntegerFormatter();
	}

	protected boolean isCommEstablished()
	{
		boolean status = false;

		try
		{
			// Exact string comparison, so only "1" passes; "01", null or either store exception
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
