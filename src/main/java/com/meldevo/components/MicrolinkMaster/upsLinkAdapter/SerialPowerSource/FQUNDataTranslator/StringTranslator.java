package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.data.MicroLinkString;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.TimeoutException;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 * Utility to read and write a fixed length space padded string from/to
 * the UPS. Performs validation that only printable characters
 * (code points 32 through 126) are written.
 * 
 */
public class StringTranslator implements IFQUIDDataTranslator
{

    private static final Logger logger =
        LogManager.getLogger(StringTranslator.class);
    
    /**
     * String length constraint, expected maximum string length on write and
     * length of fixed length string to return to read.
     */
    private int theLength;
    
    /**
     * Upslink command the string value to/from
     */
    private String theUpslinkCmd;
    
    /**
     * Regex that verifies that string contains only the code
     * points 32 through 126.
     */
    private static final String REGEX_SUPPORTED_CHARS = "^[\\u0020-\\u007E]*$";

    /**
     * 
     * @param theUpslinkCmd  Upslink command used to read the string from UPS
     * @param theLength      Max length of string to write and exact length of
     *                       string to output on read
     */
    public StringTranslator(String theUpslinkCmd, int theLength) {
        super();
        this.theLength = theLength;
        this.theUpslinkCmd = theUpslinkCmd;
        
    }

    /**
     * Pad incoming string with spaces to
     * ensure it is theLength characters long then send that string to
     * UPS and report whether or not the write was successful.
     * 
     * @return <code>true</code> if the write was successful and <code>false</code>
     *         otherwise
     */
    @Override
    public boolean writeData(ISerialUPS upslinkDevice, char[] ddData) throws IOException {
        boolean isSuccess = false;
        
        String incoming = new String(ddData);
        int incomingLen = ddData.length;
        
        // Over-long input is rejected rather than truncated, and the method returns false.
        if (incomingLen > theLength) {
            // no point sending string that is too long
            logger.warn("Incoming data String too long.  Expected:" + theLength
                + " got:" + incomingLen );
        } else {
            
            /*
             * Validate incoming string: only printable characters are allowed.
             */
            // Regex matches string and also returns true for an empty string
            if (Pattern.matches(REGEX_SUPPORTED_CHARS, incoming)) {
                
                // Left-justified padding: for theLength 8, "abc" becomes "abc" followed by five
                // spaces. An empty input becomes all spaces.
                String stringToBeWritten = String.format("%-" + theLength + "s" , incoming);

                logger.debug("Incoming data after padding to ensure is " + 
                        theLength + " characters: '" + stringToBeWritten + "'");
                /*
                 * select the setting with the command, then send the new value
                 * prefixed with '-'
                 */
                try
                {
                   // The first reply only selects the setting and is overwritten. Only the reply
                   // to the "-" value write decides success.
                   String responseS = upslinkDevice.writeAndRead(theUpslinkCmd);
                   responseS = upslinkDevice.writeAndRead("-"+stringToBeWritten); 
                        // A null reply or exactly "NO" counts as failure. Any other reply counts
                        // as success.
                        if (responseS != null && !responseS.equals("NO"))
                        {
                            isSuccess = true;
                        }
                        else
                        {
                            isSuccess = false;
                        }
                } catch (TimeoutException e)
                {
                    logger.error("Timeout writing to UPS:" + e.getLocalizedMessage());
                } catch (DeviceClosedException e)
                {
                    logger.error("Unable to write to closed UPS:" + e.getLocalizedMessage());
                } 
            } else {
                logger.warn("Invalid string supplied for write");
            }
            
        }
        return isSuccess;
    }

    @Override
    public IMicroLinkDataType readData(ISerialUPS upslinkDevice) throws Exception {
        MicroLinkString returnStr = null;
        logger.traceEntry(theUpslinkCmd);
        
        String valueS = upslinkDevice.writeAndRead(theUpslinkCmd);
        if (valueS != null)
        {
            logger.trace("read string " + theUpslinkCmd + "=>" + valueS);
            // A blank reply yields a default-constructed string of theLength, not null. Only a
            // null reply gives null.
            if (valueS.trim().isEmpty()) {
                returnStr = new MicroLinkString(theLength);
            } else {
                returnStr = new MicroLinkString(theLength, valueS.trim());
            }
        } 
        return returnStr;
    }

    /**
     * Returns null
     */
    @Override
    public Integer[] getRange(ISerialUPS upslinkDevice) {
        // min/max not applicable to string
        return null;
    }

}
