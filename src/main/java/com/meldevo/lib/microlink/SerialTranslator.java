/*
 * Drives a MicroLink device over a serial port through NRSerialPort. openDevice tries 9600 and
 * then 57600 baud, and keeps the first rate at which a written kNAK byte is answered by a row that
 * readRow can read; other attempts are disconnected. Each write first drains pending input and
 * then sends raw bytes, while readRow polls single characters under timeouts and sizes later rows
 * from the row-size byte of the last row 0. Writes, flush and character reads share theLockObject,
 * and each does nothing or fails while theDeviceIsOpened is false.
 */
package com.meldevo.lib.microlink;

import com.meldevo.lib.microlink.interfaces.IDeviceTranslator;

import gnu.io.NRSerialPort;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SerialTranslator is a MicroLink hardware translator for
 * serial devices.
 */
public final class SerialTranslator implements IDeviceTranslator {
	

    private final static Logger logger = LogManager.getLogger(SerialTranslator.class);

    /**
     * Receive timeout in milliseconds passed to enableReceiveTimeout; readCharacter still does its
     * own polling on top of it.
     */
    private final Integer theReadTimeout = 200;
    private final int kDefaultReadBufferSize = 10;        
    /**
     * Milliseconds allowed for each character after the first of a row; the first character may
     * wait up to 1000 ms.
     */
    private static final int kInterCharacterTimeout = 25;
    /**
     * Written as the probe in openDevice; a baud rate is kept only if the device answers it with a
     * row readRow can read.
     */
    public static final char kNAK = 0xFD;
    /**
     * Static and not final, so a constructor override changes it for every instance; this class
     * only reports it and never waits on it itself.
     */
    private static int kDelayBetweenWriteAndRead = 180;
    
    /**
     * Data bytes per row; a non-zero row is read as 2 + theRowSize + 1 characters (index, data,
     * two checksum chars), so 11 with the default of 8, and each row 0 read replaces it.
     */
    private int theRowSize = 8;
    private boolean theDeviceIsOpened;
    private String thePortName;
    /**
     * Set only once the port is configured; openDevice treats null here as failed setup.
     */
    private SerialPort thePort;
    private NRSerialPort theNRPort;
    private InputStream theInputStream;
    private Integer theReadBufferSize;
    private OutputStream theOutputStream;
    /**
     * Shared monitor; the writes call flush while already holding it, which works because Java
     * monitors are reentrant.
     */
    private Object theLockObject = new Object();

    /**
     * Constructor
     */
    public SerialTranslator(String port, Integer delayBetweenWriteAndRead) {
        thePortName = port;
    	// Check to see if there is an override for delay between write and read
		if (delayBetweenWriteAndRead != null)
		{
		    logger.info("Overriding DelayBetweenWriteAndRead. Default Value = " + kDelayBetweenWriteAndRead);
			kDelayBetweenWriteAndRead = delayBetweenWriteAndRead;
		    logger.info("Overriding DelayBetweenWriteAndRead. Updated Value = " + kDelayBetweenWriteAndRead);
		}
		else
		{
		    logger.info("DelayBetweenWriteAndRead. Default Value = " + kDelayBetweenWriteAndRead + " Milliseconds.");
		}
    }
    
