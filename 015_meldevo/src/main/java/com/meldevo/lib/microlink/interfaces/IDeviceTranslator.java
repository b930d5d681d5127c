package com.meldevo.lib.microlink.interfaces;

import com.meldevo.lib.microlink.Row;
import com.meldevo.lib.microlink.TimeoutException;

import java.io.IOException;

/**
 * An interface consumed by the Microlink device to control a device connection.
 *
 */
public interface IDeviceTranslator {

    /**
     * the constant that specifies the inter packet timeout required for transactions. 
     * Set as int in milliseconds.
     */
    public static final int kInterPacketTimeout = 1000;

    /**
     * constant specification of the fletcher CheckSum size (in chars, I.E. 2 bytes) used by the Microlink protocol
     */
    public static final int kFletcherCSumSize = 2;

    /**
     * constant specification of the Microlink message header size.
     */
    public static final int kMicrolinkHeaderSize = 8;
    
    /**
     * Open the connection to the device
     */
    public void openDevice();
    
    /**
     * Close the connection to the device
     */
    public void closeDevice();
    
    /**
     * Obtains the state of the device connection.
     * @return true is the device is open, or false otherwise
     */
    public boolean isDeviceOpen();
    
    /**
     * reads a row off the device context in a manner that is safe for the microlink packet structure
     * @return a row that can be interpreted and parsed by the Microlink protocol stack.
     */
    public Row readRow() throws IOException, TimeoutException;
    
    /**
     * Query whether or not the Microlink Protocol is supported by the interface device. 
     * @return 'true' if the microlink protocol is supported, or 'false' otherwise
     */
    public boolean isMicrolinkSupported();
    
    /**
     * Write a single byte out to the device  
     * @param singleByteCommand
     * @return true if successful, false otherwise
     */
    public boolean writeSingleByteCommand(char singleByteCommand);
    
	/**
	 * Writes a MicroLink message to the opened device context.
	 * @param theBytes the microlink packet to write 
	 * @return 'true' if the microlink message was sent successfully, or 'false' otherwise
	 */
	public boolean writeMultiByteMessage(char[] theBytes);
}
