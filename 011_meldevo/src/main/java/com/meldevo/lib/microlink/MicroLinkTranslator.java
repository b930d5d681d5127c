/*
 * Drives a MicroLink device link. It picks a USB or serial device translator from the protocol id,
 * sends single-byte ACK, NAK and STOP commands and checksummed rows through that translator, and
 * turns rows read back into ReceiveRowEvent publications on the QF service. A row arrives either
 * through createRowRecvSignal with an already-read buffer, or through ReadRowTimerTask, which
 * doReadRow schedules on a named Timer after the device's write-to-read delay. startReadRowTimer
 * must run before doReadRow can schedule anything, because it opens the device and creates the
 * timer. A STOP count is shared by the calling thread and the timer thread, and on USB it can
 * trigger a device reopen.
 */
package com.meldevo.lib.microlink;

import com.meldevo.components.MicrolinkSlave.Interfaces.ICommParameters;
import com.meldevo.components.MicrolinkSlave.Interfaces.IProtocolResourceLoader;
import com.meldevo.lib.microlink.interfaces.IDeviceTranslator;
import com.meldevo.lib.microlink.interfaces.IMicroLinkTranslator;
import com.melrerio.qf.QFJService;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * MicroLinkTranslator
 */
public class MicroLinkTranslator implements IMicroLinkTranslator {
    private static final Logger theLogger = Logger.getLogger(MicroLinkTranslator.class);

    // MicroLink Definitions
    // Single Byte comms commands to slave
    public static final char kACK = 0xFE;   // Acknowledge
    public static final char kNAK = 0xFD;   // Negative Acknowledge
    public static final char kSTOP = 0xF7;   // Stop

    private static final String kReadRowTimerName = "ReadRowTimer";

    /*******************************************************************************************/
    private boolean          theIsDeviceTranslatorStarted = false;
    private IDeviceTranslator theDeviceTranslator = null;
    private QFJService theQFService = null;
    /**
     * Created only by startReadRowTimer; until then it is null, which makes doReadRow do nothing.
     */
    private Timer theReadRowTimer;
    /**
     * Holds only the most recently scheduled task, which is the one cancelReadRow can stop.
     */
    private ReadRowTimerTask theReadRowTimerTask;
    /**
     * Reset to zero by any successful write and by each completed read in the timer task; sendStop
     * uses it to decide when to reopen a USB device.
     */
    private int theSentStopCount = 0;
    private boolean theIsLinuxInstall = false;
    /**
     * Serial links are polled through the timer on any OS; USB links are polled only on Linux (see
     * doReadRow).
     */
    private boolean isSerial = false;

    public MicroLinkTranslator(
            QFJService qfService,
            SlaveEngine theMasterDaemon,
            ICommParameters theParams,
            IProtocolResourceLoader theLoader)
    {
    	theQFService = qfService;

    	//Determine if the system is Linux
    	String thePropertyName = "os.name";
    	// True only when os.name equals Linux, ignoring case.
    	theIsLinuxInstall = (System.getProperty(thePropertyName).compareToIgnoreCase("Linux") == 0);
    	
        // Open appropriate Device Communication translator
        if (theParams.getProtocolId() == 4) {
            // Protocol id 4 selects USB; the translator receives this object, and the constructor
            // opens neither the device nor the timer for it.
            theDeviceTranslator = new USBTranslator(theParams, theLoader, theMasterDaemon, this, theIsLinuxInstall);
        }
        else {
            theDeviceTranslator = new SerialTranslator(theParams.getCommProperty("SerialPort"));
            // Serial links open the device and create the timer at once.
            startReadRowTimer();
            isSerial = true;
        }
    }

    /**
     * startReadRowTimer
     */
    @Override
    public void startReadRowTimer() {
        // The flag makes repeat calls do nothing, so the device is opened and the timer created
        // once per object.
        if (theIsDeviceTranslatorStarted == false) {
            theLogger.info("Starting the ReadRowTimer after opening the device.");
            theIsDeviceTranslatorStarted = true;
            theDeviceTranslator.openDevice();
            theReadRowTimer = new Timer(kReadRowTimerName);
        }
    }
    /**
     * isOpen
     * @return true if port is open
     */
    public boolean isOpen() {
        return theDeviceTranslator.isDeviceOpen();
    }

