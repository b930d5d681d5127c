/*
 * Holds an inclusive index range with a description, set once by the constructor and only read
 * afterwards. MicroLinkEnumerationUsageData uses the start and end as the smallest and largest
 * value it will write.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IEnumRange;

public class MicroLinkEnumRange implements IEnumRange
{
	private static final long serialVersionUID = 7192198346898065478L;
	private int theStartIndex;
	private int theEndIndex;
	private String theDescription;

	public MicroLinkEnumRange(int aStartIndex, int anEndIndex, String aDescription)
	{
		theStartIndex = aStartIndex;
		theEndIndex = anEndIndex;
		theDescription = aDescription;
	}

	@Override
	public int getStartIndex()
	{
		return theStartIndex;
	}

	@Override
	public int getEndIndex()
	{
		return theEndIndex;
	}

	@Override
	public String getDescription()
	{
		return theDescription;
	}

	public String toString()
	{
		return theStartIndex + " <-> " + theEndIndex;
	}
}
