/*
 * Runs the slave side of a MicroLink link as a hierarchical state machine on its own framework
 * thread. It reads device rows through a MicroLinkTranslator, answers each with ACK or NAK,
 * collects them into a Blob, parses the device descriptor into a usage map, authenticates when the
 * data is locked, and then monitors rows while writing queued set messages. Each state handler
 * returns null when it handled a signal and otherwise returns its parent, giving the chains
 * SendData→Monitor→Active and AuthenticationVerify/AuthenticationSend→Authenticate→Init→Active,
 * with WaitForBlob and CommLost also under Init. queueMessage and stopAndCleanup reach the machine
 * only by publishing events.
 */
package com.meldevo.lib.microlink;

import com.meldevo.lib.microlink.interfaces.IMicroLinkSlaveClient;
import com.meldevo.lib.microlink.interfaces.IMicrolinkUpdate;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ICommParameters;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IProtocolResourceLoader;
import com.melrerio.qf.QActive;
import com.melrerio.qf.QEvent;
import com.melrerio.qf.QFJService;
import com.melrerio.qf.QState;
import com.melrerio.qf.QTimer;

import java.util.Map;

/**
 * MicroLink Slave HSM Role
 */
public class MicroLinkSlaveHSM extends QActive {
    private static final Logger theLogger = Logger.getLogger(MicroLinkSlaveHSM.class);

    /**
     * State objects are created once per HSM and reused; trans is given these instances, and
     * isMonitoring checks against theMonitorState.
     */
    private QState theInitialState = new InitialState();
    private QState theActiveState = new ActiveState();
    private QState theInitState = new InitState();

    private QState theCommLostState = new CommLostState();
    private QState theWaitForBlobState = new WaitForBlobState();
    private QState theAuthenticateState = new AuthenticateState();
    private QState theAuthenticationSendState = new AuthenticationSendState();
    private QState theAuthenticationVerifyState = new AuthenticationVerifyState();
    private QState theMonitorState = new MonitorState();
    private QState theSendDataState = new SendDataState();
    /**
     * isSupportedVersion compares a row-0 version exactly against these values, so a version of 15
     * or 21 is rejected.
     */
    private static final int[] kSupportedMicrolinkVersions = { 10, 20 }; // all of the microlink versions that this driver will support



    /**
     * Priority and event-queue length handed to start in the constructor.
     */
    private final int kSlaveHSMPriority = 1;
    private final int kMaxSlaveHSMQueueLength = 12;

    /**
     * Length of one framework timer tick in ms; millisToTimerTicks divides by it, so it must be
     * non-zero.
     */
    private int theTimerTickDuration;

    /**
     * Set under this object's monitor by InitialState, whether or not the translator was built, to
     * release the constructor from waitForActive.
     */
    private boolean theInitedFlag = false;

    /**
     * With a 10 ms tick this becomes 100 ticks between client updates while monitoring.
     */
    private static final int kUpdateInterval = 1000; // 1 sec


    /**
     * Built after waitForActive returns and successful only when the translator exists; waitForAdd
     * reports it.
     */
    private SetResult theAddResult;
    /**
     * Created fresh by stopAndCleanup before it publishes signal 6, then filled in by
     * ActiveState's signal-6 handler.
     */
    private SetResult theStopResult;

    /**
     * Stays null unless InitialState builds it; stopAndCleanup uses null to tell that the HSM
     * never reached ActiveState.
     */
    private MicroLinkTranslator theMicroLinkTranslator = null;
    /**
     * Fires signal 7 at this HSM; MonitorState re-arms it on every 7, which makes the update
     * periodic, and SendDataState disarms it while a write is in progress.
     */
    private QTimer theUpdateTimer;

    // Queue to store incoming requests so we can process one at a time
    private SetMessageQueue theSetMessageQueue;


    /**
     * null until WaitForBlobState parses a complete blob; getUsage and all usage lookups during
     * authentication depend on it.
     */
    private Map<String, Usage> theUsageMap = null;   // contains all of the usages for a particular part number

    private IMicroLinkSlaveClient theUpdateClient;   // the object we will notify with updates about the contents of Usages.

    /**
     * Accumulates the device's rows: row 0 re-initialises it, every later row is stored with
     * setRow, and isLastRow tells when the whole descriptor has arrived.
     */
    private Blob theBlob;
    /**
     * Status reported to the client: 1 is set at startup and by InitState, 2 by CommLostState or
     * when the init-reset threshold is hit, and 3 by MonitorState's signal 2.
     */
    private int theCommState;

