/*
 * Reports the event port held by a PowerSourceComponent as a read-only Integer, always marked
 * available, with an integer formatter for display.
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

public class PowerSourceEventReceiverPort implements IDataObject
{
	private PowerSourceComponent thePowerSourceComponent;
	
	public PowerSourceEventReceiverPort(PowerSourceComponent thePowerSourceComponent)
	{
		this.thePowerSourceComponent = thePowerSourceComponent;
	}
		
	/**  obtain the port on which the power source sends its events   */
	public Object getValue() throws CommunicationException
	{
		Object value = null;
		
		// Read straight from the component on each call with no link check; a null component would
		// throw NullPointerException here.
		int eventPort = thePowerSourceComponent.getEventPort();
		value = new Integer(eventPort);
		
		return value;		
	}
	
	/**  The event port cannot be changed. */
	public void setValue(Object value, SetResult result) throws InvalidValueException, CommunicationException
	{
		// The result is marked failed before InvalidValueException(3) is thrown, so callers see
		// failure whether they inspect the result or catch the exception.
		result.setSuccessful(false);
		throw new InvalidValueException(3);
	}
	
	public IAvailability getAvailability(){ return new Availability(true); }

	public IAllowedValues getAllowedValues(){ return null; }
	public IFormatter getFormatter(){ return new IntegerFormatter(); }

}
