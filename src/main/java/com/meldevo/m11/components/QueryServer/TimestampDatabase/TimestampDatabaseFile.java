package com.meldevo.m11.components.QueryServer.TimestampDatabase;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.debug.M11Debug;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * file layout:
 *
 * first 8 bytes => latest timestamp as millis from epoch
 * second 8 bytes => oldest timestamp as millis from epoch
 * then the first directory block.
 *
 * a directory block contains:
 *   20 entries of (pointer to oid block, pointer to timestamp block)
 *   pointer to the next directory block (or NULL)
 *
 * an oid block is the oid string written as UTF.
 *
 * a timestamp block contains:
 *   20 timestamps (unused ones are NULL)
 *   pointer to the next timestamp block (or NULL)
 */
public class TimestampDatabaseFile
{
     /**
      * One file handle shared by both database threads; every method seeks before it reads or
      * writes.
      */
     RandomAccessFile theDatabaseFile = null;

     private WriteAddress theDirectory;
     private HashMap theTableAddresses;

     private static final String kDatabaseFilename = "data.dat";

     // file offsets
     private static final long kLatestTimestampOffset  = 0L;
     private static final long kOldestTimestampOffset  = 8L;
     /**
      * Right after the two 8-byte timestamp fields, so the first directory block starts at byte
      * 16.
      */
     private static final long kFirstDirectoryBlockOffset  = kLatestTimestampOffset + 16L;
     /**
      * A zero value marks both an unused slot and the end of a chain, so no block can start at
      * offset 0, which is the header.
      */
     private static final long kNull = 0L;

    // file entry structure sizes
    private static final long kNumDirectoryEntries  = 20L;
    private static final long kNumTSTableEntries = 20L;
    private static final long kOidPtrSize = 8L;
    private static final long kTSTablePtrSize = 8L;
    private static final long kDirectoryEntrySize = kOidPtrSize + kTSTablePtrSize;
    private static final long kTSEntrySize = 8L;
    /**
     * The next-block pointer follows the 20 entries of 16 bytes each, at offset 320 in a directory
     * block; a timestamp block's next pointer is at 160.
     */
    private static final long kOffsetNextDirectoryBlock = kNumDirectoryEntries * kDirectoryEntrySize;
    private static final long kOffsetNextTSBlock = kNumTSTableEntries * kTSEntrySize;

    public void close() {
        try{
            theDatabaseFile.close();
        } catch (IOException ignored) {
        }
    }

