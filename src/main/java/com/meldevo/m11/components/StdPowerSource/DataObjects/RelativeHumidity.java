/*
 * Reads a relative-humidity figure as a Float from the part of DataStore entry "48" before its
 * first comma, and formats it with two decimal digits. getValue and getAvailability both require
 * entry "UC" to read "1" through isCommEstablished. getValue reports every failure as a
 * CommunicationException, so a call that returns never yields null. Writes are always refused.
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

public class RelativeHumidity implements IDataObject
{
	/**
	 * Number of decimal digits passed to the FloatFormatter that getFormatter returns.
	 */
	private static final int kNumberOfDecimalDigits = 2;
	private DataStore theDataStore;

	/**
	 * The value is the text before the first occurrence of this separator.
	 */
	private static String kSeparator = ",";

	// ------------------------------------------------------------
	// Publics
	// ------------------------------------------------------------
	///////////////////////////////////////////////////////////////////
	///     RelativeHumidity
	///////////////////////////////////////////////////////////////////
	public RelativeHumidity(DataStore dataStore)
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

		if (theDataStore != null && isCommEstablished())
		{
			try
			{
				String theString = theDataStore.readValue("48");
				if (theString != null)
				{
					// With no comma, indexOf returns -1 and substring throws, which the outer
					// catch reports as CommunicationException(3). For example, "45.5,x" yields
					// 45.5.
					int commaPosition = theString.indexOf(kSeparator);
					String theValue = theString.substring(0,
														  commaPosition);
					try
					{
						// Float.valueOf trims surrounding whitespace, so " 45.5" parses as well.
						value = Float.valueOf(theValue);
					}
					catch (NumberFormatException e)
					{
						DEBUG.Log("StdPowerSource", e.toString());
						throw new CommunicationException(1);
					}
				}
				else throw new CommunicationException(1);
			}
			catch (Exception e)
			{
				// The code-1 exceptions from the inner catch and the null-reading branch, and any
				// substring failure, all leave as CommunicationException(3).
				DEBUG.Log("StdPowerSource", e.toString());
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
		// The value is read-only: result is marked failed and InvalidValueException(3) is thrown.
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
				// Availability only checks for a non-null reading, so a reading without a comma
				// still reports available.
				String theString = theDataStore.readValue("48");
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
	public IFormatter getFormatter()
	{
		// Returns a new formatter on each call, fixed at kNumberOfDecimalDigits.
		return new FloatFormatter(kNumberOfDecimalDigits);
	}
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
