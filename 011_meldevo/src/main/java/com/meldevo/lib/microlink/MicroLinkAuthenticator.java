/*
 * Builds the four-byte slave password for a MicroLink link and checks the master's reply against a
 * value derived from it. At construction it reads the header, the serial number and the master
 * password from the supplied Blob. It draws two random bytes and appends a two-byte running sum,
 * so the slave password stays fixed for the object's life. It also precomputes the expected
 * verification value (MVR) from the same header and serial number plus those two random bytes.
 * getMessage wraps the stored password in a row message, and verifyMVR compares bytes 2 and 3 of a
 * Blob's master password with the precomputed MVR.
 */
package com.meldevo.lib.microlink;

import java.security.SecureRandom;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * The encryption algorithm used for slave to master messages.
 *
 * The running sums are kept in the range of a byte by taking them MOD 255.
 */
public class MicroLinkAuthenticator {
    private static final Logger theLogger = Logger.getLogger(MicroLinkAuthenticator.class);

    /**
     * Usages give the offset and size of fields in the Blob's device descriptor; the slave
     * password usage also supplies the row number and row offset that getMessage uses.
     */
    private Usage theMasterPasswordUsage = null;
    private Usage theSlavePasswordUsage = null;
    private Usage theSerialNumberUsage = null;
    /**
     * Four chars, each kept in 0..255: two random bytes, then the two running sums from
     * createSlavePassword. It is null if creation failed.
     */
    private char[] theSlavePassword = null;
    /**
     * Two chars in 0..255 that bytes 2 and 3 of the master password must match; it stays null if
     * the constructor's calculation threw.
     */
    private char[] theCalculatedMVR = null;

    /*******************************************************************************************/

    public MicroLinkAuthenticator(
            Usage masterPasswordUsage,
            Usage slavePasswordUsage,
            Usage serialNumberUsage,
            Blob theGeneratedBlob)
    {
        theMasterPasswordUsage = masterPasswordUsage;
        theSlavePasswordUsage = slavePasswordUsage;
        theSerialNumberUsage = serialNumberUsage;

        // pre-calculate default password
        try {
            // Order matters: the MVR sums the first two bytes of the slave password, so the
            // password must exist first. A null password makes calculateMVR throw, which reaches
            // the catch below and leaves theCalculatedMVR null.
            theSlavePassword   = createSlavePassword(theGeneratedBlob);
            theCalculatedMVR  = calculateMVR(theSlavePassword, theGeneratedBlob);
        }
        catch (Exception ex) {
            // Failures are only logged, so the object is still built; getMessage then returns null
            // because MultiByteMessage rejects null data.
            theLogger.error(ex.toString());
        }
    }

    /**
     * getMessage
     * @return message
     */
    public MultiByteMessage getMessage() {
        MultiByteMessage msg = null;
        try {
            // MultiByteMessage throws when the row number or offset lies outside 0..255 or the
            // password is null; that exception is logged and null is returned.
            msg = new MultiByteMessage(
                    theSlavePasswordUsage.getRowNumber(),
                    theSlavePasswordUsage.getRowOffset(),
                    theSlavePassword);
        }
        catch (Exception ex) {
            theLogger.error(ex.toString());
        }
        return msg;
    }

    /**
     * verifyMVR
     * @param theGeneratedBlob containing MVR
     * @return true if configured password is correct
     */
    public boolean verifyMVR(Blob theGeneratedBlob) {
        // Assertions run only when enabled with -ea; without them a null MVR shows up as a
        // NullPointerException at the comparison below.
        assert theGeneratedBlob != null && theMasterPasswordUsage != null && theCalculatedMVR != null;

        // If authentication is not required,
        // always return password is correct
        if (theGeneratedBlob.isAuthenticationRequired() == false)
            return true;

        // copy value to char array
        char[] theMasterPassword = theGeneratedBlob.copyDeviceDescriptorCharArray(
                theMasterPasswordUsage.getOffset(),
                theMasterPasswordUsage.getSize());

        assert theMasterPassword != null;

        assert theMasterPassword.length == 4;
        assert theCalculatedMVR.length == 2;

        boolean result = false;
        // Only the last two master password bytes are compared. For example, an MVR of {0x12,
        // 0x9A} passes only if master password bytes 2 and 3 are 0x12 and 0x9A.
        if (theMasterPassword[2] == theCalculatedMVR[0] &&
                theMasterPassword[3] == theCalculatedMVR[1])
        {
            result = true;
        }

        return result;
    }

/******************************************************************************************************/
/* private methods                                                                                    */
/******************************************************************************************************/

