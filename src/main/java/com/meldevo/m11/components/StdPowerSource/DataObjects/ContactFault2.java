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

/**
 * Read-only data object exposing the "E9" value from the data store as a Boolean; true only when
 * that value parses to exactly 1.
 */
public class ContactFault2 implements IDataObject
{
	private DataStore theDataStore;//data source passed to this class by the parent
	public ContactFault2(DataStore theDataStore)
	{
		//save the data source for later use
		this.theDataStore = theDataStore;
	}
	
	public Object getValue() throws CommunicationException
	{
		String dataValue;
		// Defaults to false, so any parsed integer other than 1 reports false rather than failing.
		Object Me = new Boolean(false);
		
		//if comms are not established throw an exception
		if((theDataStore == null) || (!isCommEstablished()))
			throw new  CommunicationException(1);			
		
		// Every failure inside this block, including the null check's own
		// CommunicationException(1) and a NumberFormatException on a non-integer string, is logged
		// and rethrown as CommunicationException(3).
		try
		{
			dataValue = theDataStore.readValue("E9");
			//don't expect the data store to return null
			if( dataValue == null )
				throw new  CommunicationException(1);			
			
			if(Integer.valueOf(dataValue).intValue()==1)
				Me = new Boolean(true);
		}
		catch(Exception e)
		{
			DEBUG.Log("StdPowerSource",e.toString());
			throw new CommunicationException(3);
		}
		
		return Me;	
	}
	
	public void setValue(Object value, SetResult result) throws InvalidValueException
	{
		// Marks the result as failed before throwing, so a caller holding the SetResult sees
		// failure even if it ignores the exception.
		result.setSuccessful(false);
		
		//we do not allow writing to this attribute
		throw new InvalidValueException(3);
	}
	
	/**
	 * Never throws; a missing data store, no communication, a null read or any exception all give
	 * not available.
	 */
	public IAvailability getAvailability()
	{
		Object value = null;
		Availability Current = null;
		
		if((theDataStore == null) || (!isCommEstablished()))
		{
			Current = new Availability(false);//if data store is bad return not available
		}
		else
		{
			try
			{
				// Availability only checks that "E9" reads non-null; it does not check that the
				// value parses, so getValue can still fail while this reports available.
				value = theDataStore.readValue("E9"); //try and read the value to see if it exists
				
				if(value != null)
					Current = new Availability(true); //if exists assume it can be read
				else
					Current = new Availability(false); //else return not available
			}
			catch(Exception e)
			{
				Current = new Availability(false);//return not available on exceptions
			} 
		}
		
		return Current;
	}
	
	public IAllowedValues getAllowedValues()
	{
		//no allowed values for this type
		return null;
	}
	
	public IFormatter getFormatter()
	{
		return new IntegerFormatter();
	}
	
	
	/**
	 * Requires both the network link flag and an "MC" value of exactly 1; a null or non-1 MC gives
	 * false.
	 */
	protected boolean isCommEstablished()
	{
        //Communication counts as established when the network link is up and the MC value reads 1
        
		boolean comm_established = false;
		try
		{
			if(theDataStore.isNetworkCommEstablished() == true)
		    {
				String model_name = theDataStore.readValue("MC");
		        // A non-integer MC throws NumberFormatException, which neither catch below
		        // handles, so it escapes this method to the caller.
		        if( (model_name != null) && (Integer.valueOf(model_name).intValue() == 1) )
		        {
		        	comm_established = true;	            
		       	}
		   	}
		}
		catch(CommunicationException e)
		{
			comm_established = false;
		}
		catch(InvalidDataIdentifierException ie)
		{
			comm_established = false;
		}
		
		return comm_established;
	}
}
