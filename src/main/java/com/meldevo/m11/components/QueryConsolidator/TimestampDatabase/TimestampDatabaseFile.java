/*
 * Stores the timestamp database in one random-access file: a 16-byte header with the latest and
 * oldest timestamps, then fixed-size blocks appended at the end of the file and linked by
 * pointers. A chain of directory blocks maps each agent to a chain of agent-OID blocks. Each OID
 * row points at a chain of 20-slot timestamp blocks, and a zero long marks both an empty slot and
 * the end of a chain. loadOrCreateDatabase walks these chains to fill a TimestampDatabase and
 * records, in WriteAddress cursors, where each chain's next entry goes; createNewTable,
 * createNewRow and addTimestamp then append through those cursors and must be called in that order
 * for an agent and oid. An unreadable file, like a call to clear, leaves an empty header and first
 * directory block.
 */
package com.meldevo.m11.components.QueryConsolidator.TimestampDatabase;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.debug.M11Debug;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
*
* Regarding consistancy, we will always write the data first and then the pointers!
*	OID block
*	{
*		String theOid;
*	}
*	Agent OID Table block
*	{
*		// entry format
*		long oidAddress;
*		long timestampTableAddress;
*	}
*	Timestamp block
*	{
*		// entries are timestamps in chronological order
*		long theTimestamp;
*	}
*/
public class TimestampDatabaseFile
{
	/**
	 * The position is shared by all callers, so each method seeks before reading or writing; run
	 * and runCompactor reach it only while holding theDatabaseLock.
	 */
	RandomAccessFile theDatabaseFile = null;
	
	/**
	 * Where the next agent goes; theEntry equal to kNumDirectoryEntries means the block is full,
	 * so the next agent starts a new block.
	 */
	private WriteAddress	theNextMainDirectoryEntry;
	/**
	 * Keyed by host address string; each AgentTable holds the cursor for the agent's OID blocks
	 * and, per OID string, the cursor for that row's timestamp blocks.
	 */
	private HashMap			theAgentTables;
	
	private static final String kDatabaseFilename = "data.dat";
	
	/**
	 * Header: latest timestamp at byte 0, oldest at byte 8, first directory block from byte 16.
	 */
	private static final long kLatestTimestampOffset =								0;
	private static final long kOldestTimestampOffset =								8;
	private static final long kFirstMainDirectoryBlockOffset =						16;
	/**
	 * Offset 0 is always the header, so no block starts there and 0 can mean no pointer; a stored
	 * timestamp of 0 likewise reads as an empty slot.
	 */
	private static final long kNull =												0;
	private static final long kNumDirectoryEntries =								20;
	private static final long kNumAgentOidTableEntries =							20;
	private static final long kNumOidTimestampTableEntries =						20;
	private static final long kInetAddressPtrSize =									8;
	private static final long kObjectIdPtrSize =									8;
	private static final long kOidTimestampTablePtrSize =							8;
	private static final long kAgentOidTablePtrSize =								8;
	/**
	 * 16 bytes: a pointer to the address string and a pointer to the agent's first OID block.
	 */
	private static final long kDirectoryEntrySize =									kInetAddressPtrSize + kAgentOidTablePtrSize;
	private static final long kAgentOidTableEntrySize =								kObjectIdPtrSize + kOidTimestampTablePtrSize;
	private static final long kTimestampTableEntrySize =							8;
	/**
	 * Next-block pointers follow the entries: 20 × 16 = 320 bytes into a directory or agent-OID
	 * block, and 20 × 8 = 160 bytes into a timestamp block.
	 */
	private static final long kOffsetNextDirectoryBlockPtr =						kNumDirectoryEntries * kDirectoryEntrySize;
	private static final long kOffsetNextOidBlockPtr =								kNumAgentOidTableEntries * kAgentOidTableEntrySize;
	private static final long kOffsetNextTSBlockPtr =								kNumOidTimestampTableEntries * kTimestampTableEntrySize;
	
	/**
	 * Append cursor into a chain: the start of its last block plus the index of the next free
	 * slot, from 0 up to 20 when full.
	 */
	static class WriteAddress
	{
		public long theBlockAddress;
		public long theEntry;
	}
	
	static class AgentTable
	{
		public WriteAddress theNextOidEntry;
		public HashMap theNextTimeStampEntries;
	}
	
