package com.meldevo.lib.microlink;

/**
 * Represents a message sent to a microlink UPS.
 */
public class MultiByteMessage {

	private static final org.apache.log4j.Logger theLogger = org.apache.log4j.Logger.getLogger(MultiByteMessage.class);

	private char theRowNumber      = 0x00;
	private char theStartByte      = 0x00;
	private char[] theDataBytes;
	private char[] theGeneratedMessage = null;


	/** Constructor which initializes the instance with the specified row number, starting byte, and data to send. */
	public MultiByteMessage(int inRowNumber, int inStartByte, char[] inDataBytes) throws MicroLinkMessageException {
		// Row number and start byte must each fit in one byte; data bytes are checked likewise.
		if ((inRowNumber > 255) || 
			(inStartByte > 255) || 
			(inRowNumber < 0  ) || 
			(inStartByte < 0  ) ||
			(inDataBytes == null) ||
			(verifyDataBytes(inDataBytes) == false)) {
			throw new MicroLinkMessageException();
		}

		theRowNumber = (char) inRowNumber;
		theStartByte = (char) inStartByte;
		theDataBytes = inDataBytes;
		generateMessage();
	}


	/** Returns true if the data bytes are in the range of 00 - FF. */
	private boolean verifyDataBytes(char[] inDataBytes) {
		boolean isValid = true;
		for (int i = 0; i < inDataBytes.length; i++) {
			if (inDataBytes[i] > 0xff) {
				isValid = false;
				break;
			}
		}
		return isValid;
	}
	
	
	/** Compares the specified row with this message instance. 
	 *  @return true if the row to verify matches with this instance. */
	public boolean compare(Row inRowToVerify) {
		boolean isEqual = false;
		String rcvdData = null;
		String sentData = null;
		
		// Compares only the span this message wrote, starting at its start byte; the row must be
		// long enough or this throws.
		rcvdData = String.valueOf(inRowToVerify.getRowDataOnly(), theStartByte, theDataBytes.length);
		sentData = String.valueOf(theDataBytes);
		if ((inRowToVerify.getRowNumber() ==  theRowNumber) && (rcvdData.equals(sentData))) {
			isEqual = true;
		}
		else {
			rcvdData = createStringFromRowData(rcvdData);
			sentData = createStringFromRowData(sentData);
			if (theLogger.isDebugEnabled()) {
				theLogger.debug("Data sent: " + sentData);
				theLogger.debug("Data rcvd: " + rcvdData);
			}
		}
		
		return isEqual;
	}
	
	
	/** Returns a hex string representation of the data bytes specified in inRowData. */
	private String createStringFromRowData(String inRowData) {
		StringBuffer buff = new StringBuffer();
		// getBytes uses the platform charset, so chars above 0x7F may not map back to one byte
		// each.
		byte[] data = inRowData.getBytes();
		int val = 0;
		
		for (int i = 0; i < inRowData.length(); i++) {
			buff.append("0x");
			val = (data[i] & 0xF0) >> 4;
			if (val > 9) {
				buff.append( (char) ('A' + (val - 10)));
			}
			else {
				buff.append( (char) ('0' + val));
			}
			val = (data[i] & 0x0F);
			if (val > 9) {
				buff.append( (char) ('A' + (val - 10)));
			}
			else {
				buff.append( (char) ('0' + val));
			}
			buff.append(" ");
		}
		
		return buff.toString();
	}
	
	
	/** Returns an array holding this message. */
	public char[] getMessage() {
		return theGeneratedMessage;
	}

	
	/* Generate the message based on the internal field values. */
	private void generateMessage() {
		int totalBytes = theDataBytes.length;
		
		// Three header bytes plus the data plus two checksum bytes; for 4 data bytes the message
		// is 9 long.
		theGeneratedMessage = new char[totalBytes + 5];

		// First byte is the row number
		theGeneratedMessage[0] = theRowNumber;

		// Second byte is the start byte
		theGeneratedMessage[1] = theStartByte;
		
		// Third byte is the total bytes
		theGeneratedMessage[2] = (char) totalBytes;
		
		// Next are the data bytes
		for (int i = 0; i < totalBytes; i++) {
			theGeneratedMessage[i+3] = theDataBytes[i];
		}
		
		// Last are the two check sum bytes
		short[] cSum = Checksum.calcChecksum(theGeneratedMessage, theGeneratedMessage.length - 2);
		theGeneratedMessage[theGeneratedMessage.length - 2] = (char) cSum[0];
		theGeneratedMessage[theGeneratedMessage.length - 1] = (char) cSum[1];
	}
}
