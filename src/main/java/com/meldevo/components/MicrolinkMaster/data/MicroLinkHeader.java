package com.meldevo.components.MicrolinkMaster.data;

import com.meldevo.components.MicrolinkMaster.util.TypeUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Type definition for a MicroLink 8 byte header.
 *
 */
public class MicroLinkHeader implements IHeader
{
	private static final Logger Logger = LogManager.getLogger(MicroLinkHeader.class);

	public static byte kProtocolVersion = 0;
	public static byte kRowLength = 1;
	public static byte kNumRows = 2;
	public static byte kSeriesNum_0 = 3;
	public static byte kSeriesNum_1 = 4;
	public static byte kSeriesVersion = 5;
	public static byte kFlags = 6;
	
	
	/**
	 * These flag constants are listed here; none is read or written by this class.
	 */
	public final static byte kAuthenticationBitFlag = 1; // return states 0 undefined, 1 unauthenticated, 2 authenticated
	public final static byte kImplicitByteBitFlag = 2; // 0 implicit values not used, 1 implicit values used
	public final static byte kDescriptorBitFlag = 8;
	public final static byte kFirmwareUpgradeNeededBitFlag = 22;
	
	public final static byte kSuspendBitFlag = 50; // return state suspend 1, OK 0

	private byte[] theMicrolinkHeaderBytes;
	private int theStartingRow    = 0;
	private int theOffset         = 0;
	
	private SeriesFile theSeriesFile;
    
	/**
	 * @param aSeries, the series to construct a header from
	 * @throws Exception
	 */
	public MicroLinkHeader(SeriesFile aSeries)
		throws Exception
	{
		if (null == aSeries)
		{
			Logger.debug(this.toString() + "Parameter aSeries is null");
			throw new NullPointerException("Parameter series is null");
		}

		theSeriesFile = aSeries;
		theStartingRow = 0;
		theOffset = 0;
		
		createMicrolinkHeader();
	}

	/**
	 * Creates a MicroLinkHeader protocol object with all 8 header bytes set to zero.
	 * 
	 * @throws Exception
	 */
	public MicroLinkHeader()
		throws Exception
	{
		theStartingRow = 0;
		theOffset = 0;
		
		// Header is fixed at 8 bytes; only offsets 0 to 6 have named positions.
		theMicrolinkHeaderBytes = new byte[8];
		int i = 0;
		for ( i = 0; i < 8; i++)
		{
			theMicrolinkHeaderBytes[i] = 0;
		}
		
		if( null == theMicrolinkHeaderBytes)
		{
			throw new Exception("createMicroLinkHeader: microlinkHeaderBytes is null");
		}

	}
	
	private void createMicrolinkHeader()
		throws Exception
	{

		theMicrolinkHeaderBytes = new byte[8];
		int i = 0;
		for ( i = 0; i < 8; i++)
		{
			theMicrolinkHeaderBytes[i] = 0;
		}
		
		if( null == theMicrolinkHeaderBytes)
		{
			throw new Exception("createMicroLinkHeader: microlinkHeaderBytes is null");

		}
		
		try 
		{
			setProtocolVersion(Short.parseShort(theSeriesFile.getProtocolVersion()));
			setRowLength(Short.parseShort(theSeriesFile.getRowLength()));
			setSeriesNum(Short.parseShort(theSeriesFile.getSeriesNum()));
			setDataVersion(Short.parseShort(theSeriesFile.getSeriesVersion()));
			// Flags come from the series file as hexadecimal text, unlike the other fields, which
			// are decimal.
			setFlags(Short.parseShort(theSeriesFile.getFlags(),16)); 
		}
		catch (Exception e)
		{
			Logger.error("Header.createMicroLinkHeader: failed");
			Logger.error(e.getMessage());
			throw e;
		}

		Logger.debug("createMicroLinkHeader: OK");
	}
	
