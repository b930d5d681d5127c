package com.meldevo.m11.components.QueryServer.TimestampDatabase;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.thread.Mutex;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/*   This class stores all of the data for the current timestamps.
   It is in two parts.  The first allows the caller to add a
   timestamp, and find out the number of timestamps greater than
   a given one.

     The second part of the class is a thread which is responsible
   for updating the on-disk file.  Each add() call actually causes
   an item to be put on an in-memory queue, and the add call then
   returns.  The seperate thread sits and monitors the queue and
   updates the on-disk file.
*/
public class TimestampDatabase extends Thread
{
  /**
   * Guards theDatabase and the in-memory oldest and latest fields across the writer thread, the
   * compacter thread and the readers.
   */
  private Mutex        theDatabaseLock;
  private HashMap      theDatabase;
  private TimestampDatabaseFile theUnderlyingFile;
  private Vector       theWriteQueue;
  /**
   * Zero in either field means no timestamp has been recorded yet; the oldest checks treat 0 as
   * unset.
   */
  private long         theLatestTimestamp;
  private long         theOldestTimestamp;
  private CompacterThread theCompacterThread;
  private boolean      theQuitFlag = false;

  /**
   * Both threads only leave their loops after seeing the quit flag, so each is interrupted to wake
   * it from wait() or sleep(). The file is closed only after both have been joined, so no write
   * can follow the close.
   */
  public void close()
  { theQuitFlag = true;
    // There is a small chance that the compacter thread has just gone into a sleep() and
    // the main thread will block.  Make sure this does not happen.
    try {
      theCompacterThread.interrupt();
      theCompacterThread.join();
      this.interrupt();
      this.join();
    }
    catch (InterruptedException ie)
    {}
    theUnderlyingFile.close();
  }
//--------------------------------------------------------------------------------------
  private static final int kVectorBlockSize = 20;

  /* setup the database.
   */
  TimestampDatabase()
  { theDatabase = new HashMap();
    theDatabaseLock = new Mutex();
    theWriteQueue = new Vector();
    theLatestTimestamp = 0;
    theOldestTimestamp = 0;
    theCompacterThread = new CompacterThread(this);
    theCompacterThread.setName("CompacterThread");
  }

  /*  Backdoor for the loadOrCreateDatabase() method to add entries to the DB.
  */
  void addRow(ObjectId   theObjectId,
             Vector     theTimestampVector)
  { theDatabase.put(theObjectId.toString(), theTimestampVector);
  }

  /*  Backdoor for the loadOrCreateDatabase() method to put latest timestamp.
  */
  void setLatestTimestamp(long aTimestamp)
  { theLatestTimestamp = aTimestamp;
  }

  /*  Backdoor for the loadOrCreateDatabase() method to put the oldest timestamp.
  */
  void setOldestTimestamp(long aTimestamp)
  { theOldestTimestamp = aTimestamp;
  }

  /*  Backdoor for the loadOrCreateDatabase() method to set the underlying file.
  */
  void setUnderlyingFile(TimestampDatabaseFile theFile)
  { theUnderlyingFile = theFile;
  }


  /* add a new timestamp for the given object id.  If no current
     timestamps exist for this one, it will create a new entry
     in the database.  This method queues up the request,
     notifies the writer thread, and returns.
  */
  public void add(ObjectId theOid)
  { long theTimestamp = System.currentTimeMillis();

    // entry to be added to queue
    WriteQueueEntry theEntry = new WriteQueueEntry();
    theEntry.theOid = theOid;
    theEntry.theTimestamp = theTimestamp;

    synchronized(theWriteQueue)
    { theWriteQueue.add(theEntry);
      theWriteQueue.notify();
    }
  }

  // we implemented a state machine here.  All close() has
  // to do is to set a flag.  It may notify() the thread, but
  // this isn't the way to bet.
  private static final long kOneYear = 86400000l * 365l;
  private static final long kHalfDay = 86400000l / 2l;

