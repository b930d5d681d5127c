package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceLockException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceOpenException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.InterruptException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces.IUPSCommunicator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.IFQUIDDataTranslator;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.util.UpslinkAdapterPermanentStorageFactory;

import gnu.io.NRSerialPort;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * SerialUPSCommunicator provides communication with the UPS and provides a utility for translating lower level data to
 * FQIDs.
 */
public class SerialUPSCommunicator
        implements IUPSCommunicator {

    private static final Logger logger =  LogManager.getLogger(SerialUPSCommunicator.class);

    protected boolean theDeviceIsOpened;

    private String thePortName;
    private SerialPort thePort;

    private NRSerialPort theNRPort;

    private InputStream theInputStream;
    private OutputStream theOutputStream;
    private Integer theReadBufferSize;


    // 5 seconds = 5000
    // 1 second = 1000
    public Integer theReadTimeout = 500;


    final public int kDefaultReadBufferSize = 10;

    private Mutex theLock;
    protected SerialUPS serialUPS;

    /**
     * Counts consecutive timeouts or IO errors in queryDevice; a successful read resets it.
     */
    private int readFailureCount =   0;

    // How many times to fail reading before
    // a comm error is reported.
    //
    private int maxFailureAllowed   =   2;


    private static final ComponentID MICROLINKPOWERSOURCE_COMPONENT_ID =
            new ComponentID("MicroLinkPowerSource");

    /**
     * closeDevice waits while this is non-zero, so each thread that increments it must decrement
     * it.
     */
    public AtomicInteger asyncPortThreadCount = new AtomicInteger(0);


    public SerialUPSCommunicator() {

        theDeviceIsOpened = false;
        theLock = new Mutex();
    }

    /**
     * @throws DeviceOpenException
     */
    @Override
    synchronized public void openDevice() throws DeviceOpenException
    {
        logger.debug("openDevice");
        // Create the serial port as specified in the next line.
        // See the NRSerialPort documentation for details on the constructor.
        // Examples of com ports are /dev/ttyUSB0 (Linux) or COM12 (Windows)
        //
        final int bitRate =  2400;

        thePortName =   getCOMPort();

        theNRPort =
                new NRSerialPort(
                        thePortName,
                        bitRate,
                        SerialPort.PARITY_NONE,
                        SerialPort.DATABITS_8,
                        SerialPort.STOPBITS_1);

        theNRPort.connect();
        if (!theNRPort.isConnected()) {
            logger.debug("openDevice: failed to connect to {} with baudrate {}", thePortName, bitRate);
            throw new DeviceOpenException(thePortName + " - device connection failed");
        }

        try {
            // A hardware error closes the device from the port's event thread.
            theNRPort.addEventListener( event -> {
                if (event.getEventType() == SerialPortEvent.HARDWARE_ERROR) {
                    logger.error("openDevice: {} - device hardware error detected", thePortName);
                    closeDevice();
                }
            });
        } catch (TooManyListenersException e) {
            logger.debug("openDevice: {} - failed to add hardware error event listener", thePortName, e);
            closeDevice();
            throw new DeviceOpenException(e.getMessage());
        }

        thePort = theNRPort.getSerialPortInstance();

        try {
            theInputStream = thePort.getInputStream();
        } catch (IOException e) {
            logger.debug("openDevice: {} - failed to get device input stream", thePortName, e);
            closeDevice();
            throw new DeviceOpenException(e.getMessage());
        }

        theReadBufferSize =  thePort.getInputBufferSize();

        // If the input buffer size comes back as zero, set it to a
        // constant value (currently set to 10).
        if ( theReadBufferSize == 0 ) {
               thePort.setInputBufferSize(kDefaultReadBufferSize);
              theReadBufferSize =  kDefaultReadBufferSize;
        }

        try {
            theOutputStream = thePort.getOutputStream();
        } catch (IOException e) {
            logger.debug("openDevice: {} - failed to get device output stream", thePortName, e);
            closeDevice();
            throw new DeviceOpenException(e.getMessage());
        }

        if ( theReadTimeout > 0 ) {
            try {
                thePort.enableReceiveTimeout(theReadTimeout);
            } catch (UnsupportedCommOperationException e) {
                logger.debug("openDevice: {} - failed to set receive timeout", thePortName, e);
                closeDevice();
                throw new DeviceOpenException(e.getMessage());
            }
        }

        boolean portOpen    =   false;

        // If 'Y' gets no "SM" reply, RTS is dropped and the check is tried once more after 100 ms;
        // RTS is raised again if that also fails.
        if (!checkSmartMode()) {
            thePort.setRTS(false);

            // Sleep for 100ms before checking again
            try { Thread.sleep(100); } catch (InterruptedException ie) {}

            if (M11Debug.IO) M11Debug.log(M11Debug.kSeverityIO,
                    "Checking for PNP cable");
            if (checkSmartMode()) {
                portOpen    =   true;
            } else {
                thePort.setRTS(true);
            }
        } else portOpen    =   true;

        if (portOpen) {
            logger.info("openDevice: {} connected", thePortName);
            theDeviceIsOpened = true;
            // The SerialUPS is created only once smart mode is confirmed, and it reuses this
            // port's streams.
            serialUPS =
                    new SerialUPS(
                            this,
                            theInputStream,
                            theOutputStream,
                            theReadBufferSize
                    );
        } else {
            logger.debug("openDevice: {} - failed to connect in smart mode; closing connection", thePortName);
            closeDevice();
            throw new DeviceOpenException(thePortName + " - failed to connect in smart mode");
        }
    }


    /**
     * Get COM port
     * <p>
     * Get comm port from permanent storage
     *
     * @return
     */
    private String getCOMPort() {
        // "COM1" is used when storage has no SerialPort entry or reading it fails.
        String comPort =    "COM1";
        IPermanentStorage thePermanentStorage = UpslinkAdapterPermanentStorageFactory.INSTANCE.get();
        try {
            comPort =   (String) thePermanentStorage.readData(MICROLINKPOWERSOURCE_COMPONENT_ID,
                    "SerialPort");
            logger.debug("getCOMPort() - Retrieved SerialPort from permanent storage: " + comPort);
        } catch (Exception e)  {
            logger.error("getCOMPort() - problem getting SerialPort from storage: " +
                    e.getLocalizedMessage());
        }
        return comPort;

    }


    /**
     * Check to see if the Microlink UPS is ready to connect using smart mode.
     *
     * @return True is we are in smart mode
     */
    private boolean checkSmartMode() {
        boolean result = false;
        try {
            if (M11Debug.IO)    M11Debug.log( M11Debug.kSeverityIO,"Stale bytes in the input buffer: " +
                    theInputStream.available());

            //
            //Consume everything in the input buffer.
            //
            theInputStream.skip( theInputStream.available());

            // Y is the string used to see if the Microlink UPS cable
            // is ready to connect using smart mode.
            //
            theOutputStream.write('Y');

            // Keep reading the port until there is no more data
            //
            boolean readComplete = false;
            StringBuffer yResponse = new StringBuffer();
            int inputData = 0;
            // Stops at CR, LF or -1 (read timed out), so a port with no receive timeout could
            // block here.
            while (!readComplete) {
                // inputData will be 0-255 is the byte is present.  -1 is returned if
                // there is no data.
                //
                inputData = theInputStream.read();

                if (M11Debug.IO)  M11Debug.log( M11Debug.kSeverityIO,"Read from port: " + inputData);

                if (inputData == -1) {
                    readComplete = true;
                } else if ((char) inputData == '\n'  || (char) inputData == '\r'  ) {
                    readComplete = true;
                } else {
                    yResponse.append((char) inputData);
                }
            }

            if (M11Debug.IO)    M11Debug.log(
                    M11Debug.kSeverityIO,
                    "Complete Y response:" + yResponse.toString()
            );

            // The reply must be exactly "SM"; anything else, or any exception, means not in smart
            // mode.
            if (yResponse.toString().equals("SM")) {
                result = true;
            }
        } catch (Exception ex) {
            // If any exception occurs when trying to read/write the port, that is the same
            // as not getting the smart mode response, so just return false.
            if (M11Debug.Critical)    M11Debug.log(ex);
        }
        return result;

    }


    /**
     * @return True if the device is open
     */
    @Override
    public boolean isDeviceOpen() {
        return theDeviceIsOpened;
    }


    /**
     * @throws DeviceClosedException
     * @throws InterruptException
     */
    @Override
    public void lockDevice() throws DeviceClosedException, InterruptException {
        logger.trace("want lock");
        theLock.lock();
        logger.trace("got lock");
    }


    /**
     * Release the device lock.
     */
    @Override
    public void unlockDevice() {
        theLock.unlock();
        logger.trace("released the lock");
    }


    /**
     * Close the device.
     */
    @Override
    synchronized public void closeDevice() {
        logger.debug("closeDevice");
        // Waits for async port threads with no upper bound before disconnecting.
        while (asyncPortThreadCount.get() != 0)    {
            logger.debug("Waiting for thread to finish");
            try    {
                Thread.sleep(250);
            }    catch (InterruptedException ie)    {
                // ignore even if interrupted
            }
        }

        if ( theNRPort != null && theNRPort.isConnected()) {
            logger.info("closeDevice: {} - closing serial port", thePortName);
            theNRPort.disconnect();
        }
        // Streams and serialUPS are kept, but the flag is cleared so the detector reopens the
        // device.
        theNRPort = null;
        thePort = null;
        theDeviceIsOpened = false;

        logger.debug("closeDevice DONE");
    }


    /**
     * ISerialUPS query FQID and return data.  This API is not going to throw a DeviceOpenException.  It is
     * not in keeping with this code design standard.
     *
     * @param fqid
     * @return The data from the query as a data type
     * @throws InvalidValueException If the input data is invalid
     * @throws InvalidObjectIdException If the input FQID does not exist
     * @throws CommunicationException If there is an error communicating with the UPS
     */
    @Override
    public IMicroLinkDataType queryDevice(String fqid)
            throws
            DeviceClosedException, DeviceLockException, InvalidValueException, InvalidObjectIdException, CommunicationException, UnsupportedUsageException
    {

        IMicroLinkDataType data = null;

        try    {
            lockDevice();

            // An unknown fqid gives a null translator, and null data is returned.
            IFQUIDDataTranslator dataTranslator = FQUIDToSerialConverter.INSTANCE.lookup(fqid);
            if(dataTranslator != null) {
                data = dataTranslator.readData(serialUPS);

                // A little funky here but if the read worked, then set the
                // failure count back to zero,
                //
                readFailureCount    =   0;
            } // end of: if(dataTranslator != null)    {

        } catch (TimeoutException e){
            readFailureCount++;

            // The second failure in a row throws CommunicationException and resets the count; the
            // first only logs and returns null.
            if(readFailureCount == maxFailureAllowed)   {
                // Reset the count.
                readFailureCount    =   0;
                logger.error( "Device Not Responding");
                CommunicationException commException = new CommunicationException("Device not responding...");
                throw commException;
            }

            // Just log the reporting failure. It might work later.
            //
            logger.error("Timeout querying the UPS:" + e.getLocalizedMessage());
        } catch ( IOException e) {
            readFailureCount++;

            if(readFailureCount == maxFailureAllowed)   {
                // Reset the count.
                readFailureCount    =   0;
                logger.error( "Device Not Responding");
                CommunicationException commException = new CommunicationException("Device not responding...");
                throw commException;
            }

            // Just log the reporting failure. It might work later.
            //
            logger.error("Error querying the UPS:" + e.getLocalizedMessage());
        } catch (DeviceClosedException e) {
            throw e;

        } catch (UnsupportedUsageException e) {
            throw e;
        } catch (Exception re)   {
            logger.error( "error reading from device:" + re.getLocalizedMessage());
        } finally {

            //
            // Release the lock from the query.
            //
            unlockDevice();
        } // end of: try


        if (data != null) {
            logger.debug("read from the UPS " + fqid + "=" + data.getValueStringForDescribedData());

        }
        return data;
    }


    /**
     * Write data to a device using the given FQID
     *
     * @param fqid
     * @param data
     * @throws DeviceLockException If the current thread does not own the lock
     * @throws DeviceClosedException If the device is not open
     * @throws InvalidValueException If the input value is invalid
     * @throws InvalidObjectIdException If the input FQID does not exist
     * @throws CommunicationException If there is an error communicating with the UPS
     */
    @Override
    public void writeToDevice(String fqid, char[] data) throws DeviceLockException, DeviceClosedException, InvalidValueException, InvalidObjectIdException, CommunicationException {
        // The caller must already hold the lock from lockDevice.
        if(!theLock.checkCurrentOwner(Thread.currentThread())) {
            throw new DeviceLockException();
        }
        if(!theDeviceIsOpened) {
            throw new DeviceClosedException();
        }
        try {
            IFQUIDDataTranslator dataTranslator = FQUIDToSerialConverter.INSTANCE.lookup(fqid);
            if(dataTranslator != null) {
                dataTranslator.writeData(serialUPS, data);
            }
        }   catch (java.io.IOException e) {
            throw new DeviceClosedException();
        }
    }


    /**
     * Force device to close - does nothing for the serial device
     */
    @Override
    public void forceDeviceClosed()
    {
        return;
    }


    /**
     * @param fqid
     * @return The range of values as an array indexed as follows:
     * <br><index>  <data>
     * <br>   0     MIN max
     * <br>   1     min MAX
     */
    @Override
    public Integer[] queryRange(String fqid) throws DeviceClosedException, DeviceLockException, InvalidObjectIdException
    {
        Integer[] range = null;
        // Takes no lock and does not check the device is open.
        IFQUIDDataTranslator dataTranslator = FQUIDToSerialConverter.INSTANCE.lookup(fqid);
        if(dataTranslator != null) {
            range = dataTranslator.getRange( serialUPS );
        }
        return range;
    }


    /**
     * @return The lock
     */
    public Mutex getLock()  {
        return this.theLock;
    }
}
