/* Stand-in for a remote-monitoring server's client library, which is not here: only the members
 * the rms component calls. */
package com.apc.rms.api.device;

public class DataDouble {
	private final double theValue;

	public DataDouble(double aValue) { theValue = aValue; }

	public String toString() { return String.valueOf(theValue); }
}
