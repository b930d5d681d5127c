/*
 * Keeps track of the DelayedBroadcaster threads started for events so that they can be cancelled
 * later. broadcastNow starts a new thread for each call and records it in a shared vector.
 * cancelBroadcast passes a trigger id to every recorded thread, then drops both the matching
 * threads and those that have already finished. stop cancels every thread by its own trigger id
 * and empties the vector.
 */
package com.meldevo.m11.components.SimpleBroadcaster;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastEvent;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class starts and cancels delayed broadcasters for events.
 */
public class Broadcaster {

	/**
	 * Started threads stay here until cancelBroadcast or stop removes them; finished threads are
	 * only pruned by cancelBroadcast.
	 */
	private Vector theDelayedBroadcasters = new Vector();
	private String theApplicationName;
	private String theExecutable;
	private IDataSource theDataSource;
	
	public Broadcaster(String applicationName, String executable, IDataSource aDataSource) {
		theApplicationName = applicationName;
		theExecutable = executable;
		theDataSource = aDataSource;		
	}


	public void cancelBroadcast(ObjectId triggerEventId) {
		// Stale entries are gathered first and removed after the loop, so the vector is not
		// changed while it is being enumerated.
		Vector aStaleBroadcasterList = new Vector();
		Enumeration anEnumeration = theDelayedBroadcasters.elements();
		while(anEnumeration.hasMoreElements()) {
			DelayedBroadcaster aDelayedBroadcaster = (DelayedBroadcaster)anEnumeration.nextElement();
			aDelayedBroadcaster.cancelBroadcast(triggerEventId);			
			// With a null id, only threads that have already terminated are removed.
			if ((triggerEventId != null && triggerEventId.equals(aDelayedBroadcaster.getTriggerId()))
					|| aDelayedBroadcaster.getState() == Thread.State.TERMINATED) {
				aStaleBroadcasterList.addElement(aDelayedBroadcaster);
			}
		}
		theDelayedBroadcasters.removeAll(aStaleBroadcasterList);
	}

	/**
	 * Each call starts its own thread, even when the same event was broadcast before.
	 */
	public void broadcastNow(Event theEvent, BroadcastEvent aBroadcastEvent) {
		// this delayed broadcaster will handle the broadcasting if it is to occur
		DelayedBroadcaster aBroadcaster = new DelayedBroadcaster(theApplicationName, theExecutable, aBroadcastEvent, theEvent, theDataSource);
		theDelayedBroadcasters.addElement(aBroadcaster);
		aBroadcaster.start();	
	}


	public void stop() {
		Vector aStaleBroadcasterList = null;
		Enumeration anEnumeration = theDelayedBroadcasters.elements();
		while(anEnumeration.hasMoreElements()) {
			DelayedBroadcaster aDelayedBroadcaster = (DelayedBroadcaster)anEnumeration.nextElement();
			// Each thread's own trigger id is passed so that its equality check in cancelBroadcast
			// succeeds.
			aDelayedBroadcaster.cancelBroadcast(aDelayedBroadcaster.getTriggerId());			
		}		
		theDelayedBroadcasters.removeAllElements();
	}
	
}
