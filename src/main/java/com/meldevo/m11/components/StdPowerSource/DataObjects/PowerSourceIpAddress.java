/*
 * Lets callers read and replace the UPS host address stored in a PowerSourceComponent, presented
 * with an IP address formatter. Reads and writes go straight to the component without any UPS link
 * check, and availability is always true.
 */
package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.Formatters.IpAddressFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.debug.DEBUG;

import java.net.InetAddress;

public class PowerSourceIpAddress implements IDataObject
{
	private PowerSourceComponent thePowerSourceComponent;
	
	public PowerSourceIpAddress(PowerSourceComponent thePowerSourceComponent)
	{
		this.thePowerSourceComponent = thePowerSourceComponent;
	}
	
	/**  obtain the UPS host address   */
	public Object getValue() throws CommunicationException
	{
		Object value = null;

		InetAddress hostAddr = thePowerSourceComponent.getNMCAddress();
		// A null address from the component is reported as a CommunicationException rather than
		// returned as null.
		if(hostAddr == null)
		{
			DEBUG.Log("StdPowerSource","Error obtaining PS host address");
			throw new CommunicationException();
		}
		value = hostAddr;
		
		return value;		
	}
	
	/**  specify the UPS host address */
	public void setValue(Object value, SetResult result) throws InvalidValueException, CommunicationException
	{
		// Only an InetAddress is accepted; a String holding dotted text, or null, is rejected here
		// without any parsing.
		if(value instanceof InetAddress)
		{
			InetAddress theHostAddr = (InetAddress)value;
			// When the component refuses the address, the result is marked failed before the
			// exception is thrown, so both signals agree; success is set only after the component
			// accepts it.
			if(thePowerSourceComponent.setNMCAddress(theHostAddr) == false)
			{
				DEBUG.Log("StdPowerSource","Error setting PS host address");
				result.setSuccessful(false);
				throw new InvalidValueException();
			}
			
			result.setSuccessful(true);
		}
		else
		{
			DEBUG.Log("StdPowerSource","Invalid IP address specified");
			result.setSuccessful(false);
			throw new InvalidValueException();
		}
	}
	
	public IAvailability getAvailability(){ return new Availability(true); }
	public IAllowedValues getAllowedValues(){ return null; }
	public IFormatter getFormatter(){ return new IpAddressFormatter(); }

}
