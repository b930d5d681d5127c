package com.meldevo.lib.microlink;

import com.meldevo.m11.components.MicroLinkPowerSource.TimedSetResult;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Encapsulates the data of a set request.  Offers the ability to 
 * get a list of MultiByteMessage objects, which is the set broken into 
 * byte pieces for transmition via MicroLink/QuickLink.
 * 
 */
public class MicroLinkSetMessage extends TimedSetResult
{

  /**
   * These are error codes, with 0 meaning no error.
   */
  public static final int kErrorCodeNone = 0;
  public static final int kErrorCodeGeneral = 1;
  public static final int kErrorCodeNotMonitoring = 2;
  public static final int kErrorCodeReadRowMismatch = 3;

	/** Starting row for this set message */
	private int theStartingRowNumber; 
	/** Starting byte for this set message */
	private int theStartingByte; 

  /** Max row length of the set operation.  Needed for multi row 
      set operations.  */
  private int theRowLength; 

	/** Starting data values for this  
	    set message */
	private char theDataBytes[]; 

 /** Iterator object to get each message from */
   private Iterator theMessageIter; 

  /** Constructor to verify and build a set message. 
   *  Note that for multirow messages the start and length 
   *  should be set to allow checking so multirow set 
   *  operations are finished.  Up to the client to make sure of this. 
   * @param theRow starting row for this set, 0 to 0xFF
   * @param theRowOffset starting byte in row, 0 to 0xFF
   * @param theValues list of byte values to set
   * @param theRowLen max length of this row in bytes
   */
  public MicroLinkSetMessage(int theRow, int theRowOffset, char[] theValues, int theRowLen)
		 throws MicroLinkMessageException
	{
  
		// Come up with a very simplistic check to alert us that something
		// is off here.  Clients are responsible for not exceeding max 
		// row length
		if ( theRow > 0xFF || 
				 theRowOffset > 0xFF || 
				 theRow < 0 ||
				 theRowOffset < 0 ||
				 theValues == null ||
				 theRowOffset >= theRowLen ||
       theRowLen <= 0 ||
       theRowLen > 0xFF)
		{
			// No detail message is given, so callers see only the exception type.
			throw new MicroLinkMessageException(); 
		}

		theStartingRowNumber = theRow;
		theStartingByte = theRowOffset;

    theRowLength = theRowLen; 

		theDataBytes = theValues;

		// The messages are built once, at construction, so the single iterator can be walked only
		// once.
		generateMultiByteMessages();
	}

  /** Construct to use usage to make msg */
  public MicroLinkSetMessage(Usage usage, char[] values) 
		 throws MicroLinkMessageException
  {
    this(usage.getRowNumber(), usage.getRowOffset(), values, usage.getRowSize());
  }

	/** Builds a list of  MultiByte objects that represent the Set  */
	private void generateMultiByteMessages()
		 throws MicroLinkMessageException
	{
		int totalLen = 0;

		ArrayList msgs = new ArrayList();

		int byteOffset = 0;
		int rowNum = theStartingRowNumber;
		int rowOffset = theStartingByte;
		
		totalLen = theDataBytes.length;

		while ( totalLen > 0)
		{
			int thisRowLen;

			// not enough room for entire thing in this row
			if ( (totalLen + rowOffset) > theRowLength)
			{
				// only do what room is available in this row..
				thisRowLen = theRowLength - rowOffset; 
			}
			else
			{
				thisRowLen = totalLen;
			}
			
			char[] rowData = new char[thisRowLen];

			for( int i = 0; i < thisRowLen; i++)
			  rowData[i] = theDataBytes[byteOffset + i];

			// Row numbers are not checked against 0xFF after this increment, so a long set can run
			// past row 0xFF.
			MultiByteMessage msg = new MultiByteMessage(rowNum, rowOffset, rowData);
			msgs.add(msg); 

			rowNum++;
			rowOffset = 0;  // only the offset for the first row is important!  all others are 0
			totalLen -= thisRowLen;
			byteOffset += thisRowLen;
		}

		theMessageIter = msgs.iterator(); 

	}

	/**
	 * Determines if there is another MultiByteMessage object
	 * to retrieve.
	 *
	 * @return - boolean indicating additional messages exist
	 *
	 */
	public boolean hasNextMessage()
	{
		// This is false once every message has been taken, or at once when the values array was
		// empty.
		return theMessageIter.hasNext();
	}

	/**
	 * Obtain the next MultiByteMessage object.
	 *
	 * @return - next MultiByteMessage object, causes invalid object to be returned
	 * if another message is attempted without checking hasNextMessage first.
	 *
	 */
	public MultiByteMessage getNextMessage()
	{
		// This throws NoSuchElementException once the messages are used up.
		return (MultiByteMessage)theMessageIter.next();	
	}
}
