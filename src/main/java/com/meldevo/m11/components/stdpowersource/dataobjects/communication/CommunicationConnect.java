/*
 * Starts a background registration on the power source component when 1 is written to this object.
 * setValue marks the registration pending and then starts a thread. That thread calls
 * communicationRegister and polls the component's status-log status every 100 ms while it reads 0.
 * It then marks the caller's SetResult successful only if the status is 1. setValue returns before
 * that result is filled in, reads return null, and the object always reports itself available.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.communication;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.IDataObject;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.components.stdpowersource.formatters.IpAddressFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommunicationConnect implements IDataObject 
{
	private static final Logger logger = LogManager.getLogger(CommunicationConnect.class);
	/**
	 * Shared with the background thread, which reaches it through CommunicationConnect.this.
	 */
	private PowerSourceComponent thePowerSourceComponent;

	public CommunicationConnect(PowerSourceComponent thePowerSourceComponent)
	{
		this.thePowerSourceComponent = thePowerSourceComponent;
	}

	public Object getValue() throws CommunicationException
	{
		// There is nothing to read, since this object only carries a write action.
		return null;
	}
	
    public void setValue(Object newDataSourceValue, final SetResult outerResult) throws InvalidValueException, CommunicationException 
    {
    	// Only an Integer equal to 1 starts registration, and a null value throws
    	// NullPointerException here before the result is touched.
    	if (newDataSourceValue.equals(Integer.valueOf(1)))
    	{
    		// This runs on the caller's thread before the worker starts, so the pending state is
    		// already set when setValue returns.
    		thePowerSourceComponent.setRegisterPending();
    		// Register in the background and report the outcome once the status log has a result
    		new Thread(
    				new Runnable(){
    					// The worker captures the final outerResult and fills it in
    					// asynchronously, after setValue has returned.
    					private SetResult innerResult = outerResult;
    					public void run()
    					{
    						CommunicationConnect.this.thePowerSourceComponent.communicationRegister();
    	    				// Polls while the status is 0, and an interrupt is swallowed, so the
    	    				// wait goes on until the status changes.
    	    				while (CommunicationConnect.this.thePowerSourceComponent.getCommunicationStatusLogStatus(false) == 0)
    	    				{
    	    					try
    	    					{
    	    						Thread.sleep(100);
    	    					}
    	    					catch (InterruptedException e)
    	    					{
    	    					}
    	    				}
    	    				// The status is read again here: 1 gives success and any other
    	    				// non-zero value gives failure.
    	    				innerResult.setSuccessful( CommunicationConnect.this.thePowerSourceComponent.getCommunicationStatusLogStatus(false) == 1? true : false);
    					}
    				}
    				).start();
    	}
    	else
    	{
    		// The result is marked failed before the throw, so the caller sees failure either way.
    		outerResult.setSuccessful(false);
    		throw new InvalidValueException();
    	}
    }

    public IAvailability getAvailability()
    {
        return Availability.AVAILABLE;
    }
    
    public IAllowedValues getAllowedValues()
    {
    	return null;
    }
    
    public IFormatter getFormatter()
    {
    	return new IpAddressFormatter();
    }
}
