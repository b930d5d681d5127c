/*
 * Keeps, for each agent address and object id, an ascending list of event times in memory and
 * mirrors every change into a TimestampDatabaseFile. Callers only enqueue through add. The
 * thread's run loop drains that queue one entry at a time, updating the maps and the file under
 * theDatabaseLock, while getCount and getList read the same maps under that lock. run also starts
 * a second thread that, between twelve-hour sleeps, drops entries more than a year old and
 * rewrites the whole file from memory. close stops both threads, letting the writer drain the
 * queue first, and then closes the file.
 */
package com.meldevo.m11.components.QueryConsolidator.TimestampDatabase;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.thread.Mutex;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class TimestampDatabase extends Thread
{
	// Structure types
	private HashMap theDatabase;
	/**
	 * Mirrors the long at the start of the file; run raises it and writes it back when a newer
	 * event arrives.
	 */
	private long theLatestTimestamp;	// All timestamps must be less.
	/**
	 * Zero means no event has been recorded yet; runCompactor skips its pass while this is zero or
	 * within a year of now.
	 */
	private long theOldestTimestamp;	// All timestamps must be greater
	private TimestampDatabaseFile theUnderlyingFile;
	/**
	 * Guards theDatabase, the timestamp lists inside it and theUnderlyingFile; run, runCompactor,
	 * getCount and getList each take it.
	 */
	private Mutex theDatabaseLock;
	/**
	 * Hand-off between add, which any thread may call, and run; its own monitor guards it and also
	 * carries the wait/notify signal.
	 */
	private Vector theWriteQueue;
	/**
	 * Set by close; run keeps looping after it is set until the queue is empty.
	 */
	private boolean theQuitFlag = false;
	
	// Component threads
	private CompacterThread theCompacterThread;
	
	// Dataset management & timing
	private static final int kVectorBlockSize = 20;
	/**
	 * The L forces long arithmetic: 365 days is 31,536,000,000 ms, well past the int range.
	 */
	private static final long kOneYear = 24L * 60 * 60 * 1000 * 365;
	/**
	 * 43,200,000 ms fits in an int, so no long suffix is needed.
	 */
	private static final long kHalfDay = 12 * 60 * 60 * 1000;
	
	/**
	 * Calls back into runCompactor on a separate thread; run starts it.
	 */
	static class CompacterThread extends Thread
	{
		TimestampDatabase theTimestampDatabase;
		
		public void run()
		{
			theTimestampDatabase.runCompactor();
		}
		
		public CompacterThread(TimestampDatabase aTimestampDatabase)
		{
			theTimestampDatabase = aTimestampDatabase;
		}
	}
	
	class WriteQueueEntry
	{
		public InetAddress theAgent;
		public ObjectId theOid;
		public long theTimestamp;
	}
	
	/**
	 * Package-private; TimestampDatabaseFile.loadOrCreateDatabase builds it, sets the file and
	 * both bounds, then calls start. The compacter is created here but started only in run.
	 */
	TimestampDatabase()
	{
		theDatabase = new HashMap();
		theDatabaseLock = new Mutex();
		theWriteQueue = new Vector();
		theLatestTimestamp = 0;
		theOldestTimestamp = 0;
		theCompacterThread = new CompacterThread(this);
	}
	
	/**
	 * Installs a list read from the file, keyed by the agent's host address string and the oid's
	 * string form, the same keys run and the readers use; a second call for the same pair replaces
	 * the list.
	 */
	void addRow(InetAddress aAgent, ObjectId aOid, Vector aTimestamps)
	{
		HashMap theAgentTable = (HashMap)theDatabase.get(aAgent.getHostAddress());
		if(theAgentTable == null)
		{
			theAgentTable = new HashMap();
			theDatabase.put(aAgent.getHostAddress(), theAgentTable);
		}
		
		theAgentTable.put(aOid.toString(), aTimestamps);
	}
	
	void setLatestTimestamp(long aTimestamp)
	{
		theLatestTimestamp = aTimestamp;
	}
	
	void setOldestTimestamp(long aTimestamp)
	{
		theOldestTimestamp = aTimestamp;
	}
	
	void setUnderlyingFile(TimestampDatabaseFile aFile)
	{
		theUnderlyingFile = aFile;
	}
	
	/**
	 * Stamps the event with the current clock, queues it and wakes run; it returns before the maps
	 * or file change, so an immediate getCount may not include it.
	 */
	public void add(InetAddress aAgent, ObjectId aOid)
	{
		long timestamp = System.currentTimeMillis();
			
		WriteQueueEntry theEntry = new WriteQueueEntry();
		theEntry.theAgent = aAgent;
		theEntry.theOid = aOid;
		theEntry.theTimestamp = timestamp;
		
		synchronized(theWriteQueue)
		{
			theWriteQueue.add(theEntry);
			theWriteQueue.notify();
		}
	}
	
	public void run()
	{
		// The compactor starts together with the writer, so no pruning happens before start is
		// called.
		theCompacterThread.start();
		
		WriteQueueEntry theWriteEntry = null;
		
		while(theQuitFlag == false || !theWriteQueue.isEmpty())
		{		
			synchronized(theWriteQueue)
			{
				// wait releases the queue's monitor so add can enqueue; an interrupt from close
				// jumps back to the loop test, which then sees the quit flag.
				if(theWriteQueue.isEmpty())
				{
					try
					{
						theWriteQueue.wait();
					}
					catch(InterruptedException e)
					{
						continue;
					}
				}
				// Re-checked because wait can return without an entry having been added.
				if(!theWriteQueue.isEmpty())
					theWriteEntry = (WriteQueueEntry)theWriteQueue.remove(0);
			}
			if(theWriteEntry != null)
			{
				theDatabaseLock.lock();
				try
				{
					// Find agent in database
					HashMap theAgentTable = (HashMap)theDatabase.get(theWriteEntry.theAgent.getHostAddress());
					// First event for this agent: the file gets a directory entry and a row before
					// addTimestamp below writes the time itself.
					if(theAgentTable == null)
					{
						// agent doesn't exist so create new table with element
						theAgentTable = new HashMap();
						Vector theTimestamps = new Vector(kVectorBlockSize, kVectorBlockSize);
						theTimestamps.add(new Date(theWriteEntry.theTimestamp));
						theAgentTable.put(theWriteEntry.theOid.toString(), theTimestamps);
						theDatabase.put(theWriteEntry.theAgent.getHostAddress(), theAgentTable);
						
						theUnderlyingFile.createNewTable(theWriteEntry.theAgent);
						theUnderlyingFile.createNewRow(theWriteEntry.theAgent, theWriteEntry.theOid);
					}
					else
					{
						Vector theTimestamps = (Vector)theAgentTable.get(theWriteEntry.theOid.toString());
						if(theTimestamps == null)
						{
							// Append new list for this oid in the table
							theTimestamps = new Vector(kVectorBlockSize, kVectorBlockSize);
							theTimestamps.add(new Date(theWriteEntry.theTimestamp));
							theAgentTable.put(theWriteEntry.theOid.toString(), theTimestamps);
							theUnderlyingFile.createNewRow(theWriteEntry.theAgent, theWriteEntry.theOid);
							
							if(theWriteEntry.theTimestamp > theLatestTimestamp)
							{
								theLatestTimestamp = theWriteEntry.theTimestamp;
								theUnderlyingFile.writeLatestTimestamp(theWriteEntry.theTimestamp);
							}
						}
						else
						{
							// Strictly newer than the latest seen, so appending keeps the list
							// ascending; equal or older times go through addSorted.
							if(theWriteEntry.theTimestamp > theLatestTimestamp)
							{
								// Just append to vector. Must be current.
								theTimestamps.add(new Date(theWriteEntry.theTimestamp));
								theLatestTimestamp = theWriteEntry.theTimestamp;
								theUnderlyingFile.writeLatestTimestamp(theWriteEntry.theTimestamp);
							}
							else
							{
								// Need to add sorted
								addSorted(theTimestamps, new Date(theWriteEntry.theTimestamp));
							}
						}
					}
					// Zero stands for no oldest value yet, so the first event always sets it.
					if(theOldestTimestamp == 0 ||
						theOldestTimestamp > theWriteEntry.theTimestamp)
					{
						theOldestTimestamp = theWriteEntry.theTimestamp;
						theUnderlyingFile.writeOldestTimestamp(theWriteEntry.theTimestamp);
					}
					// Every branch above has made sure the file has a row for this agent and oid,
					// which addTimestamp needs.
					theUnderlyingFile.addTimestamp(theWriteEntry.theAgent, theWriteEntry.theOid,
						theWriteEntry.theTimestamp);
				}
				catch(IOException exception)
				{
					M11Debug.log("Failed to write timestamp: " + exception.toString());
				}
				theDatabaseLock.unlock();
			}
			// Cleared so a pass that finds the queue empty does not apply the previous entry
			// again.
			theWriteEntry = null;
		}
	}
	
	/**
	 * Insertion step: appends, then swaps the new date backwards while it is earlier than its
	 * neighbour. Example: [10, 30] plus 20 gives [10, 30, 20], and one swap gives [10, 20, 30].
	 * Equal dates are not swapped.
	 */
	private void addSorted(Vector aVector, Date aDate)
	{
		aVector.add(aDate);
		
		int i = aVector.size() - 1;
		while(i > 0 && ((Date)aVector.elementAt(i)).compareTo(((Date)aVector.elementAt(i - 1))) < 0)
		{
			// Exchange
			Date theDate = (Date)aVector.elementAt(i);
			aVector.setElementAt(aVector.elementAt(i - 1), i);
			aVector.setElementAt(theDate, i - 1);
			
			i--;
		}
	}
	
	/**
	 * Counts dates at or after aStartDate; an unknown agent or oid gives 0. Example: [10, 20, 30]
	 * with start 20 gives 3 − 1 = 2.
	 */
	public int getCount(InetAddress aAgent, ObjectId aOid, Date aStartDate)
	{
		int theCount = 0;
		Vector theTimestamps = null;
		HashMap theAgentTable = null;
		
		theDatabaseLock.lock();
		theAgentTable = (HashMap)theDatabase.get(aAgent.getHostAddress());
		if(theAgentTable != null)
		{
			theTimestamps = (Vector)theAgentTable.get(aOid.toString());
			if(theTimestamps != null)
				theCount = theTimestamps.size() - binarySearch(theTimestamps, aStartDate);
		}
		theDatabaseLock.unlock();
		
		return theCount;
	}
	
	/**
	 * Returns a new Vector of the dates at or after aStartDate, so the caller can keep it after
	 * the lock is released; an unknown agent or oid, or a start after the last date, gives an
	 * empty Vector.
	 */
	public Vector getList(InetAddress aAgent, ObjectId aOid, Date aStartDate)
	{
		Vector theTimestamps = new Vector();
		Vector theReturnTimestamps = null;
		HashMap theAgentTable = null;
		int theFirstElement;
		
		theDatabaseLock.lock();
		theAgentTable = (HashMap)theDatabase.get(aAgent.getHostAddress());
		if(theAgentTable != null)
		{
			theReturnTimestamps = (Vector)theAgentTable.get(aOid.toString());
			if(theReturnTimestamps != null)
			{
				theFirstElement = binarySearch(theReturnTimestamps, aStartDate);
				if(theFirstElement != theReturnTimestamps.size())
				{
					// Create copy of data vector
					theTimestamps = new Vector(theReturnTimestamps.subList(theFirstElement, theReturnTimestamps.size()));
				}
				else
					theTimestamps = new Vector();
			}
			else
				theTimestamps = new Vector();
		}
		theDatabaseLock.unlock();
		
		return theTimestamps;
	}
	
	/**
	 * Lower-bound search over an ascending list: returns the index of the first date not before
	 * aStartDate, or size() if there is none. Trace for [10, 20, 30] and 20: k=1, 20 is not less
	 * so j=1; k=0, 10 is less so i=1; result 1.
	 */
	private int binarySearch(Vector aVector, Date aStartDate)
	{
		int i = 0;
		int j = aVector.size();
		int k;
		
		while(i < j)
		{
			k = (i + j) >> 1;
			if(((Date)aVector.elementAt(k)).compareTo(aStartDate) < 0)
			{
				i = k + 1;
			}
			else
			{
				j = k;
			}
		}
		
		return i;
	}
	
	/**
	 * The interrupts end the compactor's sleep and the writer's wait; each thread is joined in
	 * turn, and the file is closed after the joins.
	 */
	public void close()
	{
		// Set quit flag and wait for thread to finish
		theQuitFlag = true;
		// Stop compactor thread
			try
			{
				theCompacterThread.interrupt();
				theCompacterThread.join();
				interrupt();
				join();
			}
			catch(InterruptedException e)
			{
			}
		// Close underlying file
		theUnderlyingFile.close();
	}
	
	/**
	 * Invoked by CompacterThread; loops until theQuitFlag is set.
	 */
	public void runCompactor()
	{
		Date theOneYearAgo;
		while(theQuitFlag == false)
		{
			theOneYearAgo = new Date(System.currentTimeMillis() - kOneYear);
			if(M11Debug.Development)
				M11Debug.log("Oldest event: " + theOneYearAgo.toString());
			// Skips the pass when nothing is stored or the oldest time is within a year. Example:
			// with the oldest entry 400 days old, now minus 365 days is later than it, so the pass
			// runs.
			if(theOldestTimestamp == 0 || System.currentTimeMillis() - kOneYear <= theOldestTimestamp)
			{
				// Wait 12 hours
				try
				{
					Thread.sleep(TimestampDatabase.kHalfDay);
				}
				catch(InterruptedException e){}
				
				continue;
			}
			if(M11Debug.Development)
				M11Debug.log("There is an event older than 1 year");
			// remove events more than one year old
			theDatabaseLock.lock();
			// Wipe the underlying file
			try
			{
				// The file is rebuilt from memory, so every agent, row and date is written again
				// below; holding the lock keeps run from writing in between.
				theUnderlyingFile.clear();
				HashMap theAgentTable;
				Iterator theAgentKeyIterator = theDatabase.keySet().iterator();
				Iterator theOidKeyIterator = null;
				Iterator theTimestampIterator = null;
				ObjectId theOid;
				Vector theTimestamps;
				Date theTimestamp;
				// After the trimming below, no list starts before the cutoff, so this stays at
				// theOneYearAgo and becomes the stored oldest value.
				Date theNewOldestTimestamp = theOneYearAgo;
				while(theAgentKeyIterator.hasNext())
				{
					String theAgent = (String)theAgentKeyIterator.next();
					// Keys are host address strings, so getByName parses them back without a name
					// lookup.
					theUnderlyingFile.createNewTable(InetAddress.getByName(theAgent));
					theAgentTable =	(HashMap)theDatabase.get(theAgent);
					theOidKeyIterator = null;
					if(theAgentTable != null)
						theOidKeyIterator = theAgentTable.keySet().iterator();
					while(theOidKeyIterator != null && theOidKeyIterator.hasNext())
					{
						theOid = new ObjectId(theOidKeyIterator.next().toString());
						// Lists are ascending, so expired dates all sit at the front and removal
						// stops at the first date that is kept.
						theTimestamps = (Vector)theAgentTable.get(theOid.toString());
						// Remove old timestamps
						while(theTimestamps != null && theTimestamps.size() > 0 &&
							 ((Date)theTimestamps.firstElement()).compareTo(theOneYearAgo) < 0)
						{
							// If older than 1 year, remove
							theTimestamps.remove(0);
						}
						{
							// A row is written even when every date was removed, so the oid stays
							// in both memory and file.
							theUnderlyingFile.createNewRow(InetAddress.getByName(theAgent),
								theOid);
							theTimestampIterator = null;
							if(theTimestamps != null)
								theTimestampIterator = theTimestamps.iterator();
							while(theTimestampIterator != null && theTimestampIterator.hasNext())
							{
								theTimestamp = (Date)theTimestampIterator.next();
								theUnderlyingFile.addTimestamp(InetAddress.getByName(theAgent),
									theOid, theTimestamp.getTime());
							}
							if(theTimestamps != null &&  theTimestamps.size() > 0)
							{
								if(((Date)theTimestamps.firstElement()).compareTo(theNewOldestTimestamp) < 0)
									theNewOldestTimestamp = (Date)theTimestamps.firstElement();
							}
						}
					}
				}
				theOldestTimestamp = theNewOldestTimestamp.getTime();
				theUnderlyingFile.writeOldestTimestamp(theNewOldestTimestamp.getTime());
			}
			catch(IOException e)
			{
				M11Debug.log("Failed to write timestamp: " + e.toString());
			}
			if(M11Debug.Development)
				M11Debug.log("Done with database cleanup");
				
			theDatabaseLock.unlock();

			// Wait 12 hours
			try
			{
				// close's interrupt ends this sleep early so the loop test can see the quit flag.
				Thread.sleep(TimestampDatabase.kHalfDay);
			}
			catch(InterruptedException e){}
		}
	}
}
