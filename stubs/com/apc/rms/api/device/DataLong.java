/* Stand-in for a remote-monitoring server's client library, which is not here: only the members
 * the rms component calls. */
package com.apc.rms.api.device;

public class DataLong {
	private final long theValue;

	public DataLong(long aValue) { theValue = aValue; }

	public String toString() { return String.valueOf(theValue); }
}