    /* Loads the database from the file, or creates a new file if it
       can't be read.
    */
    public static TimestampDatabase loadOrCreateDatabase()
    { TimestampDatabaseFile theData = new TimestampDatabaseFile();
      TimestampDatabase theTimestampDatabase = new TimestampDatabase();
      try {
          theData.theDatabaseFile = new RandomAccessFile(kDatabaseFilename, "rw");
        long theAddress = 0L;
        long theIterator = 0L;
        long theOidAddress = 0L;
        long theTimestampTable = 0L;
        theData.theDirectory = new WriteAddress();
        theData.theTableAddresses = new HashMap();

        // read the smalls
        theData.theDatabaseFile.seek(kLatestTimestampOffset);
        theTimestampDatabase.setLatestTimestamp(theData.theDatabaseFile.readLong());
        theTimestampDatabase.setOldestTimestamp(theData.theDatabaseFile.readLong());

        // read the directory
        theAddress = theData.theDatabaseFile.getFilePointer();
        while (theAddress != kNull)
        { theData.theDirectory.theBlockAddress = theAddress;
          theIterator = 0;
          while (theIterator < kNumDirectoryEntries)
          { theData.theDatabaseFile.seek(theAddress + theIterator * kDirectoryEntrySize);
            theOidAddress = theData.theDatabaseFile.readLong();
            if (theOidAddress == kNull)
              break;
            else
            { theTimestampTable = theData.theDatabaseFile.readLong();
              ObjectId theObjectId = theData.loadOid(theOidAddress);
              WriteAddress theTableEntry = theData.loadTimestampTable(theTimestampDatabase, theObjectId, theTimestampTable);
              theData.theTableAddresses.put(theObjectId.toString(), theTableEntry);
            }
            theIterator++;
          }
          // An empty slot means the end of the directory; later appends go into that slot.
          if (theIterator < kNumDirectoryEntries)
          { // end of list - it was an empty entry.
            theData.theDirectory.theEntry = theIterator;
            break;
          }
          // there is another directory - otherwise, we need a new directory block.
          theData.theDatabaseFile.seek(theAddress + kOffsetNextDirectoryBlock);
          theAddress = theData.theDatabaseFile.readLong();
        }
        if (theAddress == kNull)
        { // we reached the end of the database - need a new directory block.
          // Every block was full, so the next createNewTable makes and links a new directory
          // block.
          theData.theDirectory.theEntry = kNumDirectoryEntries;
        }
      }
      catch (IOException ioe)
      { try {
          if (theData.theDatabaseFile != null)
          { theData.theDatabaseFile.close();
            // throw out the database - its corrupt.
          }
         }
      catch (Exception e)
         {}

       try {
            File theDatabaseFile = new File(kDatabaseFilename);
            theDatabaseFile.delete();
            theTimestampDatabase = new TimestampDatabase();
            theTimestampDatabase.setLatestTimestamp(0L);
            theTimestampDatabase.setOldestTimestamp(0L);
            theData.theDatabaseFile = new RandomAccessFile(theDatabaseFile, "rw");
            int Iter = 0;
            // 44 longs: the 2 header fields, then a first directory block of 20 two-long entries
            // plus its next pointer. That is 2 + 40 + 1 = 43; the one extra long does not fit the
            // layout above.
            long kStartLength = 44L; // number of longs written to start a new file
            for(Iter = 0; Iter < kStartLength; Iter++)
            { theData.theDatabaseFile.writeLong(kNull);
            }
            theData.theTableAddresses = new HashMap();
            theData.theDirectory = new WriteAddress();
            theData.theDirectory.theBlockAddress = kFirstDirectoryBlockOffset; // start the directory after the two longs.
            theData.theDirectory.theEntry = 0;
        }
        catch (Exception e)
        {}
      }
      theTimestampDatabase.setUnderlyingFile(theData);
      theTimestampDatabase.setName("TimeStampDB Thread");
      // The writer thread is started only after the underlying file is set, because run() writes
      // through it.
      theTimestampDatabase.start();
      return theTimestampDatabase;
    }

    void writeLatestTimestamp(long theTimestamp)
      throws IOException
    { theDatabaseFile.seek(kLatestTimestampOffset);
      theDatabaseFile.writeLong(theTimestamp);
    }

    void writeOldestTimestamp(long theTimestamp)
      throws IOException
    { theDatabaseFile.seek(kOldestTimestampOffset);
      theDatabaseFile.writeLong(theTimestamp);
    }

    /**
     * A new table always gets its own timestamp block, appended at the end of the file.
     */
    void createNewTable(ObjectId theNewOid)
    { long theEntryAddress;
      long theOidAddress;
      long theTimestampTable;
      try {
        theEntryAddress = findOrCreateEmptyDirectoryEntry();
        theOidAddress = writeOidBlock(theNewOid);
        theTimestampTable = createTSBlock();
        writeDirectoryEntry(theEntryAddress,theOidAddress,theTimestampTable);
        WriteAddress theNewEntry = new WriteAddress();
        theNewEntry.theBlockAddress = theTimestampTable;
        theNewEntry.theEntry = 0;
        theTableAddresses.put(theNewOid.toString(), theNewEntry);
      }
      catch(IOException ioe)
      { // we _can't_ handle this in this case.
        M11Debug.log("Failed to write timestamp: " + ioe.toString());
      }
    }

