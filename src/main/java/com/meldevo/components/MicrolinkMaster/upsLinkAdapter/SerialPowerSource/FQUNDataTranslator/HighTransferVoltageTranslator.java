package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

/**
 * Translates the high transfer voltage (V), a setting the serial UPS steps through.
 */
public class HighTransferVoltageTranslator extends EnumTranslator
{
	/**
	 * All behaviour comes from EnumTranslator. Values pass to and from the UPS unchanged.
	 */
	public HighTransferVoltageTranslator(String theUpslinkCmd)
	{
		super(theUpslinkCmd);
	}
}
