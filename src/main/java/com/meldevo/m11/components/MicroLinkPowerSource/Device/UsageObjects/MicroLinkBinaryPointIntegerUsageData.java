package com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects;

import com.meldevo.lib.microlink.SlaveEngine;
import com.meldevo.lib.microlink.Usage;
import com.meldevo.components.MicrolinkSlave.Exceptions.InvalidValueException;
import com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBinaryPointIntegerDescriptor;
import com.meldevo.m11.debug.M11Debug;

import java.text.DecimalFormat;

/**
 * A MicroLinkBinaryPointIntegerUsageData encapsulates the data associated with a
 * Binary Point Integer BTI. It contains the value and the reference to the
 * descriptor for the BTI object. This class can be subclassed to handle slightly
 * different kinds of data in the object. The toXXX obects in this class will
 * return their value as the most similar primitive Java object. It can write a
 * character blob to a Usage through a SlaveEngine.
 * 
 * 
 * 
 */
public class MicroLinkBinaryPointIntegerUsageData extends MicroLinkUsageData {

	/** Decimal Format Objects to format the doubles for output */
	private static DecimalFormat nonePlaces = new DecimalFormat("###0");
	/**
	 * The pattern index equals the number of decimal places, up to three. A larger display
	 * precision is out of range here.
	 */
	private static DecimalFormat onePlaces = new DecimalFormat("###0.0");
	private static DecimalFormat twoPlaces = new DecimalFormat("###0.0#");
	private static DecimalFormat threePlaces = new DecimalFormat("###0.0##");

	/** Array of Formats used to print doubles, indexed by the display decimal point location. */
	private static DecimalFormat[] theDecimalFormatString = { nonePlaces,
															  onePlaces,
															  twoPlaces,
															  threePlaces};
	/**
	 * The descriptor supplies the sign, binary point, size and limits. It must be non-null before
	 * any conversion or write.
	 */
	private IBinaryPointIntegerDescriptor theBinaryPointIntegerDescriptor;

	/**
	 * The constructor
	 * 
	 * @param rawBlobData The blob data to create data for
	 * @param theBinaryPointIntegerDescriptor The Descriptor Data Object
	 */
	public MicroLinkBinaryPointIntegerUsageData(char[] rawBlobData, IBinaryPointIntegerDescriptor theBinaryPointIntegerDescriptor){

		super(rawBlobData);
		this.theBinaryPointIntegerDescriptor = theBinaryPointIntegerDescriptor;
	}

	/**
	 * The constructor
	 * 
	 * @param dataObject The java type data to create the object for
	 * @param theBinaryPointIntegerDescriptor The Descriptor Data Object
	 */
	public MicroLinkBinaryPointIntegerUsageData(Object dataObject,
			IBinaryPointIntegerDescriptor theBinaryPointIntegerDescriptor) {
		super(dataObject);
		this.theBinaryPointIntegerDescriptor = theBinaryPointIntegerDescriptor;
	}

	/**
	 * Return a Long object representation of the data.
	 * 
	 * @return The object converted to a long, or null if a type conversion is not
	 *         possible
	 */
	@Override
	public Long toLong() {
		Long theLong = null;
		char[] theRawBlobData = getTheRawBlobData();
		Object theDataObject = getTheDataObject();

		try {
			// The case where the object was initialized with a char blob
			if (null != theRawBlobData) {
				theLong = convertToLong(theRawBlobData,
										theBinaryPointIntegerDescriptor.getSignedFlag(),
										theBinaryPointIntegerDescriptor.getBinPointLocation());
			}
	
			// The case where the blob was created with a real Java type.
			else if (null != theDataObject) {
				theLong = convertToLong(theDataObject);
			}
		} catch (InvalidValueException iae) {
			// A conversion failure is logged only in development builds and otherwise yields null
			// without notice.
			if (M11Debug.Development) {
				M11Debug.log(iae);
			}
		}
		return theLong;
	}

	/**
	 * Return a Integer object representation of the data.
	 * 
	 * @return The object converted to a Integer
	 */
	@Override
	public Integer toInteger() {
		// This throws a NullPointerException when toLong returns null. Values outside the int
		// range are truncated to their low 32 bits.
		return Integer.valueOf(toLong().intValue());
	}