    void addTimestamp(ObjectId theOid, long theTimestamp)
    { try {
          WriteAddress theTimestampTableEntry = (WriteAddress)(theTableAddresses.get(theOid.toString()));
          assert theTimestampTableEntry != null;
          // A full block gets a fresh block, and the old block's next pointer is set to it.
          if (theTimestampTableEntry.theEntry == kNumTSTableEntries)
          { // new block
            long theNewBlock = createTSBlock();
            attachTSBlock(theTimestampTableEntry.theBlockAddress, theNewBlock);
            theTimestampTableEntry.theBlockAddress = theNewBlock;
            theTimestampTableEntry.theEntry = 0;
          }
          // The write goes into the entry slot; with entry 3 in a block at 1000 that is byte 1024.
          theDatabaseFile.seek(theTimestampTableEntry.theBlockAddress + theTimestampTableEntry.theEntry * kTSEntrySize);
          theTimestampTableEntry.theEntry++;
          theDatabaseFile.writeLong(theTimestamp);
        } catch(IOException e) {
          M11Debug.log("Failed to write timestamp: " + e.toString());
        }
    }

    /*
    * This is used by the compact code.
    * there's a pretty serious hack here, this assumes that the database file has been opened already.
    */
    void clear() {

        try{
            theDatabaseFile.close();
        } catch (Exception e) {
        }

        try {
            File theDatabaseFile = new File(kDatabaseFilename);
            theDatabaseFile.delete();
            this.theDatabaseFile = new RandomAccessFile(theDatabaseFile,"rw");
            int Iter = 0;
            long kStartLength = 44L; // number of longs written to start a new file
            for(Iter = 0; Iter < kStartLength; Iter++)
            { this.theDatabaseFile.writeLong(kNull);
            }
            theTableAddresses = new HashMap();
            theDirectory = new WriteAddress();
            theDirectory.theBlockAddress = kFirstDirectoryBlockOffset; // start the directory after the two longs.
            theDirectory.theEntry = 0;
        } catch (IOException e) {
        }
    }

    WriteAddress loadTimestampTable(TimestampDatabase theDatabase, ObjectId theOid, long theTimestampTable)
      throws IOException
    { // go through the oid table to find the object.
      Vector theTimestampVector = new Vector(20, 20);
      boolean TSBlockFull = false;
      WriteAddress theReturnAddress = new WriteAddress();
      // If every block read is full, the next addTimestamp starts a new block.
      theReturnAddress.theEntry = kNumTSTableEntries; // no free entry until a terminator is found.
      while (!TSBlockFull && theTimestampTable != kNull)
      { theReturnAddress.theBlockAddress = theTimestampTable;
        // read all of the timestamps.
        theDatabaseFile.seek(theTimestampTable);
        long theLongBuf = 0L;
        int ctr = 0;
        while (ctr < kNumTSTableEntries)
        { theLongBuf = theDatabaseFile.readLong();
          if (theLongBuf == kNull)
            break;
          else
          { // add this timestamp to the vector.
            // Values are sorted as they load, so the in-memory vector is ascending even if the
            // file is not.
            addSorted(theTimestampVector,theLongBuf);
          }
          ctr++;
        }
        if (ctr < kNumTSTableEntries)
        { // this is the last block - the terminator is here.
          TSBlockFull = true;
          theReturnAddress.theEntry = ctr;
        }
        else
        { theTimestampTable = theDatabaseFile.readLong();
          theReturnAddress.theEntry = kNumTSTableEntries; //  this block is full.
        }
      }
      theDatabase.addRow(theOid,theTimestampVector);
      return theReturnAddress;
    }

    // add the date to the vector, then sort the vector.
    void addSorted(Vector theTimestampVector, long theTimestamp)
    { theTimestampVector.add(new Date(theTimestamp));
      int startElement = theTimestampVector.size() - 1;
      while (startElement > 0 &&
             ((Date)theTimestampVector.elementAt(startElement)).compareTo((Date)theTimestampVector.elementAt(startElement - 1)) < 0 )
      {
        Object theUpperDate = theTimestampVector.elementAt(startElement);
        theTimestampVector.setElementAt(theTimestampVector.elementAt(startElement - 1), startElement);
        theTimestampVector.setElementAt(theUpperDate,startElement - 1);
        startElement--;
      }
    }

