/* Stand-in for a remote-monitoring server's client library, which is not here: only the members
 * the rms component calls. */
package com.apc.rms.api.device;

public class DataString {
	private final String theValue;

	public DataString(String aValue) { theValue = aValue; }

	public String toString() { return String.valueOf(theValue); }
}
