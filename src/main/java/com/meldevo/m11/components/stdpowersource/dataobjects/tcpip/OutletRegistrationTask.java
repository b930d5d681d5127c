package com.meldevo.m11.components.stdpowersource.dataobjects.tcpip;

import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.stdpowersource.OutletGroup;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;

/**
 * Registers this power source with an outlet group off the caller's thread and reports the outcome
 * through the SetResult given at construction.
 */
public class OutletRegistrationTask implements Runnable 
{
	private SetResult result;

	private PowerSourceComponent powerSource;
	
	private Object value;
	
	public OutletRegistrationTask(PowerSourceComponent powerSource, SetResult result, Object value)
	{
		this.powerSource = powerSource;
		
		this.result = result;
		
		this.value = value;
		
		// set registration pending flag for all data objects
		// - this will reset when registration is complete
		this.powerSource.setRegisterPending();
	}
	
	/**
	 * Every path sets the result exactly once before returning.
	 */
	public void run() 
	{
		if (!(value instanceof OutletGroup))
		{
			// value is not consistent with outletgroup data object
			result.setSuccessful(true);
			return;
		}
		
		OutletGroup group = (OutletGroup)value;
		
		// Only a group addressed to this power source's NMC is registered; the address match
		// ignores case.
		if (!powerSource.getNMCAddressStr().equalsIgnoreCase(group.getIpAddress()))
		{
			// register address is for another power source
			// nothing to do here
			result.setSuccessful(true);
			return;
		}

		Integer groupNumber = group.getGroupNumber();
		
		// A null group number clears the outlet group and skips registration.
		if (groupNumber == null)
		{
			// Disconnect AP.
			
			powerSource.setOutletGroup(null);
			
			result.setSuccessful(true);
			return;
		}
			
		powerSource.communicationRegisterWithSOG(groupNumber);
		
		// wait for register to complete
		int i = 0;
		// Polls until the status log leaves 0, at 100 ms per try for up to 3000 tries, roughly
		// five minutes.
		while(powerSource.getCommunicationStatusLogStatus(false) == 0)
		{
			if (++i > 3000)
			{
				result.setSuccessful(false);
				return;
			}
			
			Thread.yield();
			
			try
			{
				Thread.sleep(100);
			} 
			catch (InterruptedException e)
			{
				//eat it
			}			
		}

		// done registering, set the AP to this outletgroup
		powerSource.setOutletGroup(groupNumber);
		
		// Statuses 1 and 9 count as success; any other status is passed back with the failure.
		if (powerSource.getCommunicationStatusLogStatus(false) != 1  && 
			powerSource.getCommunicationStatusLogStatus(false) != 9)
		{
			result.setSuccessful(false, Integer.valueOf(powerSource.getCommunicationStatusLogStatus(false)));
		}
		
		else
		{
			result.setSuccessful(true);
		}
	}
}
