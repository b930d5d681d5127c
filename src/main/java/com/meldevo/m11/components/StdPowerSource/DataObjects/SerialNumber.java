/*
 * Returns the raw text of DataStore entry "6E" as a read-only string value, shown through a
 * StringFormatter. getValue and getAvailability both require entry "UC" to read "1" through
 * isCommEstablished. getValue throws a CommunicationException rather than returning null when the
 * store, the link or the reading is missing.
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
import com.meldevo.m11.components.StdPowerSource.Formatters.StringFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

///////////////////////////////////////////////////////////////////////////////////////////////////////////////
///
///    SerialNumber
///
/////////////////////////////////////////////////////////////////////////////////////

public class SerialNumber implements IDataObject
{
	// Data
	private DataStore theDataStore;

	// ------------------------------------------------------------
	// Publics
	// ------------------------------------------------------------
	///////////////////////////////////////////////////////////////////
	///     SerialNumber
	///////////////////////////////////////////////////////////////////
	public SerialNumber(DataStore dataStore)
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
				String theString = theDataStore.readValue("6E");
				if (theString != null)
				{
					// The reading is returned unchanged, with no trimming or validation.
					value = theString;
				}
				else throw new CommunicationException(1);
			}
			catch (Exception e)
			{
				// The code-1 exception for a null reading is caught here too, so every failure
				// inside the try leaves as code 3.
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
		// Writes are refused: result is marked failed and InvalidValueException is thrown with its
		// no-argument constructor.
		result.setSuccessful(false);
		throw new InvalidValueException();
	}

	public IAvailability getAvailability()
	{
		IAvailability availability = null;
		if (theDataStore != null && isCommEstablished())
		{
			try
			{
				// Any non-null reading, including an empty string, reports available.
				String theString = theDataStore.readValue("6E");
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
	public IFormatter getFormatter() {return new StringFormatter();}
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
