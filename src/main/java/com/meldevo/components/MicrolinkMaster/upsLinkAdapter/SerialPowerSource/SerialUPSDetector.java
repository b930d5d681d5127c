/*
 * Runs a background thread that keeps trying to open the UPS device through the communicator and,
 * once the thread itself opens it, calls deviceDetected on the power source. start waits while an
 * earlier detection thread is still registered in thisThread, then launches a new one.
 * internalStop clears that registration and calls notifyAll to release a waiting start. stop
 * clears the continue flag and interrupts the thread, so a pending retry sleep ends early.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceOpenException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces.IAdapterPowerSource;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces.IUPSCommunicator;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces.IUPSDetector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SerialUPSDetector implements Runnable, IUPSDetector {   //SerialUPSDetector

    private static final Logger logger =  LogManager.getLogger(SerialUPSDetector.class);

    private IUPSCommunicator theDeviceTranslator;
    private IAdapterPowerSource powerSource;
    private Thread thisThread;
    /**
     * volatile because stop writes it from another thread while run reads it on each loop pass.
     */
    private volatile boolean theContinueFlag = true;

    public SerialUPSDetector(IUPSCommunicator comm)  {
        theDeviceTranslator = comm;
    }


    @Override
    public void start( IAdapterPowerSource powerSource)   {
        logger.debug("start");

        synchronized ( this )   {
            try {
                // Blocks until internalStop clears thisThread; an interrupt while waiting returns
                // without starting a thread.
                while (thisThread != null)   {
                    wait();
                }
            }   catch (InterruptedException shouldNotOccur)   {
                return;
            }

        }
        logger.debug("start continuing");
        this.powerSource    =   powerSource;
        theContinueFlag = true;
        if (thisThread == null || !thisThread.isAlive()) {
            logger.debug("start kick off thread");
            thisThread = new Thread(this);
            thisThread.start();
        }
        logger.debug("start done");
    }


    @Override
    public void stop() {
        logger.debug("stop");

        theContinueFlag = false;
        if (thisThread != null) {
            thisThread.interrupt();

        }


    }

    @Override
    public void run() {
        logger.debug("Thread running");

        boolean done = false;
        DeviceOpenException lastDOE =   null;

        while (!done && theContinueFlag) {

            logger.debug("Thread looping");

            try {
                if (!theDeviceTranslator.isDeviceOpen()) {

                    theDeviceTranslator.openDevice();

                    // openDevice may return without the device being open, so the state is checked
                    // again; on success the thread deregisters before deviceDetected is called.
                    if( theDeviceTranslator.isDeviceOpen())   {
                        logger.debug("SerialPowerSource Dev detect succeeded");
                        internalStop();
                        powerSource.deviceDetected();
                        done    =   true;
                    }
                } else {
                    logger.debug("device already open");
                    // A device that is already open ends the loop without calling internalStop or
                    // deviceDetected.
                    done = true;
                }


            } catch ( DeviceOpenException doe) {
                // An open error is logged only when its message differs from the last one logged,
                // so retries that fail the same way every 2 s do not flood the log.
                if (lastDOE == null || !lastDOE.getMessage().equals(doe.getMessage())) {
                    logger.error("Error opening the UPS: {}", doe.getMessage());
                   lastDOE  =   doe;
                }
            }  catch ( Throwable t ) {

                // Any other failure is logged at debug level only, and the loop retries.
                logger.debug( "Something when wrong in detect:" + t.getLocalizedMessage());

            }
            // Retries every 2000 ms until the device is open or stop clears theContinueFlag;
            // stop also cuts the sleep short.
            if (!theDeviceTranslator.isDeviceOpen())    {
                    try    {
                        logger.debug("Device is not opened!!");
                        Thread.sleep(2000);
                    }   catch (InterruptedException ie) {
                        //do nothing
                    }
                }
        }

        // When the loop ends through stop rather than detection, the thread still deregisters so
        // that a waiting start can go on.
        if (!done) {
            internalStop();
        }
        logger.debug("Thread done ");
    }

    /**
     * Synchronized so that clearing thisThread and notifyAll happen on the same monitor that start
     * waits on.
     */
    private synchronized void internalStop()  {
        stop();
        thisThread =    null;
        notifyAll();

    }

}  //--end of SerialUPSDetector utility class------------------------------------------------------------
