/*
 * Reads the output load percentage for the second phase from the "0B" reply of a shared DataStore
 * and returns it as an Integer; the value is read-only. getValue and getAvailability both require
 * a non-null store and a "UC" flag of "1", checked through isCommEstablished, before reading.
 * Availability comes from reply "4C" being non-null. Read and parse failures are logged with
 * DEBUG; getValue turns them into CommunicationException, and getAvailability turns them into not
 * available.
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

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class OutputLineLoadPctPhase2 implements IDataObject
{
	/**
	 * Decimal places used by the FloatFormatter from getFormatter.
	 */
	private static final int kNumberOfDecimalDigits	= 2;
	
	/**
	 * Shared store; may be null, which the reading methods test before use.
	 */
	private DataStore	theDataStore;

	public OutputLineLoadPctPhase2(DataStore dataStore)
	{
		theDataStore	= dataStore;
	}

	/*
		Command : "0B"
		Output Format: output line load %
	*/
	public Object getValue() throws CommunicationException
	{
		Object	value = null;
		
		// The null test must short-circuit before isCommEstablished, which reads the store without
		// checking it.
		if (theDataStore == null || !isCommEstablished())
			throw new CommunicationException(1);
		
		try
		{
			String	value_str = theDataStore.readValue("0B");
			
			if (value_str == null)
                                throw new CommunicationException(1);
			
			try
			{
                //take the second ";" group and return its second "," field
                StringTokenizer st = new StringTokenizer(value_str);
                // Example: reply "x,42,y;p,17,q" skips group "x,42,y", takes "p,17,q", and returns
                // its second field "17" as Integer 17. A reply with no ";" has only one group, so
                // the second nextToken throws NoSuchElementException.
                String temp = st.nextToken(";");
                temp = st.nextToken(";");
                st = new StringTokenizer(temp);
                st.nextToken(",");
                String linevoltage = st.nextToken(",");
                value = (Object)(new Integer(linevoltage));
			}
			catch (NoSuchElementException nsee)
			{
				// Covers a missing second group or a group with fewer than two comma fields.
				DEBUG.Log("StdPowerSource", nsee.toString());
				throw new CommunicationException(1);
			}
			catch (NumberFormatException nfe)
			{
				DEBUG.Log("StdPowerSource", nfe.toString());
                throw new CommunicationException(1);
			}
        }
        catch (Exception e)
        {
                // Also catches the code 1 exceptions thrown above, so after the "UC" check every
                // failure reaches callers as CommunicationException(3).
                DEBUG.Log("StdPowerSource", e.toString());
                throw new CommunicationException(3);
        }
		
		return value;
	}


    public void setValue(Object _value, SetResult result) throws InvalidValueException, CommunicationException
    {
		result.setSuccessful(false);
		// Writes are rejected without looking at the value: the result is marked failed, then
		// InvalidValueException(3) is thrown.
		throw new InvalidValueException(3);
    }


    public IAvailability getAvailability()
    {
		Object	value = null;
		IAvailability availability;
		
		if (theDataStore == null || !isCommEstablished())
		{
			availability = new Availability(false);
		}
		else
		{
			try
			{
				// Exceptions from this read count as not available rather than propagating.
				String	value_str = theDataStore.readValue("4C");
				
				if (value_str != null)
					availability = new Availability(true);
				else
					availability = new Availability(false);
			}
			catch (Exception e)
			{
				availability = new Availability(false);
			}
		}
		
		return availability;
    }


    public IAllowedValues getAllowedValues()
    {
		return null;	// Not supported
    }


    public IFormatter getFormatter()
    {
		return new FloatFormatter(kNumberOfDecimalDigits);
    }


    protected boolean isCommEstablished()
    {
		boolean returnValue = false;
		
		try
		{
			// True only for a "UC" reply of "1" in any case; a null reply, other text or either
			// caught exception gives false.
			String	value_str = theDataStore.readValue("UC");
			
			if (value_str != null && value_str.equalsIgnoreCase("1"))
				returnValue = true;
        }
        catch (CommunicationException e)
		{
			returnValue = false;
        }
        catch (InvalidDataIdentifierException e)
		{
			returnValue = false;
        }
		
		return returnValue;
    }
}