	/**
	 * Called from TimestampDatabase.close once both of its threads have finished.
	 */
	public void close()
	{
		try
		{
			theDatabaseFile.close();
		}
		catch(IOException e){}
	}
	
	/*
	Reads the file and populates the database. Resets the file if it cannot be read.
	*/
	public static TimestampDatabase loadOrCreateDatabase()
	{
		TimestampDatabaseFile theContainer = new TimestampDatabaseFile();
		TimestampDatabase theDatabase = new TimestampDatabase();
		InetAddress theAgent;
		long theCurrentAddress = 0;
		
		try
		{
			// rw mode creates an empty file if none exists; the first readLong then hits end of
			// file and throws EOFException, which lands in the catch below and builds a fresh
			// file.
			theContainer.theDatabaseFile = new RandomAccessFile(kDatabaseFilename, "rw");
			
			theContainer.theNextMainDirectoryEntry = new WriteAddress();
			theContainer.theAgentTables = new HashMap();
			
			theContainer.theDatabaseFile.seek(kLatestTimestampOffset);
			theDatabase.setLatestTimestamp(theContainer.theDatabaseFile.readLong());
			theDatabase.setOldestTimestamp(theContainer.theDatabaseFile.readLong());
			
			// After the two header longs the position is 16, the first directory block.
			theCurrentAddress = theContainer.theDatabaseFile.getFilePointer();
			while(theCurrentAddress != kNull) // Reading directory blocks
			{
				theContainer.theNextMainDirectoryEntry.theBlockAddress = theCurrentAddress;
				boolean theEntryFound = false;
				// Each step moves 16 bytes, so a block with no empty slot leaves theCurrentAddress
				// at block + 320, its next pointer.
				for(int i = 0; i < kNumDirectoryEntries; i++, theCurrentAddress += kDirectoryEntrySize)
				{
					theContainer.theDatabaseFile.seek(theCurrentAddress);
					long  theInetAddressOffset = theContainer.theDatabaseFile.readLong();
					// Slots are filled in order, so the first empty one ends the scan and becomes
					// the next write position.
					if(theInetAddressOffset == kNull)
					{
						theContainer.theNextMainDirectoryEntry.theEntry = i;
						theCurrentAddress = kNull;
						theEntryFound = true;
						break;
					}
					long theNextOidTablePtr = theContainer.theDatabaseFile.readLong();
					theAgent = theContainer.loadInetAddress(theInetAddressOffset);
					AgentTable theAgentTable = new AgentTable();
					theAgentTable.theNextOidEntry = new WriteAddress();
					theAgentTable.theNextTimeStampEntries = new HashMap();
					// Loads the agent's OID rows and their timestamps into theDatabase and fills
					// the agent's cursors.
					theContainer.loadAgentTable(theAgentTable, theDatabase, theAgent,
						theNextOidTablePtr);
					theContainer.theAgentTables.put(theAgent.getHostAddress(), theAgentTable);
				}
				if(theEntryFound == true)
					break;
				// Get pointer to next directory entry table chunk (the address now points past the entries)
				theContainer.theDatabaseFile.seek(theCurrentAddress);
				theCurrentAddress = theContainer.theDatabaseFile.readLong();
				// The chain ended on a full block: entry 20 makes the next createNewTable append
				// and link a new block.
				if(theCurrentAddress == 0)
					theContainer.theNextMainDirectoryEntry.theEntry = kNumDirectoryEntries;
			}
		}
		catch(IOException e)
		{
			// Any read failure, including an unparseable agent address from loadInetAddress,
			// discards the whole file.
			try
			{
				theContainer.theDatabaseFile.close();
			}
			catch(Exception exception){}
			// File is either corrupt or does not exist, time to create
			try
			{
				File theFile = new File(kDatabaseFilename);
				theFile.delete();
				// A fresh instance drops rows already added from the partly read file.
				theDatabase = new TimestampDatabase();
				theDatabase.setLatestTimestamp(0);
				theDatabase.setOldestTimestamp(0);
				theContainer.theDatabaseFile = new RandomAccessFile(theFile, "rw");
				// 44 zero longs (352 bytes) cover the 16-byte header and the 328-byte first
				// directory block, so all its slots and its next pointer read as empty.
				for(int i = 0; i < 44; i++)
					theContainer.theDatabaseFile.writeLong(0);
				theContainer.theAgentTables = new HashMap();
				theContainer.theNextMainDirectoryEntry = new WriteAddress();
				theContainer.theNextMainDirectoryEntry.theBlockAddress = kFirstMainDirectoryBlockOffset;
				theContainer.theNextMainDirectoryEntry.theEntry = 0;
			}
			catch(Exception exception1){}
		}
		// Attached before start because the writer thread writes through it as soon as an entry is
		// queued.
		theDatabase.setUnderlyingFile(theContainer);
		theDatabase.start();
		
		return theDatabase;
	}
	
