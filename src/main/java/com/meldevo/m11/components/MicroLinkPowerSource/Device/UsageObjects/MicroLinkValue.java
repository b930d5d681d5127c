/*
 * Holds one named enumeration value, with its index, name and description, set by the constructor
 * and only read afterwards; MicroLinkEnumerationDescriptor keeps a list of these.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IValue;

public class MicroLinkValue implements IValue
{
	private static final long serialVersionUID = 4761987360847918386L;
	private int theIndex;
	private String theName;
	private String theDescription;

	public MicroLinkValue(int anIndex, String aName, String aDescription)
	{
		theIndex = anIndex;
		theDescription = aDescription;
		theName = aName;
	}

	@Override
	public int getIndex()
	{
		return theIndex;
	}

	@Override
	public String getDescription()
	{
		return theDescription;
	}

	@Override
	public String getName()
	{
		return theName;
	}

}
