/*
 * Sends text requests to the UPS over the serial streams that SerialUPSCommunicator hands in, and
 * reads back one line-terminated reply. writeAndRead sends each character as one byte with a pause
 * after it. When a reply is wanted, it then calls read, which polls the input stream until a CR
 * directly followed by LF arrives or the read timeout passes. The pause starts at 50 ms and the
 * timeout at 4000 ms, and the constructor replaces either with a value found in permanent storage.
 * A failed write closes the device through the communicator and is reported as
 * DeviceClosedException.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.TranslatorUtils;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.util.UpslinkAdapterPermanentStorageFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SerialUPS implements ISerialUPS   {

    private static final  Logger logger = LogManager.getLogger(SerialUPS.class);

    private SerialUPSCommunicator serialUPSCommunicator;
    private InputStream theInputStream;
    private OutputStream theOutputStream;

    /**
     * Sizes the scratch array and caps each read call; it must be positive, since read asks for at
     * least this many bytes when none are reported available.
     */
    private Integer theReadBufferSize;
    private IPermanentStorage thePermanentStorage;

    private final String kWriteDelay = "WriteDelay";
    private final String kReadTimeout = "ResponseTimeout";

    /**
     * theWriteDelay is the pause after every byte sent; theReadTimeout caps the total time read
     * waits for a complete reply.
     */
    public Integer theWriteDelay = 50;  //ms
    public Integer theReadTimeout = 4000; //ms

    private static final ComponentID MICROLINKPOWERSOURCE_COMPONENT_ID =
            new ComponentID("MicroLinkPowerSource");


    /**
     * Constructor
     */
    public SerialUPS(
            SerialUPSCommunicator serialUPSCommunicator,
            InputStream theInputStream,
            OutputStream theOutputStream,
            Integer theReadBufferSize
    ) {
        this.serialUPSCommunicator = serialUPSCommunicator;
        this.theInputStream = theInputStream;
        this.theOutputStream = theOutputStream;
        this.theReadBufferSize = theReadBufferSize;

        // The field is still null at this point, so the storage is fetched from the factory on
        // every construction.
        if(thePermanentStorage == null)    {
            thePermanentStorage = UpslinkAdapterPermanentStorageFactory.INSTANCE.get();
        }


        // Each key is looked up on its own, so a missing entry only leaves that one default in
        // place.
        try    {
            theWriteDelay =
                    (Integer) thePermanentStorage.readData(MICROLINKPOWERSOURCE_COMPONENT_ID,kWriteDelay);
        }    catch (StorageEntryException e)    {
            //do nothing
        }

        try    {
            theReadTimeout =
                    (Integer) thePermanentStorage.readData(MICROLINKPOWERSOURCE_COMPONENT_ID,kReadTimeout);
        }    catch (StorageEntryException e)    {
            //do nothing
        }

    }


    /**
     * Returns the collected text after TranslatorUtils.cleanResponse; for example chunks "12" and
     * "0.5\r\n" give "120.5\r\n", whose last CR is at 5 and last LF at 6, so reading stops, while
     * a lone "\r\n" has its CR at 0 and does not end the read.
     */
    private String read() throws TimeoutException, DeviceClosedException {

        logger.traceEntry();
        String readBuffer =  new String();
        int readLength=0;

        byte[] pTempBuffer = new byte[ theReadBufferSize ];

        int bytesRead = 0;

        boolean readComplete = false;

        try {
            long startTime = System.currentTimeMillis();

            while(readComplete == false){
                int amountAvailable = theInputStream.available();

                // When available() reports nothing, a full buffer is requested so the call waits
                // on the stream for data; asking for zero bytes would return at once.
                int readAmt = Math.min(amountAvailable, theReadBufferSize);


                if(readAmt == 0 )   {
                    readAmt = theReadBufferSize;
                }


                bytesRead = theInputStream.read(pTempBuffer, 0, readAmt );

                if(bytesRead > 0) {

                    /*
                    Validate the contents of the buffer and pass in the validated buffer
                     */
                    readBuffer = readBuffer.concat(validateBuffer( pTempBuffer, bytesRead));

                    // Uses the last CR and LF anywhere in the text, so "ok\r\nX" also ends the
                    // read, with CR at 2 and LF at 3.
                    int cr = readBuffer.lastIndexOf('\r');
                    int lf = readBuffer.lastIndexOf('\n');


                    if(cr > 0 && lf == cr + 1) {
                        readComplete = true;
                    }

                }
                else    {
                    logger.trace( "no data read");
                } // end of else for: if(bytesRead > 0)

                if(!readComplete) {
                    // Elapsed time counts from the start of the whole read, not from the last
                    // byte, so a slowly arriving reply still times out.
                    long duration = System.currentTimeMillis() - startTime;
                    if ( duration >= theReadTimeout) {

                        String message = String.format( "Timeout: duration: %d got: %d : %s",
                                duration, readBuffer.length(),  readBuffer );
                        logger.warn("Timeout reading from Serial UPS:" + message);

                        // Nothing at all arrived, so CableLostException is attached as the cause
                        // to tell this case apart from a partial reply.
                        if (readBuffer.length() == 0) {
                            throw new TimeoutException(message, new CableLostException());
                        }

                        throw new TimeoutException(message);
                    }
                } // end: if(!readComplete)
            }
        } catch ( IOException ioe) {

            throw new DeviceClosedException( ioe.getMessage());
        }


        readBuffer = TranslatorUtils.cleanResponse(readBuffer);

        logger.debug( "read() DONE:" + readBuffer);

        return readBuffer;

    }


    /**
     * Validate the contents of the byte[]
     * <p>
     * Bytes outside the ASCII range are mapped to the chars 128-255.
     *
     * @param pBuffer
     * @param bytesRead
     * @return
     */
    private String   validateBuffer( byte[] pBuffer, int bytesRead)    {
        StringBuilder   validatedBuffer =   new StringBuilder();

        for (int i = 0; i < bytesRead   ; ++i)  {

            // Java bytes are signed, so bytes from 0x80 up arrive negative; masking turns -56 into
            // 200, giving one char per byte with its unsigned value.
            if ( pBuffer[i] < 0 ) {
                // Map negative bytes to their unsigned value.
                logger.debug( "0x" + Integer.toHexString(pBuffer[i]) + ":" + pBuffer[i]);
                validatedBuffer.append((char) ((int)pBuffer[i] & 0xFF));
            }
            else {
                validatedBuffer.append((char) ((int)pBuffer[i]));
            }
        }

        return validatedBuffer.toString();
    }



    /**
     * write a request to the UPS
     *
     * @param request
     * @param isReadNecessary
     * @throws IOException
     * @throws DeviceClosedException
     */
    @Override
    public synchronized String writeAndRead( String request, boolean isReadNecessary  ) throws IOException, DeviceClosedException, TimeoutException {
        logger.trace("writeAndRead(" + request+ "," + isReadNecessary +")");

        // Stays false for an empty request, so nothing is read and null is returned; null is also
        // returned when no read is requested.
        boolean didWrite =  false;

        String right = null;

        if (request == null )    {
            throw new IOException( "Write buffer is null");
        }

        try
        {
            int writeBytes =0;
            int requestLen = request.length();
            for (int i = 0; i <  requestLen; ++i) {
                char output = request.charAt(i);
                // The cast keeps only the low 8 bits of each char, so each char is sent as a
                // single byte.
                theOutputStream.write((byte) output);
                didWrite =  true;
                //
                // MicroLink UPS takes time to write bytes to its output stream.
                // Therefore we need to add some delay for writing one byte.
                synchronized ( this )   {
                    try  {
                        // Delay is required between each byte sent.
                        //
                        Thread.sleep(theWriteDelay);
                    }
                    catch (InterruptedException ex)  {
                    }
                }
            }

            if (didWrite && isReadNecessary )  {
                right =   read();
            }

        } catch (IOException e) {

            // Only write failures reach here, because read turns its own IOException into
            // DeviceClosedException, which passes out without closing the device.
            logger.error("Error Write and read, close the device, so it opens again :" +  e.toString());
            serialUPSCommunicator.closeDevice();
            throw new DeviceClosedException( e.getMessage() );
        }

        logger.debug("writeAndRead(" + request + "," + isReadNecessary +") = " + right);
        logger.trace("write() DONE");
        return right;
    }

    @Override
    public synchronized String writeAndRead(String request) throws IOException, DeviceClosedException, TimeoutException {
        logger.trace("writeAndRead");
        // Always waits for and returns the reply.
        return  writeAndRead(  request,  true  );
    }

} // end of class SerialUPS
