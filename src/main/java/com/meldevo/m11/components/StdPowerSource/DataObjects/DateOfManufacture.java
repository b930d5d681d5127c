package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.Formatters.DateFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

/**
 * Read-only data object returning the raw "6D" string unchanged; any interpretation is left to the
 * DateFormatter.
 */
public class DateOfManufacture implements IDataObject
{
	private DataStore theDataStore;//data source passed to this class by the parent
	
	public DateOfManufacture(DataStore theDataStore)
	{
		//save the data source for later use
		this.theDataStore = theDataStore;
	}
	
	public Object getValue() throws CommunicationException
	{
		Object Me = null;
		
		//if comms are not established throw an exception
		if((theDataStore == null) || (!isCommEstablished()))
			throw new  CommunicationException(1);		
		
		try
		{
			String rawValue = theDataStore.readValue("6D");
			//don't expect the data store to return null
			if( rawValue == null )
				throw new  CommunicationException(1);			
			
			// The string is returned as read, with no parsing, so any non-null value counts as
			// valid here.
			Me = rawValue;						
		}
		catch(Exception e)
		{
			DEBUG.Log("StdPowerSource",e.toString());		
			throw new CommunicationException(3);
		}
		
		return Me;
	}
	
	public void setValue(Object value, SetResult result) throws InvalidValueException,CommunicationException
	{
		result.setSuccessful(false);
		
		//we do not allow writing
		throw new InvalidValueException(3);
	}
	
	public IAvailability getAvailability()
	{
		Object value = null;
		Availability Current = null;
		
		// Any non-null "6D" value reports available.
		if((theDataStore == null) || (!isCommEstablished()))
		{
			Current = new Availability(false);//if data store is bad return not available
		}
		else
		{
			try
			{
				value = theDataStore.readValue("6D"); //try and read the value to see if it exists
				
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
		return null;
	}
	
	public IFormatter getFormatter()
	{
		return new DateFormatter();
	}
	
	/**
	 * Checks only that "UC" equals "1"; the network link flag is not consulted.
	 */
	protected boolean isCommEstablished()
	{
		boolean comm_established = false;
		try 
		{
	        //Communication counts as established when the UC value reads 1
			String UpsInq_Status  = theDataStore.readValue("UC");
	        
	        if( (UpsInq_Status != null) && (UpsInq_Status.equalsIgnoreCase("1")))
			{
				comm_established = true;				            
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