  /**
   * One pending add: the object id and the time at which add() was called.
   */
  class WriteQueueEntry
  { public ObjectId  theOid;
    public long      theTimestamp;
  }
  /*  This method is the other half of add().  It watches its
      queue and updatesthe real database.
  */
  public void run()
  { theCompacterThread.start();
    WriteQueueEntry theQueueEntry = null;
    // The second test lets an entry already taken off the queue be processed after the quit flag
    // is set.
    while(!theQuitFlag || theQueueEntry != null || !theWriteQueue.isEmpty())
    { // find a new one on the queue to do
      synchronized(theWriteQueue)
      { if (theWriteQueue.isEmpty())
        {  try {
            theWriteQueue.wait();
           }
           catch(InterruptedException ie)
           { continue; // where the state machine comes into play!
           }
        }

        // there may actually be an element on the queue now
        if (!theWriteQueue.isEmpty())
          theQueueEntry = (WriteQueueEntry)theWriteQueue.remove(0);
       }

        // if we reset the flag and there is an item waiting to process, deal
        // with it.
        if (theQueueEntry != null)
        { // now we need the lock
          theDatabaseLock.lock();
          try {
            Vector theTimestampVector;
            theTimestampVector = (Vector)theDatabase.get(theQueueEntry.theOid.toString());
            if (theTimestampVector == null)
            { // first time oid ==> not yet in database
              theTimestampVector = new Vector(kVectorBlockSize, kVectorBlockSize);
              theTimestampVector.add(new Date(theQueueEntry.theTimestamp));
              theDatabase.put(theQueueEntry.theOid.toString(), theTimestampVector);
              // Vector order relies on the latest timestamp: a value newer than every stored time
              // is appended, and anything else goes through addSorted.
              if (theQueueEntry.theTimestamp > theLatestTimestamp)
              { theLatestTimestamp = theQueueEntry.theTimestamp;
                theUnderlyingFile.writeLatestTimestamp(theQueueEntry.theTimestamp);
              }
              if (theQueueEntry.theTimestamp < theOldestTimestamp || theOldestTimestamp == 0)
              { theOldestTimestamp = theQueueEntry.theTimestamp;
                theUnderlyingFile.writeOldestTimestamp(theQueueEntry.theTimestamp);
              }
              // The file table must exist before the addTimestamp call below, which finds it by
              // oid string.
              theUnderlyingFile.createNewTable(theQueueEntry.theOid);
            }
            else
            { if (theQueueEntry.theTimestamp > theLatestTimestamp)
              { // greater timestamp.
                theTimestampVector.add(new Date(theQueueEntry.theTimestamp));
                theLatestTimestamp = theQueueEntry.theTimestamp;
                theUnderlyingFile.writeLatestTimestamp(theQueueEntry.theTimestamp);
              }
              else
              { // old timestamp
                addSorted(theTimestampVector, new Date(theQueueEntry.theTimestamp));
              }
              if (theQueueEntry.theTimestamp < theOldestTimestamp || theOldestTimestamp == 0)
              { theOldestTimestamp = theQueueEntry.theTimestamp;
                theUnderlyingFile.writeOldestTimestamp(theQueueEntry.theTimestamp);
              }
            }
            theUnderlyingFile.addTimestamp(theQueueEntry.theOid,theQueueEntry.theTimestamp);
          }
          catch(java.io.IOException ioe)
          { M11Debug.log("Failed to write timestamp: " + ioe.toString());
          }
          // Unlock is not in a finally block, so only an IOException is caught before it.
          theDatabaseLock.unlock();
        }
        theQueueEntry = null;
    }
  }

  // add the date to the end, then sort the vector.
  private void addSorted(Vector theTimestampVector, Date theDate)
  { theTimestampVector.add(theDate);
    int startElement = theTimestampVector.size() - 1;
    while (startElement > 0 &&
           ((Date)theTimestampVector.elementAt(startElement)).compareTo((Date)theTimestampVector.elementAt(startElement - 1)) < 0 )
    {
      Date theUpperDate = (Date)theTimestampVector.elementAt(startElement);
      theTimestampVector.setElementAt(theTimestampVector.elementAt(startElement - 1), startElement);
      theTimestampVector.setElementAt(theUpperDate, startElement - 1);
      startElement--;
    }
  }

  /* returns the number of different issues in a query between
     theLatestQueryTimestamp and now for the given object id.  If
     no such issues, it returns 0.

     Note: This returns an int. This *may* not be enough depending
           on who you ask. we will deal with this at some later date.
  */
  public int getCount(ObjectId theOid, Date theLatestQueryTimestamp)
  { int     result = 0;
    Vector  theTimestampVector = null;
    theDatabaseLock.lock();
    theTimestampVector = (Vector)(theDatabase.get(theOid.toString()));
    if (theTimestampVector != null)
    { result = theTimestampVector.size() - binarySearch(theTimestampVector, theLatestQueryTimestamp);
    }
    theDatabaseLock.unlock();
    return result;
  }

