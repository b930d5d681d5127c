package com.meldevo.m11.components.PCBEProxy;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.events.internalEvents.shutdown.DeviceVerifiedShutdown;
import com.meldevo.m11.ds.events.internalEvents.shutdown.ShutdownCommandSent;
import com.meldevo.m11.ds.services.picard.InverterShutoffType;
import com.meldevo.m11.ds.services.picard.ShutdownNow;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;

/**
 * ShutdownProcessMonitor handles the actual monitoring of the shutdown process,
 * and returns a feedback message to the client when termination completes.
 */
public class ShutdownProcessMonitor extends Thread implements IMonitorThread {

    // feedback constants to be sent to client
    static final String kFeedBackOK              = "OK";
    static final String kFeedBackFail            = "FAIL";
    static final String kFeedBackNotSupported    = "NOTSUPPORTED";
    /**
     * Longest sleep, in seconds, accepted without extended sleep support; 359640 s is 99.9 hours.
     * A value equal to it still passes checkXSleep.
     */
    static final int k999TOH_in_seconds = 359640;

    // basic members
    private Socket       theSocket;
    private PrintWriter  theOutStream;
    private IDataSource  theDataSource;

    // monitoring states
    private boolean      theStateOSGone;
    private boolean      theStateUPSOff;

    // state variable for ExtendedSleep check
    private boolean      theExSleepUnsupported;
    
    // timeout value (seconds)
    private int           theTimeout;
    
    // shutoff type and sleep duration
    private Integer theShutoffType;
    private int theSleepLen;

    public ShutdownProcessMonitor(Socket aSocket, PrintWriter aWriter, 
                                  IDataSource ids, Vector params, int aTimeout) {
        theSocket = aSocket;
        theOutStream = aWriter;
        theDataSource = ids;
        theTimeout = aTimeout;

        // The first parameter is required and must be a numeric String, or the constructor throws.
        String shutdownChoice = (String)params.elementAt(0);
        theShutoffType = new Integer(shutdownChoice);

        // sleep length is optional
        if (params.size() > 1) {
            String sleepLen = (String)params.elementAt(1);
            theSleepLen = new Integer(sleepLen);
        } // if

        if (OEMDebug.OEM) OEMDebug.log("Shutdown style = " + theShutoffType + "; Sleep duration = " +
                      theSleepLen + " (ShutdownProcessMonitor)");

        theStateOSGone = false;
        theStateUPSOff = false;

        theExSleepUnsupported = false;
    } // ShutdownProcessMonitor

    public void handleEvent(Event e) {
        if (null != e && e.isActive()) {
            ObjectId eventID = e.getObjectId();

            if (null != eventID) {
                if (ShutdownCommandSent.kOid.equals(eventID)) {
                    theStateOSGone = true;
                    if (OEMDebug.OEM) OEMDebug.log("OS shutdown initiated. (ShutdownProcessMonitor)");
                } else if (DeviceVerifiedShutdown.kOid.equals(eventID)) {
                    // Only this event ends the wait in run; the OS-gone flag does not affect the
                    // reply.
                    theStateUPSOff = true;
                    if (OEMDebug.OEM) OEMDebug.log("Device shutdown initiated. (ShutdownProcessMonitor)");
                } else {
                    // unknown event
                    if (OEMDebug.OEM) OEMDebug.log("Unknown event. (ShutdownProcessMonitor)");
                }
            } // if ObjectID is not null
        } // if Event is not null
    } // handleEvent

    public void run() {
        // initialize theFeedbackMsg
        String theFeedbackMsg = new String("");

        try {
            //
            // Check XSleep Support. If not supported and the shutoff type is
            // restart after delay and sleeplen exceeds k999TOH_in_seconds,
            // we should not proceed.
            //
            boolean canProceed = checkXSleep();

            // When validation fails, ShutdownNow is never sent, so nothing is shut down and the
            // client gets NOTSUPPORTED.
            if (!canProceed) {
                if (OEMDebug.OEM) OEMDebug.log("UPSSleep feedback: UNSUPPORTED (ShutdownProcessMonitor)");
                theFeedbackMsg = kFeedBackNotSupported;
                theOutStream.println(theFeedbackMsg);
            } else {
                // make shutdownnow data source call
                ShutdownNow shutdownNow = new ShutdownNow(0, theShutoffType, theSleepLen);
                theDataSource.set(ShutdownNow.kOid, shutdownNow);

                // thread polls at 500ms intervals for the poll period (theTimeout)
                int timeoutCounter = 0;
                // Despite its name, this becomes true only when the device reports shutdown, and
                // it alone produces the OK reply.
                boolean timeoutExpired = false;
                // The multiplication overflows int for timeouts above 2147483 seconds.
                int totalWaitTime = theTimeout * 1000;

                if (OEMDebug.OEM) OEMDebug.log("Total event wait time in miliseconds = " + totalWaitTime);

                // Polls every 500 ms. With a 30 second timeout, totalWaitTime is 30000 and the
                // loop sleeps at most 60 times. A timeout of zero or less skips the loop and
                // always reports FAIL, even if the device already reported shutdown.
                while ((timeoutCounter < totalWaitTime) && (!timeoutExpired)) {

                    if (theStateUPSOff) {
                        if (OEMDebug.OEM) OEMDebug.log("Shutdown complete. (ShutdownProcessMonitor)");
                        timeoutExpired = true;
                    } else {
                        // still in a wait state
                        sleep(500); // 500 ms 
                        timeoutCounter += 500; // 500 ms
                    } // if
                } // while counter and !Expired

                // send feedback to client
                if (timeoutExpired) {
                    if (OEMDebug.OEM) OEMDebug.log("UPSSleep feedback: OK (ShutdownProcessMonitor)");
                    theFeedbackMsg = kFeedBackOK;
                } else {
                    if (OEMDebug.OEM) OEMDebug.log("UPSSleep feedback: FAIL (ShutdownProcessMonitor)");
                    theFeedbackMsg = kFeedBackFail;
                }
                theOutStream.println(theFeedbackMsg);
            }
        } catch (Exception ex) {
            if (M11Debug.Critical == true) M11Debug.log(ex);
            if (OEMDebug.OEM) OEMDebug.log(ex);
        } finally {
            if (OEMDebug.OEM) OEMDebug.log("Closing socket. (ShutdownProcessMonitor)");
            try {
                // Runs on every path, so each monitor closes its client socket exactly once when
                // it finishes.
                theSocket.close();
            } catch (Exception ex2) {
                if (M11Debug.Critical == true) M11Debug.log(ex2);
                if (OEMDebug.OEM) OEMDebug.log(ex2);
            }
        } // try-catch-finally
    } // run

    //
    // description: fails validation if all the following conditions are
    // true:
    //   - shutofftype is restart after delay
    //   - sleeplength is over 359640 seconds
    //   - extended sleep is not supported
    //
    private boolean checkXSleep() {

        boolean passedValidation = true;

        // check to see if xsleep is supported
        boolean xsleepSupported = DataSourceUtility.isExtendedSleepSupported(theDataSource); 

        // determine if selection requires xsleep support
        if (!xsleepSupported && theShutoffType == InverterShutoffType.kUPSRestartsAfterDelay &&
            theSleepLen > k999TOH_in_seconds)
            passedValidation = false;

        return passedValidation;
    } // checkXSleep
}
