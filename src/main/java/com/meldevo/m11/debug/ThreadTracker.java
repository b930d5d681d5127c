/*
 * Keeps a process-wide map from each registered thread to a name, an instance number and an
 * optional owning object, and copies that data into log records. registerThread has to run on the
 * thread being registered, because it keys the entry by Thread.currentThread(); fillInLogRecord
 * then looks up whichever thread calls it. Both methods are static synchronized, so they share the
 * class lock that guards the two maps.
 */
package com.meldevo.m11.debug;

import java.util.HashMap;

class ThreadTracker {
	private static HashMap theThreadDb = new HashMap();
	/**
	 * Counts registrations per name. The first thread registered as "Reader" gets instance 1, and
	 * the next gets 2.
	 */
	private static HashMap theThreadInstanceCounts = new HashMap();   //  String-> Integer.

	static class ThreadTrackingEntry {
		public Thread theThread;
		public String theThreadName;
		public boolean theOwningObjectVM11d;
		public Object theOwningObject;
		public int theInstanceId;
	}

	static synchronized void fillInLogRecord(LogRecord aRecord) {
		final Thread aThread = Thread.currentThread();

		ThreadTrackingEntry entry = (ThreadTrackingEntry) theThreadDb.get(aThread);

		if (entry != null) {
			aRecord.setThreadName(entry.theThreadName);
			aRecord.setThread(aThread);
			aRecord.setThreadInstance(entry.theInstanceId);
		} else {
			aRecord.setThreadName(aThread.toString());
		}
	}

	static synchronized void registerThread(final Object anOwningObject, final String aName) {

		ThreadTrackingEntry aEntry = new ThreadTrackingEntry();
		aEntry.theThread = Thread.currentThread();
		aEntry.theThreadName = aName;

		Integer aCurrentCounterValue = (Integer) theThreadInstanceCounts.get(aName);

		if (aCurrentCounterValue == null) {
			aEntry.theInstanceId = 1;
			theThreadInstanceCounts.put(aName, new Integer(1));
		} else {
			int aNewCounterValue = aCurrentCounterValue.intValue() + 1;
			aEntry.theInstanceId = aNewCounterValue;
			theThreadInstanceCounts.put(aName, new Integer(aNewCounterValue));
		}

		if (anOwningObject != null) {
			aEntry.theOwningObject = anOwningObject;
			aEntry.theOwningObjectVM11d = true;
		}

		// Registering the same thread again replaces its entry, but the name counter has already
		// been raised.
		theThreadDb.put(aEntry.theThread, aEntry);
	}
}
