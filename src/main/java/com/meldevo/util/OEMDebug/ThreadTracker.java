package com.meldevo.util.OEMDebug;

import com.meldevo.m11.debug.LogRecord;
import java.util.HashMap;

//--------------------------------------------------------------
// Class that tracks all the threads that call through it in
// this mechanism.
//--------------------------------------------------------------
class ThreadTracker
{
	static class ThreadTrackingEntry
	{
		public Thread theThread;
		public String theThreadName;
		public Object theOwningObject;
		public boolean theOwningObjectVM11d;
		public int theInstanceId;
	}

	//--------------------------------------------------------
	// Fill in a log entry with the appropriate thread
	// information.
	//--------------------------------------------------------
	static synchronized void fillInLogRecord(LogRecord record)
	{
		Thread aThread = Thread.currentThread();
		ThreadTrackingEntry anEntry;
		if  (
				(anEntry = (ThreadTrackingEntry) theThreadDb.get(aThread))
				!= null
			)
		{
    		record.setThreadName(anEntry.theThreadName);
    		record.setThread(aThread);
    		record.setThreadInstance(anEntry.theInstanceId);
		}
		else
		{
			record.setThreadName(aThread.toString());
		}
	}

	//---------------------------------------------------------------
	// Register a thread with this mechanism
	//---------------------------------------------------------------
	static synchronized void registerThread(Object owningObject, String threadName)
	{
		ThreadTrackingEntry anEntry = new ThreadTrackingEntry();
		anEntry.theThread = Thread.currentThread();
		anEntry.theThreadName = threadName;
		Integer instanceId = (Integer) theThreadInstanceCounts.get(threadName);

		if (instanceId == null)
		{
			anEntry.theInstanceId = 1;
			theThreadInstanceCounts.put(threadName, new Integer(1));
		}
		else
		{
			int nextId = instanceId.intValue()+1;
			anEntry.theInstanceId = nextId;
			theThreadInstanceCounts.put(threadName, new Integer(nextId));
		}

		if (owningObject != null)
		{
			anEntry.theOwningObject = owningObject;
			anEntry.theOwningObjectVM11d = true;
		}
		theThreadDb.put(anEntry.theThread, anEntry);
	}



	//**********************************************
	// Class data
	//**********************************************

	// A hashtable that stores a table with the thread as the key
	// and its tracking entry as the data.
	private static HashMap theThreadDb = new HashMap();

	// Number of registrations seen per thread name.
	private static HashMap theThreadInstanceCounts = new HashMap();

}
