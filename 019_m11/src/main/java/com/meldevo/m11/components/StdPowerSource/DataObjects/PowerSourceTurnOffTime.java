package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.DataStore;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.StdPowerSource.InvalidDataIdentifierException;
import com.meldevo.m11.debug.DEBUG;

/**
 * Make UPS turn off after alloted time
 * 
 */
public class PowerSourceTurnOffTime implements IDataObject
{
	/** 1-second delay between re-tries  */
	private static final int kRequestTimeout = 1000;
	/** The number of times to try and get a response back from UPS */
	private static final int kRequestRetryCount = 3;

	private DataStore theDataStore;
	private IDataSource theDataSource;
	
	public PowerSourceTurnOffTime(DataStore theDataStore, IDataSource theDataSource)
	{
		this.theDataStore = theDataStore;
		this.theDataSource = theDataSource;
	}

	/** Read the ST time remaining on the shutdown timer */
	public Object getValue() throws CommunicationException
	{
		Object value = null;
		
		// Without a link or a pending shutdown, null is returned instead of throwing.
		if(theDataStore != null && isCommEstablished() == true)
		{
			// Check whether a shutdown is pending
			if(isShutdownPending() == true)
			{
				try {				
					// The shutdown post value: SD
					String shutdownDate = (String)theDataStore.readValue("SD");
					if(shutdownDate != null) 
					{
						// Get the shutdown time value
						try
						{
							String shutdownDelay = (String)theDataStore.readValue("ST");
							// "ST" is parsed as base 10; a null "ST" also throws
							// NumberFormatException, so it is reported as code 3.
							int delay = Integer.parseInt(shutdownDelay, 10);
							value = new Integer(delay);
						}
						catch(NumberFormatException nfe)
						{
							DEBUG.Log("StdPowerSource", nfe.toString());
							throw new CommunicationException(3);
						}						
					}
					else
					{
						DEBUG.Log("StdPowerSource", "Error reading Shutdown timer");
						throw new CommunicationException(3); 
					}
				} catch(InvalidDataIdentifierException err){
					DEBUG.Log("StdPowerSource", "[PowerSourceTurnOffTime.getValue] " + err.toString());
					throw new CommunicationException();		// Received undefined response
				}
			} else {
				// Return nothing if a shutdown was not pending.
			}
		} 
		else
		{
			// Return nothing if comms were not established.
		}
		
		return value;
	}
	
	/** Set the value of the shutdown timer */
	public void setValue(Object value, SetResult result) throws InvalidValueException, CommunicationException
	{
		String expirationValue = null;
		
		boolean shutDownAllowed = true;

		// Without a data store or a link the call returns silently and leaves the result unset.
		if(theDataStore != null && isCommEstablished() == true)
		{
		    try { 
				Integer state = (Integer)theDataSource.get(com.meldevo.m11.ds.powersource.output.OutputState.kOid).getValue();

				// The bit 6 check in "51" applies only when OutputState equals 2; a failed lookup
				// is logged and the write stays allowed.
				if(state.intValue() == 2)
				{
					// Block the write if bit 6 of the schedule status is set and a turn off is already pending
					String scheduleStatus = theDataStore.readValue("51");
					// "51" is parsed as hex, so "40" has bit 6 set.
					if(scheduleStatus != null && BitField.isBitSet(Integer.parseInt(scheduleStatus, 16), 6L) == true)
					{
						// See if a turn off is currently pending
						if(isTurnOffPending() == true)
						{
							// A write is not allowed in this state
							shutDownAllowed = false;
						}

					}
				}
			} catch(Exception err) {
				DEBUG.Log("StdPowerSource", err.toString());
			}

		    // Writes are not allowed while register 47 reports "K"
		    try
			{
				// A "K" reply from "47", in any case, blocks the write.
				String shutdownDate = (String)theDataStore.readValue("47");
				if(shutdownDate != null)
				{
					if (shutdownDate.equalsIgnoreCase("K"))
						shutDownAllowed=false;
				}
			}
			catch(InvalidDataIdentifierException err){
				DEBUG.Log("StdPowerSource", err.toString());
			}
			// The delay is sent as hex, so a value of 90 is written as "5a". The result is set
			// only when the write is not allowed, and then marked failed.
			if(shutDownAllowed == true) {
				// Convert the time to a hex value.
				expirationValue = Integer.toHexString(new Integer(value.toString()));
				
				// Update the shutdown delay.
				theDataStore.writeValue("macontrol1_control_shutdown_1=", expirationValue);
			}
			else result.setSuccessful(false);
		}
	}
	
