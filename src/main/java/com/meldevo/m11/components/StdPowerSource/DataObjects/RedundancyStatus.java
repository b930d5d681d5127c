/*
 * Derives a read-only status of 2 or 1 from bits of the hex DataStore entry "05" and presents it
 * through an IntegerFormatter. Reads are gated on isCommEstablished, which needs entry "UC" to
 * read "1". When the store is absent or the link is down, getValue returns null instead of
 * throwing. A null "05" reading also gives null.
 */
package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.components.stdpowersource.dataobjects.BitField;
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

public class RedundancyStatus implements IDataObject
{
	private DataStore theDataStore;

	// ------------------------------------------------------------
	// Publics
	// ------------------------------------------------------------
	///////////////////////////////////////////////////////////////////
	///     RedundancyStatus
	///////////////////////////////////////////////////////////////////
	public RedundancyStatus(DataStore dataStore)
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

		// A null store or a down link falls through to the null return without an exception.
		if (theDataStore != null && isCommEstablished())
		{
			try
			{
				String theString = theDataStore.readValue("05");
				if (theString != null)
				{
					if (M11Debug.Development) M11Debug.log(">> ^E :" + theString);
					// The reading is parsed as hex, so "20" gives 32 and "1F" gives 31. A non-hex
					// reading is caught below and rethrown as CommunicationException(3).
					int bitField = Integer.parseInt(theString, 16);
					// Either bit 5 or bit 6 set reports status 2, otherwise 1
					if (BitField.isBitSet(bitField, 5) || BitField.isBitSet(bitField, 6))
					{
						integer = new Integer(2);
					}
					else integer = new Integer(1);
				}
                else integer = null;
			}
			catch (Exception e)
			{
				// Logging depends on M11Debug.Development, but every exception is rethrown as code
				// 3.
				if (M11Debug.Development) M11Debug.log(e.toString());
				throw new CommunicationException(3);
			}
		}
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
		// The status is read-only: result is marked failed and InvalidValueException(3) is thrown.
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
				// Availability needs only a non-null reading, so a non-hex "05" still reports
				// available even though getValue would throw.
				String theString = theDataStore.readValue("05");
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
