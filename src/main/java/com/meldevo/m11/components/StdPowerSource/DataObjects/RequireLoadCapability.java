/*
 * Takes a single digit from index 8 of DataStore entry "04" and returns it as an Integer shown
 * through an IntegerFormatter. Access is gated on isCommEstablished, which needs entry "UC" to
 * read "1". getValue throws on every failure instead of returning null, and setValue always
 * refuses writes.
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
import com.meldevo.m11.debug.M11Debug;

public class RequireLoadCapability implements IDataObject
{
	/**
	 * Half-open bounds covering exactly the character at index 8, so only a single digit can
	 * parse.
	 */
	private static final int kRequiredLoadCapabilityFieldStart = 8;
	private static final int kRequiredLoadCapabilityFieldEnd = 9;

	// Data
	private DataStore theDataStore;

	// ------------------------------------------------------------
	// Publics
	// ------------------------------------------------------------
	///////////////////////////////////////////////////////////////////
	///     RequireLoadCapability
	///////////////////////////////////////////////////////////////////
	public RequireLoadCapability(DataStore dataStore)
	{
		this.theDataStore = dataStore;
	}
	///////////////////////////////////////////////////////////////////
	///     getValue
	///////////////////////////////////////////////////////////////////
	public Object getValue()
	    throws CommunicationException
	{
		Object value = null;

		// The null check must come first because isCommEstablished reads from the store.
		if (theDataStore != null && isCommEstablished())
		{
			try
			{
				String theString = theDataStore.readValue("04");
				// This code-1 exception is caught by the outer catch and leaves as code 3.
				if (theString == null) throw new CommunicationException(1);
                else
				{
					if (M11Debug.Development) M11Debug.log("^D :" + theString);
					// For example, "12345678901" has "9" at index 8 and gives 9. A reading of
					// eight characters or fewer makes substring throw.
					String theValue = theString.substring(kRequiredLoadCapabilityFieldStart,
														  kRequiredLoadCapabilityFieldEnd);
					try
					{
						value = Integer.valueOf(theValue);
					}
					catch (NumberFormatException e)
					{
						if (M11Debug.Development) M11Debug.log(e.toString());
						throw new CommunicationException(1);
					}
				}
			}
			catch (Exception e)
			{
				// Logging here depends on M11Debug.Verbose, not Development, and every exception
				// leaves as CommunicationException(3).
				if (M11Debug.Verbose) M11Debug.log(e.toString());
				throw new CommunicationException(3);
			}
		}
		else throw new CommunicationException(1);
		return value;
	}
	///////////////////////////////////////////////////////////////////////
	///   setValue
	///////////////////////////////////////////////////////////////////////
	/**
	* Sets the value of a data item.
	*
	* @param the value to set to the requested item.
	*
    * @throws InvalidValueException
    * @throws CommunicationException
	*
	*/
	public void setValue(Object value, SetResult result)
	    throws InvalidValueException, CommunicationException
	{
		// Writes are refused: result is marked failed and InvalidValueException(3) is thrown.
		result.setSuccessful(false);
		throw new InvalidValueException(3);
	}

	public IAvailability getAvailability()
	{
		IAvailability availability = null;
		if (theDataStore != null && isCommEstablished())
		{
			try
			{
				// Availability only checks for a non-null reading, so a short or non-digit reading
				// still reports available.
				String theString = theDataStore.readValue("04");
				if (theString == null)
				{
					availability = new Availability(false);
				}
				else availability = new Availability(true);
			}
			catch (Exception e) {availability = new Availability(false);}
		}
		else availability = new Availability(false);

		return availability;
	}
	///////////////////////////////////////////////////////////////////////
	///   getAllowedValues
	///////////////////////////////////////////////////////////////////////
	/**
	* Not implemented.
	*
	* @return null.
	*/
	public IAllowedValues getAllowedValues() {return null;}
	///////////////////////////////////////////////////////////////////////
	///   getFormatter
	///////////////////////////////////////////////////////////////////////
	public IFormatter getFormatter() {return new IntegerFormatter();}
	///////////////////////////////////////////////////////////////////////
	///   isCommEstablished
	///////////////////////////////////////////////////////////////////////
	protected boolean isCommEstablished()
	{
		boolean ret;

		try
		{
			// The link is up only when "UC" reads "1", ignoring case; a null reading or either
			// read exception gives false.
			String theString = theDataStore.readValue("UC");
			if (theString == null)
			{
				ret = false;
			}
			else
			{
				if (theString.equalsIgnoreCase("1"))
				{
					ret = true;
				}
				else ret = false;
			}
		}
		catch (CommunicationException e) {ret = false;}
		catch (InvalidDataIdentifierException e) {ret = false;}

		return ret;
	}
}
