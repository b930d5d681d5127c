package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.MicroLinkBinaryPointInteger;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.TimeoutException;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers shared by the serial UPS translators: response cleanup, bit tests, model
 * detection and stepping a setting through its values with the "-" command.
 */
public class TranslatorUtils {

    /**
     * The logger.
     */
    private static final Logger logger = LogManager.getLogger(TranslatorUtils.class);


    /**
     * Returned by getUPSModel when the "V" and "b" responses pass isSupportedMatrix.
     */
    public static final String isMatrix = "MATRIX_UPS";

    /**
     * Returned by getUPSModel when the "V" response passes isSupportedSmartUPS.
     */
    public static final String isSmart = "SMART_UPS";


    /**
     * Cleans up a serial UPS response as returned by a call to the serial UPS
     * readData(int) method.
     * 
     * <p>
     * This method removes asynchronous characters, nulls, CRs and LFs. It also converts
     * the NA response to an empty string.
     * 
     * @param	aResponse A serial UPS response string to trim.
     * 
     * @return A trimmed string.
     * 
     * @exception IllegalArgumentException Thrown when input is null.
     */
	public static String cleanResponse(String aResponse) throws IllegalArgumentException {
		
		if (aResponse == null) {
			throw new IllegalArgumentException("Input string must not be null");
		}
		
		// Async characters are removed before CR/LF and nulls, so a response such as "NA\r\n" with
		// async marks still reduces to exactly "NA" for the check below.
		String returnString = stripNulls(stripCrLf(stripAsyncs(aResponse)));
		// For those commands that respond with NA.
		if (returnString.equals("NA")) {
			returnString = "";
		}
		// Trimming happens after the "NA" test, so a padded " NA " is not mapped to empty and
		// stays as "NA".
		returnString = returnString.trim();
		
		return returnString;
	}
	
	
    /**
     * Trims the <code>!</code>, <code>#</code>, <code>$</code>, <code>%</code>, <code>&</code>, 
     * <code>+</code>, <code>=</code>, <code>?</code>, and <code>|</code> MicroLink asynchronous 
     * characters from a response string returned by the MicroLink board.
     * 
     * @param aResponse The response string version of the response returned from the MicroLink board.
     * 
     * @return A cleaned version of the response with the asynchronous characters removed.
     * 
     */
	public static String stripAsyncs(String aResponse) throws IllegalArgumentException {
		
		if (aResponse == null) {
			throw new IllegalArgumentException("Input string must not be null");
		}
		
		String trimString = "";
		String currentChar = "";
		char charAt = ' ';
		// Builds the result one character at a time, so cost grows with the square of the response
		// length; responses are expected to be short.
		for (int i = 0; i < aResponse.length(); i++) {
			charAt = aResponse.charAt(i);
			if ((charAt != '!') &&
					(charAt != '#') &&
					(charAt != '$') &&
					(charAt != '%') &&
					(charAt != '&') &&
					(charAt != '+') &&
					(charAt != '=') &&
					(charAt != '?') &&
					(charAt != '|')) {
				
				currentChar = aResponse.substring(i, i+1);
				trimString = trimString.concat(currentChar);			
			}
		}
		return trimString;
	}
	
	
    /**
     * Removes carriage returns and line feeds from responses returned by the MicroLink hardware.
     * 
     * <p>
     * @param	aResponse The response string version of the response returned from the MicroLink board.
     * 
     * @return A string containing the non-terminated version of the input string.
     * 
     * @exception IllegalArgumentException Thrown when input is null
     * 
     */
	public static String stripCrLf(String aResponse) throws IllegalArgumentException {
		
		if (aResponse == null) {
			throw new IllegalArgumentException("Input string must not be null");
		}
		
		return aResponse.replace("\n", "").replace("\r", "");
	}
	
	
    /**
     * Removes null characters from responses returned by the MicroLink hardware.
     * 
     * @param	aResponse The response string version of the response returned from the MicroLink board.
     * 
     * @return A string containing the non-nulled version of the input string.
     * 
     * @exception IllegalArgumentException Thrown when input is null
     */
	public static String stripNulls(String aResponse) throws IllegalArgumentException {

		if (aResponse == null) {
			throw new IllegalArgumentException("Input string must not be null");
		}

		// The character class matches only the NUL character; all other control characters are
		// kept.
		return aResponse.replaceAll("[\0]", "");
    }
	
