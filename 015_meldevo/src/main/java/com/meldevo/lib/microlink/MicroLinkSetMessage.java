package com.meldevo.lib.microlink;

import com.meldevo.m11.components.MicroLinkPowerSource.TimedSetResult;

import java.util.ArrayList;
import java.util.Iterator;

public class MicroLinkSetMessage extends TimedSetResult {
	/** Used to indicate success of setting all of the values in a SetMessage. */
    public final static int kErrorCodeNone = 0;
	/** Indicates failure of setting all of the values in a SetMessage. */
    public final static int kErrorCodeGeneral = 1;
	/** Indicates failure of setting all of the values in a SetMessage. */
    public final static int kErrorCodeNotMonitoring = 2;
	/** Indicates failure of setting all of the values in a SetMessage. */
	public final static int kErrorCodeReadRowMismatch = 3;

	
	private int theStartingRowNumber = 0;
	private int theStartingByte      = 0;
	private int theRowLength         = 0;
	private char[] theDataBytes      = null;
	private Iterator theMessageIter  = null;

	
	/** Create a set message instance with the specified row/byte, data and length. 
	 *  @param inRowNumber the row number of the first byte of the data to be sent
	 *  @param inStartingByte the starting byte to send the data
	 *  @param inDataBytes the data to send
	 *  @param inRowLength the length of a row of data for the device. */
	public MicroLinkSetMessage(int inRowNumber, int inStartingByte, char[] inDataBytes, int inRowLength) throws MicroLinkMessageException {
		// Row and byte positions must each fit in one byte, and the first byte must lie inside a
		// row.
		if ((inRowNumber    > 255) || 
		    (inStartingByte > 255) || 
		    (inRowNumber    < 0  ) || 
		    (inStartingByte < 0) || 
		    (inDataBytes    == null) || 
		    (inStartingByte >= inRowLength) || 
		    (inRowLength    <= 0) || 
		    (inRowLength    > 255)) {
			throw new MicroLinkMessageException();
		}
		theStartingRowNumber = inRowNumber;
		theStartingByte      = inStartingByte;
		theRowLength         = inRowLength;
		theDataBytes         = inDataBytes;
		generateMultiByteMessages();
	}


	/** Create a set message instance with the specified Usage and data. 
	 *  @param inUsage the usage giving the row number, starting byte and row length
	 *  @param inDataBytes the data to send */
	public MicroLinkSetMessage(Usage inUsage, char[] inDataBytes) throws MicroLinkMessageException {
		this(inUsage.getRowNumber(), inUsage.getRowOffset(), inDataBytes, inUsage.getRowSize());
	}

	
	/** Breaks-up the data bytes into messages based on the row length. 
	 *  The first length may be less than the row length if the starting byte is not 0. 
	 */
	private void generateMultiByteMessages()  throws MicroLinkMessageException {
		ArrayList msgList = new ArrayList();
		int dataLength    = theDataBytes.length;
		int rowNumber     = theStartingRowNumber;
		int startingByte  = theStartingByte;
		int bytesUsed     = 0;
		// Data is split at row ends: a 10-byte write starting at byte 6 of 8-byte rows gives 2
		// bytes in that row, 8 in the next.
		while (dataLength > 0) {
			int length;
			if ((dataLength + startingByte) > theRowLength) {
				length = theRowLength - startingByte;
			}
			else {
				length = dataLength;
			}
			char[] dataBytes = new char[length];
			for (int i = 0; i < length; i++) {
				dataBytes[i] = theDataBytes[bytesUsed + i];
			}
			// Construction may throw, which leaves no iterator and propagates from the
			// constructor.
			msgList.add(new MultiByteMessage(rowNumber, startingByte, dataBytes));
			rowNumber++;
			// Every row after the first starts at byte 0.
			startingByte = 0;
			dataLength -= length;
			bytesUsed += length;
		}
		theMessageIter = msgList.iterator();
	}
	

	/** Returns true if there are more MultiByteMessage's to be retrieved. */
	public boolean hasNextMessage() {
		return theMessageIter.hasNext();
	}

	
	/** Returns the next MultiByteMessage. */
	public MultiByteMessage getNextMessage() {
		return (MultiByteMessage)(theMessageIter.next());
	}

}
