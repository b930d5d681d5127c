/*
 * Contract for one data item: read its value, write a new value with outcomes reported through a
 * SetResult, and expose its availability, allowed values and formatter.
 */
package com.meldevo.m11.components.stdpowersource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;

public interface IDataObject {
	public Object getValue() throws CommunicationException,InvalidValueException;
	public void setValue(Object obj, SetResult sr) throws InvalidValueException,CommunicationException;
	public IAvailability getAvailability();
	public IAllowedValues getAllowedValues();
	public IFormatter getFormatter();
}