    /**
     * Reset by every row a state accepts; ActiveState counts NAK signals 4 and signals 9 against
     * kNak2LostResetLimit.
     */
    private int theNakCount = 0;            // the number of consecutive naks received
    /**
     * Signal 4 uses a pre-increment test, so two NAKs are sent and the third signal publishes 11;
     * signal 9 uses post-increment, so three NAKs go out and the fourth publishes 11.
     */
    private static final int kNak2LostResetLimit = 3;
    private static final int kInit2LostAttemptThreshold = 3; // allow up to 3 times
    /**
     * With SendDataState's post-increment test a mismatching echo is resent six times, and the
     * seventh mismatch fails the message with code 3.
     */
    private static final int kMaxRowUpdateAttempts = 6;

    /**
     * Starts at -1, set by InitialState and InitState's signal 2; WaitForBlobState raises it and
     * reports comm state 2 only when the value read before the increment equals
     * kInit2LostAttemptThreshold, i.e. on the fifth increment after a reset.
     */
    private int theInitResets = 0;
    /**
     * Zeroed by AuthenticateState's signal 2; with the test count++ > 3 an SVR is sent for counts
     * 0 to 3, and the fifth failure publishes 11.
     */
    private int theAuthFailCount = 0;
    
    private ComponentID theComponentId;
    private ICommParameters theCommParameters;

    /**
     * Set true by WaitForBlobState's signal 2; the next isDataLocked call clears it and reports
     * locked without reading the descriptor, forcing one authentication pass.
     */
    private boolean theSimulatorAuthenticationRequiredHackFlag = true;
    
    private IProtocolResourceLoader theResourceLoader;
    private IPermanentStorage thePermanentStorage;

	/**
	 * Order matters: the fields, initial state, timer and queue are set before start launches the
	 * HSM thread, because InitialState builds the translator from the comm parameters, storage,
	 * component ID and loader. The constructor then blocks in waitForActive until that attempt is
	 * over, and theAddResult records whether a translator exists.
	 */
	public MicroLinkSlaveHSM(QFJService service, int timerTickDuration, IMicroLinkSlaveClient updateClient, 
			 ICommParameters commParameters, IPermanentStorage persistentStorage, ComponentID componentId, IProtocolResourceLoader resourceLoader) throws InterruptedException  {
		super(service);
        theTimerTickDuration = timerTickDuration;
        theUpdateClient = updateClient;
        theBlob = new Blob();
        theCommState = 1;
        theCommParameters = commParameters;
        theComponentId = componentId;
        theResourceLoader = resourceLoader;
        thePermanentStorage = persistentStorage;
        

        setInitialState(theInitialState);
        if (theLogger.isDebugEnabled())
        {
            theLogger.info("Initializing MicroLinkSlaveHSM.");
        }

        theUpdateTimer = new QTimer();
        service.scheduleTimer(theUpdateTimer);
        theSetMessageQueue = new SetMessageQueue();

        start(kSlaveHSMPriority, kMaxSlaveHSMQueueLength, "MicroLinkSlaveHSM");

        waitForActive();

        // Read only after waitForActive, so the translator is already set, or stays null because
        // InitialState ignores every later event.
        theAddResult = new SetResult();
        theAddResult.setSuccessful(theMicroLinkTranslator != null);
    }

    /**
     * Re-checks the flag after each wakeup so a spurious wakeup does not release the caller early;
     * an interrupt propagates out of the constructor.
     */
    private synchronized void waitForActive() throws InterruptedException {
        while (theInitedFlag == false)
            wait();
    }

	/**
	 * Returns the result fixed in the constructor and does not wait for anything itself.
	 */
	public boolean waitForAdd() throws CommunicationException {
        return theAddResult.wasSuccessful();
    }

    /**
     * The row is loaded into the blob before it is checked, so the blob is reset even when the row
     * is rejected. The row is valid only when its version is supported and the descriptor-present
     * flag is set: version 20 without a descriptor returns false, and callers then publish signal
     * 11.
     */
    private boolean initBlobAndValidateRow0(Row0 row)
    {
        boolean validRow0 = true;
        theBlob.init(row);

        // We do not investigate various bits in the row. We only look at the version

        // check for supported microlink version 
        int  microlinkVersion = row.getMicroLinkVersion();
        if (!isSupportedVersion(microlinkVersion)) 
        {
           
             validRow0 = false; 
        }
        else
        {
                      

            // confirm that descriptor is present 
            if (!row.isDescriptorPresent()) 
            {               
                 validRow0 = false;  
            }
        }
        return validRow0;
    }

    // checks the passed in variable to determine if it is a supported microlink version.
    private boolean isSupportedVersion(int aMicrolinkVersion) 
    {
        boolean isSupportedVersion = false;
        // Linear scan that stops at the first match.
        for (int i = 0; i < kSupportedMicrolinkVersions.length; i++) 
        {
            if (aMicrolinkVersion == kSupportedMicrolinkVersions[i])
            {
                isSupportedVersion = true;
                break; 
            }
        }

        if (theLogger.isDebugEnabled())
        {
            theLogger.debug("Microlink version is supported: " + isSupportedVersion);
        }

        return isSupportedVersion;
    }

