/*
 * Owns the ApcUsb session that enumerates USB power devices and the one UsbUps addressed by serial
 * number, and carries MicroLink rows and commands to and from it. The constructor calls reset,
 * which drops any previous ApcUsb and enumerates afresh; setDeviceAddress picks the serial number
 * that openDevice later looks up. Callers bracket I/O with lockDevice, which takes the reentrant
 * Mutex and opens the device, and unlockDevice, which closes it and releases the lock. The write
 * and read methods go straight to the UsbUps that openDevice last looked up. The object-id methods
 * refuse every id.
 */
package com.meldevo.components.MicrolinkSlave.protocols.usb;

import com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException;
import com.meldevo.components.MicrolinkSlave.Interfaces.IProtocolResourceLoader;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces.IUSBDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.ApcUsb;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.UsbUps;
import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.lib.microlink.interfaces.IMicroLinkTranslator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * FUNCTION: This class interfaces with the USB power devices through ApcUsb
 */

public class USBDeviceTranslator implements IUSBDeviceTranslator {
    
    private static final Logger theLogger = Logger.getLogger(USBDeviceTranslator.class);
    /**
     * pingDevice blocks the calling thread for this many milliseconds.
     */
    private static final int kDeviceResetInterval     = 10000; // 10 seconds
    
    private ApcUsb theApcUsb;
    private UsbUps theUps;
    private Vector<UsbUps> theUsbUpsDevices;
    /**
     * Set only after openPowerDevice succeeds and cleared by closeDevice. While it is true,
     * openDevice does nothing, so a nested lockDevice by the lock's owner does not reopen the
     * device.
     */
    private boolean theDeviceIsOpened;
    private Mutex theLock ;
    private String theDeviceID;
    private IProtocolResourceLoader theResourceLoader;
    private IMicroLinkTranslator theMicroLinkTranslator;

    public USBDeviceTranslator(IProtocolResourceLoader pResourceLoader, IMicroLinkTranslator pMicroLinkTranslator) {
        theDeviceIsOpened = false;
        theLock = new Mutex();
        theDeviceID = null;        
        theResourceLoader = pResourceLoader    ;
        theMicroLinkTranslator = pMicroLinkTranslator;
                
        // reset builds the ApcUsb from theResourceLoader, so it must run after the fields are
        // assigned.
        reset();                                

    }
            
    public void setDeviceAddress(String pID){
        theDeviceID = pID;
    }
    
    /**
     * Setting theApcUsb to null makes enumerateDevices create and enumerate a new session. The
     * fresh list is cached in theUsbUpsDevices and its size is logged.
     */
    public void reset() {        
        if (theApcUsb != null) {
            theApcUsb.resetPowerDeviceList();                        
            theApcUsb = null;
        }
        theUsbUpsDevices = enumerateDevices();  
        if(theLogger.isDebugEnabled()) theLogger.debug("There are(is) " + theUsbUpsDevices.size() + " usb ups devices connected");
        
    }
    
    /**
     * Enumerates only when no ApcUsb exists; otherwise it returns the devices of the current
     * session without a new scan.
     */
    public Vector<UsbUps> enumerateDevices() {
        if (theApcUsb == null)
        {
            theApcUsb = new ApcUsb(theResourceLoader);
            theApcUsb.enumPowerDevices();                                
        }
        return theApcUsb.getAllDevices();                                
    }

    /**
     * Looks up the UPS in the current ApcUsb by the serial number from setDeviceAddress. Any
     * exception from the lookup, a null result or a failed open becomes a DeviceOpenException, and
     * the open flag stays false in each of these cases.
     */
    public void openDevice() throws DeviceOpenException {
        if (!theDeviceIsOpened) {
            if (theDeviceID == null)        {
                throw new DeviceOpenException( "Device ID reference is null");
            }
                        
            try{
                theUps = theApcUsb.getPowerDevice(theDeviceID);                        
            }catch(Exception e){
                    if(theLogger.isDebugEnabled()) theLogger.debug("openDevice: " + theDeviceID + " not found\n " + e.toString());
                throw new DeviceOpenException( theDeviceID +" not found");
            }

            if (theUps == null) { 
                if(theLogger.isDebugEnabled()) theLogger.debug("openDevice: UPS reference is null");
                throw new DeviceOpenException( "UPS reference is null");
            }                                       
            if (!theUps.openPowerDevice() ) { 
                if(theLogger.isDebugEnabled()) theLogger.debug("openDevice: unable to open power device " + theDeviceID);
                throw new DeviceOpenException( "unable to open power device" );
            }
            else
            {
                if(theLogger.isInfoEnabled()) theLogger.info("power device is open");
                theDeviceIsOpened = true;
            }                        
                                                    
        }        
    }
    