	/**
	 * Checks the UPS state
	 * @param ups reference to the ISerialUPS
	 * @param bit the state bit to check
	 * @return true if MMP corresponding to bit is active else false
	 * @throws IOException
	 * @throws TimeoutException
	 * @throws DeviceClosedException
	 */
	public static boolean checkUPSState(ISerialUPS ups, int bit) throws IOException,
			TimeoutException, DeviceClosedException {
		boolean stateChange = false;
		// The "Q" response is read as a hex status word; a non-hex reply makes convertHexToDecimal
		// throw NumberFormatException.
		String temp = readData(ups, "Q");
		temp = cleanResponse(temp);
		// cleanResponse never returns null, but it throws IllegalArgumentException when readData
		// returns null, so this check does not cover a missing reply.
		if (temp != null) {
			// The value goes hex to decimal string and then into a BigInteger for testBit; for
			// example "28" becomes "40", and bits 3 and 5 are set.
			temp = convertHexToDecimal(temp);
			stateChange = checkIfBitSet(temp, bit);
		}
		return stateChange;
	}
	
    /**
     * Determines if a bit at the specified position is set in the given integer value
     * 
     * @param value the integer value to be checked
     * @param bitPosition is the bit position to be checked
     * 
     * @return a boolean indicating if bit at the specified position is set
     */
    public static boolean isBitSet(int value, int bitPosition) {
        // Add one to the bit position to be tested to make it easier to script.
        int bitPositionTemp = bitPosition + 1;
        int tempValue = value;
        // The loop stops early when value is zero; a negative value never gives remainder 1, so it
        // always returns false.
        for (int position = 1; (value != 0) && (position <= bitPositionTemp); position++) {
            if (tempValue % 2 == 1) {
                if (position == bitPositionTemp) {
                    return true;
                }
            }
            tempValue /= 2;
        }
        return false;
    }

	/**
	 * converts hex value to decimal
	 * @param hexValue as String
	 * @return decimal value as String
	 */
	public static String convertHexToDecimal(String hexValue) {
		// Accepts up to seven hex digits safely; a value above 7FFFFFFF overflows parseInt and
		// throws NumberFormatException.
		Integer decimalValue = Integer.valueOf(Integer.parseInt(hexValue, 16));
		return String.valueOf(decimalValue);
	}
	

	/**
	 * Checks if a bit at the specified position is set in the given integer value
	 * @param decimalValue as string to be checked
	 * @param position is the bit position to be checked
	 * @return true if bit is set
	 */
	public static boolean checkIfBitSet(String decimalValue, int position) {
		BigInteger b = new BigInteger(decimalValue);
		return b.testBit(position);
	}
	
	/**
	 * returns the UPS data as string for the passed in command
	 * @param ups reference to the ISerialUPS
	 * @param command the UPS command
	 * @param size binary size
	 * @param isSigned a boolean indicating if signed or unsigned value
	 * @param bpI binary point information- integer part
	 * @param bpf binary point information- fraction part
	 * @return data as string
	 */
	public static String getUPSData(ISerialUPS ups, String command, int size, boolean isSigned, int bpI, int bpf) throws Exception{
		String temp = ups.writeAndRead(command);
		if (temp != null) {
			// A response holding ":" is cut to its first four characters before decimal parsing; a
			// shorter response would throw StringIndexOutOfBoundsException.
			if (temp.contains(":")) {
				
				int endPos = 4;
				temp = temp.substring(0, endPos);
				
			}
			
			// convert raw data from ASCII format to a Microlink data type
			MicroLinkBinaryPointInteger microlinkBinaryPointInteger = new MicroLinkBinaryPointInteger(size, isSigned);
			microlinkBinaryPointInteger.setBinaryPointInformation(bpI, bpf);
			microlinkBinaryPointInteger.setBPIFromDecimalString(temp);
			
			// get String representation the UPS data
			temp = microlinkBinaryPointInteger.getBPIValueAsString();
		}
		return temp;
	}
	
