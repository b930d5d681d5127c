package com.meldevo.m11.components.CommandFileRunner;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps at most one command file list per event and starts a delayed runner each time that event
 * triggers.
 */
public class Executor implements ITriggerConsumer {
	
	// Datamembers								
																						// Vector of DelayedExecutor
	private Vector theDelayedExecutors										= new java.util.Vector();
	
	private String theApplicationName;
	
	private String theExePath;
	
	
																						//Vectors of command files,
																						//keyed by the event id string
	private Hashtable theCommandFiles											= new java.util.Hashtable(); 
	
	// Interface Implementation
	public void triggerOccurred(Event trigger, int theDelay) 
	{
		executeNow(trigger, theDelay);
	}

	public synchronized void triggerCanceled(Event trigger) {
		ObjectId id = trigger.getObjectId();
		cancelExecution(id);
	}

	// Additional public Methods
	public void addCommandFile(CommandFile inCommandFile) 
	{
		Vector list;

		// Get the key, then replace any existing entry
		ObjectId executionEvent = inCommandFile.getEventToExecuteOn();

		// A fresh single-element list replaces any earlier list for the same event key, so only
		// the newest command file per event is kept.
		list = new java.util.Vector();
		removeCommand(inCommandFile);
		list.addElement(inCommandFile);
		theCommandFiles.put(executionEvent.toString(), list);
	}

	public void removeCommand(CommandFile inCommandFile) 
	{
		// Get the key and remove its entry
		ObjectId executionEvent = inCommandFile.getEventToExecuteOn();
		theCommandFiles.remove(executionEvent.toString());
	}

	public Vector getCommandFiles(ObjectId inEvent) 
	{
		return (Vector) theCommandFiles.get(inEvent.toString());
	}

	public Hashtable getAllCommandFiles() 
	{
		// The table itself is copied, but the lists inside it are shared with this executor.
		return (Hashtable) theCommandFiles.clone();
	}

	public void cancelExecution(ObjectId caughtEvent) 
	{
		// Mark all executors for given event as dead
		Enumeration elements = theDelayedExecutors.elements();
		while(elements.hasMoreElements()) {
			DelayedExecutor exe = (DelayedExecutor)elements.nextElement();
			// Runners are matched by trigger id, so cancelling stops every pending or periodic run
			// for that event.
			if(exe.getTriggerId().equals(caughtEvent)) { 
				exe.stayExecution();
				exe.interrupt();
			}	
		}
	}

	public void executeNow(Event inTrigger, int inSleepTime) 
	{
		// Execute the files in the file list for this event
		Vector fileList = (Vector) theCommandFiles.get(inTrigger.getObjectId().toString());
		DelayedExecutor exe = new DelayedExecutor(fileList,inTrigger,inSleepTime,0);
		// Runners are recorded so cancelExecution can find them; nothing removes them once they
		// finish.
		theDelayedExecutors.addElement(exe);
		exe.start();
	}

	public void executeNow(Event trigger, int theDelay, CommandFile inFile) 
	{
		// Execute only the passed in file
		Vector fileList = new java.util.Vector();
		fileList.addElement(inFile);
		DelayedExecutor exe = new DelayedExecutor(fileList,trigger,theDelay, 0);
		// This runner is not recorded, so cancelExecution and stop cannot reach it.
		exe.start();
	}

	// Stop execution of all delay threads
	public void stop() 
	{
		// Only events that still have command files registered are cancelled here.
		Enumeration triggerIds = theCommandFiles.keys();
		while(triggerIds.hasMoreElements()) {
			String objStr = (String)triggerIds.nextElement();
			ObjectId oid = new ObjectId(objStr);
			cancelExecution(oid);
		}
	}
}
