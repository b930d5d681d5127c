package com.meldevo.m11.components.QueryServer.TimestampDatabase;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.util.thread.Mutex;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * In-memory index of timestamps per object id, mirrored to a block file; a single writer thread
 * applies queued adds, and a compactor thread prunes old entries twice a day.
 */
public class TimestampDatabase extends Thread
{
	
	private HashMap theDatabase;
	private TimestampDatabaseFile theUnderlyingFile;
	private long theLatestTimestamp;
	private long theOldestTimestamp;
	private Mutex theDatabaseLock;
	private Vector theWriteQueue;
	private boolean theQuitFlag = false;
	private CompacterThread theCompacterThread;

	private static final int kVectorBlockSize = 20;
	private static final long kOneYear = 365L * 24L * 60L * 60L * 1000L;
	private static final long kHalfDay = 12L * 60L * 60L * 1000L;
	
	static class CompacterThread extends Thread {
		TimestampDatabase theTimestampDatabase;
		
		public void run()
		{
			theTimestampDatabase.runCompactor();
		}
		
		public CompacterThread(TimestampDatabase pTimestampDatabase)
		{
			theTimestampDatabase = pTimestampDatabase;
		}
	}
	
	class WriteQueueEntry
	{
		public ObjectId theOid;
		public long theTimestamp;
	}
	
	TimestampDatabase()
	{
		theDatabase = new HashMap();
		theDatabaseLock = new Mutex();
		theWriteQueue = new Vector();
		
		theLatestTimestamp = 0;
		theOldestTimestamp = 0;

		theCompacterThread = new CompacterThread(this);
	}
	
	void addRow(ObjectId pOid, Vector pRow)
	{
		theDatabase.put(
			pOid.toString(), 
			pRow);
	}

	void setLatestTimestamp(long pLatestTimestamp)
	{
		theLatestTimestamp = pLatestTimestamp;
		 
	}

	void setOldestTimestamp(long pOldestTimestamp)
	{
		theOldestTimestamp = pOldestTimestamp;
	}

	void setUnderlyingFile(TimestampDatabaseFile pUnderlyingFile)
	{
		theUnderlyingFile = pUnderlyingFile;
	}

	public void add(ObjectId pOid)
	{
		long aCurrentTime = System.currentTimeMillis();
		WriteQueueEntry aWQE = new WriteQueueEntry();
		
		aWQE.theOid = pOid;
		aWQE.theTimestamp = aCurrentTime;
		
		synchronized (theWriteQueue)
		{
			theWriteQueue.add(aWQE);
			theWriteQueue.notify();
		}
	}
	
	public void run()
	{
		theCompacterThread.start();
		WriteQueueEntry aWQE = null;
		
		// Keeps looping after the quit flag is set while an entry is still in hand or queued, so
		// every queued entry is written before the thread ends.
		while ((!theQuitFlag) || (aWQE != null) || (!theWriteQueue.isEmpty()))
		{
			synchronized (theWriteQueue)
			{
				if (theWriteQueue.isEmpty())
				{
					try
					{
						theWriteQueue.wait();
					}
					catch (InterruptedException e)
					{
						// An interrupt from close() lands here; the loop head then rechecks the
						// quit flag.
						continue;
					}
				}
				if (!theWriteQueue.isEmpty())
				{
					// Takes the oldest queued entry, so entries are applied in the order add()
					// queued them.
					aWQE = (WriteQueueEntry) theWriteQueue.remove(0);
				}
			}

			if (aWQE != null)
			{
				//
				// Populate the underlying file database (if it has not already been done)
				//

				theDatabaseLock.lock();

				try
				{
					Vector aVector = ((Vector) theDatabase.get(aWQE.theOid.toString()));

					if (aVector == null)
					{	
						//
						// Add the new entry to the in-memory database
						//

						aVector = new Vector(kVectorBlockSize, kVectorBlockSize);
						aVector.add(new Date(aWQE.theTimestamp));
						theDatabase.put(
							aWQE.theOid.toString(), 
							aVector);

						if (aWQE.theTimestamp > theLatestTimestamp)
						{
							theLatestTimestamp = aWQE.theTimestamp;
							theUnderlyingFile.writeLatestTimestamp(aWQE.theTimestamp);
						}

						// A stored oldest value of 0 means none yet, so the first timestamp always
						// sets it.
						if ((aWQE.theTimestamp < theOldestTimestamp) || (theOldestTimestamp == 0))
						{
							theOldestTimestamp = aWQE.theTimestamp;
							theUnderlyingFile.writeOldestTimestamp(aWQE.theTimestamp);
						}

						// The file table must exist before addTimestamp below, which looks up its
						// write address by object id.
						theUnderlyingFile.createNewTable(aWQE.theOid);
					}
					else
					{
						//
						// Modify the existing entry in the in-memory database
						//

						if (aWQE.theTimestamp > theLatestTimestamp)
						{
							//
							// This timestamp is later than anything we've seen before, so we can simply append it to the end
							//

							aVector.add(new Date(aWQE.theTimestamp));
							theLatestTimestamp = aWQE.theTimestamp;
							theUnderlyingFile.writeLatestTimestamp(aWQE.theTimestamp);
						}
						else
						{
							// add sorted
							addSorted(aVector, new Date(aWQE.theTimestamp));
						}

						if ((aWQE.theTimestamp < theOldestTimestamp) || (theOldestTimestamp == 0))
						{
							theOldestTimestamp = aWQE.theTimestamp;
							theUnderlyingFile.writeOldestTimestamp(aWQE.theTimestamp);
						}
					}
					theUnderlyingFile.addTimestamp(aWQE.theOid, aWQE.theTimestamp);
				}
				catch (IOException e)
				{
				}

				theDatabaseLock.unlock();
			}
			aWQE = null;
		}
	}
	