    /*
       Creates the slave password: two random bytes followed by a two byte sum
       over the microlink header, the serial number and the master password.
    */
    private char[] createSlavePassword(Blob theGeneratedBlob) {
        // The running sum continues through the header, the serial number and the first two master
        // password bytes, so a change in any of them changes password bytes 2 and 3. Any
        // exception, such as a header shorter than five chars, makes the method return null.
        char[] password = new char[ 4 ];
        byte binPassword[] = new byte[2];

        try {
            // randomize both bytes of the slave password
            SecureRandom generator = new SecureRandom();
            // SecureRandom fills both bytes independently; Java bytes are signed, so each holds
            // -128..127 until it is masked below.
            generator.nextBytes(binPassword);

            // check for possibility the resultant slave descriptor will collide
            // with the master
            char[] masterPass = theGeneratedBlob.copyDeviceDescriptorCharArray(
                    theMasterPasswordUsage.getOffset(),
                    theMasterPasswordUsage.getSize());

            byte binMasterPassword[] = new byte[2];
            binMasterPassword[0] = (byte)masterPass[0];
            binMasterPassword[1] = (byte)masterPass[1];

            // If the random pair equals the first two master password bytes, incrementing the
            // second byte makes the pairs differ; the increment wraps within a byte, so 127
            // becomes -128.
            if (Arrays.equals(binPassword, binMasterPassword))  {
                binPassword[1]++;
            }

            // Casting a negative byte to char sign-extends it, and masking restores the unsigned
            // value: byte -1 becomes 0xFFFF and then 0xFF.
            password[0] = (char)(binPassword[0]);
            password[0] = (char)(0x000000FF & password[0]);
            password[1] = (char)(binPassword[1]);
            password[1] = (char)(0x000000FF & password[1]);

            char[] theMicroLinkHeader = theGeneratedBlob.getMicroLinkHeader();

            /*****************************************************************************/
            /* sum the microlink header                                                  */
            /*****************************************************************************/
            byte[] sum = new byte[2];
            int temp[] = new int[2];
            // The two sums are seeded from header chars 4 and 3 rather than zero, so the header
            // needs at least five entries.
            sum[1] = (byte)theMicroLinkHeader[3];
            sum[0] = (byte)theMicroLinkHeader[4];

            for (int current = 0; current < theMicroLinkHeader.length; current++) {
                // Each step masks the stored signed bytes back to 0..255, adds the next input to
                // the first sum mod 255, then adds the new first sum to the second sum mod 255.
                // Example: sums 10 and 20 with input 250 give (10+250)%255 = 5 and (20+5)%255 =
                // 25.
                temp[0] = sum[0] & 0x000000FF;
                temp[1] = sum[1] & 0x000000FF;
                temp[0] += theMicroLinkHeader[current];
                temp[0] %= 255;
                temp[1] += temp[0];
                temp[1] %= 255;
                sum[0] = (byte) temp[0];
                sum[1] = (byte) temp[1];
            }

            /*****************************************************************************/
            /* sum the serial number                                                     */
            /*****************************************************************************/

            // copy value to char array
            char[] theSerialNumberCharArray = theGeneratedBlob.copyDeviceDescriptorCharArray(
                    theSerialNumberUsage.getOffset(), theSerialNumberUsage.getSize());

            int theCharAsInt;

            // Loops over the usage's declared size, so the copied array must hold at least that
            // many chars.
            for (int current = 0; current < theSerialNumberUsage.getSize(); current++) {
                theCharAsInt = theSerialNumberCharArray[current] & 0x000000FF;
                temp[0] = sum[0] & 0x000000FF;
                temp[1] = sum[1] & 0x000000FF;
                temp[0] += theCharAsInt;
                temp[0] %= 255;
                temp[1] += temp[0];
                temp[1] %= 255;
                sum[0] = (byte) temp[0];
                sum[1] = (byte) temp[1];
            }

            /*****************************************************************************/
            /* sum the master password                                                   */
            /*****************************************************************************/
            for (int current = 0; current < 2; current++) {
                // Only master password bytes 0 and 1 enter the sum; bytes 2 and 3 are the ones
                // verifyMVR later checks.
                theCharAsInt = masterPass[current] & 0x000000FF;
                temp[0] = sum[0] & 0x000000FF;
                temp[1] = sum[1] & 0x000000FF;
                temp[0] += theCharAsInt;
                temp[0] %= 255;
                temp[1] += temp[0];
                temp[1] %= 255;
                sum[0] = (byte) temp[0];
                sum[1] = (byte) temp[1];
            }

            // The final sums become password bytes 2 and 3, masked to 0..255 like the random
            // bytes.
            password[2] = (char)(sum[0]);
            password[2] = (char)(0x000000FF & password[2]);
            password[3] = (char)(sum[1]);
            password[3] = (char)(0x000000FF & password[3]);
        }
        catch (Exception ex) {
            password = null;
        }

        return password;
    }

