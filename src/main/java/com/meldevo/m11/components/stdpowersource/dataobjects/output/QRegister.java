package com.meldevo.m11.components.stdpowersource.dataobjects.output;

/**
 * Bit positions within the Q register value read from key "51", numbered from the least
 * significant bit, used with BitField.isBitSet.
 */
public class QRegister {

	/* IN These bits will be set when the same happened on output */
	public static final int kRunTimeCalibrationBit = 0;
	public static final int kSmartTrimBit = 1;
	public static final int kSmartBoostBit = 2;
	public static final int kOnlineBit = 3; /* True state poller bit to identify online mode */
	public static final int kOnBatteryBit = 4; /* True state poller bit to identify onbattery mode */
	public static final int kOverloadBit = 5; /* True state poller bit to identify when overload state occurs */
	public static final int kLowBatteryBit = 6;
	public static final int kReplaceBatteryBit = 7; /* True state poller bit to identify when replacebattery state occurs */

}
