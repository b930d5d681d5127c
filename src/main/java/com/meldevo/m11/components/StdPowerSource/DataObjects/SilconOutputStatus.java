/*
 * Reads an output status Integer from the second colon-separated field of DataStore entry "08" and
 * formats it with an IntegerFormatter. getValue and getAvailability are gated on
 * isCommEstablished, which needs entry "UC" to read "1". getValue reports every failure as a
 * CommunicationException and never returns null. setValue always refuses writes.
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

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class SilconOutputStatus implements IDataObject
{
	private DataStore theDataStore;

	// ------------------------------------------------------------
	// Publics
	// ------------------------------------------------------------
	///////////////////////////////////////////////////////////////////
	///     SilconOutputStatus
	///////////////////////////////////////////////////////////////////
	public SilconOutputStatus(DataStore dataStore)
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
				String theString = theDataStore.readValue("08");
				if (theString != null)
				{
					try
					{
						// The value is the second ':'-separated field
						StringTokenizer tokens = new StringTokenizer(theString, ":");
						// The first field is discarded, so "A:3:7" yields 3 and later fields are
						// ignored. StringTokenizer skips empty fields, so ":3" has only one token
						// and fails here.
						tokens.nextToken();
						// Integer.valueOf does not trim, so a field such as " 3" fails with
						// NumberFormatException.
						value = Integer.valueOf(tokens.nextToken());
					}
					catch (NoSuchElementException e)
					{
						DEBUG.Log("StdPowerSource", e.toString());
						// These code-1 exceptions are caught by the outer catch and leave as code
						// 3.
						throw new CommunicationException(1);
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
				// Availability only checks for a non-null reading, so a reading with a single
				// field still reports available.
				String theString = theDataStore.readValue("08");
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
