package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

/**
 * Translates the low battery warning the serial UPS steps through in minutes ("02") to and
 * from seconds.
 */
public class LowRuntimeWarningTranslator extends EnumTranslator
{
	public LowRuntimeWarningTranslator(String theUpslinkCmd)
	{
		super(theUpslinkCmd);
	}

	@Override
	protected Integer convertFromUPS(Integer theUPSValue)
	{
		return theUPSValue * 60;
	}

	@Override
	protected Integer convertToUPS(Integer theULValue)
	{
		return theULValue / 60;
	}
}
