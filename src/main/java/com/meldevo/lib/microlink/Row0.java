package com.meldevo.lib.microlink;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Row 0 describes the device: version, row size, row count, series, flags and an optional
 * descriptor.
 */
public class Row0 extends Row {
    
	private static final Logger logger = LogManager.getLogger(Row0.class);

    /**
     * Row 0 is accepted only when the frame's index char equals this value.
     */
    private static final int kRowZeroOffset = 0;
    /**
     * Minimum data length for the header fields; data offset 7 is not read.
     */
    private static final int kMicrolinkHeaderSize = 8;

    // Flags
    private final static int kAuthenticationRequiredMask = 0x01;
    private final static int kImplicitStuffingMask = 0x02;
    private final static int kDescriptorPresentMask = 0x08;
    private final static int kFirmwareUpdateNeededMask = 0x10;
    
    private final static int kDescriptorHeaderSize = 4;
	/**
	 * These -1 and 0 defaults remain when the row is invalid or too short, so callers should check
	 * isValid first.
	 */
	private int theMicrolinkVersion =-1;
	private int theRowSize = 0;
	private int theNumRows = 0;
	private int theSeriesId =-1;
	private int theSeriesDataVersion =-1;
	private int theMicrolinkFlags = 0;
	private int theDescriptorParsingVersion = 0;
	private int theDescribedDataPointer = 0;
    /**
     * Copy constructor
     * @param row0 -- the Row0 to copy
     */
    public Row0(Row0 row0) {
    	// A null source leaves the base row invalid, and parseRow0 then keeps it invalid with
    	// default fields.
    	super(row0);
    	parseRow0();
    }
    
    public Row0(char[] row0Data) {
    	super(row0Data);
    	parseRow0();
    }
    

    // Row0 Getter Methods
	public int getMicroLinkVersion() {
    	if (logger.isDebugEnabled())
    		logger.debug("Microlink Version: " + theMicrolinkVersion);
		return theMicrolinkVersion;
	}
	public int getRowSize() {
		if (logger.isTraceEnabled())
			logger.trace("Row Size: " + theRowSize);
		return theRowSize;
	}
	public int getNumberOfRows() {
       	if (logger.isTraceEnabled())
       		logger.trace("Number of Rows: " + theNumRows);
		return theNumRows;
	}
	public int getSeriesId() {
    	if (logger.isDebugEnabled())
    		logger.debug("Series ID: " + theSeriesId);
		return theSeriesId;
	}
	public int getSeriesDataVersion() {
    	if (logger.isDebugEnabled())
    		logger.debug("Series Data Version: " + theSeriesDataVersion);
		return theSeriesDataVersion;
	}
	public boolean isAuthenticationRequired() {	
		boolean bit = (theMicrolinkFlags & kAuthenticationRequiredMask) != 0;
		if (logger.isDebugEnabled())
			logger.debug("Is Authentication Required: " + bit);
		return bit;
	}
	public boolean isImplicitStuffingUsed() {	
		boolean bit = (theMicrolinkFlags & kImplicitStuffingMask) != 0;
		if (logger.isDebugEnabled())
			logger.debug("Is Implicit Stuffing Used: " + bit);
		return bit;
	}
	public boolean isDescriptorPresent() {
		boolean bit = (theMicrolinkFlags & kDescriptorPresentMask) != 0;
		if (logger.isDebugEnabled())
			logger.debug("Is Descriptor Present: " + bit);
		return bit;
	}
	public boolean isFirmwareUpdateNeeded() {
		boolean bit = (theMicrolinkFlags & kFirmwareUpdateNeededMask) != 0;
		if (logger.isDebugEnabled())
			logger.debug("Is Firmware Needed: " + bit);
		return bit;
	}
	public int getDescribedDataPointer() {
		if (logger.isDebugEnabled())
			logger.debug("Described Data Pointer: " + theDescribedDataPointer);
		return theDescribedDataPointer;
	}
	public int getDescriptorParsingVersion() {
		if (logger.isDebugEnabled())
			logger.debug("Descriptor parsing version: " + theDescriptorParsingVersion);
		return theDescriptorParsingVersion;
	}
	
	
 
    /**
     * Parses the row 0 header fields; marks the row invalid if it is not
     * a valid row 0 or is too short.
     */
    private void parseRow0() {
    	// Make sure this is row0
    	if ((!isValid()) || (getRowNumber() != kRowZeroOffset)) {
    		// A valid checksum on any other row number still makes this Row0 invalid.
    		theIsValidFlag = false;
    	} else {

    	// 0x00 - Microlink version
    	// 0x01 - Number of bytes in a row
    	// 0x02 - Number of rows
    	// 0x03 - 0x04 - Series ID
    	// 0x05 - Series Data Version
    	// 0x06 - Flags
    	// if descriptor present bit is set in the flags:
    		// 0x08 - Descriptor parsing version
    		// 0x0a - 0x0b - Described data pointer
    	char[] row0Data = getRowDataOnly();
    	if ((row0Data == null) || (row0Data.length < kMicrolinkHeaderSize)) {
    		theIsValidFlag = false;
        } 
    	else {
    		theMicrolinkVersion =  row0Data[0];
    		theRowSize = row0Data[1];
    		theNumRows = row0Data[2];
    		// Series ID is big-endian: bytes 0x01 and 0x2C give 300.
    		theSeriesId = (row0Data[3] << 8) + row0Data[4];
    		theSeriesDataVersion = row0Data[5];
    		theMicrolinkFlags = row0Data[6];
			
    		// Parse the descriptor data if present
			if ((isDescriptorPresent() == true) && (row0Data.length >= (kMicrolinkHeaderSize + kDescriptorHeaderSize))) {
				theDescriptorParsingVersion = row0Data[8];
				// The pointer is big-endian, like the series ID.
				theDescribedDataPointer = (row0Data[10] << 8) + row0Data[11];
			}
    	}
    }
   }
}
