/*
 * Describes an enumerated usage by its encoded size, its list of named values and its allowed
 * index range. createUsageData wraps a raw blob in a MicroLinkEnumerationUsageData bound to this
 * descriptor. When that object decodes and writes, it reads the size, the signed flag and the
 * range back from this descriptor.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IEnumRange;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IEnumerationDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IValue;

import java.util.ArrayList;

public class MicroLinkEnumerationDescriptor extends AbstractMicroLinkUsageDescriptor implements IEnumerationDescriptor
{
	private static final long serialVersionUID = -9163525763332600754L;
	private ArrayList<IValue> theEnumValueList;
	private IEnumRange theEnumRange;

	public MicroLinkEnumerationDescriptor(int aSize, ArrayList<IValue> aValueList, IEnumRange anEnumRange)
	{
		super();
		theEnumValueList = aValueList;
		theEnumRange = anEnumRange;
		theSize = aSize;
	}

	@Override
	public IEnumRange getEnumRange()
	{
		return theEnumRange;
	}

	@Override
	public ArrayList<IValue> getValueList()
	{
		return theEnumValueList;
	}

	@Override
	public IUsageData createUsageData(char[] aBlobData)
	{
		return new MicroLinkEnumerationUsageData(aBlobData, this);
	}

	/**
	 * Fixed to true, so enumeration blobs are decoded and encoded as two's complement values, and
	 * a blob whose first byte is 0x80 or more reads as negative.
	 */
	public boolean getSignedFlag()
	{
		return true;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("\tRange = ").append(theEnumRange) ; 
		return sb.toString();
	}
}
