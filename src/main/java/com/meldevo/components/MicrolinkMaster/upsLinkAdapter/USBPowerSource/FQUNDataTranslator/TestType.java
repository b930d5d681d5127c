package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.FQUNDataTranslator;

/**
 * The test a test command or test status translator is for: the self-test or the
 * runtime calibration.
 */
public enum TestType
{
	/**
	 * Selects which test the translator drives; there is no other test type.
	 */
	SELFTEST,
	RTC
}
