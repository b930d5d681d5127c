package com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects;

import com.meldevo.lib.microlink.SlaveEngine;
import com.meldevo.lib.microlink.Usage;
import com.meldevo.components.MicrolinkSlave.Exceptions.InvalidValueException;
import com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBitFieldDescriptor;
import com.meldevo.m11.debug.M11Debug;

/**
 * A MicroLinkBitFieldUsageData encapsulates the data associated with a bit
 * field BTI. It contains the value and the reference to the descriptor for the
 * BTI object. This class can be subclassed to handle slightly different kinds
 * of data in the object. The toXXX obects in this class will return their
 * value as the most similar primitive Java object.
 * 
 * 
 */
public class MicroLinkBitFieldUsageData extends MicroLinkUsageData {

	/**
	 * numberOfBitsSet always scans all 64 bits, no matter how large the bitfield is.
	 */
	private static final int kSizeOfLongInBits = 64;

	private IBitFieldDescriptor theBitFieldDescriptor;

	/**
	 * The constructor
	 * 
	 * @param rawBlobData		The MicroLink compliante blob with the data
	 * @param theBitFieldDescriptor	The Descriptor
	 */
	public MicroLinkBitFieldUsageData(char[] rawBlobData,
			IBitFieldDescriptor theBitFieldDescriptor) {
		super(rawBlobData);
		this.theBitFieldDescriptor = theBitFieldDescriptor;
	}

	/**
	 * The constructor
	 * 
	 * @param dataObject		The Object with the data
	 * @param theBitFieldDescriptor	The Descriptor
	 */
	public MicroLinkBitFieldUsageData(Object dataObject,
			IBitFieldDescriptor theBitFieldDescriptor) {
		super(dataObject);
		this.theBitFieldDescriptor = theBitFieldDescriptor;
	}

	/**
	 * Return a Long object represenation of the data based on the bit field
	 * descriptor.
	 * 
	 * @return The object converted to a long, or null if a type conversion is not
	 *         possible
	 */
	public Long toLong() {
		Long theLong = null;
		long longVal = 0;
		char[] theRawBlobData = getTheRawBlobData();
		Object theDataObject = getTheDataObject();

		try {
			// The case where the object was initialized with a char blob
			if (null != theRawBlobData) {
				// The last byte of the blob is the least significant one
				for (int i = 0; i < theRawBlobData.length; i++) {
					// The decoding is big-endian. For example, the blob {0x01, 0x02} gives 0x0102
					// = 258. Each char is assumed to hold one byte. A blob longer than 8 bytes
					// shifts data past bit 63 and loses it.
					longVal += ((long) theRawBlobData[theRawBlobData.length
							- i - 1]) << (i * 8);
				}

				theLong = Long.valueOf(longVal);
			}

			// The case where the blob was created with a real Java type.
			else if (null != theDataObject) {
				theLong = convertToLong(theDataObject);
			}
		} catch (InvalidValueException iae) {
			if (M11Debug.Development) {
				M11Debug.log(iae);
			}
		}
		return theLong;
	}

	/**
	 * Return a Integer object represenation of the data.
	 * 
	 * @return The object converted to a Integer
	 */
	public Integer toInteger() {
		return Integer.valueOf(toLong().intValue());
	}

	/**
	 * Return a String object represenation of the data.
	 * 
	 * @return The object converted to a String
	 */
	public String toString() {
		// When toLong returns null, the base class gives its placeholder "n/a".
		return super.toString();
	}

	/**
	 * Write the character blob associated with this data to Slave Engine Usage
	 * instance.
	 * 
	 * @param usage	The usage to write to
	 * @param engine	The SlaveEngine used to send the set message
	 * @exception InvalidValueException	If the value to write is null or invalid
	 * @exception MicroLinkWriteException	If the value does not match the
	 *					bitmask, has too many bits set or cannot be written
	 * 
	 */
	public void writeMicroLinkData(Usage usage,
			SlaveEngine engine) throws MicroLinkWriteException,InvalidValueException {

		super.writeMicroLinkData(theBitFieldDescriptor, usage, engine);

		Long val = toLong();
		if (null == val) {
			throw new InvalidValueException("Value to write is null");
		}

		if (M11Debug.Development) {
			M11Debug.log("Setting FQNS = " + usage.getFQUN() + ", to value = "
					+ val);
		}

		// Check to make sure that the value of the bitfield matches the
		// bitmask
		if (val.longValue() != (val.longValue() & theBitFieldDescriptor
				.getMask())) {
			if (M11Debug.Development) {
				M11Debug.log("value (" + val + ") does not match bitmask("
						+ theBitFieldDescriptor.getMask() + ")");
			}
			throw new MicroLinkWriteException(
					MicroLinkWriteException.MicroLinkWriteReturnCode.ERROR_INVALID_BIT_SET);
		}

		// Make sure that if this is an exclusive bitfield, at most
		// one bit is set
		if (theBitFieldDescriptor.getExclusiveFlag() == true) {
			// Zero bits is allowed. Only a value with two or more bits set is rejected.
			if (numberOfBitsSet(val.longValue()) > 1) {
				if (M11Debug.Development) {
					M11Debug.log("Exclusive Bitfield - too many bits set");
				}
				throw new MicroLinkWriteException(
						MicroLinkWriteException.MicroLinkWriteReturnCode.ERROR_TOO_MANY_BITS_SET);
			}
		}
		// There is no binary point for a bitfield, so the value is encoded unsigned and unscaled.
		createAndSendSetMessage(usage, convertFromLong(val,
				theBitFieldDescriptor.getSize(), false, 0), engine);
	}

	/* Return a count of the number of bits set in a given data value */
	private int numberOfBitsSet(long data) {
		int bitCnt = 0;

		for (int bitNum = 0; bitNum < kSizeOfLongInBits; bitNum++) {
			bitCnt += (data & 1);
			// The unsigned shift pulls in zeros, so a negative value still ends after 64 steps and
			// counts its sign bit once.
			data = data >>> 1;
		}

		return bitCnt;
	}
}