    ObjectId loadOid(long theOidAddress)
      throws IOException
    { ObjectId theOid = null;
      theDatabaseFile.seek(theOidAddress);
      try { String theObjectId = theDatabaseFile.readUTF();
        theOid = new ObjectId(theObjectId);
      }
      catch(Exception e)
      { theOid = new ObjectId();
      }
      return theOid;
    }

    private long writeOidBlock(ObjectId aNewObjId)
      throws IOException
    { // there is no way to reclaim database space.
      // New data is always appended at the end; space given up is never reused.
      long theNewAddress = theDatabaseFile.length();
      theDatabaseFile.seek(theNewAddress);
      theDatabaseFile.writeUTF(aNewObjId.toString());
      return theNewAddress;
    }

    private void writeDirectoryEntry(long theDirectoryEntry, long theOid, long theTimestampTable)
      throws IOException
    { theDatabaseFile.seek(theDirectoryEntry);
      theDatabaseFile.writeLong(theOid);
      theDatabaseFile.writeLong(theTimestampTable);
    }

    private long createDirectoryBlock()
      throws IOException
    { long theNewDirectoryBlockAddress = theDatabaseFile.length();
      int ctr = 0;
      theDatabaseFile.seek(theNewDirectoryBlockAddress);
      while(ctr < kNumDirectoryEntries)
      { theDatabaseFile.writeLong(kNull);
        theDatabaseFile.writeLong(kNull);
        ctr++;
      }
      theDatabaseFile.writeLong(kNull);
      return theNewDirectoryBlockAddress;
    }

    private void attachDirectoryBlock(long theCurrentDirectoryBlockAddress, long theNewDirectoryBlockAddress)
      throws IOException
    { theDatabaseFile.seek(theCurrentDirectoryBlockAddress + kOffsetNextDirectoryBlock);
      theDatabaseFile.writeLong(theNewDirectoryBlockAddress);
    }

    private long createTSBlock()
      throws IOException
    { long theNewTSBlockAddress = theDatabaseFile.length();
      int ctr = 0;
      theDatabaseFile.seek(theNewTSBlockAddress);
      while(ctr < kNumTSTableEntries)
      { theDatabaseFile.writeLong(kNull);
        ctr++;
      }
      theDatabaseFile.writeLong(kNull);
      return theNewTSBlockAddress;
    }

    private void attachTSBlock(long theCurrentTSBlockAddress, long theNewTSBlockAddress)
      throws IOException
    {
      theDatabaseFile.seek(theCurrentTSBlockAddress + kOffsetNextTSBlock);
      theDatabaseFile.writeLong(theNewTSBlockAddress);
    }

    /*
      returns an address in the file to write the oid & addr of
      timestamp block.  A new directory block is created when the
      current one is full.
    */
    private long findOrCreateEmptyDirectoryEntry()
      throws IOException
    { long theDirectoryEntry = 0;
      // Ten is never past twenty, because the entry index runs from 0 to 20 inclusive, with 20
      // meaning the current block is full.
      if (theDirectory.theEntry == kNumDirectoryEntries)
      { // create a new directory block
          long theNewDirectoryBlock = createDirectoryBlock();
          attachDirectoryBlock(theDirectory.theBlockAddress, theNewDirectoryBlock);
          theDirectory.theBlockAddress = theNewDirectoryBlock;
          theDirectoryEntry = theNewDirectoryBlock;
          theDirectory.theEntry = 0;
      }
      else
      { // just find the directory entry
        theDirectoryEntry = theDirectory.theBlockAddress + theDirectory.theEntry * kDirectoryEntrySize;
      }
      theDirectory.theEntry++;
      return theDirectoryEntry;
    }

    static class WriteAddress
    { public long theBlockAddress;
      /**
       * Runs from 0 to 20, where 20 means the block is full and the next write needs a new block.
       */
      public long theEntry; // index of the next free entry in the block
    }

}
