/*
 * Builds the four-byte slave password sent to a MicroLink device and checks the device's two-byte
 * verification reply (MVR). The constructor makes the password from two random bytes plus a
 * running checksum over the blob's MicroLink header, the serial number and the master value's
 * first two bytes. It then works out the expected MVR the same way, but folds in the password's
 * two random bytes instead of the master bytes. getMessage sends the password at the slave usage's
 * row and offset, and verifyMVR compares the reply with the stored MVR.
 */
package com.meldevo.lib.microlink;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * This class encapsulates the authentication algorithm for the master and slave password processing.
 */
public class MicroLinkAuthenticator {

	private static final Logger theLogger = Logger.getLogger(MicroLinkAuthenticator.class);

	/** Usage holding the Master password. */
	private Usage theMasterPasswordUsage = null;
	
	/** Usage used to send the Slave password to the UPS. */
	private Usage theSlavePasswordUsage = null;
	
	/** Usage holding the UPS Serial Number. */
	private Usage theSerialNumberUsage = null;
	
	/** The current slave password. */
	private char[] theSlavePassword = null;
	
	/** The calculated MVR. */
	private char[] theCalculatedMVR = null;

	
	/** Constructor which initializes the instance. */
	public MicroLinkAuthenticator(Usage inMasterPasswordUsage, Usage inSlavePasswordUsage, Usage inSerialNumberusage, Blob inBlob) {
		theMasterPasswordUsage = inMasterPasswordUsage;
		theSlavePasswordUsage = inSlavePasswordUsage;
		theSerialNumberUsage = inSerialNumberusage;
		try {
			theSlavePassword = createSlavePassword(inBlob);
			// The MVR is derived from the password's random bytes, so the password must exist
			// first; a null password makes calculateMVR throw here, and both fields stay null
			// after the error is logged.
			theCalculatedMVR = calculateMVR(theSlavePassword, inBlob);
		}
		catch (Exception ex) {
			theLogger.error(ex.toString());
		}
		
	}

	
	/** Returns an appropriate MultiByteMessage holding the slave password. */
	public MultiByteMessage getMessage() {
		MultiByteMessage msg = null;
		try {
			// MultiByteMessage rejects null data, so a failed construction makes this method
			// return null.
			msg = new MultiByteMessage(theSlavePasswordUsage.getRowNumber(), theSlavePasswordUsage.getRowOffset(), theSlavePassword);
		}
		catch (Exception ex) {
			theLogger.error(ex.toString());
		}
		return msg;
	}

	
	/** Returns true if the two high bytes in the MicroLink Password usage match the calculated MVR. */
	public boolean verifyMVR(Blob inBlob) {
		assert inBlob != null && theMasterPasswordUsage != null && theCalculatedMVR != null;
		
		// When the blob says no authentication is needed, the check passes without reading the
		// master usage.
		if (! inBlob.isAuthenticationRequired()) {
			return true;
		}

		char[] masterValue = inBlob.copyDeviceDescriptorCharArray(theMasterPasswordUsage.getOffset(), theMasterPasswordUsage.getSize());
		
		assert masterValue != null;
		assert masterValue.length == 4;
		assert theCalculatedMVR.length == 2;
		// Only the master usage's last two bytes hold the device's reply; its first two are the
		// master value folded into the password.
		if (masterValue[2] == theCalculatedMVR[0] && masterValue[3] == theCalculatedMVR[1]) {
			return true;
		}
		else {
			return false;
		}
	}
	
	
	/** Returns a newly generated slave password to be used for authentication. */
	private char[] createSlavePassword(Blob inBlob) {
		char[] slavePwd = new char[4];
		try {
			byte[] randomBytes = new byte[2];
			(new SecureRandom()).nextBytes(randomBytes);
			char[] masterValue = inBlob.copyDeviceDescriptorCharArray(theMasterPasswordUsage.getOffset(), theMasterPasswordUsage.getSize());
			byte[] mvrBytes = new byte[2];
			mvrBytes[0] = (byte) masterValue[0];
			mvrBytes[1] = (byte) masterValue[1];
			// A random pair equal to the master value's first two bytes gets its second byte
			// bumped, wrapping within the byte, so the pair never matches them.
			if (Arrays.equals(randomBytes, mvrBytes)) {
				randomBytes[1]++;
			}
			slavePwd[0] = (char) randomBytes[0];
			// Casting a negative byte to char sign-extends it, for example -1 becomes 0xFFFF, and
			// the mask brings it back to 0xFF.
			slavePwd[0] &= 0x00ff;
			slavePwd[1] = (char) randomBytes[1];
			slavePwd[1] &= 0x00ff;

			char[] vendorName = inBlob.getMicroLinkHeader();
			byte[] checkSum = new byte[2];
			// The running sums are seeded from header bytes 4 and 3, so the header needs at least
			// five chars.
			checkSum[1] = (byte) vendorName[3];
			checkSum[0] = (byte) vendorName[4];
			for (int i = 0; i < vendorName.length; i++) {
				int hb = checkSum[0] & 0xff;
				int mb = checkSum[1] & 0xff;
				// Both sums are kept modulo 255. For example, hb 200 plus char 100 gives 45, and
				// then mb becomes (mb + 45) % 255.
				hb = ((hb + vendorName[i]) % 255);
				mb = ((mb + hb) % 255);
				checkSum[0] = (byte) hb;
				checkSum[1] = (byte) mb;
			}
			char[] snValue = inBlob.copyDeviceDescriptorCharArray(theSerialNumberUsage.getOffset(), theSerialNumberUsage.getSize());
			for (int i = 0; i < theSerialNumberUsage.getSize(); i++) {
				int value = (int) (snValue[i] & 0xff);
				int hb = checkSum[0] & 0xff;
				int mb = checkSum[1] & 0xff;
				hb = ((hb + value) % 255);
				mb = ((mb + hb) % 255);
				checkSum[0] = (byte) hb;
				checkSum[1] = (byte) mb;
			}
			// This is where the password checksum differs from the MVR: it folds in the master
			// value's first two bytes.
			for (int i = 0; i < 2; i++) {
				int value = (int) (masterValue[i] & 0xff);
				int hb = checkSum[0] & 0xff;
				int mb = checkSum[1] & 0xff;
				hb = ((hb + value) % 255);
				mb = ((mb + hb) % 255);
				checkSum[0] = (byte) hb;
				checkSum[1] = (byte) mb;
			}

			slavePwd[2] = (char) checkSum[0];
			slavePwd[2] &= 0x00ff;
			slavePwd[3] = (char) checkSum[1];
			slavePwd[3] &= 0x00ff;

		}
		catch (Exception e) {
			// Any failure, such as a short header or a missing usage value, makes the password
			// null.
			slavePwd = null;
		}
		return slavePwd;
	}
	
	
	/** Returns the applicable MicroLink Verification Response based on the specified MicroLink password and device descriptor. */
	private char[] calculateMVR(char[] inSlavePassword, Blob inBlob) {
		char[] vendorName = inBlob.getMicroLinkHeader();
		byte[] checkSum = new byte[2];
		char[] retVal = new char[2];
	
		checkSum[1] = (byte) vendorName[3];
		checkSum[0] = (byte) vendorName[4];
		for (int i = 0; i < vendorName.length; i++) {
			int hb = checkSum[0] & 0xff;
			int mb = checkSum[1] & 0xff;
			hb = ((hb + vendorName[i]) % 255);
			mb = ((mb + hb) % 255);
			checkSum[0] = (byte) hb;
			checkSum[1] = (byte) mb;
		}
		char[] snValue = inBlob.copyDeviceDescriptorCharArray(theSerialNumberUsage.getOffset(), theSerialNumberUsage.getSize());
		for (int i = 0; i < snValue.length; i++) {
			int value = (int) (snValue[i] & 0xff);
			int hb = checkSum[0] & 0xff;
			int mb = checkSum[1] & 0xff;
			hb = ((hb + value) % 255);
			mb = ((mb + hb) % 255);
			checkSum[0] = (byte) hb;
			checkSum[1] = (byte) mb;
		}
		// This step folds in the password's two random bytes, so the MVR is tied to this password.
		for (int i = 0; i < 2; i++) {
			int value = (int) (inSlavePassword[i] & 0xff);
			int hb = checkSum[0] & 0xff;
			int mb = checkSum[1] & 0xff;
			hb = ((hb + value) % 255);
			mb = ((mb + hb) % 255);
			checkSum[0] = (byte) hb;
			checkSum[1] = (byte) mb;
		}

		if (checkSum != null) {
			retVal[0] = (char) checkSum[0];
			retVal[0] &= 0x00ff;
			retVal[1] = (char) checkSum[1];
			retVal[1] &= 0x00ff;
		}

		return retVal;
	}
	
}
