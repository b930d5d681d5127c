/*
 * Lets callers read and change the polling interval kept by a PowerSourceComponent, shown through
 * an integer formatter. Both methods delegate to the component without checking the UPS link, and
 * availability is always true.
 */
package com.meldevo.m11.components.StdPowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.StdPowerSource.Formatters.IntegerFormatter;
import com.meldevo.m11.components.StdPowerSource.IDataObject;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.debug.DEBUG;

public class PowerSourcePollInterval implements IDataObject
{
	private PowerSourceComponent thePowerSourceComponent;
	
	public PowerSourcePollInterval(PowerSourceComponent thePowerSourceComponent)
	{
		this.thePowerSourceComponent = thePowerSourceComponent;
	}
	
	/**  obtain the UPS polling interval   */
	public Object getValue() throws CommunicationException
	{
		Object value = null;

		Integer theUpsPollInterval = thePowerSourceComponent.getPollInterval();
		// A null interval from the component becomes a CommunicationException instead of a null
		// value.
		if(theUpsPollInterval == null)
		{
			DEBUG.Log("StdPowerSource","Error obtaining PS poll interval");
			throw new CommunicationException();
		}
		value = theUpsPollInterval;
		
		return value;		
	}
	
	/**  specify the UPS polling interval */
	public void setValue(Object value, SetResult result) throws InvalidValueException, CommunicationException
	{
		// Any Number is accepted and narrowed with intValue, so 2.9 becomes 2 and a Long of
		// 4294967297 wraps to 1; null and non-numbers fail below.
		if(value instanceof Number)
		{
			Number intNumber = (Number)value;
			Integer theUpsPollInterval = new Integer(intNumber.intValue());
			// The component decides whether the interval is allowed; on refusal the result is
			// marked failed before InvalidValueException is thrown, and success is set only after
			// it returns true.
			if(thePowerSourceComponent.setPollInterval(theUpsPollInterval) == false)
			{
				DEBUG.Log("StdPowerSource","Error setting PS poll interval");
				result.setSuccessful(false);
				throw new InvalidValueException();
			}
			
			result.setSuccessful(true);
		}
		else
		{
			DEBUG.Log("StdPowerSource","Invalid Object specified");
			result.setSuccessful(false);
			throw new InvalidValueException();
		}
	}
	
	public IAvailability getAvailability(){ return new Availability(true); }

	public IAllowedValues getAllowedValues(){ return null; }
	public IFormatter getFormatter(){ return new IntegerFormatter(); }

}
