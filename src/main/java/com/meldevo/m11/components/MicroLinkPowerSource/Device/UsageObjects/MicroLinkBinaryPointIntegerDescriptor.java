package com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects;

import com.meldevo.components.MicrolinkSlave.Exceptions.InvalidValueException;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBinaryPointIntegerDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.m11.debug.M11Debug;

/**
 * 
 * A MicroLinkBinaryPointIntegerDescriptor contains the descriptor information for a
 * Binary Point Integer BTI. It contains the sign, binary point location, units,
 * display precision and the min/max values. It can create MicroLinkUsageData
 * objects given a character blob.
 * 
 * 
 * 
 */
public class MicroLinkBinaryPointIntegerDescriptor extends AbstractMicroLinkUsageDescriptor implements
		IBinaryPointIntegerDescriptor {

	/**
	 * @serial
	 */
	private static final long serialVersionUID = -1688662989766588286L;

	/** The BinaryPointIntegerSigned flag */
	private boolean theSignedFlag;

	/** The BinaryPointIntegerBinPointLocation */
	private int theBinPointLocation;

	/** The BinaryPointIntegerUnits */
	private String theUnits;

	/** The BinaryPointIntegerDisplayDecPlaces */
	private int theDisplayDecPointLocation;

	/** theBinaryPointIntegerMin info as a Char array */
	private char[] theMinValueArray;

	/** theBinaryPointIntegerMax info as a Char array */
	private char[] theMaxValueArray;
	
	/** Array of Format Patterns used to print doubles. */
	public static String[] theDecimalFormatString = {"###0",
												 "###0.0",
												 "###0.0#",
												 "###0.0##",
												 "###0.0###",
												 "###0.0####",
												 "###0.0#####",
												 "###0.0######",
												 "###0.0#######"};

	/**
	 * theSize counts bytes, so it is multiplied by this value to get the bit width used in the min
	 * and max calculations.
	 */
	private static final int kSizeOfByte = 8;

	/**
	 * The constructor
	 * 
	 * @param theSize
	 * @param theSignedFlag
	 * @param theBinPointLocation
	 * @param theUnits
	 * @param theDisplayDecPointLocation
	 * @param theMinValueArray
	 * @param theMaxValueArray
	 */
	public MicroLinkBinaryPointIntegerDescriptor(int theSize,
			boolean theSignedFlag,
			int theBinPointLocation,
			String theUnits,
			int theDisplayDecPointLocation,
			char[] theMinValueArray,
			char[] theMaxValueArray) {
		super();

		this.theSize = theSize;
		this.theSignedFlag = theSignedFlag;
		this.theBinPointLocation = theBinPointLocation;
		this.theUnits = theUnits;
		this.theDisplayDecPointLocation = theDisplayDecPointLocation;
		this.theMinValueArray = theMinValueArray;
		this.theMaxValueArray = theMaxValueArray;
	}

	/**
	 * Get the signed flag of the parameter
	 * 
	 * @return the SignedFlag
	 */
	public boolean getSignedFlag() {
		return theSignedFlag;
	}

	/**
	 * Get the binary point location.
	 * 
	 * @return The binary point location variable
	 */
	public int getBinPointLocation() {
		return theBinPointLocation;
	}

	/**
	 * Get the units for this descriptor
	 * 
	 * @return The units
	 */
	public String getUnits() {
		return theUnits;
	}
	
	/**
	 * Get the Display decimal Point location
	 * 
	 * @return The decimal point location.
	 */
	public int getDisplayDecPointLocation() {
		return theDisplayDecPointLocation;
	}
	
	/**
	 * Create a MicroLinkUsageData object given a character blob.
	 * 
	 * @return A MicroLinkUsageData object representing the data in the MicroLink
	 *         character string.
	 */
	public IUsageData createUsageData(char[] rawBlobData) {
		return new MicroLinkBinaryPointIntegerUsageData(rawBlobData, this);
	}

	/**
	 * Returns the maximum value allowed for a usage value for the value
	 * represented by the argument descriptor. The usage value will be converted
	 * to a double before return. Note that this method will only return a
	 * correct value for an usage with a descriptor tht is a
	 * BinaryPointIntegerType.
	 * 
	 * @return A double representing the maximum allowed value.
	 * 
	 */
	public double getMax() {
		long theBitMax;
		double theMax = 0;
		
		// An explicit max array takes priority. If its conversion throws, the method logs the
		// failure and returns 0 rather than the type's natural limit.
		if (theMaxValueArray != null){
			try {
				theMax = MicroLinkUsageData.convertToDouble(theMaxValueArray, theSignedFlag, theBinPointLocation);
			} catch (InvalidValueException ive) {
				M11Debug.log("getMax failed: " + ive.toString());
			}
		}else {
			//If the max array was not set the max value will be the max possible 
			//value for the size of the variable. 			
			if (theSignedFlag){
				// The signed max is 2^(bits-1)-1. For a 2-byte signed value that is 2^15-1 =
				// 32767.
				theBitMax = (long) (Math.pow(2,(kSizeOfByte*theSize)-1) - 1);
			}else{
				// The unsigned max is 2^bits-1. For 2 bytes that is 65535. At 8 bytes the double
				// has already lost precision before the cast to long.
				theBitMax = (long) (Math.pow(2,(kSizeOfByte*theSize)) - 1);
			}
			
			if(theBinPointLocation != 0) {
				// Dividing by 2^binPoint moves the binary point. With 65535 and a binary point of
				// 8, the result is 65535/256 ≈ 255.996.
				theMax = theBitMax / Math.pow(2,theBinPointLocation);
			}else{
				theMax = (double) (theBitMax);
			}
		}
		return theMax;
	}

	/**
	 * Returns the minimum value allowed for a usage value for the value
	 * represented by the argument descriptor. The usage value will be converted
	 * to a double before return. Note that this method will only return a
	 * correct value for an usage with a descriptor tht is a
	 * BinaryPointIntegerType.
	 * 
	 * @return A double representing the minimum allowed value.
	 * 
	 */
	public double getMin() {
		long theBitMin;	
		double theMin = 0;

		// An explicit min array takes priority. If its conversion throws, the method logs the
		// failure and returns 0.
		if (theMinValueArray != null){
			try {
				theMin = MicroLinkUsageData.convertToDouble(theMinValueArray, theSignedFlag, theBinPointLocation);
			} catch (InvalidValueException ive) {
				M11Debug.log("getMin failed: " + ive.toString());
			}
		}else {
			//If the min array was not set the min value will be the min possible 
			//value for the size of the variable. 
			if (theSignedFlag){
				// The lower bound is the negation of the signed max, so 2 bytes gives -32767, not
				// -32768. This makes the most negative encodable value fall outside the range.
				theBitMin = -(long)(Math.pow(2,(kSizeOfByte*theSize)-1) - 1);
			}else{
				theBitMin = 0;
			}
			
			if(theBinPointLocation != 0) {
				// The binary point scales the min the same way as the max. For example, -32767
				// with a binary point of 4 gives -2047.9375.
				theMin = theBitMin / Math.pow(2,theBinPointLocation);
			}else{
				theMin = (double) (theBitMin);
			}
		}
		return theMin;
	}


	/**
	 * Return an ASCII descriptor string
	 * 
	 * @return A String to describe the Usage
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		
		sb.append("\tSigned = "); sb.append(theSignedFlag); sb.append("\n");
		sb.append("\tBPI = "); sb.append(theBinPointLocation); sb.append("\n");
		// Min and max are computed on each call, so a bad min or max array gets logged every time
		// toString runs.
		sb.append("\tMin = "); sb.append(getMin()); sb.append("\n");
		sb.append("\tMax = "); sb.append(getMax());
		
		return sb.toString();
	}
	
	
}
