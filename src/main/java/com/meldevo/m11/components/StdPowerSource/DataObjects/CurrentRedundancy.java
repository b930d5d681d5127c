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
import com.meldevo.m11.debug.M11Debug;

/**
 * Read-only data object that takes a single character from the "04" value and returns it as an
 * Integer.
 */
public class CurrentRedundancy implements IDataObject
{
	private DataStore theDataStore;//data source passed to this class by the parent
	/**
	 * Field is the one character at index 6 (end index 7 is exclusive); a raw value shorter than 7
	 * characters makes substring throw.
	 */
	private static final int kFaultToleranceFieldStart = 6;
	private static final int kFaultToleranceFieldEnd = 7;
	
	public CurrentRedundancy(DataStore theDataStore)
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
			String rawValue = theDataStore.readValue("04");
			//don't expect the data store to return null
			if( rawValue == null )
				throw new  CommunicationException(1);			
			
			// The inner catch turns a bad digit into CommunicationException(1), but the outer
			// catch then wraps that too, so callers only ever see CommunicationException(3) from
			// this block.
			try
			{
				// For a raw value "ABCDEF2..." the character at index 6 is "2", giving 2; a
				// non-digit such as "X" throws NumberFormatException.
				int redundancy = Integer.valueOf(rawValue.substring(kFaultToleranceFieldStart, kFaultToleranceFieldEnd)).intValue();
				Me = Integer.valueOf(redundancy);				
			}
			catch(NumberFormatException fe)
			{
				if(M11Debug.Development)
					M11Debug.log(fe.toString());
				
				throw new CommunicationException(1);
			}			
		}
		catch(Exception e)
		{
			// Logging here depends on the Verbose flag, not Development as in the inner catch.
			if(M11Debug.Verbose)
				M11Debug.log(e.toString());
			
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
		
		// Only checks that "04" is non-null; a value too short for the field still reports
		// available.
		if((theDataStore == null) || (!isCommEstablished()))
		{
			Current = new Availability(false);//if data store is bad return not available
		}
		else
		{
			try
			{
				value = theDataStore.readValue("04"); //try and read the value to see if it exists
				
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
		return new IntegerFormatter();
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