    /**
     * MicroLink is always supported over a serial port.
     */
    @Override
	public boolean isMicrolinkSupported() {
    	return true;
    }
    /**
     * Open the Device (serial port) through an open
     * connection  
     */
    @Override
	public void openDevice() {
    	
		if (isMicrolinkSupported()) {
            
            int[] bauds = {9600, 57600};
            
            // configure the port:
            theNRPort = new NRSerialPort(thePortName);
            theNRPort.setParity( SerialPort.PARITY_NONE );
            theNRPort.setDataBits( SerialPort.DATABITS_8 );
            theNRPort.setStopBits( SerialPort.STOPBITS_1 );
    
            for (int i=0; i<bauds.length; i++) {
                
                // The same NRSerialPort is reused; an attempt that connected but then failed is
                // disconnected before the next setBaud and connect.
                theNRPort.setBaud(bauds[i]);
                
                theNRPort.connect();
                
                if (!theNRPort.isConnected()) {
                    logger.warn("openDevice: {} - Failed to connect with baud rate {}", thePortName, bauds[i]);
                    
                    continue; // nope try again
                }
                
                logger.debug("openDevice: {} - connected with baud rate {}", thePortName, bauds[i]);
                
                try {
                    
                    // On event type 11 the port is disconnected and marked closed, so later reads
                    // throw IOException and writes return false.
                    theNRPort.addEventListener((SerialPortEvent ev) -> {
                        // 11: hardware error event
                        if (ev.getEventType() == 11) {
                            logger.error("openDevice: {} - device hardware error detected", thePortName);
                            
                            theNRPort.disconnect();
                            
                            thePort = null;
                            
                            theDeviceIsOpened = false;
                        }
                    });
                    
                    thePort = theNRPort.getSerialPortInstance();
                    thePort.setFlowControlMode( SerialPort.FLOWCONTROL_NONE );
    
                    theInputStream = thePort.getInputStream();
                    
                    // A reported size of 0 is taken as the driver not supporting input buffer
                    // sizing, so the default of 10 is set and recorded.
                    theReadBufferSize = thePort.getInputBufferSize();
                    if (theReadBufferSize == 0) {
                        // the driver does not support InputBuffer operation - use the default
                        thePort.setInputBufferSize(kDefaultReadBufferSize);
                        theReadBufferSize = kDefaultReadBufferSize;
                    }
    
                    theOutputStream = thePort.getOutputStream();
                    if (theReadTimeout > 0) {
                        thePort.enableReceiveTimeout(theReadTimeout);
                    }

                } catch (TooManyListenersException tml) {
                	// Each setup failure clears thePort so the null check below closes the
                	// connection.
                	logger.debug("openDevice: {} - failed to add hardware error event listener", thePortName, tml);
	                thePort = null;
                } catch (UnsupportedCommOperationException ucoe) {
                	logger.debug("openDevice: {} - failed to set comms operation", thePortName, ucoe);
	                thePort = null;
                } catch (IOException ioe) {
	            	logger.debug("openDevice: {} - failed to get device input or output stream", thePortName, ioe);
	                thePort = null;
    		    }
	            
	            // A setup failure returns at once, without trying the remaining baud rates.
	            if (thePort == null) {
                    logger.error("openDevice: {} - connection initialization failed; closing connection", thePortName);
                    theNRPort.disconnect();
                
                    theDeviceIsOpened = false;
                    
                    return;
	            }
                                
                logger.debug("openDevice: {} connected", thePortName);
                
                // device has been reached
                theDeviceIsOpened = true;
                
                // theDeviceIsOpened was set just before because writeSingleByteCommand and
                // readCharacter refuse a closed device; the write's result is not used, so a
                // failed write surfaces as the read's timeout or IOException.
                try {
                    
                    // now test that we can talk through...
                    writeSingleByteCommand(kNAK);
                    
                    readRow();
                    
                    logger.info ("openDevice: {} - connected with baud rate {} - successfully read row", thePortName, bauds[i]);
                    
                    break; // ensure that the test only works once by passing the try!
                    
                } catch (IOException | TimeoutException e) {
                	
                    logger.debug ("openDevice: failed to read row from device with baud rate {}", bauds[i], e);
                    
                    // A failed probe disconnects and clears the open state so the next rate starts
                    // fresh.
                    theNRPort.disconnect();
                    
                    thePort = null;
                    
                    theDeviceIsOpened = false;
                }
                
            } // end: for bauds to test
            
            // When no rate passed, every attempt that connected was disconnected, so isConnected
            // is false; after a successful break it stays true and this block is skipped.
            if (!theNRPort.isConnected()) {
                // the connect failed; the ports is probably in use
                logger.error ("openDevice: {} - connection failed; port is in use or doesn't exist", thePortName);
                
                theDeviceIsOpened = false;
                
                thePort = null;
            }
            
        } else {
            logger.debug("MicroLink over USB is not supported for device");
        }
    }
    
    
    @Override
	public void closeDevice() {
        // Disconnects only if marked open and still connected, but the fields are reset in every
        // case, so a repeated call changes nothing and the next openDevice builds a new
        // NRSerialPort; the streams stay assigned but every I/O path checks theDeviceIsOpened
        // first.
        if (theDeviceIsOpened) {
            logger.debug("closeDevice: {}", thePortName);
            
            if (theNRPort != null && theNRPort.isConnected()) {
                logger.info("closeDevice: {} - closing serial port", thePortName);
                
                theNRPort.disconnect();
            }
        }
        
        theNRPort = null;
        
        thePort = null;
        
        theDeviceIsOpened = false;
    }
    
    @Override
	public boolean isDeviceOpen() {
        return theDeviceIsOpened;
    }
            
    /**
     * The first character is the row index, waited for up to 1000 ms; index 0 takes the row 0
     * path, whose header sets the size of later rows.
     */
    @Override
	public Row readRow() throws IOException, TimeoutException {
        
        Row row = null;
        
        char[] buffer = null;
            
        // get the row
        char c = readCharacter(1000, "IP_TO");
        
        // row0, get the header so we can determine the correct row size
        if (c == 0) {
            // Row 0 is first read as 11 characters, the length of a row with 8 data bytes, which
            // is enough to reach the row-size byte.
            buffer = new char[11];
            
            for (int i=1; i<buffer.length; ++i) {
                buffer[i] = readCharacter(kInterCharacterTimeout, String.format("Header char (%d)", i));
            }
    
            // buffer[2] is the second data byte, which Row0 parses as the number of bytes in a
            // row; it stays in effect for later rows.
            theRowSize = buffer[2];
            
            // Example: a size of 16 gives a 19-character buffer, so characters 11 to 18 are read
            // after the header; a size of 8 or less keeps the 11 already read.
            if ((theRowSize - 8) > 0) {
                char[] tmp = new char[2+theRowSize+1];
                System.arraycopy(buffer, 0, tmp, 0, buffer.length);
                int headerLength = buffer.length;
                
                buffer = tmp;
                
                for (int i=headerLength; i<buffer.length; ++i) {
                    buffer[i] = readCharacter(kInterCharacterTimeout, String.format("Row0 non header char (%d)", i));
                }
            }
        } else {
            // all other rows
            buffer = new char[2+theRowSize+1];
            
            // Uses the size from the most recent row 0, or 8 if none has been read yet.
            for (int i=1; i<buffer.length; ++i) {
                buffer[i] = readCharacter(kInterCharacterTimeout, String.format("Non Row0 char (%d)", i));
            }
        }

        // set the index
        buffer[0] = c;
        
        // Neither constructor throws on bad data; a wrong checksum or, for row 0, a short header
        // only makes isValid return false, and the row is returned either way.
        if (c == 0x00) { // row0
            row = new Row0(buffer);
        } else { // gen row
            row = new Row(buffer);
        }
    	
        return row;
    }
    
    