	/**
	 * Insertion step for a vector kept in ascending order: the new date is bubbled left until its
	 * predecessor is not later, so each call costs at most one pass.
	 */
	private void addSorted(Vector pVector, Date pDate)
	{
		pVector.add(pDate);

		for (int i = (pVector.size() - 1); i > 0; i --)
		{
			//
			// If this bubbled entry is earlier than
			// the entry before it, switch them and continue on.
			//

			if (((Date) pVector.elementAt(i)).compareTo((Date) pVector.elementAt(i - 1)) < 0)
			{
				Date tmp = (Date) pVector.elementAt(i);
				pVector.setElementAt(pVector.elementAt(i - 1), i);
				pVector.setElementAt(tmp, i - 1);
			}
			else
			{
				break;
			}
		}

	}

	/**
	 * Counts entries at or after the given time; the vector must be ascending for the binary
	 * search to hold.
	 */
	public int getCount(ObjectId pOid, Date pTimestamp)
	{
		int aCount = 0;
		Vector aVector = null;
		
		theDatabaseLock.lock();

		aVector = ((Vector) theDatabase.get(pOid.toString()));

		if (aVector != null)
		{
			//
			// If the given timestamp is later than anything else in the vector,
			// there's nothing to return.
			//

			aCount = aVector.size() - binarySearch(aVector, pTimestamp);
		}
		
		theDatabaseLock.unlock();
		
		return aCount;
	}
	
	public Vector getList(ObjectId pOid, Date pTimestamp)
	{
		Vector aVector = null;
		Vector aResultsVector = new Vector();
		
		theDatabaseLock.lock();

		aVector = ((Vector) theDatabase.get(pOid.toString()));
		
		if (aVector != null)
		{
			int pos = binarySearch(aVector, pTimestamp);
			
			if (pos != aVector.size())
			{
				// We weren't too late, and bring back a new vector starting at pos
				aResultsVector = new Vector(aVector.subList(pos, aVector.size()));
			}
			
			//
			// Otherwise we were too late, and we can return our empty vector
			//
		}
		
		theDatabaseLock.unlock();
		
		return aResultsVector;
	}
	
	/**
	 * Lower bound: returns the first index whose date is not earlier than pDate, or size() if all
	 * are earlier. For [1,3,3,5] and 3 it returns 1.
	 */
	private int binarySearch(Vector aVector, Date pDate)
	{
		int pLeft = 0;
		int pRight = aVector.size();
		
		while (pLeft < pRight)
		{
			int pos = ((pLeft + pRight) >> 1);
			if (((Date) (aVector.elementAt(pos))).compareTo(pDate) < 0)
			{
				pLeft = pos + 1;
			}
			else
			{
				pRight = pos;
			}
		}
		
		return pLeft;
	}
	
	/**
	 * Stops the compactor before the writer so no pruning runs while the writer drains, then
	 * closes the file only after both threads have ended.
	 */
	public void close()
	{
		theQuitFlag = true;
		
		try
		{
			theCompacterThread.interrupt();
			theCompacterThread.join();
			interrupt();
			join();
		}
		catch (InterruptedException e)
		{}
		
		theUnderlyingFile.close();
	}
	
	public void runCompactor()
	{
		while (!theQuitFlag)
		{
			try
			{
				// Sleeps twelve hours between checks; close() interrupts the sleep so the quit
				// flag is seen at once.
				Thread.sleep(kHalfDay);
			}
			catch (InterruptedException e)
			{
				continue;
			}
			// Skips the rebuild unless the oldest timestamp is older than the kOneYear window.
			if ((theOldestTimestamp != 0) && (System.currentTimeMillis() - kOneYear > theOldestTimestamp))
			{
				//
				// Go through the database and remove entries that are over a year old
				//
				
				theDatabaseLock.lock();
				
				try
				{
					//
					// Rebuild the underlying file from the pruned in-memory data.
					//

					theUnderlyingFile.clear();
					
					Iterator i = theDatabase.keySet().iterator();

					Date aCutoff = new Date(System.currentTimeMillis() - kOneYear);
					Date pOldest = null;

					while (i.hasNext())
					{
						String key = (String) i.next();
						ObjectId oid = new ObjectId(key);
						Vector aVector = (Vector) theDatabase.get(key);
						while ((aVector.size() > 0) && (((Date) aVector.firstElement()).compareTo(aCutoff) < 0))
						{
							aVector.remove(0);
						}
						
						theUnderlyingFile.createNewTable(oid);
						
						Iterator j = aVector.iterator();
						
						while (j.hasNext())
						{
							Date aTimestamp = (Date) j.next();
							theUnderlyingFile.addTimestamp(oid, aTimestamp.getTime());
						}
						
						if (aVector.size() > 0)
						{
							if ((pOldest == null) || (((Date) aVector.firstElement()).compareTo(pOldest) < 0))
							{
								pOldest = (Date) aVector.firstElement();
							}
						}
					}
					// With no remaining entries at all, the stored oldest is 0, which the writer
					// treats as unset.
					theOldestTimestamp = (pOldest == null) ? 0 : pOldest.getTime();
					theUnderlyingFile.writeOldestTimestamp(theOldestTimestamp);
				}
				catch (IOException e)
				{}
				theDatabaseLock.unlock();
			}
		}
	}
	
}
