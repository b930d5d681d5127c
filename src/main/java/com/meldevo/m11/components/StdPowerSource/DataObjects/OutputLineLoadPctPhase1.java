/*
 * Reads the output load percentage for the first phase from the "0B" reply of a shared DataStore
 * and returns it as an Integer; writes are refused. getValue and getAvailability first confirm the
 * store exists and that isCommEstablished reports the "UC" flag set. getAvailability bases its
 * answer on whether reply "4C" reads non-null. Failures are logged through DEBUG; getValue turns
 * them into CommunicationException, and getAvailability turns them into not available.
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

public class OutputLineLoadPctPhase1 implements IDataObject
{
	/**
	 * Decimal places for the FloatFormatter returned by getFormatter.
	 */
	private static final int kNumberOfDecimalDigits	= 2;
	
	/**
	 * Shared store; a null store is caught by the checks in getValue and getAvailability.
	 */
	private DataStore	theDataStore;

	public OutputLineLoadPctPhase1(DataStore dataStore)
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
		
		// Short-circuit order keeps isCommEstablished, which dereferences the store unchecked,
		// from seeing a null store.
		if (theDataStore == null || !isCommEstablished())
			throw new CommunicationException(1);
		
		try
		{
			String	value_str = theDataStore.readValue("0B");
			
			if (value_str == null)
                                throw new CommunicationException(1);
			
			try
			{
                //take the first ";" group and return its second "," field
                StringTokenizer st = new StringTokenizer(value_str);
                // Example: reply "x,42,y;p,17,q" gives first group "x,42,y", and its second comma
                // field "42" becomes Integer 42. A reply with no ";" forms a single group, so the
                // whole string is split on commas.
                String temp = st.nextToken(";");
                st = new StringTokenizer(temp);
                st.nextToken(",");
                String linevoltage = st.nextToken(",");
                value = (Object)(new Integer(linevoltage));
			}
			catch (NoSuchElementException nsee)
			{
				// Reached when the first group has fewer than two comma fields, or the reply holds
				// no tokens at all.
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
                // The outer catch also swallows the inner code 1 exceptions, so callers see
                // CommunicationException(3) for every failure after the "UC" check.
                DEBUG.Log("StdPowerSource", e.toString());
                throw new CommunicationException(3);
        }
		
		return value;
	}


    public void setValue(Object _value, SetResult result) throws InvalidValueException, CommunicationException
    {
		result.setSuccessful(false);
		// The value is ignored; every call marks the result failed and throws
		// InvalidValueException(3).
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
				// Any exception from this read counts as not available instead of escaping.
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
			// Established only when "UC" replies "1", ignoring case; null, other text or either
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