	void writeLatestTimestamp(long aTimestamp) throws IOException
	{
		theDatabaseFile.seek(kLatestTimestampOffset);
		theDatabaseFile.writeLong(aTimestamp);
	}
	
	void writeOldestTimestamp(long aTimestamp) throws IOException
	{
		theDatabaseFile.seek(kOldestTimestampOffset);
		theDatabaseFile.writeLong(aTimestamp);
	}
	
	/**
	 * Reserves a directory slot, appends the address string and an empty OID block, then fills the
	 * slot, and registers a cursor at entry 0 of that OID block. IOExceptions are logged, not
	 * thrown.
	 */
	void createNewTable(InetAddress aAgent)
	{
		try
		{
			long theEntryAddress = findOrCreateEmptyDirectoryEntry();
			long theAgentBlock = writeInetAddrBlock(aAgent);
			long theFirstOidBlock = createAgentOidBlock();
			writeDirectoryEntry(theEntryAddress, theAgentBlock, theFirstOidBlock);
			AgentTable theAgentTable = new AgentTable();
			WriteAddress theNextOidEntry = new WriteAddress();
			theNextOidEntry.theBlockAddress = theFirstOidBlock;
			theNextOidEntry.theEntry = 0;	// Empty entry to write to
			theAgentTable.theNextOidEntry = theNextOidEntry;
			theAgentTable.theNextTimeStampEntries = new HashMap();
			theAgentTables.put(aAgent.getHostAddress(), theAgentTable);
		}
		catch(IOException e){M11Debug.log("Failed to write timestamp: " + e.toString());}
	}
	
	/**
	 * Needs the agent registered by createNewTable or the loader. Appends the OID string and an
	 * empty timestamp block, fills the reserved agent-OID slot and starts the row's cursor at slot
	 * 0.
	 */
	void createNewRow(InetAddress aAgent, ObjectId aOid)
	{
		try
		{
			long theEntryAddress = findOrCreateEmptyOidEntry(aAgent);
			long theOidBlock = writeOidBlock(aOid);
			long theFirstTSBlock = createTSBlock();
			writeAgentOidEntry(theEntryAddress, theOidBlock, theFirstTSBlock);
			AgentTable theAgentTable = (AgentTable)theAgentTables.get(aAgent.getHostAddress());
			
			WriteAddress theNextTSBlock = new WriteAddress();
			theNextTSBlock.theBlockAddress = theFirstTSBlock;
			theNextTSBlock.theEntry = 0;	// Empty entry to write to
			
			theAgentTable.theNextTimeStampEntries.put(aOid.toString(), theNextTSBlock);
		}
		catch(IOException e){M11Debug.log("Failed to write timestamp: " + e.toString());}
	}
	
	/**
	 * Needs createNewRow for this agent and oid. Example: after 20 writes the cursor reads 20, so
	 * a new block is appended and linked at old block + 160, and the timestamp lands in its slot
	 * 0, leaving the cursor at 1.
	 */
	void addTimestamp(InetAddress aAgent, ObjectId aOid, long timestamp)
	{
		try
		{
		AgentTable theAgentTable = (AgentTable)theAgentTables.get(aAgent.getHostAddress());

		WriteAddress theNextTimeStampEntry = (WriteAddress)theAgentTable.theNextTimeStampEntries.get(aOid.toString());

		if(theNextTimeStampEntry.theEntry == kNumOidTimestampTableEntries)
		{
			// Allocate new Timestamp block and attach here
			long theNextBlock = createTSBlock();

			attachTSBlock(theNextTimeStampEntry.theBlockAddress, theNextBlock);

			// Now fill out theNextTimeStampEntry
			theNextTimeStampEntry.theBlockAddress = theNextBlock;
			theNextTimeStampEntry.theEntry = 0;
		}

		// Enter timestamp
		theDatabaseFile.seek(theNextTimeStampEntry.theBlockAddress +
			kTimestampTableEntrySize * theNextTimeStampEntry.theEntry);
		theNextTimeStampEntry.theEntry++;
		theDatabaseFile.writeLong(timestamp);
		}
		catch(IOException e){M11Debug.log("Failed to write timestamp: " + e.toString());}
	}
	