    /**
     * Returns false when the device is closed or the write throws IOException; pending input is
     * drained first so it is not read back as the reply.
     */
    @Override
	public boolean writeSingleByteCommand( char value ) {
        boolean result = true;
        
        synchronized (theLockObject) {
            if (theDeviceIsOpened) {
                try {
                    
                    // Flush out the buffer first, then send the message
                    flush();
                    
                    theOutputStream.write( (byte) value );
                    
                } catch (IOException e) {
                    result = false;
                    
                    logger.error( e );
                }
                
            } else {
                logger.debug("writeSingleByteCommand(" + MicroLinkTranslator.getPrintableChar(value) + ") - the device is closed!");
                
                result = false;
            }
        }
            
        return result;
    }
    
    /**
     * Same flow as writeSingleByteCommand, each char sent as one byte (low 8 bits) in order under
     * one lock hold, so no other write or read interleaves; a null array throws
     * NullPointerException when the device is open.
     */
    @Override
	public boolean writeMultiByteMessage( char[] value ) {
        boolean result = true;
        
        synchronized (theLockObject) {
            if (theDeviceIsOpened) {
                try {
                    // Flush out the buffer first, then send the message
                    flush();
                    
                    int offset = 0;
                    int count = value.length;
                    
                    for (int i=offset; i<count; i++) {
                        theOutputStream.write((byte) value[i]);
                    }
                    
                } catch (IOException e) {
                    result = false;
                    
                    logger.error( e );
                }
                
            } else {
                logger.debug("writeMultiByteMessage(\"" + MicroLinkTranslator.getPrintableRow(value) + "\") - the device is closed!");
                
                result = false;
            }
        }

        return result;
    }
    
    /**
     * Drains input already waiting, logging each byte in hex at info level; exceptions are logged
     * and swallowed, so the calling write still goes ahead.
     */
    private void flush() {
        synchronized (theLockObject) {
            if (theDeviceIsOpened) {
                
                try {
                    int total = 0;
                    
                    int available = theInputStream.available();
                    
                    while (available > 0) {
                        
                        total += available;
                        
                        int read = theInputStream.read();
                        
                        logger.info (String.format("0x%02x", read));
                        
                        available = theInputStream.available();
                    }
                    
                    if (total > 0) {
                        logger.info ("flushed " + total + " characters");
                    }
                } catch (Exception e) {
                    logger.error (e.toString());
                }
            }
        }
    }
    
    /**
     * Read a character from the microlink device.
     * 
     * @param timeoutMilliseconds timeout value
     * @param context to use in the error information if a timeout occurs
     * @throws IOException
     * @throws TimeoutException 
     */
    private char readCharacter(int timeoutMilliseconds, String context) throws IOException, TimeoutException {
        // Polls available() every 10 ms while holding the lock, so writes wait meanwhile; with 25
        // ms it sleeps at most three times (elapsed 10, 20, 30) before timing out, with 1000 ms up
        // to 100 times.
        int result = -1;
        
        synchronized (theLockObject) {
            
            if (theDeviceIsOpened) {
                
                int elapsedTime = 0;
                
                while (0 == theInputStream.available() && elapsedTime < timeoutMilliseconds) {
                    try {
                        Thread.sleep(10);
                        elapsedTime += 10;
                        
                    } catch (InterruptedException ex) {
                        // An interrupt ends the wait early; with no data waiting, result stays -1
                        // and an IOException follows instead of a timeout.
                        break;
                    }
                }
                
                if (elapsedTime >= timeoutMilliseconds) {
                    throw new TimeoutException ("timeout: " + context);
                }
                
                if (theInputStream.available() > 0) {
                    result = theInputStream.read();
                }
            }
            
            // Also reached when the device is closed or read returns -1 at end of stream.
            if (result == -1) {
                throw new IOException("-1 end of stream!: " + context);
            }
        }
        
        return (char) result;
    }
        
    @Override
	public int getDelayBetweenWriteAndRead() {
		return kDelayBetweenWriteAndRead;
	}
}
