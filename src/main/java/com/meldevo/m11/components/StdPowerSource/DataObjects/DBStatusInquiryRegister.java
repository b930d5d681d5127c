package com.meldevo.m11.components.StdPowerSource.DataObjects;

/**
 * Status codes 0 to 3 pack two bits: bit 0 is on and bit 1 is failed. Codes 4 to 6 are
 * communication faults.
 */
public class DBStatusInquiryRegister
{
	/** off and ok */
	public static final int kOffAndOk = 0;

	/** on and ok */
	public static final int kOnAndOk = 1;

	/** off and failed */
	public static final int kOffAndFailed = 2;

	/** on and failed */
	public static final int kOnAndFailed = 3;
	
	/** I2C line unabled to communicate */
	public static final int  kI2CUnableToCommunicate  = 4;
	
	/** Unable to communicate with slave uP */
	public static final int  kUnableToCommunicateWithSlaveuP  = 5;
	
	/** Communication failed */
	public static final int  kCommunicationFailed  = 6;
	
}
