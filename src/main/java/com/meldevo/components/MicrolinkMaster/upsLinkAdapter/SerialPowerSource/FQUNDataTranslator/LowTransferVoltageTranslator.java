package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

/**
 * Translates the low transfer voltage (V), a setting the serial UPS steps through.
 */
public class LowTransferVoltageTranslator extends EnumTranslator
{
	/**
	 * All behaviour comes from EnumTranslator. Values pass to and from the UPS unchanged.
	 */
	public LowTransferVoltageTranslator(String theUpslinkCmd)
	{
		super(theUpslinkCmd);
	}
}
