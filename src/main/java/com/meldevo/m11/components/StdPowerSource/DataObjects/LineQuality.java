package com.meldevo.m11.components.StdPowerSource.DataObjects;

/**
 * Two-character codes compared against the line-quality value.
 */
public class LineQuality
{
	/**
	 * The line quality is acceptable.
	 */
	public static final String kAcceptableLineQuality = "FF";
	/**
	 * The line quality is unacceptable.
	 */
	public static final String kUnacceptableLineQuality = "00";
}
