package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

/**
 * Translates the UPS name (a string usage of the UPS) to and from its MicroLink usage.
 */
public class UPSNameTranslator extends StringTranslator
{
	/**
	 * All behaviour comes from StringTranslator, within the given length.
	 */
	public UPSNameTranslator(String uLUsage, String USBUsage, int length)
	{
		super(uLUsage, USBUsage, length);
	}
}