	/**
     * Returns the model of the UPS as a Smart UPS or Matrix UPS.
     *
     * @param ups reference to the ISerialUPS.
     *
     * @return The model of the UPS (as either MATRIX_UPS, SMART_UPS or null).
     */
    public static String getUPSModel(ISerialUPS ups) {
        // Stays null when neither model check passes or when any read fails; failures are logged,
        // not thrown.
        String theUPSModel = null;
        try {
            // "b" is read before "V"; both are needed because the Matrix check also looks at the
            // "b" response.
            String bResponse = readData(ups, "b");
            String vresponse = readData(ups, "V");
            if (isSupportedMatrix(vresponse, bResponse)) {
                theUPSModel = isMatrix;
            } else if (isSupportedSmartUPS(vresponse)) {
                theUPSModel = isSmart;
            }
        } catch (Exception be) {
            logger.error(be);
        }
        return theUPSModel;
    }
    
    /**
     * Sends a command to the UPS and returns its response.
     *
     * @param ups reference to the ISerialUPS.
     * @param upslinkCmd Microlink command.
     *
     * @return A response from the UPS (as a string).
     *
     * @exception IOException Thrown on input/output error.
     * @exception DeviceClosedException Thrown on device closed.
     * @exception TimeoutException Thrown on timeout.
     */
    public static String readData(ISerialUPS ups, String upslinkCmd) throws IOException,DeviceClosedException, TimeoutException {
        String aResponse = ups.writeAndRead(upslinkCmd);
        if (aResponse != null) {
            aResponse = aResponse.trim();
        }
        return aResponse;
    }
    
    /**
     * Checks to see if the UPS is a supported Matrix UPS.
     *
     * A value of 200 to 399 before the decimal point of the "b" response marks an unsupported unit.
     *
     * @param aVersion String containing version of UPS code.
     * @param aBoardVersion String containing the response to the "b" command.
     *
     * @return True if the UPS is supported Matrix UPS, false otherwise.
     */
    private static boolean isSupportedMatrix(String aVersion, String aBoardVersion) {
        boolean isSupported = false;
        if (aVersion == null || aVersion.length() < 2) {
            isSupported = false;
        } else if ((aVersion.charAt(0) != '0') && (aVersion.charAt(0) != '5')) {          
            isSupported = false;
        } else if (aVersion.charAt(1) <= 'X') {           
            isSupported = false;
        } else {
            // A missing or empty "b" response does not disqualify the unit.
            if ((aBoardVersion != null) && (!aBoardVersion.equals(""))) {
                if (isInRange(aBoardVersion, 200, 399)) {
                    isSupported = false;
                } else {
                    isSupported = true;
                }
            } else {
                isSupported = true;
            }
        }
        return isSupported;
    }
    
    /**
     * Checks to see if the integer part of the value is in provided range. 
     *
     * @param aValue the value to check if it is in range.
     * @param aFrom the low end of the range including value.
     * @param aTo the high end of the range including value.
     *
     * @return True if the string is in range.
     */
    private static boolean isInRange(String aValue, int aFrom, int aTo) {
        boolean isInRangeFlag = false;
        int indexOfDecimal;

        // A value with no '.' is never in range; the text before the '.' must parse as an integer
        // or NumberFormatException is thrown.
        if (aValue != null && (indexOfDecimal = aValue.indexOf('.')) != -1) {
            Integer num = Integer.valueOf(aValue.substring(0, indexOfDecimal));
            if (num.intValue() >= aFrom && num.intValue() <= aTo) {
                isInRangeFlag = true;
            }
        }
        return isInRangeFlag;
    }
    