    /**
     * Each send is paired with doReadRow so a read is always pending for the device's next row;
     * the reply arrives later as an event handled by whichever state is current.
     */
    private void sendRowAndRequestReadRow(MultiByteMessage multiByteMessage)
    {
        theMicroLinkTranslator.sendRow(multiByteMessage);
        theMicroLinkTranslator.doReadRow();
    }

    private void sendAckAndRequestReadRow()
    {
        theMicroLinkTranslator.sendAck();
        theMicroLinkTranslator.doReadRow();
    }

    private void sendNakAndRequestReadRow()
    {
        theMicroLinkTranslator.sendNak();
        theMicroLinkTranslator.doReadRow();
    }

    /**
     * Unlike the other senders this does not request a read; callers that go on sending follow it
     * with sendNakAndRequestReadRow.
     */
    private void sendStop()
    {
        theMicroLinkTranslator.sendStop();
    }

    /**
     * Integer division: 1000 ms at a 30 ms tick gives 33 ticks, and a tick duration of zero would
     * throw ArithmeticException.
     */
    private int millisToTimerTicks(int millis)
    {
        return (millis/theTimerTickDuration);
    }

    private String printSignal(String stateName, int signal)
    {
        return stateName + ": " + MicroLinkHSMSignals.decodeSignal(signal);
    }

    /**
     * May be called from any thread: the message travels as signal 10 and ActiveState enqueues it
     * on the HSM thread, so every access to theSetMessageQueue happens inside a state handler.
     */
    public void queueMessage(MicroLinkSetMessage message)
    {
        if (theLogger.isDebugEnabled())
        {
            theLogger.debug("putting new message on work queue");
        }
        getQFJService().publish(new SendMessageEvent(10, message));

    }

    protected boolean isMonitoring() 
    {
        return (this.isIn(theMonitorState));
    }
    /**
     * Returns null for an unknown ID and throws NullPointerException if no blob has been parsed
     * yet; its callers in AuthenticationSendState run inside try blocks.
     */
    private Usage getUsage(String aCompoundUsageID)
    {
        return theUsageMap.get(aCompoundUsageID);
        
    }

    /**
     * Writes one queued set message part by part: each MultiByteMessage is sent as a row, and the
     * row the device sends back must match it before the next part goes out. Finishing, failing or
     * finding nothing to send each publish 15, which returns to MonitorState.
     */
    private final class SendDataState implements QState {
        /**
         * The message and its current part; theRetriesCount counts resends of that part and goes
         * back to 0 for each new part.
         */
        private MicroLinkSetMessage theMicroLinkSetMessage = null;
        private MultiByteMessage theMultiByteMessage = null;
        // number of times we retry sending a message before failing
        private int theRetriesCount = 0;

        public QState handle(QEvent event){
            int signal = event.getSignal();

            if (theLogger.isInfoEnabled() && signal > 1)
            {
                theLogger.info(printSignal(toString(), signal));
            }
            else if (theLogger.isInfoEnabled() && (signal == 2 || signal == 3)) {
                theLogger.info(printSignal(toString(), signal));
            }

            switch (signal) {
                case 2:
                    // Periodic updates stop during the write; signal 3 restarts them with an
                    // immediate update.
                    theUpdateTimer.disarm();

                    theRetriesCount = 0;
                    theMicroLinkSetMessage = theSetMessageQueue.dequeue();

                    if (theMicroLinkSetMessage != null) {
                        if (theMicroLinkSetMessage.hasNextMessage()) {
                            theMultiByteMessage = theMicroLinkSetMessage.getNextMessage();
                            sendRowAndRequestReadRow(theMultiByteMessage);
                        } else {
                            // A message with no parts succeeds at once with code 0, and an ACK
                            // keeps the device reading.
                            theMicroLinkSetMessage.setSuccessful(true, 0);
                            getQFJService().publish(new QEvent(15));
                            sendAckAndRequestReadRow();
                        }
                    } else {
                        // Nothing was queued: return to monitoring while still acknowledging the
                        // device.
                        getQFJService().publish(new QEvent(15));
                        sendAckAndRequestReadRow();
                    }

                    return null;

                case 3:
                    // Leaving before the message is done marks it failed with code 1.
                    if (theMicroLinkSetMessage != null && !theMicroLinkSetMessage.isDone()) {
                        theMicroLinkSetMessage.setSuccessful(false, 1);
                    }
                    sendUpdateAndStartUpdateTimer();
                    return null;

                case 5:
                    theNakCount = 0;

                    // compare decides whether the part sent last was written, judging by the row
                    // the device returned.
                    Row row = ((ReceiveRowEvent) event).getRow();
                    theBlob.setRow(row);
                    if (theLogger.isInfoEnabled())
                    {
                        theLogger.debug(MicroLinkTranslator.getPrintableRow(row.getRow()));
                    }

                    if (theMultiByteMessage.compare(row)) {
                        theRetriesCount = 0;

                        if (theMicroLinkSetMessage.hasNextMessage()) {
                            theMultiByteMessage = theMicroLinkSetMessage.getNextMessage();
                            sendRowAndRequestReadRow(theMultiByteMessage);
                        } else {
                            theMicroLinkSetMessage.setSuccessful(true, 0);
                            getQFJService().publish(new QEvent(15));
                            sendAckAndRequestReadRow();
                        }
                    } else {
                        if (theLogger.isDebugEnabled())
                        {
                            theLogger.debug("unable to set the following message:" +
                                    MicroLinkTranslator.getPrintableRow(theMultiByteMessage.getMessage()));
                        }

                        // Post-increment: resends while the count read before the increment is 0
                        // to 5, so six resends; the seventh mismatch reaches the failure branch.
                        if (theRetriesCount++ < MicroLinkSlaveHSM.kMaxRowUpdateAttempts) {
                            if (theLogger.isDebugEnabled())
                            {
                                theLogger.debug("trying to set the message again");
                            }

                            sendRowAndRequestReadRow(theMultiByteMessage);
                        } else {
                            //UPDATING THE STATE TO FAIL
                            theLogger.error("set failed");
                            theMicroLinkSetMessage.setSuccessful(false, 3);
                            getQFJService().publish(new QEvent(15));
                            sendAckAndRequestReadRow();
                        }
                    }
                    return null;

                // Update-timer ticks are ignored here, so the periodic update does not run during
                // a write.
                case 7:
                    return null;

                case 15:
                    // The transition happens when signal 15 comes back through the framework,
                    // after the handler that published it has returned.
                    trans(theMonitorState);
                    return null;

                default:
                    return theMonitorState;
            }
         }

