package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

/**
 * Translates the cause of the UPS's last status change (an enumeration usage of the UPS)
 * to its MicroLink usage.
 */
public class UPSStatusChangeCauseTranslator extends EnumTranslator
{
	/**
	 * All behaviour comes from EnumTranslator.
	 */
	public UPSStatusChangeCauseTranslator(String uLUsage, String USBUsage)
	{
		super(uLUsage, USBUsage);
	}
}
