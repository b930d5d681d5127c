/* Stand-in for a remote-monitoring server's client library, which is not here: only the members
 * the rms component calls. */
package com.apc.rms.api.device;

public class Event {
	private final String theName;
	private final String theDescription;
	private final int theSeverity;

	public Event(String aName, String aDescription, int aSeverity) { theName = aName; theDescription = aDescription; theSeverity = aSeverity; }

	String getName() { return theName; }
	String getDescription() { return theDescription; }
	int getSeverity() { return theSeverity; }
}