        public String toString(){ return "SEND_DATA"; }
    }

    /**
     * Steady state after authentication: each valid row is ACKed unless set messages are waiting,
     * in which case signal 14 moves to SendDataState; signal 7 re-sends the client update every
     * kUpdateInterval.
     */
    private final class MonitorState implements QState {
        public QState handle(QEvent event){
            int signal = event.getSignal();

            if (theLogger.isInfoEnabled() && signal > 1)
            {
                theLogger.info(printSignal(toString(), signal));

            }
            else if (theLogger.isInfoEnabled() && (signal == 2 || signal == 3)) {
                theLogger.info(printSignal(toString(), signal));
            }

            switch (signal) {
                case 2:
                    // Comm state 3 goes out in the immediate update that follows, and the timer
                    // then fires signal 7 after kUpdateInterval.
                    theCommState = 3;
                    sendUpdateAndStartUpdateTimer();
                    sendAckAndRequestReadRow();
                    return null;

                case 3:
                    theUpdateTimer.disarm();
                    return null;

                case 5:
                    theNakCount = 0;
                    Row row = ((ReceiveRowEvent) event).getRow();

                    theBlob.setRow(row);

                    if (theLogger.isInfoEnabled())
                    {
                        theLogger.debug(MicroLinkTranslator.getPrintableRow(row.getRow()));
                    }

                    // When switching to SendDataState the row is not ACKed here, because
                    // SendDataState's signal 2 sends either the first part or an ACK.
                    if (theSetMessageQueue.isEmpty()) {
                        sendAckAndRequestReadRow();
                    } else {
                        getQFJService().publish(new QEvent(14));
                    }

                    return null;

                case 7:
                    sendUpdateAndStartUpdateTimer();
                    return null;

                case 14:
                    trans(theSendDataState);
                    return null;

                default:
                    return theActiveState;
            }
         }

        public String toString(){ return "MONITOR"; }
    }

    /**
     * Reads the remaining rows after a successful MVR check until the last row, then returns to
     * AuthenticationSendState, whose signal 2 checks the lock bit again from the refreshed blob.
     */
    private final class AuthenticationVerifyState implements QState {
        public QState handle(QEvent event) {
            int signal = event.getSignal();
            if (theLogger.isInfoEnabled() && signal > 1)
            {
                theLogger.info(printSignal(toString(), signal));

            }
            else if (theLogger.isInfoEnabled() && (signal == 2 || signal == 3)) {
                theLogger.info(printSignal(toString(), signal));
            }
            switch (signal) {

                case 2:
                    return null;

                case 3:
                    return null;

                case 5:
                    theNakCount = 0;
                    Row row = ((ReceiveRowEvent) event).getRow();

                    theBlob.setRow(row);
                    if (theLogger.isInfoEnabled())
                    {
                        theLogger.debug(MicroLinkTranslator.getPrintableRow(row.getRow()));
                    }

                    if (theBlob.isLastRow(row))
                        trans(theAuthenticationSendState);
                    else
                        sendAckAndRequestReadRow();

                    return null;

                default:
                    return theAuthenticateState;
            }
         }

        public String toString() { return "AUTHENTICATION_VERIFY"; }
    }

