/*
 * Exposes a read-only 1-or-0 flag taken from one character of DataStore entry "04". getValue and
 * getAvailability both gate on isCommEstablished, which needs entry "UC" to read "1". getValue
 * throws a CommunicationException instead of returning null when the store is absent, the link is
 * down or the reading is missing. setValue always refuses writes.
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
import com.meldevo.m11.debug.M11Debug;

public class RIMStatus implements IDataObject
{
	/**
	 * Half-open substring bounds that select the single character at index 20 of the "04" reading.
	 */
	private static final int kRIMStatusFieldStart = 20;
	private static final int kRIMStatusFieldEnd = 21;
	/**
	 * The comparison ignores case, and any character other than "Y" or "y" maps to 0.
	 */
	private static final String kRIMInstalled = "Y";
	private static final String kRIMNotInstalled = "N";
	private DataStore theDataStore;

	// ------------------------------------------------------------
	// Publics
	// ------------------------------------------------------------
	///////////////////////////////////////////////////////////////////
	///     RIMStatus
	///////////////////////////////////////////////////////////////////
	public RIMStatus(DataStore dataStore)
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
		Integer integer = null;

		// The store is null-checked first because isCommEstablished reads from it.
		if (theDataStore != null && isCommEstablished())
		{
			try
			{

				String theString = theDataStore.readValue("04");
				if (theString != null)
				{
					// A reading shorter than 21 characters makes substring throw, and the catch
					// below turns that into CommunicationException(3).
					String rimFlag = theString.substring(kRIMStatusFieldStart, kRIMStatusFieldEnd);

					if (rimFlag.equalsIgnoreCase(kRIMInstalled)) integer = new Integer(1);
					else integer = new Integer(0);
				}
				else throw new CommunicationException(1);

			}
			catch (Exception e)
			{
				// Every exception in the try leaves as CommunicationException(3), including the
				// code-1 exception raised for a null reading. Logging happens only when
				// M11Debug.Development is set.
				if (M11Debug.Development) M11Debug.log(e.toString());
				throw new CommunicationException(3);
			}
		}
		else throw new CommunicationException(1);
		value = integer;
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
		// Writes are refused: result is marked failed and then InvalidValueException(3) is thrown.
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
				// Availability only checks that "04" reads non-null, so it can report true for a
				// reading too short for getValue.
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
	public IFormatter getFormatter() {return null;}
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