    /*******************************************************************************************/

    private char[] calculateMVR(char[] theSlavePassword, Blob theGeneratedBlob) {

        // Repeats the header and serial number sums of createSlavePassword with the same seed and
        // header length rule. It then finishes with the slave password's two random bytes instead
        // of the master password, giving the value the master password's last two bytes must
        // carry.
        char[] theMVR = new char[2];
        char[] theMicroLinkHeader = theGeneratedBlob.getMicroLinkHeader();

        /*****************************************************************************/
        /* sum the microlink header                                                  */
        /*****************************************************************************/
        byte[] sum = new byte[2];
        int temp[] = new int[2];
        sum[1] = (byte)theMicroLinkHeader[3];
        sum[0] = (byte)theMicroLinkHeader[4];

        for (int current = 0; current < theMicroLinkHeader.length; current++) {
            temp[0] = sum[0] & 0x000000FF;
            temp[1] = sum[1] & 0x000000FF;
            temp[0] += theMicroLinkHeader[current];
            temp[0] %= 255;
            temp[1] += temp[0];
            temp[1] %= 255;
            sum[0] = (byte) temp[0];
            sum[1] = (byte) temp[1];
        }

        /*****************************************************************************/
        /* sum the serial number                                                     */
        /*****************************************************************************/

        // copy value to char array
        char[] theSerialNumberCharArray = theGeneratedBlob.copyDeviceDescriptorCharArray(
                theSerialNumberUsage.getOffset(), theSerialNumberUsage.getSize());

        int theCharAsInt;

        // Here the serial loop runs over the copied array's length rather than over the usage
        // size.
        for (int current = 0; current < theSerialNumberCharArray.length; current++) {
            theCharAsInt = theSerialNumberCharArray[current] & 0x000000FF;
            temp[0] = sum[0] & 0x000000FF;
            temp[1] = sum[1] & 0x000000FF;
            temp[0] += theCharAsInt;
            temp[0] %= 255;
            temp[1] += temp[0];
            temp[1] %= 255;
            sum[0] = (byte) temp[0];
            sum[1] = (byte) temp[1];
        }

        /*****************************************************************************/
        /* sum the slave password                                                    */
        /*****************************************************************************/
        for (int current = 0; current < 2; current++) {
            // Only bytes 0 and 1 (the random part) are summed; the slave password's own sum bytes
            // are left out.
            theCharAsInt = theSlavePassword[current] & 0x000000FF;
            temp[0] = sum[0] & 0x000000FF;
            temp[1] = sum[1] & 0x000000FF;
            temp[0] += theCharAsInt;
            temp[0] %= 255;
            temp[1] += temp[0];
            temp[1] %= 255;
            sum[0] = (byte) temp[0];
            sum[1] = (byte) temp[1];
        }

        if (sum != null) {
            // Masking keeps each MVR char in 0..255, so it compares as an unsigned byte value.
            theMVR[0] = (char)(sum[0]);
            theMVR[0] = (char)(0x000000FF & theMVR[0]);
            theMVR[1] = (char)(sum[1]);
            theMVR[1] = (char)(0x000000FF & theMVR[1]);
        }

        return theMVR;
    }
}