    /**
     * Decides whether the device data is locked; if it is, it sends an SVR row built by
     * MicroLinkAuthenticator and waits for the password row, which verifyMVR then checks. Signal
     * 13 (unlocked) is handled by AuthenticateState and leads to monitoring; running out of
     * attempts publishes 11.
     */
    private final class AuthenticationSendState implements QState {
        private static final int kMaxAuthenticationAttempts = 3;
        /**
         * Built by calculateAndSendSVR and kept for verifyMVR on the later password row; null
         * until the first SVR has been built.
         */
        private MicroLinkAuthenticator theAuthenticator = null;
        public QState handle(QEvent event) {
            int signal = event.getSignal();
            if (theLogger.isInfoEnabled() && signal > 1)
            {
                theLogger.info(printSignal(toString(), signal));

            }
            else if (theLogger.isInfoEnabled() && (signal == 2 || signal == 3)) {
                theLogger.info(printSignal(toString(), signal));
            }

            switch (signal) {
                case 2:
                    // The outcome is published rather than acted on here: 12 is handled below, and
                    // 13 by AuthenticateState.
                    if (isDataLocked())
                        getQFJService().publish(new QEvent(12));
                    else
                        getQFJService().publish(new QEvent(13));
                    return null;

                case 3:
                    return null;

                case 5:
                    theNakCount = 0;
                    Row row = ((ReceiveRowEvent) event).getRow();

                    theBlob.setRow(row);
                    if (theLogger.isInfoEnabled())
                    {
                        theLogger.debug(MicroLinkTranslator.getPrintableRow(row.getRow()));
                    }

                    // Only the row whose number matches usage 2:4.8.6 is checked; every other row
                    // is simply ACKed while waiting.
                    if (this.isPasswordRow(row)) {
                        if (theAuthenticator.verifyMVR(theBlob)) {
                            sendAckAndRequestReadRow();
                            trans(theAuthenticationVerifyState);
                        } else if (theAuthFailCount++ > kMaxAuthenticationAttempts || !calculateAndSendSVR()) {
                            if (theLogger.isDebugEnabled())
                            {
                                theLogger.debug("Autehentication failed, count = " + theAuthFailCount);
                            }

                            getQFJService().publish(new QEvent(11));
                        }
                    } else {
                        sendAckAndRequestReadRow();
                    }
                    return null;

                case 12:
                    // Same retry rule as a failed MVR check; the first SVR goes out with a count
                    // of 0 after AuthenticateState's reset.
                    if (theAuthFailCount++ > kMaxAuthenticationAttempts || !calculateAndSendSVR()) {
                        if (theLogger.isDebugEnabled())
                        {
                            theLogger.debug("Autehentication failed, count = " + theAuthFailCount);
                        }

                        getQFJService().publish(new QEvent(11));
                    }

                    return null;

                default:
                    return theAuthenticateState;
            }
         }

        public String toString() { return "AUTHENTICATION_SEND"; }

        /**
         * Returns true on the first call after the hack flag is set, and also when the usage is
         * missing or unreadable, because the caught exception leaves dataLockedFlag true.
         * Otherwise the data counts as unlocked when bit 0 of the second char is 1: a second char
         * of 0x03 gives false.
         */
        private boolean isDataLocked() {
            boolean dataLockedFlag = true;

            final int kMASK = 1;

            if (theSimulatorAuthenticationRequiredHackFlag) {
                theSimulatorAuthenticationRequiredHackFlag = false;
                return true;
            }
            Usage usge;

            try {
                usge = MicroLinkSlaveHSM.this.getUsage("2:4.8.9");
                char[] val = MicroLinkSlaveHSM.this.theBlob.copyDeviceDescriptorCharArray(usge.getOffset(), usge.getSize());
                dataLockedFlag = ((val[1] & kMASK) == 0);
                if (theLogger.isDebugEnabled())
                {
                    theLogger.debug("Data is locked = " + dataLockedFlag);
                }
            } catch (Exception e) {
                theLogger.error(e.toString());
            }
            return dataLockedFlag;
        }

        /**
         * If the lookup throws, the number stays -1, so a row matches only if its own number is
         * -1.
         */
        private boolean isPasswordRow(Row row) {
            int passwordRowNumber = -1;
            try {
                passwordRowNumber = MicroLinkSlaveHSM.this.getUsage("2:4.8.6").getRowNumber();
            } catch (Exception e) {
                theLogger.error(e);
            }
            return (row.getRowNumber() == passwordRowNumber);
        }

        /**
         * Any exception, including a missing usage, returns false, which both callers treat as an
         * authentication failure; a successful call replaces theAuthenticator.
         */
        private boolean calculateAndSendSVR() {
            boolean result = false;
            try {
                theAuthenticator = new MicroLinkAuthenticator (
                        MicroLinkSlaveHSM.this.getUsage("2:4.8.6"),
                        MicroLinkSlaveHSM.this.getUsage("2:4.8.5"),
                        MicroLinkSlaveHSM.this.getUsage("2:4.9.40"),
                        theBlob);
                sendRowAndRequestReadRow(theAuthenticator.getMessage());
                result = true;
            } catch (Exception e) {
                theLogger.error(e);
            }
            return result;
        }
    }


