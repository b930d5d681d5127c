package com.meldevo.lib.microlink;

import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
* Class to assist with building a multibyte write message and a response comparison
* 
* Usage: Create a MultiByteMessage with the row being modified, the start byte, and the data that goes in those bytes.
* 	     Call compare to test the response.
* 	     To get the bytes to submit, call getMessage()
*
 */
public class MultiByteMessage {
	
	private static final Logger theLogger = LogManager.getLogger( MultiByteMessage.class );
	
	private char theRowNumber;
	private char theStartByte;
	private char[] theDataBytes;
	private char[] theGeneratedMessage;
	/**
	 * Creates a stand alone message to be compared against response.
	 * @param rowNumber
	 * @param startByte
	 * @param data
	 * @throws MicroLinkMessageException on invalid input
	 */
	public MultiByteMessage(int rowNumber, int startByte, char[] data) throws MicroLinkMessageException {
		// Row and start byte must each fit in 0..0xff, and so must every data char. Otherwise
		// nothing is built and the exception is thrown.
		if(rowNumber > 0xff || startByte > 0xff || rowNumber < 0 || startByte < 0
				|| data == null || verifyDataBytes(data) == false) {
			throw new MicroLinkMessageException();
		}
		else {
			theRowNumber = (char)rowNumber;
			theStartByte = (char)startByte;
			// The array is kept by reference. Changing it later changes what compare checks, but
			// not the message already generated.
			theDataBytes = data;
			generateMessage();
		}
	}

	/**
	 * Checks that every data byte fits in a single byte
	 * @param dataBytes
	 * @return true if all values are at most 0xff, otherwise false
	 */
	private boolean verifyDataBytes(char[] dataBytes) {
		boolean result = true;
		for(int i = 0; i < dataBytes.length; i++) {
			// Chars above 0xff would be cut to 8 bits when written, so a single one rejects the
			// whole data.
			if(dataBytes[i] > 0xff) {
				result = false;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Compares the message to the returned Row
	 * @param row to be checked for accuracee
	 * @return true if accurate, otherwise false
	 */
	public boolean compare(Row row) {
		boolean result = false;
		
		// The row data must span theStartByte plus the data length, otherwise it cannot
		// match. An invalid row has no data at all.
		char[] rowChars = row.getRowDataOnly();
		if(rowChars == null || rowChars.length < theStartByte + theDataBytes.length) {
			return result;
		}
		String rowData = String.valueOf(rowChars, theStartByte, theDataBytes.length);
		String dataBytes = String.valueOf(theDataBytes);
		if( row.getRowNumber() == theRowNumber && rowData.equals( dataBytes ) ) {
			// The row number and data both match
			result = true;
		}
		else {
			String sent = createStringFromRowData(dataBytes);
			String rcvd = createStringFromRowData(rowData);
			theLogger.debug("Didnt read the row that was sent");
			theLogger.debug("Data sent: " + sent + "|");
			theLogger.debug("Data rcvd: " + rcvd + "|");
		}
		
		return result;
	}
	
	private String createStringFromRowData(String rawData) {
		StringBuffer result = new StringBuffer();
		// ISO-8859-1 maps chars 0..0xff to the same byte values, so the hex matches the chars. For
		// example, 0xA5 prints as "0xA5 ".
		byte[] data = rawData.getBytes(StandardCharsets.ISO_8859_1);
		
		for(int i = 0; i < rawData.length(); i++) {
			result.append("0x");
			// decode the high-order nibble:
			int nibble = (data[i] & 0xf0) >> 4;
			if (nibble > 9){
				result.append((char)('A' + nibble - 10));
			}
			else {
				result.append((char)('0' + nibble));
			}
			
			// decode the low-order nibble:
			nibble = data[i] & 0xf;
			if (nibble > 9){
				result.append((char)('A' + nibble - 10));
			}
			else {
				result.append((char)('0' + nibble));
			}
			result.append(" ");
		}
		
		return result.toString();
	}
	/**
	 * Returns the stand alone, fully formed message
	 * @return message
	 */
	public char[] getMessage() {
		return theGeneratedMessage;
	}
	
	/**
	 * Generates a the full message
	 */
	private void generateMessage() {
		int dataLength = theDataBytes.length;
		// Layout is row, start byte, length, data, then two checksum chars. Two data bytes give a
		// 7-char message.
		theGeneratedMessage = new char[dataLength + 5];
		theGeneratedMessage[0] = theRowNumber;
		
		theGeneratedMessage[1] = theStartByte;
		theGeneratedMessage[2] = (char)dataLength;
		
		for(int i = 0; i < dataLength; i++) {
			theGeneratedMessage[i+3] = theDataBytes[i];
		}
		
		// The checksum covers everything before the last two slots.
		short[] checksum = Checksum.calcChecksum(theGeneratedMessage, theGeneratedMessage.length - 2);
		assert(checksum != null);
		theGeneratedMessage[theGeneratedMessage.length - 2] = (char)checksum[0];
		theGeneratedMessage[theGeneratedMessage.length - 1] = (char)checksum[1];
	}
}
