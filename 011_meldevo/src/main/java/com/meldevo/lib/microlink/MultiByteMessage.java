package com.meldevo.lib.microlink;

import org.apache.log4j.Logger;

/**
 * Builds a checksummed row message for a MicroLink device and checks a row read back against it.
 * The constructor accepts a row number and start byte in 0..255 and data chars that are each at
 * most 0xFF; otherwise it throws MicroLinkMessageException. It lays out the message once: row
 * number, start byte, data length, the data, then two checksum chars from Checksum.calcChecksum.
 * compare matches a received Row's number, and its data at the start byte, against what was sent.
 */
public class MultiByteMessage
{
	private static final Logger theLogger = Logger.getLogger(MultiByteMessage.class);
	
	private char theRowNumber;
	private char theStartByte;
	private char[] theDataBytes;
	
	private char[] theGeneratedMessage;
	
	/**
	 * Constructor
	 */
	public MultiByteMessage(
		int aRowNumber,
		int aStartByte,
		char[] aDataBytes)
	throws MicroLinkMessageException
	{
		if (aRowNumber <= 0xFF && aStartByte <= 0xFF
				&& aRowNumber >= 0 && aStartByte >= 0 && aDataBytes != null
				&& verifyDataBytes(aDataBytes))
		{
			theRowNumber = (char)aRowNumber;
			theStartByte = (char)aStartByte;
			theDataBytes = aDataBytes;
			
			generateMessage();
		}
		else
		{
			throw new MicroLinkMessageException();
		}
	}
	
	/**
	 * Method verifyDataBytes
	 */
	private boolean verifyDataBytes(char[] aDataBytes)
	{
		boolean validData = true;
		
		for (int i = 0; i < aDataBytes.length; i++)
		{
			// A char cannot be negative, so only the upper bound is checked; an empty array
			// passes.
			if (aDataBytes[i] > 0xFF)
			{
				validData = false;
				break;
			}
		}
		return validData;
	}
	
	/**
	 * Compares itself to the given Row instance.
	 * 
	 * @param theRow
	 *            The row instance received from the slave
	 * 
	 * @return true if the row received is equal to the initial message.
	 */
	public boolean compare(Row theRow)
	{
		boolean equals = false;
		
		// Takes theDataBytes.length chars from the received row's data, starting at the start
		// byte; String.valueOf throws if that range runs past the end of the row's data.
		String theRecvDataBytes = String.valueOf(
			theRow.getRowDataOnly(),
			theStartByte,
			theDataBytes.length);
		
		String theSentDataBytes = String.valueOf(theDataBytes);
		
		if (theRow.getRowNumber() == theRowNumber &&
			theRecvDataBytes.equals(theSentDataBytes) )
		{
			equals = true;
		}
		else
		{
			String theSentDataBytesString = createStringFromRowData(theSentDataBytes);
			String theRecvDataBytesString = createStringFromRowData(theRecvDataBytes);
	
			if( theLogger.isDebugEnabled() )
			{
			    theLogger.debug("Data sent: " + theSentDataBytesString);
			    theLogger.debug("Data rcvd: " + theRecvDataBytesString);
			}
		}
		
		return equals;
	}
	
	private String createStringFromRowData(String aRowData)
	{
		StringBuffer dataBytesAsHexStringBuffer = new StringBuffer();
		// The text is encoded with the platform default charset before formatting, so the printed
		// bytes follow that encoding.
		byte[] data = aRowData.getBytes();
		
		for (int i = 0; i < aRowData.length(); i++)
		{
			dataBytesAsHexStringBuffer.append("0x");
			
			// Each byte prints as "0x" plus two uppercase hex digits and a space: 0x3C splits into
			// 3 and 12, giving "0x3C ".
			char highBits = (char)((data[i] & 0xF0) >> 4);
			
			if (highBits > 9)
			{
				dataBytesAsHexStringBuffer.append((char)('A' + highBits-10));
			}
			else
			{
				dataBytesAsHexStringBuffer.append((char)('0' + highBits));
			}
			
			char lowBits = (char)(data[i] & 0x0F);
			
			if (lowBits > 9)
			{
				dataBytesAsHexStringBuffer.append((char)('A' + lowBits-10));
			}
			else
			{
				dataBytesAsHexStringBuffer.append((char)('0' + lowBits));
			}
							
			dataBytesAsHexStringBuffer.append(" ");
		}
		
		return dataBytesAsHexStringBuffer.toString();
	}

	/**
	 * Implement getMessage()
	 */
	public char[] getMessage()
	{
		return theGeneratedMessage;
	}
	
	private void generateMessage()
	{
		int dataSize = theDataBytes.length;
		// Five extra slots hold the row number, start byte and length before the data and two
		// checksum chars after it. Example: row 3, start 2 and data {0x10, 0x20} give {3, 2, 2,
		// 0x10, 0x20, c0, c1}.
		theGeneratedMessage = new char[dataSize + 5];
		
		theGeneratedMessage[0] = theRowNumber;
		theGeneratedMessage[1] = theStartByte;
		theGeneratedMessage[2] = (char)dataSize;
		
		for (int i = 0; i < dataSize; i++)
		{
			theGeneratedMessage[i+3] = theDataBytes[i];		
		}
		
		// Add Checksum to end of message
		short[] theChecksum = Checksum.calcChecksum(theGeneratedMessage, theGeneratedMessage.length-2);
		// The checksum covers every char before the last two, so it can be computed only after the
		// header and data are filled in.
		theGeneratedMessage[theGeneratedMessage.length-2] = (char)theChecksum[0];
		theGeneratedMessage[theGeneratedMessage.length-1] = (char)theChecksum[1];
	}
}
