package com.meldevo.m11.components.rms;

import com.meldevo.m11.debug.M11Debug;

/*
 * Holds the description, RMS event name and severity of an event
 * in an RMS-usable format.
 */
final class RMSDataEvent {
	private String theDescription;
	private String theRMSEvent;
	private int theSeverity;
	
	/*
	 * Bare constructor. Usage is to setup the object,
	 * then add the components.
	 */
	RMSDataEvent() {
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		clearDataEvent();
		
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}		
	}
	
	/*
	 * Clear all values, reset to clean-slate. Clears
	 * and resets everything.
	 */
	void clearDataEvent() {
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}

		// A cleared event has empty strings rather than nulls, so toString and the getters never
		// see null.
		theDescription = "";
		theRMSEvent = "";
		// Severity 1 is the default and also the fallback that setSeverity uses for out-of-range
		// values.
		theSeverity = 1;

		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
	}

	/*
	 * Set the severity of the event. Values other than 1 to 4
	 * fall back to 1.
	 */
	void setSeverity(int theSeverity) {
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		// Only 1 to 4 are accepted; 0, 5 or a negative value becomes 1, so the stored value always
		// stays in range.
		if ((theSeverity == 1) ||
			(theSeverity == 2) ||
			(theSeverity == 3) ||
			(theSeverity == 4)) {
			
			this.theSeverity = theSeverity;
		} else {
			this.theSeverity = 1;
		}

		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}		
	}

	/*
	 * Get the severity of the event.
	 */
	int getSeverity() {
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
		
		return theSeverity;
	}

	/*
	 * Sets the event to a string name. This is the name of
	 * the event used by the RMS device.
	 */
	void setEvent(String theRMSEvent) {
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		// A null name is stored as an empty string, which keeps toString from printing "null".
		if (theRMSEvent == null) {
			this.theRMSEvent = "";
		} else {
			this.theRMSEvent = theRMSEvent;
		}

		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}		
	}
	
	/*
	 * Get the event name.
	 */
	String getEvent() {
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
		
		return theRMSEvent;
	}
	
	/*
	 * Set the text description for the event.
	 */
	void setDescription(String theDescription) {
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		// A null description is stored as an empty string for the same reason as the event name.
		if (theDescription == null) {
			this.theDescription = "";
		} else {
			this.theDescription = theDescription;
		}

		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}		
	}
	
	/*
	 * Get the current set text description.
	 */
	String getDescription() {
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
		
		return theDescription;
	}

	/*
	 * Outputs the event as a string. The description, event
	 * name, and severity are all printed out, in a comma-separated
	 * list surrounded in brackets []. 
	 */
	public String toString() {
		if (M11Debug.Invocations)
		{
			M11Debug.enter(this);
		}
		
		if (M11Debug.Invocations)
		{
			M11Debug.exit(this);
		}
		
		// Fields are joined without escaping, so a comma inside the description or name appears as
		// an extra field. For example, description "a", event "b" and severity 2 give "[a,b,2]".
		return "[" + theDescription + "," + theRMSEvent + "," + theSeverity + "]";
	}
}
