/*
 * Event that carries a Blob, with an event type passed to the QEvent base.
 */
package com.meldevo.lib.microlink;

import com.melrerio.qf.QEvent;

public class LastRowEvent extends QEvent {
	
	Blob theBlob;
	
	public LastRowEvent(int theEventType, Blob theBlob) {
		
		super(theEventType);
		this.theBlob = theBlob;
	
	}
	
	public Blob getBlob() { return theBlob; }

}