	/**
	 * Replaces the file with an empty header and first directory block and forgets all cursors;
	 * runCompactor then writes every agent, row and timestamp again.
	 */
	void clear()
	{
		try
		{
			theDatabaseFile.close();
		}
		catch(Exception e)
		{}
		try
		{
			File theFile = new File(kDatabaseFilename);
			theFile.delete();
			theDatabaseFile = new RandomAccessFile(kDatabaseFilename, "rw");
			for(int i = 0; i < 44; i++)
				theDatabaseFile.writeLong(0);
			theAgentTables = new HashMap();
			theNextMainDirectoryEntry = new WriteAddress();
			theNextMainDirectoryEntry.theBlockAddress = kFirstMainDirectoryBlockOffset;
			theNextMainDirectoryEntry.theEntry = 0;
		}
		catch(IOException e){}
	}
	
	/**
	 * aOid holds the file offset of the agent's first OID block. Walks that chain, loading each
	 * row, and leaves the agent's cursor on the first empty slot.
	 */
	void loadAgentTable(AgentTable aAgentTable, TimestampDatabase aDatabase, InetAddress aAgent, long aOid) throws IOException
	{
		long theCurrentAddress = aOid;
		ObjectId theOid;
		while(theCurrentAddress != kNull) // Reading Agent-OID columns
		{
			aAgentTable.theNextOidEntry.theBlockAddress = theCurrentAddress;
			for(int i = 0; i < kNumAgentOidTableEntries; i++, theCurrentAddress += kAgentOidTableEntrySize)
			{
				theDatabaseFile.seek(theCurrentAddress);
				long  theOidOffset = theDatabaseFile.readLong();
				// An empty OID pointer ends the agent's table; theBlockAddress was already set for
				// this block.
				if(theOidOffset == kNull)
				{
					aAgentTable.theNextOidEntry.theEntry = i;
					return;
				}
				long theTSPtr = theDatabaseFile.readLong();
				theOid = loadObjectId(theOidOffset);
				WriteAddress theTSEntryPtr = loadTimestampTable(aDatabase, aAgent, theOid,
					theTSPtr);
				aAgentTable.theNextTimeStampEntries.put(theOid.toString(), theTSEntryPtr);
			}
			// Get pointer to next agent-OID table chunk (the address now points past the entries)
			theDatabaseFile.seek(theCurrentAddress);
			theCurrentAddress = theDatabaseFile.readLong();
		}
		// Every block in the chain was full.
		aAgentTable.theNextOidEntry.theEntry = kNumAgentOidTableEntries;
	}
	
	/**
	 * Reads one row's timestamps into a sorted list, hands it to aDatabase.addRow and returns the
	 * cursor for the row's next slot.
	 */
	WriteAddress loadTimestampTable(TimestampDatabase aDatabase, InetAddress aAgent,
		ObjectId aOid, long aAddress)
		throws IOException
	{
		Vector theTimestampTable = new Vector(20, 20);
		WriteAddress theResult = new WriteAddress();
		long theCurrentAddress = aAddress;
		boolean theFullFound = false;

		while(theCurrentAddress != kNull) // Reading timestamp blocks
		{
			theResult.theBlockAddress = theCurrentAddress;
			theDatabaseFile.seek(theCurrentAddress);
			for(int i = 0; i < kNumOidTimestampTableEntries; i++)
			{
				long theTimestamp = theDatabaseFile.readLong();
				if(theTimestamp == kNull)
				{
					theResult.theEntry = i;
					theCurrentAddress = kNull;
					theFullFound = true;
					break;
				}
				// Sorting on load keeps the list ascending, as binarySearch in TimestampDatabase
				// needs.
				addSorted(theTimestampTable, theTimestamp);
			}
			if(theFullFound == true)
				break;
			// After 20 reads the position is block + 160, the next pointer, so no seek is needed.
			theCurrentAddress = theDatabaseFile.readLong();
		}
		if(!theFullFound)
			theResult.theEntry = kNumOidTimestampTableEntries;

		aDatabase.addRow(aAgent, aOid, theTimestampTable);
		return theResult;
	}
	