  /* returns a list of the timestamps for the given oid after the
     given query timestamp.  If there are none, it returns an
     empty vector.
  */
  public Vector getList(ObjectId theOid, Date theLatestQueryTimestamp)
  { Vector result = new Vector();
    Vector theTimestampVector = null;
    theDatabaseLock.lock();
    theTimestampVector = (Vector)(theDatabase.get(theOid.toString()));
    if (theTimestampVector != null)
    { int theIndex = binarySearch(theTimestampVector, theLatestQueryTimestamp);
      if (theIndex != theTimestampVector.size())
      { result = new Vector(theTimestampVector.subList(theIndex, theTimestampVector.size()));
      }
    }
    theDatabaseLock.unlock();

    return result;
  }

  /* finds the index in the given vector of the given date.  If
     the date is greater than all timestamps, it returns the
     size of the vector.  If it is less than all in the vector,
     it returns 0.

     Otherwise, it returns the index of the first element which
     is not before the date in the given query.
  */
  private int binarySearch(Vector theVector, Date theSearchDate)
  { int lo, hi;
    lo = 0;
    hi = theVector.size();
    while(lo < hi)
    { int mid = (lo + hi) >> 1;
      if (((Date)theVector.elementAt(mid)).compareTo(theSearchDate) < 0)
        lo = mid + 1;
      else
        hi = mid;
    }
    return lo;
  }

  /* every half day, if the oldest timestamp is more than a year old,
     drops the timestamps older than one year and rewrites the file.
     Returns once close() has set the quit flag.
  */
  public void runCompactor()
  { while (!theQuitFlag)
    { // sleep for 12 hours, then check the quit flag again
      try { Thread.sleep(kHalfDay); }
      catch (InterruptedException ie)
      { continue;
      }
      // Compacts only when the oldest timestamp is more than a year old. When nothing has been
      // recorded, theOldestTimestamp is 0 and compaction is skipped.
      if (theOldestTimestamp != 0 && System.currentTimeMillis() - kOneYear > theOldestTimestamp)
      { // the problem is that the get and running at the same time doesn't work.
        // so, we basically have to stop the database, copy it, then start it again.
        // we ask the file to clear itself - then we add all of the data to it.
        theDatabaseLock.lock();
        try {
          // The whole file is rebuilt from memory under the lock, so the writer thread cannot add
          // to the old file while this runs.
          theUnderlyingFile.clear();
          Iterator theUnderlyingDatabaseIterator = theDatabase.keySet().iterator();
          // find the earliest remaining time in the index
          Date theOldestTimestampInDatabase = new Date(System.currentTimeMillis());
          Date theOneYearAgoToday = new Date(System.currentTimeMillis() - kOneYear);
          while (theUnderlyingDatabaseIterator.hasNext())
          { String theOidString = ((String)theUnderlyingDatabaseIterator.next());
            ObjectId theTimestampOid = new ObjectId(theOidString);
            Vector theTimestampTable = (Vector)(theDatabase.get(theOidString));
            // delete anything which is older than one year
            while (theTimestampTable.size() > 0 && ((Date)(theTimestampTable.firstElement())).compareTo(theOneYearAgoToday) < 0)
              theTimestampTable.remove(0);
            // A table is recreated even for an oid whose timestamps are all gone, so addTimestamp
            // for that oid still finds its entry.
            theUnderlyingFile.createNewTable(theTimestampOid);

            // write the remaining timestamps back to the file.
            Iterator theTimestampTableIterator = theTimestampTable.iterator();
            while(theTimestampTableIterator.hasNext())
            { Date theTimestampDate = (Date)theTimestampTableIterator.next();
              theUnderlyingFile.addTimestamp(theTimestampOid,theTimestampDate.getTime());
            }

            if (theTimestampTable.size() > 0)
            { // check for the oldest
              if (((Date)(theTimestampTable.firstElement())).compareTo(theOldestTimestampInDatabase) < 0)
                theOldestTimestampInDatabase = (Date)(theTimestampTable.firstElement());
            }
          }

          // the oldest timestamp is oldest which has survived a write
          theOldestTimestamp = theOldestTimestampInDatabase.getTime();
          theUnderlyingFile.writeOldestTimestamp(theOldestTimestampInDatabase.getTime());
        }
        catch (java.io.IOException ie)
        { M11Debug.log("Failed to write timestamp: " + ie.toString());
        }

        // Same as in run: an unchecked exception before this line would leave the lock held.
        theDatabaseLock.unlock();
      }
    }
  }

  // this is the thread.  OOB.
  class CompacterThread extends Thread
  { TimestampDatabase theTimestampDatabase;
    public void run()
    { theTimestampDatabase.runCompactor();
    }
    public CompacterThread(TimestampDatabase theTimestampDB)
    { theTimestampDatabase = theTimestampDB;
    }
  }
}