    /**
     * Parent of the two authentication states: it zeroes the failure count on signal 2 and handles
     * the exit to monitoring on 13, so a published 13 leaves authentication from either child.
     */
    private final class AuthenticateState implements QState {
        public QState handle(QEvent event)
        {
            int signal = event.getSignal();
            if (theLogger.isInfoEnabled() && signal > 1)
            {
                theLogger.info(printSignal(toString(), signal));

            }
            else if (theLogger.isInfoEnabled() && (signal == 2 || signal == 3)) {
                theLogger.info(printSignal(toString(), signal));
            }

            switch (signal)
            {
                case 2:
                    theAuthFailCount = 0;
                    return null;

                case 3:
                    return null;

                case 13:
                    if (theLogger.isDebugEnabled())
                    {
                        theLogger.debug("Authentication succeeded, enter monitoring state");
                    }

                    trans(theMonitorState);
                    return null;

                default:
                    return theInitState;
            }
        }

        public String toString() { return "AUTHENTICATE"; }

    }

    /**
     * Collects rows after a valid row 0, ACKing each, until the blob reports its last row; the
     * descriptor is then parsed into theUsageMap and authentication starts. A failed parse or a
     * bad row 0 publishes 11, which ActiveState turns into a move to CommLostState.
     */
    private final class WaitForBlobState implements QState
    {
        public QState handle(QEvent event)
        {
            int signal = event.getSignal();

            if (theLogger.isInfoEnabled() && signal > 1)
            {
                theLogger.info(printSignal(toString(), signal));

            }
            else if (theLogger.isInfoEnabled() && (signal == 2 || signal == 3)) {
                theLogger.info(printSignal(toString(), signal));
            }

            switch (signal)
            {
                case 2:
                    theSimulatorAuthenticationRequiredHackFlag = true;

                    // report the comm state once the init attempt threshold is reached
                    if(theInitResets++ == MicroLinkSlaveHSM.kInit2LostAttemptThreshold)
                    {
                        theCommState = 2;
                        sendUpdate();
                    }
                    return null;

                case 3:
                    return null;


                case 5:
                    theNakCount = 0;
                    Row row = ((ReceiveRowEvent)event).getRow();

                    theBlob.setRow(row);

                    if (theLogger.isInfoEnabled())
                    {
                        theLogger.debug(MicroLinkTranslator.getPrintableRow(row.getRow()));
                    }

                    if (theBlob.isLastRow(row)) {
                        if (theLogger.isDebugEnabled())
                        {
                            theLogger.debug("Last row(" + row.getRowNumber() + ") received - now parse the blob.");
                        }

                        // A null return from parse is the only failure checked, and theUsageMap is
                        // replaced even when parsing fails.
                        theUsageMap = new DeviceDescriptorParser().parse(theBlob);
                        if (theUsageMap != null) {
                            if (theLogger.isDebugEnabled())
                            {
                                theLogger.debug("Blob has been parsed");
                            }

                            trans(theAuthenticationSendState);
                        }
                        else
                        {
                            if (theLogger.isDebugEnabled())
                            {
                                theLogger.debug("Blob parsing failed");
                            }
                            getQFJService().publish(new QEvent(11));
                        }
                    }
                    else
                    {
                        sendAckAndRequestReadRow();
                    }
                    return null;

                // A row 0 here restarts collection without a transition, overriding ActiveState's
                // signal-8 handling, and counts toward the init-reset report.
                case 8:
                    theNakCount = 0;
                    Row0 row0 = (Row0)((ReceiveRowEvent) event).getRow();
                    
                    System.out.print("Row: " + row0.getRowNumber());
                    if (theLogger.isDebugEnabled())
                    {
                        theLogger.debug("ROW 0 Received!! : " + MicroLinkTranslator.getPrintableRow(row0.getRow()));
                    }
                    if(initBlobAndValidateRow0(row0))
                    {
                        sendAckAndRequestReadRow();
                        if(theInitResets++ == MicroLinkSlaveHSM.kInit2LostAttemptThreshold)
                        {
                            theCommState = 2;
                            sendUpdate();
                        }
                    }
                    else
                    {
                        theLogger.error("Failed to validiate Row 0.");
                        getQFJService().publish(new QEvent(11));
                    }
                    return null;

                default:
                    return theInitState;
            }
        }
        public String toString() { return "WAIT_FOR_BLOB"; }

    }

