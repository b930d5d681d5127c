package com.meldevo.components.MicrolinkSlave.Device.UsageObjects;

import com.meldevo.components.MicrolinkSlave.Exceptions.InvalidValueException;
import com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException;
import com.meldevo.lib.microlink.SlaveEngine;
import com.meldevo.lib.microlink.Usage;

/**
 * The sensitivity value that Sensitivity puts in place of the 0 some UPSs report: the UPS's
 * 'Normal' value. It is read only; it stands for no value of the UPS that could be written back.
 */
public class SensitivityFakeNormal extends MicroLinkUsageData
{
	public SensitivityFakeNormal(Long aValue)
	{
		super(aValue);
	}

	@Override
	public Integer toInteger()
	{
		// intValue keeps only the low 32 bits of a Long outside the int range.
		return ((Long) getTheDataObject()).intValue();
	}

	@Override
	public Long toLong()
	{
		return (Long) getTheDataObject();
	}

	@Override
	public String toString()
	{
		return getTheDataObject().toString();
	}

	public void writeMicroLinkData(Usage aUsage, SlaveEngine anEngine) throws MicroLinkWriteException, InvalidValueException
	{
		// Always throws, so the substituted value is never written to the UPS.
		throw new InvalidValueException("the sensitivity put in place of 0 is not written to the UPS");
	}
}