	public IAvailability getAvailability()
	{
		Object value = null;
		Boolean valueAvail = false;

		Availability availability;

		// Available only when both "SD" and "ST" return values, even if no shutdown is pending.
		if(theDataStore != null && isCommEstablished() == true)
		{
			try {				

				String shutdownDate = (String)theDataStore.readValue("SD");
				String shutdownDelay = (String)theDataStore.readValue("ST");
				if(shutdownDate != null && shutdownDelay != null) 
					valueAvail = true;		// We got a shutdown result back... successful
				
				availability = new Availability(valueAvail);
				
			} catch(Exception err){
				availability = new Availability(false);
			}
		}
		else
		{
			availability = new Availability(false);
		}
	
		return availability;
	}

	public IAllowedValues getAllowedValues(){ return null; }
	public IFormatter getFormatter(){ return null; }

	/** Determine if the communication link with the UPS is established */
	protected boolean isCommEstablished()
	{
		boolean isCommEstablished = false;
		
		try
		{
			String commStatus = (String)theDataStore.readValue("UC");
	    		
	    		if(commStatus != null && commStatus.equalsIgnoreCase("1")) isCommEstablished = true;
		}
		catch(CommunicationException err)
		{
			isCommEstablished = false;
		}
		catch(InvalidDataIdentifierException err)
		{
			isCommEstablished = false;
		}

		return isCommEstablished;
	}
	/** Determine if a shutdown is pending based on the SD flag */
	protected boolean isShutdownPending()
	{
		boolean isShutdownPending = false;
		
		try
		{
			String shutdownFlag = (String)theDataStore.readValue("SD");
			if(shutdownFlag != null)
			{
				int shutdownVal = Integer.parseInt(shutdownFlag, 16);
				if(shutdownVal == 1) // Then shutdown is pending.
				{
					isShutdownPending = true;
				}
				else
				{
					isShutdownPending = false;
				}
			}
		}
		catch(NumberFormatException nfe)
		{
			DEBUG.Log("StdPowerSource", nfe.toString());
			isShutdownPending = false;
		}
		catch(CommunicationException ce)
		{
			isShutdownPending = false;
		}
		catch(InvalidDataIdentifierException idie)
		{
			isShutdownPending = false;
		}

		return isShutdownPending;
	}
	/** Ask the data source whether a turn off is pending, waiting a few times for the result */
	private boolean isTurnOffPending()
	{
		Boolean result;
		try 
		{
			Boolean shutdown;
			
			int counter = 0;

			GetResult getResult = theDataSource.get(com.meldevo.m11.ds.powersource.operatingStatus.PowerSourceTurnOffPending.kOid);
			
			while(getResult.isReady() == false && counter < kRequestRetryCount)
			{
				try 
				{
					Thread.sleep(kRequestTimeout);
				} 
				catch(InterruptedException intExc) {}
				counter++;
			}
			
			if(getResult.isReady() == true)
			{
				shutdown = (Boolean)getResult.getValue();
			}
			else 
			{
				// A result that is still not ready is treated as not pending.
				shutdown = Boolean.FALSE;
			}
			result = shutdown;
		}
		catch(InvalidObjectIdException e)
		{
			result = Boolean.FALSE;
		}
		catch(CommunicationException e)
		{
			result = Boolean.FALSE;
		}
		return result.booleanValue();
	}

}
