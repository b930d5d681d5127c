/*
 * Describes a string usage by its maximum size and an encoding name, and creates a
 * MicroLinkStringUsageData bound to itself for each raw blob. That data object reads the size back
 * to check and pad the strings it writes; in this code the encoding is only reported by
 * getEncoding and toString.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IStringDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;

public class MicroLinkStringDescriptor extends AbstractMicroLinkUsageDescriptor implements IStringDescriptor
{
	private static final long serialVersionUID = 1263910542435853635L;
	private String theEncoding;

	public MicroLinkStringDescriptor(int aSize, String anEncoding)
	{
		super();
		theSize = aSize;
		theEncoding = anEncoding;
	}

	@Override
	public String getEncoding()
	{
		return theEncoding;
	}

	@Override
	public IUsageData createUsageData(char[] aBlobData)
	{
		return new MicroLinkStringUsageData(aBlobData, this);
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append("\tEncoding = ").append(theEncoding) ; 
		return sb.toString();
	}

}
