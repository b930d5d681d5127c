/*
 * Stores per-object lists of millisecond timestamps in a single random-access file and loads them
 * back into a TimestampDatabase. The file begins with the latest and oldest timestamps, then a
 * chain of fixed-size directory blocks whose entries point to an appended object-id string and to
 * the first of a chain of timestamp blocks. A zero long marks each end: an unused directory entry,
 * an unused timestamp slot, and the last link of a chain. WriteAddress cursors remember where the
 * next directory entry and each object's next timestamp go, so appends need no scan.
 */
package com.meldevo.m11.components.QueryServer.TimestampDatabase;

import com.meldevo.m11.arch.ObjectId;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class TimestampDatabaseFile
{

	RandomAccessFile theDatabaseFile = null;
	
	/**
	 * Maps each object id string to the cursor of that object's last timestamp block and its next
	 * free slot.
	 */
	private HashMap theTableAddresses;
	/**
	 * Cursor to the last directory block and the index of its next free entry; an index equal to
	 * kNumDirectoryEntries means that block is full.
	 */
	private WriteAddress theDirectory;
	
	public void close()
	{
		try
		{
			theDatabaseFile.close();
		}
		catch (IOException e)
		{}
	}

	private static final String kDatabaseFilename = "data.dat";
	
	// Database Definition
	//
	// Latest Timestamp
	//  Oldest Timestamp
	// Directory Block
	//   20 x (OID ptr, TS ptr)
	//	 Address of next Directory block (or null)
	// Data Block
	//   20 x TS entries
	//   Address of next block (or null)
	//

	private static final long kLatestTimestampOffset = 0;
	private static final long kOldestTimestampOffset = kLatestTimestampOffset + 8;
	/**
	 * The header takes two longs, so the first directory block starts at byte 16 and no block can
	 * sit at address 0, which lets 0 serve as the null pointer.
	 */
	private static final long kFirstDirectoryBlockOffset = kOldestTimestampOffset + 8;
	private static final long kNull = 0;

	private static final long kNumDirectoryEntries = 20;
	private static final long kNumTSTableEntries = 20;
	private static final long kOidPtrSize = 8;
	private static final long kTSTablePtrSize = 8;
	private static final long kDirectoryEntrySize = kOidPtrSize + kTSTablePtrSize;
	private static final long kTSEntrySize = 8;
	/**
	 * Next pointers follow the entries: byte 320 of a directory block (20 x 16) and byte 160 of a
	 * timestamp block (20 x 8).
	 */
	private static final long kOffsetNextDirectoryBlock = kNumDirectoryEntries * kDirectoryEntrySize;
	private static final long kOffsetNextTSBlock = kNumTSTableEntries * kTSEntrySize;

	static class WriteAddress
	{
		public long theBlockAddress;
		public long theEntry;
	}

	/**
	 * Opens the data file in the working directory, replays it into a new TimestampDatabase and
	 * starts that database's thread. An IOException while reading, including end-of-file on a new
	 * empty file, discards the file and writes a fresh empty one, so the caller still gets a
	 * running database.
	 */
	public static TimestampDatabase loadOrCreateDatabase()
	{
		TimestampDatabaseFile file = new TimestampDatabaseFile();
		TimestampDatabase db = new TimestampDatabase();

		try
		{
			file.theDatabaseFile = new RandomAccessFile(
				kDatabaseFilename,
				"rw"
			);

			file.theDirectory = new WriteAddress();

			file.theTableAddresses = new HashMap();
	
			file.theDatabaseFile.seek(kLatestTimestampOffset);
			db.setLatestTimestamp(file.theDatabaseFile.readLong());
			db.setOldestTimestamp(file.theDatabaseFile.readLong());

			// After the two header reads the file pointer sits at byte 16, the first directory
			// block.
			long i_directoryAddress = file.theDatabaseFile.getFilePointer();
			long i_oidAddress, i_tableAddress, i;

			outerloop:
			while (i_directoryAddress != kNull)
			{
				file.theDirectory.theBlockAddress = i_directoryAddress;

				for (i = 0; i < kNumDirectoryEntries; i ++)
				{
						file.theDatabaseFile.seek(
							i_directoryAddress + kDirectoryEntrySize * i
						);
					i_oidAddress = file.theDatabaseFile.readLong();

					// Entries are filled in order, so the first zero OID pointer is the next free
					// slot and the walk stops here.
					if (i_oidAddress == kNull)
					{
						file.theDirectory.theEntry = i;
						break outerloop;
					}

					else
					{
						i_tableAddress = file.theDatabaseFile.readLong();

						ObjectId oid = file.loadOid(i_oidAddress);

						WriteAddress aWHR = file.loadTimestampTable(
							db,
							oid,
							i_tableAddress
						);

						file.theTableAddresses.put(
							oid.toString(),
							aWHR
						);
					}
				}

				// Get new directory address (or end)
	
				file.theDatabaseFile.seek(
					i_directoryAddress + kOffsetNextDirectoryBlock

				);
				// A zero next pointer ends the walk with the cursor still on the last block.
				i_directoryAddress = file.theDatabaseFile.readLong();
			}
		
			// every directory block is full
							
			if (i_directoryAddress == kNull)
			{
				// Reaching the end of the chain without an empty entry means the last block is
				// full; index 20 makes the next createNewTable append and link a new block.
				file.theDirectory.theEntry = kNumDirectoryEntries;

			}
		}

		catch (IOException e0)
		{
			try
			{
				file.theDatabaseFile.close();
			} catch (Exception f1) {}
			try
			{
				File aDbFile = new File(kDatabaseFilename);
				aDbFile.delete();

				db = new TimestampDatabase();
				db.setLatestTimestamp(0);
				db.setOldestTimestamp(0);

				file.theDatabaseFile = new RandomAccessFile(
					aDbFile,
					"rw"
				);

				// write empty timestamps and the first directory block
				long i;

				// Zeroes the header and the first directory block, including its next pointer, so
				// the file reads back as an empty database.
				for (i = 0; i < 44; i ++)
				{
					file.theDatabaseFile.writeLong(kNull);
				}
				
				file.theTableAddresses = new HashMap();

				file.theDirectory = new WriteAddress();
				file.theDirectory.theBlockAddress = kFirstDirectoryBlockOffset;
				file.theDirectory.theEntry = 0;
			} catch (Exception f1) {}
		}

		db.setUnderlyingFile(file);
		
		// The file is attached first because the thread writes through it.
		db.start();
		
		return db;

	}
	
	void writeLatestTimestamp(long pTimestamp)
		throws IOException
	{
		theDatabaseFile.seek(kLatestTimestampOffset);
		theDatabaseFile.writeLong(pTimestamp);
	}
	
	void writeOldestTimestamp(long pTimestamp)
		throws IOException
	{
		theDatabaseFile.seek(kOldestTimestampOffset);
		theDatabaseFile.writeLong(pTimestamp);
	}

	/**
	 * Appends the object id string and an empty timestamp block, then fills the next directory
	 * entry with their addresses, so the entry only ever points at data already written. The new
	 * table's cursor starts at slot 0 of that block.
	 */
	void createNewTable (ObjectId pOid)
	{
		try
		{
			long dirEntry = findOrCreateEmptyDirectoryEntry();
	
			long addressOfOid = writeOidBlock(pOid);
			long tsBlock = createTSBlock();
	
			writeDirectoryEntry(dirEntry, addressOfOid, tsBlock);
	
			WriteAddress aWHR = new WriteAddress();
			aWHR.theBlockAddress = tsBlock;
			aWHR.theEntry = 0;
	
			theTableAddresses.put(pOid.toString(), aWHR);
		}

		catch (IOException e)
		{}
	}
	
	/**
	 * The object must already be registered by createNewTable or loading. When the current block
	 * holds 20 entries, a new block is appended and linked from the old block's next pointer; the
	 * 21st timestamp therefore goes to slot 0 of a second block. A zero timestamp would read back
	 * as an empty slot.
	 */
	void addTimestamp(ObjectId pOid, long pTimestamp)
	{
		try
		{
			WriteAddress tableInfo = (WriteAddress) theTableAddresses.get(pOid.toString());

			if (tableInfo.theEntry == kNumTSTableEntries)
			{
				// no room, attach new tsblock to existing ts block
				long newTsBlock = createTSBlock();
				attachTSBlock(tableInfo.theBlockAddress, newTsBlock);
				tableInfo.theBlockAddress = newTsBlock;
				tableInfo.theEntry = 0;
			}

			// write timestamp into block
			theDatabaseFile.seek(tableInfo.theBlockAddress + tableInfo.theEntry * kTSEntrySize);
			tableInfo.theEntry ++;
			theDatabaseFile.writeLong(pTimestamp);
		}

		catch (IOException e)
		{}
		
	}
	
	/**
	 * Replaces the file with an empty one and forgets every table and directory cursor, so each
	 * table must be recreated with createNewTable before timestamps are added again.
	 */
	void clear()
	{
		try
		{
			theDatabaseFile.close();
		}
		catch (Exception e)
		{
		}
		
		try
		{
			File aDbFile = new File(kDatabaseFilename);
			aDbFile.delete();

			theDatabaseFile = new RandomAccessFile(
				aDbFile,
				"rw"
			);

			// write empty timestamps and the first directory block
			long i;

			for (i = 0; i < 44; i ++)
			{
				theDatabaseFile.writeLong(kNull);
			}
			
			theTableAddresses = new HashMap();

			theDirectory = new WriteAddress();
			theDirectory.theBlockAddress = kFirstDirectoryBlockOffset;
			theDirectory.theEntry = 0;
		}
		
		catch (IOException e1) {}		
	}
	
	/**
	 * Reads one object's chain of blocks into a sorted Vector of Dates, hands it to the database
	 * and returns a cursor at the first empty slot. If the last block is full and its next pointer
	 * is zero, the index is set to 20 so the next addTimestamp starts a new block.
	 */
	WriteAddress loadTimestampTable(
		TimestampDatabase db, ObjectId pOid, long pAddressOfTsBlock
	)
		throws IOException
	{
		long aLocation;
		long aTimestamp;
		long anEntry;

		Vector aVector = new Vector((int) kNumTSTableEntries, (int) kNumTSTableEntries);

		WriteAddress aWHR = new WriteAddress();

		aLocation = pAddressOfTsBlock;
		outerloop:
		while (true)
		{
			if (aLocation == kNull)
			{
				aWHR.theEntry = kNumTSTableEntries;
				break outerloop;
			}
			aWHR.theBlockAddress = aLocation;
			theDatabaseFile.seek(aWHR.theBlockAddress);
			for (anEntry = 0; anEntry < kNumTSTableEntries; anEntry ++)
			{
				aTimestamp = theDatabaseFile.readLong();

				if (aTimestamp == kNull)
				{
					aWHR.theEntry = anEntry;
					break outerloop;
				}
				else
				{
					// add timestamp to table
					addSorted(aVector, aTimestamp);
				}
			}
			
			// After 20 reads the file pointer is at this block's next pointer.
			aLocation = theDatabaseFile.readLong();
		}

		db.addRow(pOid, aVector);
		return aWHR;
	}

	/**
	 * Appends the date and bubbles it back past later dates; timestamps stored in time order stop
	 * after one comparison each.
	 */
	void addSorted(
		Vector pVector, long pTimestamp
	)
	{
		pVector.add(new Date(pTimestamp));

		for (int i = (pVector.size() - 1); i > 0; i --)
		{
			//
			// If this bubbled entry is earlier than
			// the entry before it, switch them and continue on.
			//

			if (((Date) pVector.elementAt(i)).compareTo((Date) pVector.elementAt(i - 1)) < 0)
			{
				Object tmp = pVector.elementAt(i);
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
	 * Any failure while reading or parsing the string yields a default ObjectId instead of an
	 * exception.
	 */
	ObjectId loadOid(
		long pAddressOfOidBlock
	)
		throws IOException
	{
		String aString = null;
		ObjectId anOid;

		theDatabaseFile.seek(pAddressOfOidBlock);
		
		try
		{
			aString = theDatabaseFile.readUTF();
			anOid = new ObjectId(aString);
		}
		catch (Exception e0)
		{
			anOid = new ObjectId();
		}
		return anOid;
	}

	/**
	 * writeUTF stores a two-byte length followed by the string's modified UTF-8 bytes.
	 */
	private long writeOidBlock(
		ObjectId pOid
	)
		throws IOException
	{
		long address = theDatabaseFile.length();
		theDatabaseFile.seek(address);
		theDatabaseFile.writeUTF(pOid.toString());

		return address;
	}

	private void writeDirectoryEntry(
		long pEntryAddress,
		long pAddressOfOid,
		long pAddressOfTable
	)
		throws IOException
	{
		theDatabaseFile.seek(pEntryAddress);
		theDatabaseFile.writeLong(pAddressOfOid);
		theDatabaseFile.writeLong(pAddressOfTable);
	}

	/**
	 * Appends 20 zeroed entries and a zero next pointer, 328 bytes in all.
	 */
	private long createDirectoryBlock()
		throws IOException
	{
		long address = theDatabaseFile.length();
		theDatabaseFile.seek(address);

		long i;
		
		for (i = 0; i < kNumDirectoryEntries; i ++)
		{
			theDatabaseFile.writeLong(kNull);
			theDatabaseFile.writeLong(kNull);
		}

		theDatabaseFile.writeLong(kNull);

		return address;
	}

	private void attachDirectoryBlock(
		long pBlockAddress,
		long pNewBlockAddress
	)
		throws IOException
	{
		theDatabaseFile.seek(pBlockAddress + kOffsetNextDirectoryBlock);
		theDatabaseFile.writeLong(pNewBlockAddress);
	}
	
	/**
	 * Appends 20 zero slots and a zero next pointer, 168 bytes.
	 */
	private long createTSBlock()
		throws IOException
	{
		long address = theDatabaseFile.length();
		theDatabaseFile.seek(address);

		long i;
		
		for (i = 0; i < kNumTSTableEntries; i ++)
		{
			theDatabaseFile.writeLong(kNull);
		}

		theDatabaseFile.writeLong(kNull);

		return address;
	}

	private void attachTSBlock(
		long pBlockAddress,
		long pNewBlockAddress
	)
		throws IOException
	{
		theDatabaseFile.seek(pBlockAddress + kOffsetNextTSBlock);
		theDatabaseFile.writeLong(pNewBlockAddress);
	}
	
	/**
	 * Returns the byte address of the next free directory entry and advances the cursor; entry 3
	 * of the block at 16 lies at 16 + 3 x 16 = 64. A full block gets a new linked block whose
	 * entry 0 is the block's own address.
	 */
	private long findOrCreateEmptyDirectoryEntry()
		throws IOException
	{
		long aDirEntryAddress = kNull;
				
		if (theDirectory.theEntry == kNumDirectoryEntries)
		{
			// Create new Directory Block
			long aNewDirBlock = createDirectoryBlock();

			// attach it
			attachDirectoryBlock(theDirectory.theBlockAddress, aNewDirBlock);

			theDirectory.theBlockAddress = aNewDirBlock;
			aDirEntryAddress = aNewDirBlock;
			theDirectory.theEntry = 0;
		}
		else
		{
			aDirEntryAddress = theDirectory.theBlockAddress + theDirectory.theEntry * kDirectoryEntrySize;
		}

		theDirectory.theEntry ++;

		return aDirEntryAddress;
	}
	
}