    /**
     * Closes only when open. The flag is cleared either way, so a later openDevice starts again
     * from the lookup.
     */
    public void closeDevice() {
        if (theDeviceIsOpened){
            if(theLogger.isInfoEnabled()) theLogger.info("Closing power device");
            theUps.closePowerDevice();                        
        }
        
        theDeviceIsOpened = false;        

    }
    
    public boolean isDeviceOpen(){
        return( theDeviceIsOpened );
    }
    
    /**
     * Does not contact the device: it sleeps for the reset interval and returns false only when
     * the sleep is interrupted.
     */
    public boolean pingDevice(){
        boolean status = true;

        try {
            Thread.sleep( kDeviceResetInterval );     // sleep for 10 seconds
        }
        catch ( InterruptedException e) {
            status = false;
        };                
        return( status );        
    }

    /**
     * The lock is taken before opening, so only one thread opens and uses the device at a time. If
     * opening fails, this lock level is released before the error is rethrown as
     * DeviceClosedException, so a failed call leaves no hold. Mutex.lock keeps waiting through
     * interrupts, so no InterruptException comes from here.
     */
    public void lockDevice() throws DeviceClosedException,InterruptException{
        theLock.lock();
        try
        {
            openDevice();
        }
        catch ( DeviceOpenException e){
            theLock.unlock();
            throw new DeviceClosedException( e.getMessage() );
        }
    } 

    /**
     * Closing before unlocking means the device is already closed when another waiting thread can
     * take the lock; Mutex.unlock ignores callers that do not own it.
     */
    public void unlockDevice(){
        closeDevice();
        theLock.unlock();                
    }
    
    /**
     * Releases the ApcUsb device list when the translator is garbage-collected, as reset does.
     */
    protected void finalize(){
        if (theApcUsb != null) {
            theApcUsb.resetPowerDeviceList();                        
            theApcUsb = null;
        }
    }
    
    /**
     * A false result from the UsbUps write becomes a CommunicationException with no message.
     */
    public  void writeMultiByteMessage(byte[] pCharBuffer) throws CommunicationException {
        boolean status = theUps.writeMultiByteMessage(pCharBuffer);
        if(status == false)
            throw new CommunicationException();
    }

    /**
     * Same rule as writeMultiByteMessage: a false result from the write becomes a
     * CommunicationException.
     */
    public  void writeSingleByteCommand(byte pByteBuffer) throws CommunicationException {
        boolean status = theUps.writeSingleByteCommand(pByteBuffer);
        if(status == false)
            throw new CommunicationException();
    }
    
    /**
     * A null row becomes an IOException. Otherwise the row is copied into a new array as long as
     * the buffer's capacity; ByteBuffer.get(byte[]) reads from the current position and throws
     * BufferUnderflowException if fewer bytes remain than that length.
     */
    public byte[] readMicrolinkRow() throws IOException, TimeoutException {
        ByteBuffer RowBuf;         
        byte[] byteBuffer = null;
        
        RowBuf = theUps.readMicrolinkRow();
        if ( RowBuf == null) throw new IOException("native readMicrolinkRow returned null");
        byteBuffer = new byte[RowBuf.capacity()];
        RowBuf.get(byteBuffer);
        return byteBuffer;
    }

    /*
     * The MicroLink UPS's data comes in its rows (readMicrolinkRow), so this translator serves
     * no object id of the data object translators: each one is refused, no value is valid, and
     * the vendor and product ids are 0, as the power source's USB translator answers.
     */
    public Vector getAllowedValues(String oid) throws InvalidObjectIdException {
        throw new InvalidObjectIdException("No object id on a MicroLink device: " + oid);
    }

    public Object queryDevice(String oid) throws InvalidObjectIdException {
        throw new InvalidObjectIdException("No object id on a MicroLink device: " + oid);
    }

    public void writeToDevice(String oid, Object value) throws InvalidObjectIdException {
        throw new InvalidObjectIdException("No object id on a MicroLink device: " + oid);
    }

    public Object queryRange(String oid) throws InvalidObjectIdException {
        throw new InvalidObjectIdException("No object id on a MicroLink device: " + oid);
    }

    /**
     * Every value is invalid, matching the refusal of every object id above.
     */
    public boolean validateValue(String oid, Object value) {
        return false;
    }

    public short getVendorID() {
        return 0;
    }

    public short getProductID() {
        return 0;
    }
}