    /**
     * isSupported
     * @return true if microlink is supported
     */
    public boolean isSupported() {
        return theDeviceTranslator.isMicrolinkSupported();
    }

    /**
     * sendAck
     */
    @Override
    public void sendAck() {
        if (theLogger.isTraceEnabled())
            theLogger.trace("sending ACK");

        // A successful write of any command clears the STOP count.
        if (theDeviceTranslator.writeSingleByteCommand(kACK))
            theSentStopCount = 0;
    }

    /**
     * sendNak
     */
    @Override
    public void sendNak() {
        if (theLogger.isDebugEnabled())
            theLogger.debug("sending NAK");

        if (theDeviceTranslator.writeSingleByteCommand(kNAK) )
            theSentStopCount = 0;
    }

    /**
     * sendStop
     */
    @Override
    public void sendStop() {
        if (theLogger.isDebugEnabled())
            theLogger.debug("sending STOP (count = " + theSentStopCount +")");

        // The count is tested before it is incremented, and it grows on every call whatever the
        // translator type. Example: with no successful write in between, calls see counts 0, 1, 2,
        // 3, so the fourth STOP on a USB translator closes and reopens the device before writing.
        // The type test compares the class's simple name.
        if (theSentStopCount++ >= 3 &&
            theDeviceTranslator.getClass().getSimpleName().equals("USBTranslator")) {

            if (theLogger.isInfoEnabled())
                theLogger.info("Sent STOP - closing and reopening USB device");

            theSentStopCount = 0;

            theDeviceTranslator.closeDevice();
            theDeviceTranslator.openDevice();
        }

        // The STOP is still written after a reopen, and success clears the count again.
        if (theDeviceTranslator.writeSingleByteCommand(kSTOP))
            theSentStopCount = 0;
    }

    /**
     * sendRow
     * @param theMessage grouping of bytes to send
     */
    @Override
    public void sendRow(MultiByteMessage theMessage) {
        // get message string
        char[] theCommsMessage = theMessage.getMessage();
        if (theLogger.isDebugEnabled()) {
            theLogger.debug( "sending row: " + getPrintableRow(theCommsMessage) );
        }

        // A row whose checksum fails is dropped without being written, because the short-circuit
        // skips the device call.
        if (Checksum.checkCheckSum(theCommsMessage) &&
            theDeviceTranslator.writeMultiByteMessage(theCommsMessage))
        {
            theSentStopCount = 0;
        }

    }

    /**
     * createRowRecvSignal
     */
    @Override
    public void createRowRecvSignal(char[] rowBuffer, byte numOfBytesRead) {
        Row theRow = null;
        // 4 = read error, 5 = valid row, 9 = malformed row, 8 = unexpected Row0
        int theRecvSignal = 4;
        // numOfBytesRead is a byte, so a zero or negative count publishes signal 4 with a null
        // row. A first byte of 0 marks a Row0, which is reported as unexpected (8) even when
        // valid.
        if (numOfBytesRead > 0) {
            // Instantiate a Row0 message
            if (rowBuffer[0] == 0) {
                theRow = new Row0(rowBuffer);
            }
            //Instantiate a Row message
            else {
                theRow = new Row(rowBuffer);
            }
            theRecvSignal = 5;
            // Check if row is valid
            if (theRow.isValid() == false) {
                theRecvSignal = 9;
            }
            // Check if row is valid but not expected
            else if (theRow instanceof Row0) {
                theRecvSignal = 8;
            }
        }

        // An event is published on every call, including read errors.
        theQFService.publish(new ReceiveRowEvent(theRecvSignal,theRow));
    }

    /**
     * doReadRow
     */
    @Override
    public void doReadRow() {
        // Only serial links, or USB links on Linux, are read by polling with this timer.
        if (isSerial || theIsLinuxInstall) {
            theLogger.debug("Scheduling new ReadRowTimerTask..");
            if (theReadRowTimer != null) {
                // A fresh task is needed each time because a TimerTask can be scheduled only once;
                // the delay comes from the device translator.
                theReadRowTimerTask  = new ReadRowTimerTask();
                theReadRowTimer.schedule(theReadRowTimerTask, theDeviceTranslator.getDelayBetweenWriteAndRead());
            }
        }
    }

