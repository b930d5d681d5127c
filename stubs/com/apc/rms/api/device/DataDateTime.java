/* Stand-in for a remote-monitoring server's client library, which is not here: only the members
 * the rms component calls. */
package com.apc.rms.api.device;

import java.util.Calendar;

public class DataDateTime {
	private final Calendar theValue;

	public DataDateTime(Calendar aValue) { theValue = aValue; }

	public String toString() { return String.valueOf(theValue.getTimeInMillis()); }
}