	/**
	 * The same insertion step as in TimestampDatabase: appends, then swaps backwards while earlier
	 * than its neighbour.
	 */
	void addSorted(Vector aVector, long aTimestamp)
	{
		aVector.add(new Date(aTimestamp));
		
		int i = aVector.size() - 1;
		while(i > 0 && ((Date)aVector.elementAt(i)).compareTo(((Date)aVector.elementAt(i - 1))) < 0)
		{
			// Exchange
			Object theDate = aVector.elementAt(i);
			aVector.setElementAt(aVector.elementAt(i - 1), i);
			aVector.setElementAt(theDate, i - 1);
			
			i--;
		}
	}
	
	/**
	 * An unreadable string gives a default ObjectId instead of failing the load; a failing seek
	 * still throws.
	 */
	ObjectId loadObjectId(long aOidPtr) throws IOException
	{
		String theOid = null;
		ObjectId anOid;
		
		theDatabaseFile.seek(aOidPtr);
		try
		{
			theOid = theDatabaseFile.readUTF();
			anOid = new ObjectId(theOid);
		}
		catch(Exception exception)
		{
			anOid = new ObjectId();
		}
		
		return anOid;
	}
	
	/**
	 * Parse failures become an IOException, which makes loadOrCreateDatabase rebuild the file.
	 */
	InetAddress loadInetAddress(long aInetAddressPtr) throws IOException
	{
		InetAddress theAgent = null;
		
		theDatabaseFile.seek(aInetAddressPtr);
		try
		{
			theAgent = InetAddress.getByName(theDatabaseFile.readUTF());
		}
		catch(Exception exception)
		{
			throw new IOException(exception.toString());
		}
		
		return theAgent;
	}
	
	/**
	 * Appends with writeUTF (2-byte length, then modified UTF-8) and returns the offset; it lies
	 * past the header, so it is never kNull.
	 */
	private long writeOidBlock(ObjectId aOid)
		 throws IOException
	{
		long theOidPtr = theDatabaseFile.length();
		theDatabaseFile.seek(theOidPtr);
		theDatabaseFile.writeUTF(aOid.toString());

		return theOidPtr;
	}
	
	private long writeInetAddrBlock(InetAddress aAddress)
		throws IOException
	{
		long theAddressPtr = theDatabaseFile.length();
		theDatabaseFile.seek(theAddressPtr);
		theDatabaseFile.writeUTF(aAddress.getHostAddress());

		return theAddressPtr;
	}
	
	/**
	 * Writing the non-zero address pointer marks the slot as used for the loader's kNull check.
	 */
	private void writeDirectoryEntry(long aEntryAddress, long aInetAddrPtr, long aOidBlock)
		throws IOException
	{
		theDatabaseFile.seek(aEntryAddress);
		theDatabaseFile.writeLong(aInetAddrPtr);
		theDatabaseFile.writeLong(aOidBlock);
	}
	
	private void writeAgentOidEntry(long aEntryAddress, long aOidPtr, long aTSBlock)
		throws IOException
	{
		theDatabaseFile.seek(aEntryAddress);
		theDatabaseFile.writeLong(aOidPtr);
		theDatabaseFile.writeLong(aTSBlock);
	}
	
	/**
	 * Appends 20 empty 16-byte slots and a zero next pointer, 328 bytes in all, and returns the
	 * block's start.
	 */
	private long createDirectoryBlock()
		throws IOException
	{
		long theTableStart;

		theTableStart = theDatabaseFile.length();
		theDatabaseFile.seek(theTableStart);
		// Clear table and next block pointer
		for(int i = 0; i < kNumDirectoryEntries; i++)
		{
			theDatabaseFile.writeLong(kNull);
			theDatabaseFile.writeLong(kNull);
		}
		theDatabaseFile.writeLong(kNull);	// Set next block's pointer to 0

		return theTableStart;
	}
	