	/**
	 * Return a double object represenation of the data.
	 * 
	 * @return The object converted to a double, or null if a type conversion is
	 *         not possible
	 */
	public Double toDouble() {
		Double theDouble = null;
		char[] theRawBlobData = getTheRawBlobData();
		Object theDataObject = getTheDataObject();

		try {
			// The case where the object was initialized with a char blob
			if (null != theRawBlobData) {
				theDouble = convertToDouble(theRawBlobData,
											theBinaryPointIntegerDescriptor.getSignedFlag(),
											theBinaryPointIntegerDescriptor.getBinPointLocation());
			}

			// The case where the blob was created with a real Java type.
			else if (null != theDataObject) {
				theDouble = convertToDouble(theDataObject);
			}
		} catch (InvalidValueException iae) {
			if (M11Debug.Development) {
				M11Debug.log(iae);
			}
		}
		return theDouble;
	}

	/**
	 * Return a Float object represenation of the data.
	 * 
	 * @return The object converted to a Float
	 */
	@Override
	public Float toFloat() {
		return Float.valueOf(toDouble().floatValue());
	}

	/**
	 * Return a String object represenation of the data.
	 * 
	 * @return The object converted to a String, formatted with the display
	 *         decimal point location when possible
	 */
	@Override
	public String toString() {
		Double theDouble = toDouble();
		String result;

		try {
			// A display precision above 3, or a negative one, makes the array index throw, and the
			// code then falls back to Double.toString. For example, 12.5 with precision 2 formats
			// as "12.5".
			result = MicroLinkBinaryPointIntegerUsageData.theDecimalFormatString[theBinaryPointIntegerDescriptor.getDisplayDecPointLocation()].format(theDouble);
		} catch (Exception e) {
			if (M11Debug.Development) {
				M11Debug.log("Could not format using DisplayDecimalPointLocation info, returning unformatted value");
			}
			result = String.valueOf(theDouble);
		}
		return result;
	}

	/**
	 * Write the character blob associated with this data to Slave Engine Usage
	 * instance.
	 * 
	 * @param usage The usage to write to
	 * @param engine The SlaveEngine used to send the set message
	 * @exception InvalidValueException - if the value to write is null or invalid
	 * @exception MicroLinkWriteException - if the value is not within the
	 *                                     usages acceptable range or cannot be written
	 */
	public void writeMicroLinkData(Usage usage,
								   SlaveEngine engine) throws MicroLinkWriteException, InvalidValueException {
		// The base class check runs first, so its exceptions come before the null and range checks
		// below.
		super.writeMicroLinkData(theBinaryPointIntegerDescriptor, usage, engine);

		Double val = toDouble();
		if (null == val) {
			throw new InvalidValueException("Value to write is null");
		}

		if (M11Debug.Development) {
			M11Debug.log("Setting FQNS = " + usage.getFQUN() + ", to value = " + val);
		}

		double min = theBinaryPointIntegerDescriptor.getMin();
		double max = theBinaryPointIntegerDescriptor.getMax();

		// The range check happens in scaled units before encoding, so a value exactly at min or
		// max is accepted.
		if (val < min) {
			if (M11Debug.Development) {
				M11Debug.log(String.format("Value to be set(%f) is less then Min value (%f)",val,min));
			}
			throw new MicroLinkWriteException(MicroLinkWriteException.MicroLinkWriteReturnCode.ERROR_OUT_OFF_RANGE) ;
		}

		if (val > max) {
			if (M11Debug.Development) {
				M11Debug.log(String.format("Value to be set(%f) is greater then Max value (%f)",val,max));
			}
			throw new MicroLinkWriteException(MicroLinkWriteException.MicroLinkWriteReturnCode.ERROR_OUT_OFF_RANGE) ;
		}

		// The value is encoded to the descriptor's byte size only after it has passed the range
		// check.
		createAndSendSetMessage(usage,
								convertFromDouble(val,
												  theBinaryPointIntegerDescriptor.getSize(),
												  theBinaryPointIntegerDescriptor.getSignedFlag(),
												  theBinaryPointIntegerDescriptor.getBinPointLocation()),
												  engine);
	}

}
