/*
 * Holds the product version and build strings as constants, which other classes read directly, and
 * exposes the version as a read-only data object. The object always reports itself available,
 * offers no allowed values or formatter, ignores its container, and rejects every write with
 * InvalidValueException.
 */
package com.meldevo.m11.components.Omaha;

import com.meldevo.m11.components.omaha.IDataObject;
import com.meldevo.m11.components.omaha.IDataSourceContainer;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.IAllowedValues;
import com.meldevo.m11.arch.datasource.IAvailability;
import com.meldevo.m11.arch.datasource.SetResult;

public class ProductVersion implements IDataObject
{
	/**
	 * Used in the startup log banner and on the About page.
	 */
	public static final String kProductVersionNumber = "4.3.1";
	public static final String kProductBuildNumber = "4.3.1_release";
	
	ProductVersion(IDataSourceContainer container)
	{
	}
	
	/***************************************************************
	 * IDataObject methods
	 */

	public IAllowedValues getAllowedValues()
	{
		// Null means no list of allowed values is given for this read-only value.
		return null;
	}

	public IAvailability getAvailability()
	{
		return Availability.AVAILABLE;
	}

	public IFormatter getFormatter()
	{
		return null;
	}

	public Object getValue() throws CommunicationException
	{
		return kProductVersionNumber;
	}

	public void setValue(Object value, SetResult aSetResult) throws InvalidValueException, CommunicationException
	{
		// Any value is refused, whatever it is.
		throw new InvalidValueException();
	}
	
	/*
	 * IDataObject methods
	 ****************************************************************/
}
