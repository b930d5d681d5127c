package com.meldevo.m11.components.omaha;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;

/**
 * A single node of the Omaha object tree: its value, availability, allowed values and formatter,
 * as the DataSourceAdapter serves them.
 */
public interface IDataObject {
	public Object getValue() throws CommunicationException;
	/**
	 * The outcome of the write is reported through aResult.
	 */
	public void setValue(Object aValue, SetResult aResult) throws InvalidValueException, CommunicationException;
	public IAvailability getAvailability();
	public IAllowedValues getAllowedValues();
	public IFormatter getFormatter();
}
