package com.meldevo.m11.components.SimpleBroadcaster;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.ds.services.simpleBroadcasterGroup.BroadcastEvent;

import java.util.Enumeration;
import java.util.Vector;

/**
 * This class starts broadcasts through DelayedBroadcaster threads and keeps
 * track of the event broadcasts so that they can be cancelled.
 */
public class Broadcaster
{

	/** 
	 * This class broadcasts an event.
	 * @param theApplicationName: string name to disambiguate Applications in Broadcast messages
	 * @param theExecutable: command name of broadcaster
	 * @param theDataSource: dataSource for system broadcaster parameters
	 */
	public Broadcaster(String theApplicationName, String theExecutable,
	IDataSource theDataSource)
	{
		this.theApplicationName = theApplicationName;
		this.theExecutable = theExecutable;
		this.theDataSource = theDataSource;
	}

	/**
	 *  This method cancels a pending broadcast.
	 *  @param id: the broadcast trigger to be cancelled.
	 */
	public void cancelBroadcast(ObjectId id)
	{
	   // Each broadcaster compares the id with its own trigger, so only those started for that
	   // trigger stop; an unknown id cancels nothing.
	   Vector finished = new Vector();
	   Enumeration e = this.theDelayedBroadcasters.elements();
	   while(e.hasMoreElements())
	   {
	   	DelayedBroadcaster collection = (DelayedBroadcaster)(e.nextElement());
	   	collection.cancelBroadcast(id);
	   	if (collection.getTriggerId().equals(id) || collection.getState() == Thread.State.TERMINATED)
	   		finished.addElement(collection);
	   }
	   this.theDelayedBroadcasters.removeAll(finished);
	}

	/**
	 *  This method broadcast an event.
	 *  @param event: the triggering event to be broadcast now.
	 *  @param broadcastEvent: describes the broadcast to occur.
	 */
	public void broadcastNow(Event event, BroadcastEvent broadcastEvent)
	{
		DelayedBroadcaster theDelayedBroadcaster =
			new DelayedBroadcaster(theApplicationName, theExecutable, 
			broadcastEvent, event, theDataSource);
		// Only event broadcasts are kept for cancellation; cancelled and finished threads leave
		// the list at the next cancel.
		this.theDelayedBroadcasters.addElement(theDelayedBroadcaster);
		theDelayedBroadcaster.start();
	}

	/**
	 *  This method broadcast an event for the purpose of testing.
	 *  @param broadcastType: ALL SPECIFIC DOMAIN or BOTH
	 *  @param theBroadcastAddress: the target for the SPECIFIC broadcast.
	 *  @param theMessage: the message to be broadcast.
	 *  @param theSetResult: indicates whether broadcast was successful
	 */
	public void broadcastNow(int broadcastType, String theBroadcastAddress,
			String theMessage, SetResult theSetResult)
	{
		// Test broadcasts are not recorded, so cancelBroadcast and stop never reach them; they
		// send once and report through theSetResult.
		DelayedBroadcaster theDelayedBroadcaster =
			new DelayedBroadcaster(theApplicationName, theExecutable, 
					broadcastType, theBroadcastAddress, theMessage,
					theSetResult);
		theDelayedBroadcaster.start();
	}

	/** Terminate all pending broadcasts, and prepare for normal termination.
	 */
	public void stop()
	{
		// Each broadcaster is cancelled with its own trigger id, so every recorded broadcast
		// stops, including periodic ones still waiting.
		Enumeration e = theDelayedBroadcasters.elements();
		DelayedBroadcaster collection = null;
		ObjectId theTriggerId = null;
		while(e.hasMoreElements())
		{
			collection = (DelayedBroadcaster)e.nextElement();
			theTriggerId = collection.getTriggerId();
			collection.cancelBroadcast(theTriggerId);
		}
		theDelayedBroadcasters.removeAllElements();
	}

	private String theApplicationName;
	private String theExecutable;
	private IDataSource theDataSource;

	private Vector theDelayedBroadcasters = new Vector();
	private String theMessage = "";

}