    /**
     * Checks to see if the UPS is a supported Smart-UPS. 
     *
     * @param aVersion String containing version of UPS code.
     *
     * @return True if the UPS is supported Smart UPS, false otherwise.
     */
    private static boolean isSupportedSmartUPS(String aVersion) {
        boolean isSupported = false;
        // At least three characters are required even though only the first two are checked.
        if (aVersion == null || aVersion.length() < 3) {
            isSupported = false;
        } else if ((aVersion.charAt(0) == '0') || (aVersion.charAt(0) == '5')) {
            isSupported = false;
        } else if (aVersion.charAt(1) != 'W') {
            isSupported = false;
        } else {
            isSupported = true;
        }

        return isSupported;
    }
    
    
    
    /**
     * Returns an ArrayList of values for a given command. Data is returned until the
     * first value is seen again. ArrayList can be empty if no data are read.
     *
     * @param ups reference to the ISerialUPS.
     * @param upslinkCommand the Microlink upslink command.
     * @return ArrayList of Integer containing values.
     *
     * @exception Exception Thrown on input/output error, closed device or timeout.
     */
    public static ArrayList<Integer> getValuesTransverseAll(ISerialUPS ups, final String upslinkCommand) throws Exception {
        ArrayList<Integer> aReturnList = new ArrayList<Integer>();
        String aFirstResponse = null;
        String aResponse = null;
        String aTransversalResponse = null;
        boolean aValidResponse = false;

        /*
         * Traversal stops once the first response is read again.
         */
        synchronized (ups) {

            /*
             * Get the first entry in the list.
             */
            aFirstResponse = ups.writeAndRead(upslinkCommand);
            if (aFirstResponse != null) {
                // The first response must be a decimal integer, or NumberFormatException ends the
                // walk.
                aReturnList.add(Integer.valueOf(aFirstResponse));
                aResponse = "";

                /*
                 * Get the next entry in the list.
                 */
                do {
                    aTransversalResponse = ups.writeAndRead("-");

                    // Each value is added one pass after it is read, so the final read that equals
                    // the first value is never added again.
                    if (!aResponse.equalsIgnoreCase("")) {
                        aReturnList.add(Integer.valueOf(aResponse));
                    }

                    // A null or "NO" reply to "-" ends the walk and keeps the values collected so
                    // far.
                    aValidResponse = (aTransversalResponse != null && !aTransversalResponse.equals("NO"));

                    if (aValidResponse) {
                        aResponse = readData(ups,upslinkCommand);
                    } else {
                        break;
                    }
                } while (!aFirstResponse.equals(aResponse));

            }
        }
        return aReturnList;
    }
    
    /**
     * Writes the desired setting to the Microlink hardware for the specified IFQUIDDataTranslator.
     *
     * @param aUPSTranslator the IFQUIDDataTranslator that contains the information needed to write to the Microlink hardware.
     * @param upslinkCommand the upslink command to write.
     * @param ups reference to the ISerialUPS.
     * @param targetResponse the target response string to write upslink command to.
     *
     * @return true if the result was successfully sent; false otherwise.
     *
     * @exception IOException Thrown on input/output error.
     * @exception DeviceClosedException Thrown on device closed.
     * @exception TimeoutException Thrown on timeout.
     */
    public static boolean editSetting(IFQUIDDataTranslator aUPSTranslator, String upslinkCommand, ISerialUPS ups,
            String targetResponse) throws IOException, TimeoutException, DeviceClosedException {
        String aPreviousResponse = null;
        String aTemp = null;
        boolean writeStatus = false;

        /*
         * The setting is stepped through its values until the response matches the desired setting.
         * Stepping stops if the starting value is read again.
         */
        aPreviousResponse = aUPSTranslator.read(ups,upslinkCommand);
        aTemp = aPreviousResponse;

        // Returns false without writing when the current value already equals the target.
        while (!aTemp.equals(targetResponse)) {

            aTemp = ups.writeAndRead("-");
            writeStatus = (null != aTemp && !aTemp.equals("NO"));

            if (!writeStatus) {
                logger.error("Error Writing to BitField");
                break;
            }

            aTemp = aUPSTranslator.read(ups,upslinkCommand);
            // Coming back to the starting value means every step was tried and the target was
            // never reached.
            if (aTemp.equals(aPreviousResponse)) {
                logger.error("Write did not find valid value");
                writeStatus = false;
                break;
            }
        }

        return writeStatus;
    }
}
