package com.meldevo.m11.components.StdPowerSource.DataObjects;

/** 
 *	Values of the violation monitors
 */
public class EnvironmentViolation
{
	/** no violation */
	public static final int kNoViolation	=  	0;
	
	/** Violation */
	public static final int kViolation 		= 	1;
}
