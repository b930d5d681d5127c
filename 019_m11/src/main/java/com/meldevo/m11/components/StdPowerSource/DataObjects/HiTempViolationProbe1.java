/*
 * Reads one read-only flag from the shared DataStore and exposes it through IDataObject. Every
 * read first calls isCommEstablished, which needs the store's network link up and item "MC" to
 * parse to 1. Only then is item "E0" read. getValue turns that item into true only for the integer
 * 1, getAvailability reports whether "E0" currently has a value, and setValue always refuses.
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

public class HiTempViolationProbe1 implements IDataObject
{


//**********************************************************************************************
//*** Data Members
//**********************************************************************************************

	private DataStore theDataStore = null;



//**********************************************************************************************
//*** Member Functions
//**********************************************************************************************

	public HiTempViolationProbe1(DataStore theDataStore)
	{
		this.theDataStore = theDataStore;
	}


	public Object getValue()
		throws CommunicationException
	{
		// Defaults to false, so any integer other than 1 read from "E0", such as "0" or "2",
		// yields false.
		Boolean value = new Boolean(false);
		
		if(theDataStore != null && isCommEstablished())
		{
			// Any exception raised in this block reaches the caller as CommunicationException(3),
			// including the one thrown below for a null read; a value like "x" fails
			// Integer.valueOf and also ends as code 3.
			try
			{
				String str = theDataStore.readValue("E0");

				if(str == null){
					throw new CommunicationException(1);
				}

				int rackBatTempViol = Integer.valueOf(str).intValue();

				if (rackBatTempViol == 1) 
				{
					value = new Boolean(true);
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
			// Reached when the store is null or the link check fails; "E0" is not read at all.
			throw new CommunicationException(1);
		}

		return value;
	}

	public void setValue(Object value, SetResult result)
		throws InvalidValueException
	{
		// The caller's result is marked failed before the exception, so it shows the failure even
		// if the exception is caught.
		result.setSuccessful(false);
		throw new InvalidValueException(3);
	}

	public IAvailability getAvailability()
	{
		Availability avail= null;

		// Never throws: a null store, a failed link check, a null "E0" value or any exception all
		// give Availability(false).
		if(theDataStore != null && isCommEstablished())
		{
			try
			{
				if(theDataStore.readValue("E0") != null)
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
		// True only when the network link is up and "MC" parses to 1, so "01" counts while "0" or
		// null do not; either store exception counts as no link.
		boolean status = false;

		try
		{
			if(theDataStore.isNetworkCommEstablished())
			{
				String commStatus  = theDataStore.readValue("MC");

				if(commStatus!=null)
				{
					if(Integer.valueOf(commStatus).intValue() == 1)
					{
						status=true;
					}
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
