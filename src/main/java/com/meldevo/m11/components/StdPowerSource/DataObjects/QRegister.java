package com.meldevo.m11.components.StdPowerSource.DataObjects;

/** This is a helper class to define what each bit in the QRegister means. */
public class QRegister
{
	public static final int kRunTimeCalibrationBit = 0;
	public static final int kSmartTrimBit = 1;
	public static final int kSmartBoostBit = 2;
	public static final int kOnlineBit = 3;
	public static final int kOnBatteryBit = 4;
	public static final int kOverloadBit = 5;
	public static final int kLowBatteryBit = 6;
	public static final int kReplaceBatteryBit = 7;
}