    /**
     * On signal 2 the client is told comm state 2 and 11 is published; because this state handles
     * 11 itself, the event sends stop and a NAK instead of transitioning again, and each later 11
     * repeats that.
     */
    private final class CommLostState implements QState
    {
        public QState handle(QEvent event)
        {
            int signal = event.getSignal();
            if (theLogger.isInfoEnabled() && signal > 1)
            {
                theLogger.info(printSignal(toString(), signal));

            }
            else if (theLogger.isInfoEnabled() && (signal == 2 || signal == 3)) {
                theLogger.info(printSignal(toString(), signal));
            }

            switch (signal)
            {
                case 2:
                    theCommState = 2;
                    sendUpdate();
                    getQFJService().publish(new QEvent(11));
                    return null;

                case 3:
                    return null;

                case 11:
                    theNakCount = 0;
                    sendStop();
                    sendNakAndRequestReadRow();
                    return null;

                default:
                    return MicroLinkSlaveHSM.this.theInitState;
            }
        }

        public String toString() { return "COMM_LOST"; }

    }

    /**
     * Parent of WaitForBlob, CommLost and the authentication states; its signal 2 sets comm state
     * to 1 and the init-reset counter to -1.
     */
    private final class InitState implements QState
    {
        public QState handle(QEvent event)
        {
            int signal = event.getSignal();
            if (theLogger.isInfoEnabled() && signal > 1)
            {
                theLogger.info(printSignal(toString(), signal));

            }
            else if (theLogger.isInfoEnabled() && (signal == 2 || signal == 3)) {
                theLogger.info(printSignal(toString(), signal));
            }

            switch (signal)
            {
                case 2:
                    theCommState = 1;
                    theInitResets = -1;
                    return null;

                case 3:
                    return null;

                default:
                    return theActiveState;
            }
        }
        public String toString() { return "INIT"; }

    }

    /**
     * Handles link-level events shared by every working state: NAKs and rows no child handled, row
     * 0, incoming set messages, stop requests and the move to CommLostState on 11.
     */
    private final class ActiveState implements QState
    {
        public QState handle(QEvent event)
        {
            int signal = event.getSignal();
            if (theLogger.isInfoEnabled() && signal > 1)
            {
                theLogger.info(printSignal(toString(), signal));

            }
            else if (theLogger.isInfoEnabled() && (signal == 2 || signal == 3)) {
                theLogger.info(printSignal(toString(), signal));
            }

            switch (signal)
            {
                case 2:
                    // Sends stop, then a NAK with a read, the same sequence CommLostState uses on
                    // signal 11.
                    theNakCount = 0;
                    sendStop();
                    sendNakAndRequestReadRow();
                    return null;

                case 3:
                    // fail all pending set messages
                    while (!theSetMessageQueue.isEmpty())
                    {
                        MicroLinkSetMessage msg = theSetMessageQueue.dequeue();
                        // Code 2 marks messages dropped on this signal; SendDataState uses 0 for
                        // success and 1 or 3 for failure.
                        msg.setSuccessful(false, 2);
                    }
                    return null;

                case 4:
                    // Pre-increment: with a limit of 3, the first two signals are answered with a
                    // NAK and the third publishes 11.
                    if (++theNakCount < kNak2LostResetLimit) {
                        sendNakAndRequestReadRow();
                    } else {
                        getQFJService().publish(new QEvent(11));
                    }
                    return null;

                case 5:
                {
                    // A row reaching this level was not handled by a more specific state, so it is
                    // NAKed and theNakCount is left unchanged.
                    Row row = ((ReceiveRowEvent)event).getRow();
                    if (theLogger.isInfoEnabled())
                    {
                        theLogger.debug(MicroLinkTranslator.getPrintableRow(row.getRow()));
                    }
                    sendNakAndRequestReadRow();
                    return null;
                }

                case 6:
                    // Runs on the HSM thread; an exception from any of the three calls marks
                    // theStopResult failed.
                    try {
                        sendStop();
                        theMicroLinkTranslator.term();
                        MicroLinkSlaveHSM.this.stop();
                        theStopResult.setSuccessful(true);
                    } catch (Exception e) {
                        theStopResult.setSuccessful(false);
                    }

                    return null;

                case 8:
                    theNakCount = 0;
                    Row0 row0 = (Row0)((ReceiveRowEvent) event).getRow();

                    if (theLogger.isDebugEnabled())
                    {
                        theLogger.debug("ROW 0 Received!! : " + MicroLinkTranslator.getPrintableRow(row0.getRow()));
                    }

                    // A valid row 0 in any working state without its own signal-8 handling
                    // restarts the blob and moves to WaitForBlobState.
                    if(initBlobAndValidateRow0(row0))
                    {
                        sendAckAndRequestReadRow();
                        trans(theWaitForBlobState);
                    }
                    else
                    {
                        theLogger.error("Failed to validiate Row 0.");
                        getQFJService().publish(new QEvent(11));
                    }
                    return null;

                case 9:
                {
                    Row row = ((ReceiveRowEvent)event).getRow();
                    if (theLogger.isDebugEnabled())
                    {
                        theLogger.debug(MicroLinkTranslator.getPrintableRow(row.getRow()));
                    }
                    if (theNakCount++ < kNak2LostResetLimit) {
                        sendNakAndRequestReadRow();
                    } else {
                        getQFJService().publish(new QEvent(11));
                    }
                    return null;
                }

                case 10:
                    // Only enqueued here; MonitorState starts sending when the next row arrives.
                    MicroLinkSetMessage message = ((SendMessageEvent) event).getSetMessage();
                    theSetMessageQueue.enqueue(message);
                    return null;

                case 11:
                    trans(theCommLostState);
                    return null;

                default:
                    return TOP;
            }
        }