	/**
	 * Agent-OID blocks have the same shape as directory blocks, 20 slots of 16 bytes plus a
	 * pointer, so one builder serves both.
	 */
	private long createAgentOidBlock()
		throws IOException
	{
		return createDirectoryBlock();
	}

	private void attachDirectoryBlock(long aCurrentBlockPtr, long aNextBlockPtr)
		throws IOException
	{
		theDatabaseFile.seek(aCurrentBlockPtr + kOffsetNextDirectoryBlockPtr);
		theDatabaseFile.writeLong(aNextBlockPtr);
	}
	
	/**
	 * kOffsetNextOidBlockPtr and kOffsetNextDirectoryBlockPtr are both 320, so the directory
	 * version writes the right field.
	 */
	private void attachAgentOidBlock(long aCurrentBlockPtr, long aNextBlockPtr)
		throws IOException
	{
		attachDirectoryBlock(aCurrentBlockPtr, aNextBlockPtr);
	}

	/**
	 * Appends 20 zero timestamp slots and a zero next pointer, 168 bytes.
	 */
	private long createTSBlock()
		throws IOException
	{
		long theTableStart;

		theTableStart = theDatabaseFile.length();
		theDatabaseFile.seek(theTableStart);
		// Clear table and next block pointer
		for(int i = 0; i < kNumOidTimestampTableEntries; i++)
		{
			theDatabaseFile.writeLong(kNull);
		}
		theDatabaseFile.writeLong(kNull);	// Set next block's pointer to 0

		return theTableStart;
	}

	/**
	 * Links a full timestamp block to the next one by writing at block + 160.
	 */
	private void attachTSBlock(long aCurrentBlockPtr, long aNextBlockPtr)
		throws IOException
	{
		theDatabaseFile.seek(aCurrentBlockPtr + kOffsetNextTSBlockPtr);
		theDatabaseFile.writeLong(aNextBlockPtr);
	}
	
	/**
	Returns the address of the next empty main directory entry, appending a new
	block when the current one is full.
	*/
	private long findOrCreateEmptyDirectoryEntry()
		throws IOException
	{
		// Example: a cursor at entry 3 returns block + 48 and moves to 4; at entry 20 a new block
		// is linked, its start is returned and the cursor is set to 1.
		long theBlockAddress = kNull; // Incase we want to change the block
		long theEntryAddress = kNull;
		if(theNextMainDirectoryEntry.theEntry == kNumDirectoryEntries)
		{
			// Create new block, attach and reset
			theBlockAddress = createDirectoryBlock();
			attachDirectoryBlock(theNextMainDirectoryEntry.theBlockAddress, theBlockAddress);
			theNextMainDirectoryEntry.theBlockAddress = theBlockAddress;
			theEntryAddress = theBlockAddress;
			theNextMainDirectoryEntry.theEntry = 0;
		}
		else
		{
			// Next free entry in the current block
			theEntryAddress = theNextMainDirectoryEntry.theBlockAddress +
				theNextMainDirectoryEntry.theEntry * kDirectoryEntrySize;
		}
		theNextMainDirectoryEntry.theEntry++;
		
		return theEntryAddress;
	}
	
	/**
	Returns the address of the next empty agent-OID entry for the given agent,
	appending a new block when the current one is full.
	*/
	private long findOrCreateEmptyOidEntry(InetAddress aAgent)
		throws IOException
	{
		long theBlockAddress = kNull; // Incase we want to change the block
		long theEntryAddress = kNull;
		// The agent must already have been registered by createNewTable or the loader.
		WriteAddress theNextOidEntry = ((AgentTable)theAgentTables.get(aAgent.getHostAddress())).theNextOidEntry;
		if(theNextOidEntry.theEntry == kNumAgentOidTableEntries)
		{
			// Create new block, attach and reset
			theBlockAddress = createDirectoryBlock();
			attachAgentOidBlock(theNextOidEntry.theBlockAddress, theBlockAddress);
			theNextOidEntry.theBlockAddress = theBlockAddress;
			theEntryAddress = theBlockAddress;
			theNextOidEntry.theEntry = 0;
		}
		else
		{
			// Next free entry in the current block
			theEntryAddress = theNextOidEntry.theBlockAddress +
				theNextOidEntry.theEntry * kAgentOidTableEntrySize;
		}
		theNextOidEntry.theEntry++;
		
		return theEntryAddress;
	}

}