	/**
	 * Sets the version parameter value in the header
	 * 
	 * @param aProtocolVersion
	 */
	public void setProtocolVersion(short aProtocolVersion)
	{
		// Narrowing cast keeps only the low 8 bits, e.g. 257 is stored as 1.
		theMicrolinkHeaderBytes[kProtocolVersion] = (byte) aProtocolVersion;
	}
		
	/**
	 * Sets the rowLength parameter value in the header
	 * The rowLength includes the 8 bytes for the header
	 * 
	 * @param aRowLength
	 */
	public void setRowLength(short aRowLength)
	{
		// Only the low byte is kept, so a row length of 300 is stored as 44.
		theMicrolinkHeaderBytes[kRowLength] = (byte) (0xff & aRowLength);
	}
		
	/**
	 * Sets the numRows parameter value in the header
	 * 
	 * @param aNumRows
	 */
	public void setNumRows(int aNumRows)
	{
		Logger.debug("Header: setNumRows: " + aNumRows);
		// Values above 255 wrap, e.g. 256 rows are written as 0.
		byte nrb = (byte) (0xff & aNumRows);
		Logger.debug("Header: setNumRows nrb : " + nrb);
			
		theMicrolinkHeaderBytes[kNumRows] = nrb;
	}

	/**
	 * Converts the integer aSeriesNum into a 2-byte array and then 
	 * assigns the first and second byte to the kSeriesNum_0 and kSeriesNum_1
	 * offset into the header.
	 * 
	 * @param aSeriesNum
	 */
	public void setSeriesNum(int aSeriesNum)
	{
		byte[] seriesNumBytes = TypeUtil.intToTwoByteArray(aSeriesNum);
		// Byte order of the two series number bytes follows TypeUtil.intToTwoByteArray.
		theMicrolinkHeaderBytes[kSeriesNum_0] = seriesNumBytes[0];
		theMicrolinkHeaderBytes[kSeriesNum_1] = seriesNumBytes[1];
	}
	
	/**
	 * Sets this header's version parameter
	 * 
	 * @param sversion
	 */
	public void setDataVersion(short sversion)
	{
		theMicrolinkHeaderBytes[kSeriesVersion] = TypeUtil.shortToUnsignedByte(sversion);
	}

	/**
	 * <p>Sets this header's flags parameter</p>
	 * 
	 * @param sflags
	 * @throws Exception
	 */
	public void setFlags(short sflags)
		throws Exception
	{
		theMicrolinkHeaderBytes[kFlags] = TypeUtil.shortToUnsignedByte(sflags);
	}

	/**
	 * Get the Flag byte
	 * @return byte
	 */
	public byte getFlags()
	{
		return theMicrolinkHeaderBytes[kFlags];
	}


			
	/**
	 * @see com.meldevo.components.MicrolinkMaster.data.IHeader#getStartingRow()
	 */
	public int getStartingRow()
	{
		return theStartingRow;
	}

	/**
	 * @see com.meldevo.components.MicrolinkMaster.data.IHeader#getOffset()
	 */
	public int getOffset()
	{
		return theOffset;
	}

	/**
	 * @see com.meldevo.components.MicrolinkMaster.data.IHeader#getBytes()
	 */
	public byte[] getBytes()
	{
		// Returns the live array; changes made by the caller alter this header.
		return theMicrolinkHeaderBytes;
	}

	/**
	 * @see com.meldevo.components.MicrolinkMaster.data.IHeader#getStringValue()
	 */
	public String getStringValue()
	{
		String bitString = null;
		
		try 
		{
			bitString = TypeUtil.getBitString(theMicrolinkHeaderBytes);
		}
		catch (Exception e)
		{
			Logger.error("Header: getBitString: failed");
			// On failure an empty string is returned rather than an exception.
			bitString = "";
		}
		
		return bitString;
	}

	/**
	 * @see com.meldevo.components.MicrolinkMaster.data.IHeader#getHeaderByteLength()
	 */
	public int getHeaderByteLength()
	{
		return theMicrolinkHeaderBytes.length;
	}

}