        public String toString() { return "ACTIVE"; }
    }

    /**
     * Acts only on the null event that starts the HSM: it subscribes to signals 4 to 15, creates
     * the translator and moves to ActiveState. Every other event is dropped, so if the translator
     * cannot be built the HSM never leaves this state.
     */
    private final class InitialState implements QState {
        public QState handle(QEvent event) {
            if (event != null) {
                return null; // ignore all signals
            }

            getQFJService().subscribe(MicroLinkSlaveHSM.this, 4);
            getQFJService().subscribe(MicroLinkSlaveHSM.this, 5);
            getQFJService().subscribe(MicroLinkSlaveHSM.this, 6);
            getQFJService().subscribe(MicroLinkSlaveHSM.this, 7);
            getQFJService().subscribe(MicroLinkSlaveHSM.this, 8);
            getQFJService().subscribe(MicroLinkSlaveHSM.this, 9);
            getQFJService().subscribe(MicroLinkSlaveHSM.this, 10);
            getQFJService().subscribe(MicroLinkSlaveHSM.this, 11);
            getQFJService().subscribe(MicroLinkSlaveHSM.this, 12);
            getQFJService().subscribe(MicroLinkSlaveHSM.this, 13);
            getQFJService().subscribe(MicroLinkSlaveHSM.this, 14);
            getQFJService().subscribe(MicroLinkSlaveHSM.this, 15);
            try {
                theMicroLinkTranslator = new MicroLinkTranslator(getQFJService(), theCommParameters,
                		thePermanentStorage, theComponentId, theResourceLoader);
                // Same values InitState sets, so comm state and the reset counter start from a
                // known point before ActiveState.
                theCommState = 1;
                theInitResets = -1;
                MicroLinkSlaveHSM.this.initTrans(theActiveState);
                // The constructor blocks in waitForActive until this notifyAll. If the translator
                // constructor throws, the catch below sets the flag so the constructor returns.
                synchronized (MicroLinkSlaveHSM.this) {
                    theInitedFlag = true;
                    MicroLinkSlaveHSM.this.notifyAll();
                }
            } catch (Exception e) {
                // never mind for now. maybe next time
                theLogger.error("Exception creating MicroLinkTranslator. State remains in InitialState. " + e.toString());
                synchronized (MicroLinkSlaveHSM.this) {
                    theInitedFlag = true;
                    MicroLinkSlaveHSM.this.notifyAll();
                }
            }

            return null;
        }

        public String toString() { return "INITIAL"; }

    }

    private void sendUpdate()
    {
        // Calls the client directly on the HSM thread, so event handling waits until
        // microlinkUpdate returns.
        IMicrolinkUpdate update = makeUpdate();
        theUpdateClient.microlinkUpdate(update);
    }

    private void sendUpdateAndStartUpdateTimer()
    {
        sendUpdate();
        // MonitorState answers this signal 7 by calling the method again, which repeats the update
        // every kUpdateInterval.
        theUpdateTimer.fireIn(MicroLinkSlaveHSM.this, 7, millisToTimerTicks(kUpdateInterval));
    }

    // ==================== helpers for updates ====================

    private IMicrolinkUpdate makeUpdate()
    {
        // A new Blob is built from theBlob for each update; the usage map is passed as the same
        // reference and is null before parsing.
        MicrolinkUpdate update = new MicrolinkUpdate();
        update.setValueSnapshot(new Blob(theBlob));
        update.setUsagesMap(theUsageMap);
        update.setCommState(theCommState);
        return update;
    }
    
    /**
     * theStopResult is created before signal 6 is published because ActiveState's handler writes
     * into it; the method returns whatever wasSuccessful reports, or false if that throws
     * CommunicationException.
     */
    public boolean stopAndCleanup() {
    	boolean result = false;
    	// Without a translator the HSM never left InitialState and no state answers event 6, so the
    	// thread is ended here instead of waiting for a stop result that never comes.
    	if (theMicroLinkTranslator == null) {
    		stop();
    		return true;
    	}
    	this.theStopResult = new SetResult();
    	try {
    		getQFJService().publish(new QEvent(6));
        	result = theStopResult.wasSuccessful();
		} catch (CommunicationException e) {
        	theLogger.error(e.toString());
		}
    	return result;
    }
}
