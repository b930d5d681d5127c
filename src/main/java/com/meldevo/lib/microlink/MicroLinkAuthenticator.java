package com.meldevo.lib.microlink;

import com.meldevo.util.Utils;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Class MicroLinkAuthenticator creates and suppies Slave Password and Slave
 *  Verifier Result for slave to  verify to master.
 *
 *@see Usage
 *@see Blob
 */

public class MicroLinkAuthenticator {
 /**
  * Get a Logger instance.
  **/
  static private final Logger theLogger = LogManager.getLogger(MicroLinkAuthenticator.class);
  
  /** value of the master password usage */
  private Usage theMasterPasswordUsage = null;

  /** value of the slave password usage */
  private Usage theSlavePasswordUsage = null;

  /** value of the serial number usage */
  private Usage theSerialNumberUsage = null;
  
  /** value of the slave password to send to master */
  private char[] theSlavePassword = null;

  /** value of the slave's calculated MVR */
  private char[] theCalculatedMVR = null;

	/**
	 * Gets a instance of the MicroLinkAuthenticator class.
	 * @param theMasterPasswordUsage
	 * @param theSlavePasswordUsage
	 * @param theSerialNumberUsage
	 * @param snapShotBlob
	 */
	public MicroLinkAuthenticator(Usage theMasterPasswordUsage,
											   								 Usage theSlavePasswordUsage,
		 																	 Usage theSerialNumberUsage,
		 																	 Blob snapShotBlob) {
	    // The usages are stored before the try block because createSlavePassword and calculateMVR
	    // read them.
	    this.theMasterPasswordUsage = theMasterPasswordUsage; 
	    this.theSlavePasswordUsage = theSlavePasswordUsage; 
	    this.theSerialNumberUsage = theSerialNumberUsage; 

	    try {
	    	// If either step throws, the exception is only logged, so theSlavePassword or
	    	// theCalculatedMVR can stay null and the later getMessage and verifyMVR calls must
	    	// cope with that.
	    	theSlavePassword = createSlavePassword(snapShotBlob);
		
			// The MVR is computed from the slave password just created. createSlavePassword
			// returns null on failure, so this call then throws and is caught below.
			theCalculatedMVR = calculateMVR(theSlavePassword, snapShotBlob);
	    } 
	  catch (Exception ex) {
			theLogger.error(ex.toString());
		}
	}


/**
 * Get a multi byte message containing the slave password
 *
 * @return - MultiByteMessage
 */
public MultiByteMessage getMessage() {
		MultiByteMessage msg = null;
		
		try {
			 // The message is built from the slave password usage's row and offset and the four
			 // chars of theSlavePassword. If the constructor fails, the error is logged and null
			 // is returned.
			 msg = new MultiByteMessage(theSlavePasswordUsage.getRowNumber(),  
				 													  theSlavePasswordUsage.getRowOffset(), 
																	 theSlavePassword);
		}
		catch (Exception ex) {
			theLogger.error(ex.toString());
		}

		return msg;
	}

/**
  * Verify that master's verification result matches the slave's calculated 
  * verification result.
  *@param theValuesSnapshot -- MicroLinkHandler.Blob, containing master's verification.
  *@return -- boolean, true if the verification matches, false if it doesn't
  */
public boolean verifyMVR(Blob theValuesSnapshot) {


	// These asserts only run when assertions are enabled. Without them, a null snapshot or a
	// missing MVR fails later with an exception.
	assert(theValuesSnapshot != null && theMasterPasswordUsage != null && theCalculatedMVR != null);

	//--- if this device doesn't require authentication then just return true.
	if(theValuesSnapshot.isAuthenticationRequired() == false) {
		return true;
	}

	// The master password field is expected to hold four chars: two password bytes, then the
	// master's two verification bytes. Only the last two are compared.
	char[] myMVRToCompare = null;
	char[] theReceivedMasterPassword = theValuesSnapshot.copyDeviceDescriptorCharArray(
		theMasterPasswordUsage.getOffset(),
		theMasterPasswordUsage.getSize());

	assert(theReceivedMasterPassword != null);
	assert(theReceivedMasterPassword.length == 4);  // should be 2 bytes of master password followed by the verification from the master
	assert(theCalculatedMVR.length == 2);  // should be 2 bytes of verification

	myMVRToCompare = new char[2];
	myMVRToCompare[0] = theReceivedMasterPassword[2];
	myMVRToCompare[1] = theReceivedMasterPassword[3];


	if(myMVRToCompare[0] != theCalculatedMVR[0]) {
			return false;
	}
	if(myMVRToCompare[1] != theCalculatedMVR[1]) {
		return false;
	}

	return true;

	
}
  /**
   * Creates a slave password.
   *@param snapShotBlob - MicroLinkHandler.Blob containing master's password
   *@return - A character array containing the slave password.
   */
  private char[] createSlavePassword(Blob snapShotBlob){
	//-- The password is the two byte slave password, followed by the 
	//-- two byte verification result.
	char[] myPassword  = new char[4];
	// Any failure in this block, such as a field shorter than expected, makes the method return
	// null instead of throwing.
	try{

		byte[] mySlavePassword = new byte[2];
		Utils.getSecureRandom().nextBytes(mySlavePassword);
		
		char[] theMasterPassword = snapShotBlob.copyDeviceDescriptorCharArray(
			 theMasterPasswordUsage.getOffset(),
			  theMasterPasswordUsage.getSize());

		assert(theMasterPassword != null);

		//if the random generated slave password is identical to the master's
		//then add 1 to the slave password.
		byte[] master_slave_pass = new byte[2];
		// Casting to byte keeps the low 8 bits, so this comparison matches the random bytes
		// against the low bytes of the master chars.
		master_slave_pass[0] = (byte)theMasterPassword[0];
		master_slave_pass[1] = (byte)theMasterPassword[1];
		if(Arrays.equals(mySlavePassword, master_slave_pass)) {
			// Bumping the second byte means the slave password never equals the master's. The byte
			// wraps from -1 to 0, which still differs.
			mySlavePassword[1]++;
		}

		myPassword[0] = (char)mySlavePassword[0];
		// The mask undoes sign extension. For example, byte -1 casts to char 0xFFFF and becomes
		// 0xFF.
		myPassword[0] = (char)(myPassword[0] & 0xff);
		myPassword[1] = (char)mySlavePassword[1];
		myPassword[1] = (char)(myPassword[1] & 0xff);
		
		//---calculate verification result.
		char[] theHeader = snapShotBlob.getMicroLinkHeader();

		byte[] theVerificationResult = new byte[2];

		assert(theHeader != null);
		// The running sum is seeded from header bytes 3 and 4, with byte 4 as the low byte. The
		// header is then longer than 4 chars, or this line throws.
		theVerificationResult[1] = (byte)theHeader[3];
		theVerificationResult[0] = (byte)theHeader[4];
			
		// This is a Fletcher-style pair of sums modulo 255. Each step adds the value to the low
		// sum, then adds the low sum to the high sum. Example: starting at low 10, high 20 and
		// adding 5 gives low 15, high 35.
		for (int i = 0; i < theHeader.length; i++) {
		  int iLowByte = (theVerificationResult[0] & 0xFF);
		  int iHighByte = (theVerificationResult[1] & 0xFF);
		  // Unlike the later loops, the header char is added without an 0xFF mask, so any value
		  // above 0xFF is added in full before the modulo.
		  iLowByte = (iLowByte + theHeader[i]) % 255;
		  iHighByte = (iHighByte + iLowByte) % 255;

		  theVerificationResult[0] = (byte)iLowByte;
		  theVerificationResult[1] = (byte)iHighByte;
		}

		// calculate header1
		char[] theSerialNumber = snapShotBlob.copyDeviceDescriptorCharArray(
			 theSerialNumberUsage.getOffset(),
			  theSerialNumberUsage.getSize());

		assert(theSerialNumber != null);
		// This loop runs to the usage size rather than the array length, so a shorter copy throws
		// and the method returns null.
		for (int i = 0; i < theSerialNumberUsage.getSize(); i++) {
		  int iValue = (theSerialNumber[i] & 0xFF);
		  int iLowByte = (theVerificationResult[0] & 0xFF);
		  int iHighByte = (theVerificationResult[1] & 0xFF);
		  iLowByte = (iLowByte + iValue) % 255;
		  iHighByte = (iHighByte + iLowByte) % 255;
		  theVerificationResult[0] = (byte)iLowByte;
		  theVerificationResult[1] = (byte)iHighByte;
		}


		// calculate header2 + master password
		for (int i = 0; i < 2; i++) {
		  // The sum ends with the master's two password bytes. calculateMVR ends the same chain
		  // with the slave password instead, and this ordering must match what the other side
		  // computes.
		  int iValue = (theMasterPassword[i] & 0xFF);
		  int iLowByte = (theVerificationResult[0] & 0xFF);
		  int iHighByte = (theVerificationResult[1] & 0xFF);
		  iLowByte = (iLowByte + iValue) % 255;
		  iHighByte = (iHighByte + iLowByte) % 255;
		  theVerificationResult[0] = (byte)iLowByte;
		  theVerificationResult[1] = (byte)iHighByte;
		}


		// The result stores the low sum in slot 2 and the high sum in slot 3.
		myPassword[2] = (char)theVerificationResult[0];
		myPassword[2] = (char)(myPassword[2] & 0xFF);
		
		myPassword[3] = (char)theVerificationResult[1];
		myPassword[3] = (char)(myPassword[3] & 0xFF);
		
	}
	catch(Exception ex){
		myPassword = null;
	}
	return myPassword;
	
  }

/**
  * Calculate the MVR value
  *@param theSlavePassword -- the slave password
  *@param theValuesSnapshot -- the payload read from the device
  *@return -- a char array with the MVR value
  */
private char[] calculateMVR(char[] theSlavePassword, Blob theValuesSnapshot) {

	// This repeats the header and serial number sums from createSlavePassword exactly, so any
	// change here must be mirrored there.
	char[] theHeader = theValuesSnapshot.getMicroLinkHeader();
	
	byte[] theVerificationResult = new byte[2];
	char[] mvr = new char[2];

	assert(theHeader != null);
	theVerificationResult[1] = (byte)theHeader[3];
	theVerificationResult[0] = (byte)theHeader[4];
			
	for (int i = 0; i < theHeader.length; i++) {
		int iLowByte = (theVerificationResult[0] & 0xFF);
		int iHighByte = (theVerificationResult[1] & 0xFF);
		iLowByte = (iLowByte + theHeader[i]) % 255;
		iHighByte = (iHighByte + iLowByte) % 255;

		theVerificationResult[0] = (byte)iLowByte;
		theVerificationResult[1] = (byte)iHighByte;
	}

	// calculate header1
	char[] theSerialNumber = theValuesSnapshot.copyDeviceDescriptorCharArray(
							theSerialNumberUsage.getOffset(),
							theSerialNumberUsage.getSize());

	assert(theSerialNumber != null);
	for (int i = 0; i < theSerialNumber.length; i++) {
		int iValue = (theSerialNumber[i] & 0xFF);
		int iLowByte = (theVerificationResult[0] & 0xFF);
		int iHighByte = (theVerificationResult[1] & 0xFF);
 		iLowByte = (iLowByte + iValue) % 255;
		iHighByte = (iHighByte + iLowByte) % 255;
		theVerificationResult[0] = (byte)iLowByte;
		theVerificationResult[1] = (byte)iHighByte;
	}


	// calculate header2 + slave password
	for (int i = 0; i < 2; i++) {
		// Only the first two chars of theSlavePassword are folded in. A null password throws here,
		// and the constructor catches it.
		int iValue = (theSlavePassword[i] & 0xFF);
		int iLowByte = (theVerificationResult[0] & 0xFF);
		int iHighByte = (theVerificationResult[1] & 0xFF);
		iLowByte = (iLowByte + iValue) % 255;
		iHighByte = (iHighByte + iLowByte) % 255;
		theVerificationResult[0] = (byte)iLowByte;
		theVerificationResult[1] = (byte)iHighByte;
	}
	if (theVerificationResult != null) {
		// Slot 0 holds the low sum and slot 1 the high sum, matching received bytes 2 and 3 in
		// verifyMVR.
		mvr[0] = (char)theVerificationResult[0];
		mvr[0] = (char)(mvr[0] & 0xFF);
		mvr[1] = (char)theVerificationResult[1];
		mvr[1] = (char)(mvr[1] & 0xFF);
	}
	
	return mvr;
  }

}