    /**
     * cancelReadRow
     */
    public void cancelReadRow() {
        if (theLogger.isDebugEnabled())
            theLogger.debug("stopping read row task");

        if (theReadRowTimerTask != null) {
            // stop only suppresses publishing; a task already scheduled still runs, still reads a
            // row and still clears the STOP count.
            theReadRowTimerTask.stop();
        }
    }

    /**
     * Reads a row from the device and publishes the matching receive event,
     * unless the task has been stopped.
     */
    class ReadRowTimerTask extends TimerTask {

        /**
         * Cleared by stop; it is checked both after a successful read and before an error is
         * published.
         */
        private boolean thePublishSignalFlag = true;

        @Override
        public void run() {
            try {
                Row theRow = readRow();
                // A completed read clears the shared STOP count even when publishing is
                // suppressed.
                theSentStopCount = 0;
                if (thePublishSignalFlag) {
                    // Uses the same signal mapping as createRowRecvSignal: 5 for valid, 9 for
                    // invalid, 8 for a valid Row0.
                    int theRecvSignal = 5;
                    if (theRow.isValid() == false) {
                        theRecvSignal = 9;
                    }
                    else if(theRow instanceof Row0) {
                        theRecvSignal = 8;
                    }
                    theQFService.publish(new ReceiveRowEvent(theRecvSignal, theRow));
                }
                else {
                    if (theLogger.isDebugEnabled()) {
                        theLogger.debug(toString() + " ReadRowTimerTask was stopped");
                    }
                }
            }
            catch (Exception theException) {
                if (theLogger.isDebugEnabled()) {
                    theLogger.debug("ReadRowTimerTask() - Failed to read a row: " + theException.toString());
                }
                try {
                    // Put the current thread to sleep for 100 ms before publishing the error
                    Thread.sleep(100);
                }
                catch (InterruptedException theException1) {
                    // Log and ignore the InterruptedException
                    theLogger.error(theException1);
                }
                if (thePublishSignalFlag) {
                    // Read failures, timeouts included, publish signal 4 with no row after the 100
                    // ms pause.
                    theQFService.publish( new ReceiveRowEvent( 4, null) );
                }
            }
        }

        public void stop() {
            thePublishSignalFlag = false;
        }

    }

    /**
     * readRow
     * @return row
     * @exception IOException on read error
     */
    private Row readRow() throws IOException, TimeoutException {
        return theDeviceTranslator.readRow();
    }

    /**
     * term
     */
    @Override
    public void term() {
        // The timer is absent if it was never created, as on USB when startReadRowTimer was not called.
        if (theReadRowTimer != null) {
            // Timer.cancel discards scheduled tasks but lets a task that is already running
            // finish.
            theReadRowTimer.cancel();
        }
        cancelReadRow();
        theDeviceTranslator.closeDevice();
    }

    @Override
    public boolean getIsLinuxInstall() {
        return theIsLinuxInstall;
    }
    
    /**
     * getPrintableRow
     * @param theRowToConvert
     * @return row as printable string
     */
    public static String getPrintableRow(char[] theRowToConvert) {
        StringBuffer aRow = new StringBuffer();
        for (int count = 0; count < theRowToConvert.length; count++) {
            // Each char becomes at least two uppercase hex digits plus a space, so {0x05, 0xFE}
            // gives "05 FE ".
            aRow.append(getPrintableChar(theRowToConvert[count]) + " ");
        }
        return aRow.toString();
    }

    /**
     * getPrintableChar
     * @param aChar character
     * @return hex digit
     */
    public static String getPrintableChar(char aChar) {
        String theBytePrintable = "";
        // Only values up to 0xF get a leading zero; values above 0xFF print with three or more
        // digits, so 0x1FF gives "1FF".
        if (aChar <= 0xF) theBytePrintable = "0";
        theBytePrintable = theBytePrintable.concat(Integer.toHexString(aChar).toUpperCase());
        return theBytePrintable;
    }
}
