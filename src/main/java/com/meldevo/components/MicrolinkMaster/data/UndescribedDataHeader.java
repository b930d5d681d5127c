package com.meldevo.components.MicrolinkMaster.data;

import com.meldevo.components.MicrolinkMaster.util.TypeUtil;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Header made of filler bytes that covers the gap from its own position up to where the series
 * file says described data begins.
 */
public class UndescribedDataHeader implements IHeader
{

	/**
	 * Used for logging
	 */
	private static final Logger Logger = LogManager
			.getLogger(UndescribedDataHeader.class);

	private byte[] theUndescribedDataBytes;
	private int theStartingRow;
	private int theOffset;

	protected SeriesFile theSeriesFile;

	/**
	 * constructor
	 * 
	 * @param aSeries
	 * @param aStart
	 * @param aOffset
	 * @throws Exception 
	 */
	public UndescribedDataHeader(SeriesFile aSeries, int aStart, int aOffset) throws Exception
	{

		// toString runs before any field is set; the null check must precede use of aSeries in
		// createUndescribedDataHeader.
		if (null == aSeries)
		{
			Logger.debug(toString()
					+ "Parameter aSeries is null");
			throw new NullPointerException("Parameter series is null");
		}

		theSeriesFile = aSeries;
		theStartingRow = aStart;
		theOffset = aOffset;
		createUndescribedDataHeader();

	}

	/**
	 * Creates a Header containing undescribed data bytes that fill the gap up
	 * to the start of the described data of the series file
	 * @throws Exception 
	 */
	private void createUndescribedDataHeader() throws Exception
	{

		int describedDataStartRow;
		int describedDataStartOffset;
		int rowLength;
		int undescDataStartByte;
		int descDataEndByte;
		int undescDataByteLength = 0;
		String describedDataStartRowStr = theSeriesFile
				.getDescribedDataStartRow();
		
		String describedDataStartOffsetStr = theSeriesFile
				.getDescribedDataStartOffset();

		// A start row of "0" leaves theUndescribedDataBytes null, so getBytes returns null and
		// getHeaderByteLength returns 0.
		if (describedDataStartRowStr.equals("0"))
		{
			// do nothing
		} 
		else // describedDataStartRow is not 0
		{
			describedDataStartRow = Integer.parseInt(describedDataStartRowStr);
			describedDataStartOffset = Integer
					.parseInt(describedDataStartOffsetStr);
			rowLength = Integer.parseInt(theSeriesFile.getRowLength());
			// Positions are linear byte offsets, row times row length plus offset. Example: row
			// length 16, row 4, offset 2 gives byte 66; starting at row 3 offset 0 (byte 48) gives
			// 18 filler bytes.
			descDataEndByte = (rowLength * describedDataStartRow)
					+ describedDataStartOffset;
			undescDataStartByte = (rowLength * theStartingRow) + theOffset;

			if (descDataEndByte >= undescDataStartByte)
			{
				// When the header already starts past the described data, the length stays 0 and
				// an empty array is produced after the warning.
				undescDataByteLength = descDataEndByte - undescDataStartByte;
			} 
			else
			// descDataEndByte < undescDataStartByte
			{
				Logger
						.warn("Generated DeviceDescriptor exceeds size specified in Series file by <describedDataStartRow> = "
								+ describedDataStartRowStr);
			}

			String byteValueHex = theSeriesFile.getUndescribedDataByte();

			if (byteValueHex == null)
			{
				byteValueHex = "00"; // default
			}

			// Only the first byte of the parsed value is used for filling.
			byte[] bv = TypeUtil.getByteArrayFromHexString(byteValueHex);

			if (bv == null)
			{
				bv = new byte[1];
				bv[0] = (byte) 0xFF; // default
			}

			// Every byte of the gap gets the same fill value.
			theUndescribedDataBytes = new byte[undescDataByteLength];
			Arrays.fill(theUndescribedDataBytes, 0,
					theUndescribedDataBytes.length, bv[0]);

		}
	}

	/**
	 * @return int
	 * @see IHeader#getStartingRow()
	 */
	public int getStartingRow()
	{
		return theStartingRow;
	}

	/**
	 * @return int
	 * @see IHeader#getOffset()
	 */
	public int getOffset()
	{
		return theOffset;
	}

	/**
	 * @return byte[]
	 * @see IHeader#getBytes()
	 */
	public byte[] getBytes()
	{
		return theUndescribedDataBytes;
	}

	/**
	 * Returns header value as string
	 * 
	 * @return the string
	 */
	public String getStringValue()
	{
		String rc = null;
		try
		{
			// Returns null if conversion fails, after logging.
			rc = TypeUtil.getBitString(theUndescribedDataBytes);
		} 
		catch (Exception e)
		{
			Logger.error("Header: getBitString: failed");
		}
		return rc;
	}

	/**
	 * @return int
	 * @see IHeader#getHeaderByteLength()
	 */
	public int getHeaderByteLength()
	{
		int rc = 0;

		if (theUndescribedDataBytes != null)
		{
			rc = theUndescribedDataBytes.length;
		}

		return rc;
	}

}
