/*
 * Tracks named threads so log records can show a readable thread name and instance number.
 * registerThread, run on the thread being named, stores an entry for the current thread, and
 * fillInLogRecord later copies that entry into a record made on the same thread. Both methods lock
 * the class and share the two static maps.
 */
package com.meldevo.util.AliDebug;

import java.util.HashMap;

class ThreadTracker
{
	/**
	 * Keyed by Thread object, and nothing in this class removes entries.
	 */
	private static HashMap theThreadDb = new HashMap();
	private static HashMap theThreadInstanceCounts = new HashMap();

	static class ThreadTrackingEntry
	{
		public Thread   theThread;
		public String   theThreadName;
		public Object   theOwningObject;
		public boolean  theOwningObjectValid;
		public int      theInstanceId;
	}

	static synchronized void fillInLogRecord(LogRecord logRecord)
	{
		ThreadTracker.ThreadTrackingEntry theEntry;
		Thread currentThread;

		currentThread = Thread.currentThread();

		theEntry = (ThreadTracker.ThreadTrackingEntry) theThreadDb.get(currentThread);
		if (theEntry != null)
		{
			logRecord.setThreadName(theEntry.theThreadName);
			logRecord.setThread(currentThread);
			logRecord.setThreadInstance(theEntry.theInstanceId);
		}
		else
		{
			// An unregistered thread gets only its toString text as its name.
			logRecord.setThreadName(currentThread.toString());
		}
	}

	static synchronized void registerThread(Object owningObject, String threadName)
	{
		ThreadTracker.ThreadTrackingEntry threadTrackingEntry;

		threadTrackingEntry = new ThreadTracker.ThreadTrackingEntry();

		threadTrackingEntry.theThread = Thread.currentThread();
		threadTrackingEntry.theThreadName = threadName;

		// Counts are per name. Two threads registered as "Worker" get ids 1 and 2.
		Integer theInstanceCount = (Integer) theThreadInstanceCounts.get(threadName);
		if (theInstanceCount == null)
		{
			threadTrackingEntry.theInstanceId = 1;

			theThreadInstanceCounts.put(threadName,new Integer(1));
		}
		else
		{
			threadTrackingEntry.theInstanceId = theInstanceCount.intValue() + 1;

			theThreadInstanceCounts.put(threadName,new Integer(threadTrackingEntry.theInstanceId));
		}

		if (owningObject != null)
		{
			threadTrackingEntry.theOwningObject = owningObject;
			threadTrackingEntry.theOwningObjectValid = true;
		}

		// Registering the same thread again replaces its entry and still advances the count.
		theThreadDb.put(threadTrackingEntry.theThread,threadTrackingEntry);

	}
}
