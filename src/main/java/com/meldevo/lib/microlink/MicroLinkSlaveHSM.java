/*
 * Drives the slave side of a row-based link to a device as a hierarchical state machine on the QF
 * active-object framework. Rows arrive as signals. ACTIVE answers the opening Row0 with an ACK.
 * WAIT_FOR_BLOB gathers the following rows into theBlob and parses them into theUsageMap. The
 * authentication states send and check a password row when the device reports its data locked, and
 * MONITOR then ACKs each row and pushes snapshots to theUpdateClient on a timer. Writes queued by
 * queueMessage wait in theSetMessageQueue and are sent row by row in SEND_DATA, with each echoed
 * row compared before the next is sent. theNak2LostTimer, the reset counters and a watchdog thread
 * decide when COMM_LOST reports the link as lost.
 */
package com.meldevo.lib.microlink;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.datamodel.DataModelException;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IEventGenerator;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.lib.microlink.interfaces.IMicroLinkSlaveClient;
import com.meldevo.lib.microlink.interfaces.IMicroLinkTranslator;
import com.meldevo.lib.microlink.interfaces.IMicrolinkUpdate;
import com.meldevo.pcns.util.CountdownTimer;
import com.meldevo.util.configservice.ConfigurationService;
import org.apache.commons.configuration2.ex.ConversionException;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.IntRangeSetValidator;
import com.melrerio.qf.QActive;
import com.melrerio.qf.QEvent;
import com.melrerio.qf.QFJService;
import com.melrerio.qf.QState;
import com.melrerio.qf.QTimer;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each nested state returns null when it has handled a signal and returns its parent otherwise.
 * ACTIVE sits under TOP; INIT, MONITOR and PENDING_SHUTDOWN sit under ACTIVE; COMM_LOST,
 * WAIT_FOR_BLOB and AUTHENTICATE sit under INIT; AUTHENTICATION_SEND and AUTHENTICATION_VERIFY sit
 * under AUTHENTICATE; SEND_DATA sits under MONITOR. Signal 2 is the entry signal (logged as
 * Q_ENTRY_SIG) and 3 its exit counterpart. Other numbers match the names in the log text, such as
 * 11 for COMM_RESET_SIG and 4 for RCV_TO_SIG.
 */
public class MicroLinkSlaveHSM extends QActive {

	private static final Logger theLogger = LogManager.getLogger(MicroLinkSlaveHSM.class);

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
	private QState thePendingShutdownState = new PendingShutdownState();

	/**
	 * Row0 versions accepted by isSupportedVersion; any other value makes initBlobAndValidateRow0
	 * fail, and the caller then publishes a comm reset.
	 */
	private static final int[] kSupportedMicrolinkVersions = { 10, 20 };

	private final int kSlaveHSMPriority = 1;
	private final int kMaxSlaveHSMQueueLength = 12;

	/**
	 * Tick length in milliseconds, used as the divisor in millisToTimerTicks, so it must not be
	 * zero.
	 */
	private int theTimerTickDuration = 0;

	/**
	 * Set by InitialState under this object's monitor and waited on by waitForActive, so the
	 * constructor cannot return before the state machine has initialised.
	 */
	private boolean theInitedFlag = false;

	private static final int kUpdateInterval = 1000;
	private SetResult theAddResult;
	private SetResult theStopResult;
	private IMicroLinkTranslator theMicroLinkTranslator = null;
	private QTimer theUpdateTimer;
	private SetMessageQueue theSetMessageQueue;
	/**
	 * Null until WAIT_FOR_BLOB parses the descriptor; getUsage dereferences it and is only called
	 * from the authentication states, which are entered after parsing has succeeded.
	 */
	private Map<String, Usage> theUsageMap = null;
	private IMicroLinkSlaveClient theUpdateClient;
	/**
	 * Collects the rows received in the descriptor, authentication, monitor and send states
	 * through setRow; isLastRow, the descriptor parser and the authenticator all read from it.
	 */
	private Blob theBlob;
	/**
	 * Link status sent with each update: 1 on start-up and on entering INIT or COMM_LOST, 2 when
	 * loss is reported, 3 on entering MONITOR.
	 */
	private int theCommState;
	/**
	 * Restarted whenever an accepted row or Row0 arrives. Once it has elapsed, timeouts and
	 * unexpected rows in ACTIVE become COMM_RESET_SIG instead of another NAK.
	 */
	private CountdownTimer theNak2LostTimer;
	/**
	 * Comms-lost timeout in seconds. It is static, so the ini value read by the constructor and
	 * the OEM value written by PCBESettingsListener apply to every instance.
	 */
	private static int kNak2LostTimeout = 10;
	private static int kInit2LostAttemptThreshold = 3;
	/**
	 * Starts at -1 and is post-incremented by WAIT_FOR_BLOB's entry and by each repeated Row0. The
	 * link is reported lost when the pre-increment value equals kInit2LostAttemptThreshold: old
	 * values -1, 0, 1 and 2 pass, and the fifth increment (old value 3) reports.
	 */
	private int theInitResets = 0;
	/**
	 * SEND_DATA resends a mismatched row while the pre-increment retry count is below this value.
	 * A row therefore goes out at most seven times: the first send plus six retries.
	 */
	private static final int kMaxRowUpdateAttempts = 6;
	/**
	 * Counts COMM_RESET_SIG arrivals in COMM_LOST since the last Row0. The first two are absorbed
	 * while theNak2LostTimer is still running.
	 */
	private int theNumOfCommResets = 0;
	/**
	 * Cleared on entering AUTHENTICATE. The send and verify states sit below it, so the count
	 * carries across their rounds until authentication succeeds or the link resets.
	 */
	private int theAuthFailCount = 0;

	/**
	 * Re-armed on each WAIT_FOR_BLOB entry. isDataLocked consumes it, so the first lock check
	 * after a descriptor load reports locked without reading the privilege bytes.
	 */
	private boolean theSimulatorAuthenticationRequiredHackFlag = true;

	private HsmWatchDog theHsmWatchDog;

	/**
	 * Last state seen by getSignal; it serves only to log state changes.
	 */
	QState thePreviousState;

	/*
	 * Make theMicroLinkTranslator accessable in the class by passing in
	 * argument via the contructor.
	 */
	public MicroLinkSlaveHSM(IMicroLinkTranslator theMicroLinkTranslator, QFJService qfjService, int aTimerTickDuration,
			IMicroLinkSlaveClient aUpdateClient) throws InterruptedException {
		super(qfjService);

		// Stays null when Retries is absent or cannot be parsed. Otherwise PCBESettingsListener
		// reports a value other than 3 as replaced.
		Integer userRetries = null;
		ConfigurationManager configManager = ConfigurationService.getInstance().getConfigurationManager();

		if (configManager.containsKey("LostComms", "Retries")) {
			try {
				userRetries = configManager.getInt("LostComms", "Retries");
			} catch (ConversionException e) {
				theLogger.error("Ini file contains invalid Retries value.");
			}

			// Retries is removed from the configuration whether or not it parsed.
			configManager.clearProperty("LostComms", "Retries");
		}

		boolean commsTimeoutSetByIni = false;

		try {
			if (configManager.containsKey("LostComms", "CommsTimeout")) {
				// Accepts 10 to 600 seconds. Nulls are allowed, and a null result is treated below
				// as an invalid value.
				IntRangeSetValidator iV = new IntRangeSetValidator();
				iV.add(10, 600);
				iV.setNullsAllowed(true);

				Integer userCommTimeout = configManager.getInt("LostComms", "CommsTimeout", iV);

				if (userCommTimeout != null) {
					kNak2LostTimeout = userCommTimeout;
					commsTimeoutSetByIni = true;

					theLogger.warn("Ini contains valid comms timeout value: {}", userCommTimeout);
				} else {
					theLogger.error(
							"CommsTimeout value in ini is invalid (must be value between {} and {}). Using PowerChute Agent default value.",
							10, 600);
				}
			}
		} catch (ConversionException e) {
			theLogger.error("Error retrieving CommsTimeout value from ini. Using PowerChute Agent default value.");
		}

		// Created before the listener thread starts, because the listener calls resetNak2LostTimer
		// and may replace this timer.
		theNak2LostTimer = new CountdownTimer(kNak2LostTimeout, TimeUnit.SECONDS);

		// Without an ini timeout, the OEM-dependent default is picked up on a separate thread, so
		// the constructor does not wait for the data model.
		if (!commsTimeoutSetByIni) {
			/*
			 * If comms timeout is not set in ini file, we need to query suitable
			 * data model to obtain value for configuration.
			 */
			// Start listener thread to handle
			new Thread(new PCBESettingsListener(userRetries)).start();
		}

		this.theMicroLinkTranslator = theMicroLinkTranslator;
		this.theTimerTickDuration = aTimerTickDuration;
		this.theUpdateClient = aUpdateClient;
		this.theBlob = new Blob();
		this.theCommState = 1;

		this.theHsmWatchDog = new HsmWatchDog();

		this.setInitialState(theInitialState);
		// Starting from the initial state means the first logged change is from INITIAL.
		thePreviousState = theInitialState;
		if (theLogger.isDebugEnabled()) {
			theLogger.debug("Initializing MicroLinkSlaveHSM.");
		}
		// The update timer is registered with the service before the machine starts, because
		// MONITOR arms it through fireIn.
		this.theUpdateTimer = new QTimer();
		qfjService.scheduleTimer(theUpdateTimer);
		this.theSetMessageQueue = new SetMessageQueue();
		// Starting the active object runs InitialState. The constructor then blocks in
		// waitForActive until that state has set theInitedFlag.
		start(kSlaveHSMPriority, kMaxSlaveHSMQueueLength, "MicroLinkSlaveHSM");

		waitForActive();
		// theAddResult is created only after initialisation and marked successful at once, so
		// waitForAdd returns true for any constructed instance.
		theAddResult = new SetResult();
		theAddResult.setSuccessful(true);

	}

	/**
	 * Blocks until the initial state has run.
	 * 
	 * @throws InterruptedException
	 */
	synchronized private void waitForActive() throws InterruptedException {
		// Loops on wait to cope with spurious wake-ups. It returns only once InitialState has set
		// the flag, which happens only if initTrans completes without throwing.
		while (!theInitedFlag) {
			this.wait();
		}
	}

	/**
	 * Returns a boolean if successfully added to framework
	 * 
	 * @return
	 * @throws CommunicationException
	 */
	public boolean waitForAdd() throws CommunicationException {
		return theAddResult.wasSuccessful();
	}

	/**
	 * Must be called separately after construction; until then no thread publishes the watchdog's
	 * signal 16.
	 */
	public void startHsmWatchDog() {
		this.theHsmWatchDog.start();
	}

	/**
	 * Called to process the Row0 message, which contains the array size and
	 * microlink version
	 * 
	 * @param row0
	 */
	private boolean initBlobAndValidateRow0(Row0 row0) {
		// theBlob is initialised from Row0 before validation, so it is reset even when the version
		// or descriptor check fails.
		boolean initSucceeded = true;
		theBlob.init(row0);

		if (!isSupportedVersion(row0.getMicroLinkVersion())) {
			theLogger.info("initBlobAndValidateRow0() - uL version not supported, returning false");
			initSucceeded = false;
		} else if (!row0.isDescriptorPresent()) {
			theLogger.info("initBlobAndValidateRow0() - no descriptor present, returning false");
			initSucceeded = false;
		}

		return initSucceeded;
	}

	/**
	 * Verify that we support the version identifier from the device.
	 * 
	 * @param versionNumberFromDevice
	 */
	private boolean isSupportedVersion(int versionNumberFromDevice) {
		boolean isSupportedVersion = false;
		// Linear scan of kSupportedMicrolinkVersions: a device version of 20 matches the second
		// entry, while 15 matches neither and returns false.
		for (int i = 0; i < kSupportedMicrolinkVersions.length; i++) {
			if (versionNumberFromDevice == kSupportedMicrolinkVersions[i]) {
				isSupportedVersion = true;
				break;
			}
		}
		if (theLogger.isDebugEnabled()) {
			theLogger.debug("Microlink version is supported: " + isSupportedVersion);
		}
		return isSupportedVersion;
	}

	/**
	 *
	 * @param mBMessage
	 */
	private void sendRowAndRequestReadRow(MultiByteMessage mBMessage) {
		// These helpers pair each reply with doReadRow, so another row read is requested after
		// every data row, ACK or NAK sent.
		theMicroLinkTranslator.sendRow(mBMessage);
		theMicroLinkTranslator.doReadRow();
		return;
	}

	private void sendAckAndRequestReadRow() {
		theMicroLinkTranslator.sendAck();
		theMicroLinkTranslator.doReadRow();
		return;
	}

	private void sendNakAndRequestReadRow() {
		theMicroLinkTranslator.sendNak();
		theMicroLinkTranslator.doReadRow();
		return;
	}

	/**
	 * Unlike the helpers above, this requests no read; callers that must keep reading follow it
	 * with sendNakAndRequestReadRow.
	 */
	private void sendStop() {
		theMicroLinkTranslator.sendStop();
		return;
	}

	/**
	 * Integer division truncates: with a 300 ms tick, the 1000 ms update interval gives 3 ticks,
	 * that is 900 ms.
	 */
	private int millisToTimerTicks(int millis) {
		return millis / theTimerTickDuration;
	}

	/**
	 * Builds "STATE: SIGNAL" or "STATE: SIGNAL - msg", and only when the given level is enabled.
	 */
	private void log_debug(Level logLevel, QState state, int sig, String msg) {

		if (theLogger.isEnabled(logLevel)) {
			if (msg == null) {
				theLogger.log(logLevel, String.format("%s: %s", state, MicroLinkHSMSignals.decodeSignal(sig)));
			} else {
				theLogger.log(logLevel, String.format("%s: %s - %s", state, MicroLinkHSMSignals.decodeSignal(sig),
						msg));
			}
		}
	}

	/**
	 * Every state handler calls this first, so it also serves as the hook for logging state
	 * changes and feeding the watchdog.
	 */
	private int getSignal(QEvent event, QState currState) {
		// A null event yields -1, which falls to each handler's default branch.
		int sig = -1;
		if (event != null) {
			sig = event.getSignal();
		}
		if (theLogger.isTraceEnabled() && (sig > 1)) {
			theLogger.trace(String.format("getSignal() - calling state: %s, current state: %s,  signal: %s",
					this.getHsmState(), currState, MicroLinkHSMSignals.decodeSignal(sig)));
		}

		QState newState = getHsmState();

		// Compares against the framework's current state, so each change is logged once, on the
		// first signal handled after it.
		if (!thePreviousState.equals(newState)) {
			theLogger.warn(String.format("State Change %s -> %s", thePreviousState, newState));
			thePreviousState = newState;
		}

		// Every signal from 4 upwards except the update timer keeps the watchdog alive
		if (sig >= 4 && (sig != 7)) {
			// Leaving out signal 7 stops the periodic update timer from keeping the watchdog alive
			// while the device is silent.
			this.theHsmWatchDog.reset();
		}

		return sig;
	}

	private QState getHsmState() {
		return this.getQActiveState();
	}

	/**
	 * 
	 * @param uLSetMessage
	 */
	public void queueMessage(MicroLinkSetMessage uLSetMessage) {
		if (theLogger.isDebugEnabled()) {
			theLogger.debug("putting new message on work queue");
		}
		// The message is published rather than enqueued directly, so the queue is touched only
		// inside state handlers via ACTIVE's signal 10 case. PENDING_SHUTDOWN consumes signal 10
		// without queuing the message.
		getQFJService().publish(new SendMessageEvent(10, uLSetMessage));
	}

	/**
	 * 
	 * @return
	 */
	@SuppressWarnings("unused")
	protected boolean isMonitoring() {
		return this.isIn(theMonitorState);
	}

	private Usage getUsage(String key) {
		// A missing key logs an error and returns null. Callers dereference the result inside try
		// blocks that catch the resulting exception.
		Usage usage = theUsageMap.get(key);
		if (usage == null) {
			theLogger.error(String.format("getUsage(%s) returned null. Check for missing MicrolinkUsages in the UpsLink Series files", key));
		} else {
			theLogger.debug(String.format("getUsage(%s) returned %s", key, usage));
		}

		return usage;
	}

	public boolean stopAndCleanup() {
		boolean aSuccessful = false;
		// theStopResult must exist before signal 6 is published, because ACTIVE's handler
		// completes it with setSuccessful.
		theStopResult = new SetResult();

		try {
			int exitSig = 6;
			theLogger.trace("About to publish EXIT_HSM_SIG");
			getQFJService().publish(new QEvent(exitSig));
			// A CommunicationException while reading the result is logged and reported as false.
			aSuccessful = theStopResult.wasSuccessful();
		} catch (CommunicationException e) {
			theLogger.error(e.toString());
		}

		return aSuccessful;
	}

	public void sendShutdownStartedSignal() {
		// Signal 17 moves ACTIVE or any substate to PENDING_SHUTDOWN, where everything but signal
		// 6 and framework signals at or below 1 is ignored.
		getQFJService().publish(new QEvent(17));

	}

	private IMicrolinkUpdate makeUpdate() {
		// Each update carries a new Blob built from theBlob, together with the current usage map
		// and comm state.
		MicrolinkUpdate update = new MicrolinkUpdate();
		update.setValueSnapshot(new Blob(this.theBlob));
		update.setUsagesMap(this.theUsageMap);
		update.setCommState(this.theCommState);
		return update;
	}

	/**
	 * Send the microlink update
	 */
	private void sendUpdate() {

		IMicrolinkUpdate update = makeUpdate();
		this.theUpdateClient.microlinkUpdate(update);
		return;
	}

	/**
	 * Send the microlink update, and start update timer.
	 */
	private void sendUpdateAndStartUpdateTimer() {
		theLogger.trace("sendUpdateAndStartUpdateTimer()");
		sendUpdate();
		// fireIn is called after every update, and MONITOR calls this again on each signal 7; this
		// repetition produces the periodic cycle until the timer is disarmed.
		theUpdateTimer.fireIn(this, 7, this.millisToTimerTicks(kUpdateInterval));
	}

	/**
	 * Restart the comms-lost countdown.
	 */
	private void resetNak2LostTimer() {
		theLogger.trace("resetNak2LostTimer()");
		theNak2LostTimer.reset();
	}

	private final class InitialState implements QState {

		InitialState() {
		}

		@Override
		public QState handle(QEvent e) {

			// Only the framework's initial call, which has a null event, is acted on; any real
			// event is ignored.
			if (e != null)
				return null;

			theHsmWatchDog.reset();
			theLogger.trace("InitialState, event= " + e);

			// Subscribes to signals 4 through 17, which covers every signal published in this
			// class, including those from the watchdog thread and queueMessage.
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
			getQFJService().subscribe(MicroLinkSlaveHSM.this, 16);
			getQFJService().subscribe(MicroLinkSlaveHSM.this, 17);

			try {

				theCommState = 1;
				// Set to -1 so that the first increment on entering WAIT_FOR_BLOB brings the count
				// to 0.
				theInitResets = -1;
				// ACTIVE's entry then restarts the comms-lost timer, sends STOP and a NAK, and
				// starts reading rows.
				initTrans(theActiveState);
				// The flag is set and notified under the same monitor that waitForActive waits on,
				// which releases the blocked constructor.
				synchronized (MicroLinkSlaveHSM.this) {
					theInitedFlag = true;
					MicroLinkSlaveHSM.this.notifyAll();
				}

			} catch (Exception e1) {
				theLogger.error("Exception creating MicroLinkTranslator. State remains in InitialState. " + e1.toString());
			}
			return null;
		}

		@Override
		public String toString() {
			return "INITIAL";
		}
	}

	private final class ActiveState implements QState {

		ActiveState() {
		}

		@Override
		public QState handle(QEvent e) {
			// Null means handled. TOP in the default branch hands unhandled signals to the
			// framework.
			QState nextState = null;
			int sig = getSignal(e, this);

			switch (sig) {
			// Entry starts the link from scratch: a fresh comms-lost countdown, a STOP, then a NAK
			// with a read request.
			case 2: {
				log_debug(Level.DEBUG, this, sig, null);
				resetNak2LostTimer();
				sendStop();
				sendNakAndRequestReadRow();
			}
				break;

			// On exit every queued write is failed with code 2, so none stays pending.
			case 3: {
				SetMessageQueue uLSetMsgQ = theSetMessageQueue;
				while (!uLSetMsgQ.isEmpty()) {
					MicroLinkSetMessage uLSetMsg = uLSetMsgQ.dequeue();
					if (uLSetMsg != null) {
						uLSetMsg.setSuccessful(false, 2);
					}
					log_debug(Level.WARN, this, sig, String.format("Set msg Q size: %d", theSetMessageQueue.size()));
				}

			}
				break;

			// A receive timeout is answered with another NAK until theNak2LostTimer elapses, and
			// is then escalated to COMM_RESET_SIG.
			case 4: {
				if (!theNak2LostTimer.hasElapsed()) {
					log_debug(Level.INFO, this, sig, "send NAK and Read Row");
					sendNakAndRequestReadRow();
				} else {
					log_debug(Level.INFO, this, sig, "publish COMM_RESET_SIG - comms timeout timer has elapsed");
					getQFJService().publish(new QEvent(11));
				}
			}
				break;

			// Signal 16 comes from the watchdog after more than a second without a resetting
			// signal, and forces a comm reset.
			case 16: {
				log_debug(Level.INFO, this, sig, "publish COMM_RESET_SIG");
				getQFJService().publish(new QEvent(11));
			}
				break;

			// A data row arriving outside the descriptor, authentication or monitor states is
			// refused with a NAK.
			case 5: {
				Row row = ((ReceiveRowEvent) e).getRow();
				if (theLogger.isTraceEnabled()) {
					log_debug(Level.TRACE, this, sig, MicroLinkTranslator.getPrintableRow(row.getRow()));
				}

				log_debug(Level.DEBUG, this, sig, "send NAK and Read Row");
				log_debug(Level.INFO, this, sig, "Not expecting UPS data");

				sendNakAndRequestReadRow();
			}
				break;

			case 11: {
				log_debug(Level.DEBUG, this, sig, "trans to COMMS_LOST State");
				trans(theCommLostState);
			}
				break;

			case 17: {
				log_debug(Level.INFO, this, sig, "trans to PENDING_SHUTDOWN state");
				trans(thePendingShutdownState);
			}
				break;

			// Stop sequence for stopAndCleanup: the watchdog, a STOP to the device, translator
			// teardown, then the active object itself. Any exception marks theStopResult
			// unsuccessful.
			case 6: {
				try {

					theHsmWatchDog.stopWatchdog();
					sendStop();
					theMicroLinkTranslator.term();
					stop();
					theStopResult.setSuccessful(true);
				} catch (Exception e1) {
					theStopResult.setSuccessful(false);
				}
			}
				break;

			// Row0 restarts the handshake from any substate that does not handle signal 8. The
			// comms-lost timer and the comm-reset count are reset first.
			case 8: {
				resetNak2LostTimer();
				theNumOfCommResets = 0;
				Row0 row0 = (Row0) ((ReceiveRowEvent) e).getRow();
				theLogger.info("ACTIVE:UPS init received");
				if (theLogger.isDebugEnabled()) {
					log_debug(Level.DEBUG, this, sig, MicroLinkTranslator.getPrintableRow(row0.getRow()));
				}

				// For example, a Row0 with version 20 and a descriptor present is ACKed and leads
				// to WAIT_FOR_BLOB; version 15 is refused and becomes a comm reset.
				if (initBlobAndValidateRow0(row0)) {
					log_debug(Level.DEBUG, this, sig, "send ACK and Read Row");
					sendAckAndRequestReadRow();
					trans(theWaitForBlobState);
				} else {
					theLogger.error("Failed to validiate Row 0.");
					getQFJService().publish(new QEvent(11));
				}
			}
				break;

			// Writes are only queued here; MONITOR starts sending them when its next row arrives.
			case 10: {
				MicroLinkSetMessage uLSetMsg = ((SendMessageEvent) e).getSetMessage();
				theSetMessageQueue.enqueue(uLSetMsg);

				log_debug(Level.WARN, this, sig, String.format("Set msg Q size: %d", theSetMessageQueue.size()));
			}
				break;

			// A signal 9 row is NAKed, like a timeout, until theNak2LostTimer elapses.
			case 9: {
				Row row = ((ReceiveRowEvent) e).getRow();
				if (theLogger.isTraceEnabled()) {
					log_debug(Level.TRACE, this, sig, MicroLinkTranslator.getPrintableRow(row.getRow()));
				}
				if (!theNak2LostTimer.hasElapsed()) {
					log_debug(Level.INFO, this, sig, "send NAK and Read Row");
					sendNakAndRequestReadRow();
				} else {
					log_debug(Level.INFO, this, sig, "publish COMM_RESET_SIG - comms timeout timer has elapsed");
					getQFJService().publish(new QEvent(11));
				}
			}

				break;

			default: {
				nextState = TOP;
			}

				break;
			}

			return nextState;
		}

		@Override
		public String toString() {
			return "ACTIVE";
		}
	}

	private final class InitState implements QState {

		InitState() {
		}

		@Override
		public QState handle(QEvent e) {
			QState nextState = null;
			int sig = getSignal(e, this);

			switch (sig) {
			// Entry clears the comm state and the Row0 retry counter each time the handshake
			// branch is entered.
			case 2: {
				theCommState = 1;
				theInitResets = -1;
			}
				break;

			case 3: {
			}
				break;

			case 16: {
				log_debug(Level.INFO, this, sig, "publish COMM_RESET_SIG");
				getQFJService().publish(new QEvent(11));
			}
				break;

			default: {
				nextState = theActiveState;
			}
				break;
			}
			return nextState;
		}

		@Override
		public String toString() {
			return "INIT";
		}
	}

	private final class CommLostState implements QState {

		CommLostState() {
		}

		@Override
		public QState handle(QEvent e) {
			QState nextState = null;
			int sig = getSignal(e, this);

			switch (sig) {
			// Entry marks the status as 1 and publishes COMM_RESET_SIG at once; this state's own
			// signal 11 case handles it.
			case 2: {
				log_debug(Level.DEBUG, this, sig, null);
				theCommState = 1;
				getQFJService().publish(new QEvent(11));
			}
				break;

			case 3: {
			}
				break;

			case 11: {
				log_debug(Level.INFO, this, sig, null);
				// The count is post-incremented. While the timer is still running, counts 0 and 1
				// are absorbed and the third reset (old value 2) reports; once the timer has
				// elapsed, every reset reports.
				if (theNumOfCommResets++ < 2 && !theNak2LostTimer.hasElapsed()) {
					theLogger.info("NOT sending comms Lost signal, count = " + theNumOfCommResets);
				} else {
					theCommState = 2;
					sendUpdate();
				}
				// Whether or not loss was reported, the link is restarted with STOP, a NAK and a
				// new read request.
				sendStop();
				sendNakAndRequestReadRow();
			}
				break;

			default: {
				nextState = theInitState;
			}
				break;
			}

			return nextState;
		}

		@Override
		public String toString() {
			return "COMM_LOST";
		}
	}

	private final class WaitForBlobState implements QState {

		WaitForBlobState() {
		}

		@Override
		public QState handle(QEvent e) {
			QState nextState = null;
			int sig = getSignal(e, this);

			switch (sig) {
			case 3: {
			}
				break;

			case 2: {
				// Re-arms the simulator lock check for the next authentication.
				theSimulatorAuthenticationRequiredHackFlag = true;
				// Entry and repeated Row0 share this counter. Starting from -1, old values -1, 0,
				// 1 and 2 have no effect, and the increment that sees 3 sets status 2 and sends an
				// update.
				if (theInitResets++ == kInit2LostAttemptThreshold) {
					log_debug(Level.INFO, this, sig, "Init Reset count exceeded");
					theCommState = 2;
					sendUpdate();
				}
			}
				break;

			// Here a receive timeout resets the link at once, instead of NAKing until
			// theNak2LostTimer elapses.
			case 4: {
				log_debug(Level.INFO, this, sig, "publish COMM_RESET_SIG");
				getQFJService().publish(new QEvent(11));
			}
				break;

			// A repeated Row0 is re-ACKed without leaving the state but counts toward
			// kInit2LostAttemptThreshold.
			case 8: {
				resetNak2LostTimer();
				theNumOfCommResets = 0;
				Row0 row0 = (Row0) ((ReceiveRowEvent) e).getRow();
				theLogger.info("WAIT_FOR_BLOB:UPS init received");
				if (theLogger.isDebugEnabled()) {
					log_debug(Level.DEBUG, this, sig, MicroLinkTranslator.getPrintableRow(row0.getRow()));
				}

				if (initBlobAndValidateRow0(row0)) {
					log_debug(Level.DEBUG, this, sig, "send ACK and Read Row");
					sendAckAndRequestReadRow();
					if (theInitResets++ == kInit2LostAttemptThreshold) {
						log_debug(Level.INFO, this, sig, "Init Reset count exceeded");
						theCommState = 2;
						sendUpdate();
					}
				} else {
					theLogger.error("Failed to validiate Row 0.");
					getQFJService().publish(new QEvent(11));
				}
			}
				break;

			case 9: {
				Row row = ((ReceiveRowEvent) e).getRow();
				if (theLogger.isTraceEnabled()) {
					log_debug(Level.TRACE, this, sig, MicroLinkTranslator.getPrintableRow(row.getRow()));
				}
				log_debug(Level.INFO, this, sig, "publish COMM_RESET_SIG");
				getQFJService().publish(new QEvent(11));
			}
				break;

			// Each descriptor row is stored and ACKed. The last row triggers parsing, and a null
			// map is treated as a rejected descriptor.
			case 5: {
				resetNak2LostTimer();
				Row row = ((ReceiveRowEvent) e).getRow();
				theBlob.setRow(row);
				if (theLogger.isDebugEnabled()) {
					log_debug(Level.DEBUG, this, sig, MicroLinkTranslator.getPrintableRow(row.getRow()));
				}
				if (theBlob.isLastRow(row)) {
					log_debug(Level.INFO, this, sig, "Last row(" + row.getRowNumber() + ") received - now parse the blob.");
					DeviceDescriptorParser deviceDescriptorParser = new DeviceDescriptorParser();
					theUsageMap = deviceDescriptorParser.parse(theBlob);

					if (theUsageMap != null) {
						log_debug(Level.INFO, this, sig, "Blob has been parsed");
						trans(theAuthenticationSendState);
					} else {
						log_debug(Level.INFO, this, sig, "Blob parsing failed, publish COMM_RESET_SIG");
						getQFJService().publish(new QEvent(11));
					}
				} else {
					if (theLogger.isDebugEnabled()) {
						log_debug(Level.DEBUG, this, sig, String.format("ROW(%d) -> send ACK and Read Row", row.getRowNumber()));
					}
					sendAckAndRequestReadRow();
				}
			}
				break;

			default: {
				nextState = theInitState;
			}
				break;
			}

			return nextState;
		}

		@Override
		public String toString() {
			return "WAIT_FOR_BLOB";
		}
	}

	private final class AuthenticateState implements QState {

		AuthenticateState() {
		}

		@Override
		public QState handle(QEvent e) {
			QState nextState = null;
			int sig = getSignal(e, this);

			switch (sig) {
			case 2: {
				theAuthFailCount = 0;
			}
				break;

			// Signal 13 is published by AUTHENTICATION_SEND's entry when data is unlocked;
			// handling it here moves to MONITOR.
			case 13: {
				log_debug(Level.DEBUG, this, sig, "Authentication succeeded, enter monitoring state");
				trans(theMonitorState);
			}
				break;

			case 3: {
			}
				break;

			default: {
				nextState = theInitState;
			}
				break;
			}

			return nextState;
		}

		@Override
		public String toString() {
			return "AUTHENTICATE";
		}
	}

	private final class AuthenticationSendState implements QState {
		/**
		 * Created anew by each calculateAndSendSVR call; verifyMVR in the row handler uses the
		 * latest one.
		 */
		private MicroLinkAuthenticator theAuthenticator = null;
		/**
		 * Attempts continue while the pre-increment fail count is at most this value, so the
		 * attempt that sees a count of 4 gives up.
		 */
		private static final int kMaxAuthenticationAttempts = 3;

		AuthenticationSendState() {
		}

		@Override
		public QState handle(QEvent e) {
			QState nextState = null;
			int sig = getSignal(e, this);

			switch (sig) {
			// Entry chooses the path: signal 12 starts the password exchange, while 13 goes
			// straight to MONITOR through AUTHENTICATE.
			case 2: {
				if (isDataLocked()) {
					// Data is locked, so we have to authenticate first
					getQFJService().publish(new QEvent(12));
				} else {
					getQFJService().publish(new QEvent(13));
				}
			}
				break;

			case 3: {
			}
				break;

			case 12: {
				// Short-circuit order matters: once the count is exceeded no password row is sent.
				// A false result from calculateAndSendSVR also resets the link.
				if ((theAuthFailCount++ > kMaxAuthenticationAttempts) || (!calculateAndSendSVR())) {
					if (theLogger.isDebugEnabled()) {
						log_debug(Level.DEBUG, this, sig, "Authentication failed, count = " + theAuthFailCount);
					}
					getQFJService().publish(new QEvent(11));
				}
			}
				break;

			case 5: {
				resetNak2LostTimer();
				Row row = ((ReceiveRowEvent) e).getRow();
				theBlob.setRow(row);
				if (theLogger.isDebugEnabled()) {
					log_debug(Level.DEBUG, this, sig, MicroLinkTranslator.getPrintableRow(row.getRow()));
				}
				// Rows other than the password row are simply ACKed while waiting for it.
				if (isPasswordRow(row)) {

					// A verified reply moves to AUTHENTICATION_VERIFY, which reads the remaining
					// rows and returns here so the lock is checked again.
					if (theAuthenticator.verifyMVR(theBlob)) {
						log_debug(Level.DEBUG, this, sig, "1) send ACK and Read Row");
						sendAckAndRequestReadRow();
						trans(theAuthenticationVerifyState);
					} else {
						if ((theAuthFailCount++ > kMaxAuthenticationAttempts) || (!calculateAndSendSVR())) {
							if (theLogger.isDebugEnabled()) {
								log_debug(Level.DEBUG, this, sig, "Authentication failed, count = " + theAuthFailCount);
							}
							getQFJService().publish(new QEvent(11));
						}
					}

				} else {
					log_debug(Level.DEBUG, this, sig, "2) send ACK and Read Row");
					sendAckAndRequestReadRow();
				}
			}
				break;

			default: {
				nextState = theAuthenticateState;
			}
				break;

			}

			return nextState;
		}

		@Override
		public String toString() {
			return "AUTHENTICATION_SEND";
		}

		private boolean isDataLocked() {
			// Starts true, so any exception below, such as a missing usage or a privilege value
			// shorter than two characters, leaves the data treated as locked.
			boolean isLocked = true;

			// We have a hack here because the simulator
			// gets in a state where it is sending row 5 with
			// a byte size of one and ASU byte not set
			// correctly.
			// On the second attempt the simulator seems to
			// send everything correctly. Only happens
			// occasionally fails even on first attempt.

			if (theSimulatorAuthenticationRequiredHackFlag) {
				theSimulatorAuthenticationRequiredHackFlag = false;
				return isLocked;
			}

			try {
				int asuPrivilegeByteMask = 1;
				final String asuPrivilegeLevelUsageKey = "2:4.8.9";
				Usage asuAttributeUsage = getUsage(asuPrivilegeLevelUsageKey);

				assert asuAttributeUsage != null;

				char[] asuPrivilege = theBlob.copyDeviceDescriptorCharArray(asuAttributeUsage.getOffset(), asuAttributeUsage.getSize());

				assert asuPrivilege != null;

				if (theLogger.isDebugEnabled()) {
					theLogger.debug(String.format("ASU details:\n%s", asuAttributeUsage.printUsageDetails()));
					theLogger.debug(String.format("AS: %s", MicroLinkTranslator.getPrintableRow(asuPrivilege)));
				}

				// If our set bit is zero, then we need to
				// authenticate
				isLocked = !((asuPrivilege[1] & asuPrivilegeByteMask) != 0);

				if (theLogger.isDebugEnabled()) {
					theLogger.debug("Data is locked = " + isLocked);
				}
			} catch (Exception ex1) {
				theLogger.error(ex1.toString());
			}

			return isLocked;
		}

		private boolean isPasswordRow(Row row) {
			// Stays -1 when the usage lookup fails, in which case the row number is compared
			// against -1.
			int row_validate = -1;
			boolean isPasswordRow = false;
			try {
				final String descriptorUsageKey = "2:4.8.6";
				Usage ipUsage = getUsage(descriptorUsageKey);
				assert ipUsage != null;
				row_validate = ipUsage.getRowNumber();
				if (theLogger.isDebugEnabled()) {
					theLogger.debug(String.format("IPR Row# = %d, detail:\n%s", row_validate, ipUsage.printUsageDetails()));
				}
			} catch (Exception e) {
				theLogger.error(e);
			}

			// Get the row and verify if it we have the password row
			isPasswordRow = (row.getRowNumber() == row_validate);
			if (theLogger.isDebugEnabled()) {
				theLogger.debug(String.format("IPW: %b", isPasswordRow));
			}

			return isPasswordRow;
		}

		/**
		 * Returns true only when the password row was built and handed to the translator. Any
		 * exception, including one from a missing usage, yields false.
		 */
		private boolean calculateAndSendSVR() {
			boolean isPasswordRowFound = false;
			try {
				final String asuDefaultPasswordUsageKey = "2:4.8.6";
				final String asuPasswordUsageKey = "2:4.8.5";
				final String asuPasswordSeedUsageKey = "2:4.9.40";

				Usage defaultPasswordUsage = getUsage(asuDefaultPasswordUsageKey);
				assert defaultPasswordUsage != null;

				Usage asuPasswordUsage = getUsage(asuPasswordUsageKey);
				assert asuPasswordUsage != null;

				Usage asuPasswordSeedUsage = getUsage(asuPasswordSeedUsageKey);
				assert asuPasswordSeedUsage != null;

				// The usage key used here as the default password usage is the same one
				// isPasswordRow uses to locate the password row.
				theAuthenticator = new MicroLinkAuthenticator(defaultPasswordUsage, asuPasswordUsage, asuPasswordSeedUsage, theBlob);

				MultiByteMessage passwordRow = theAuthenticator.getMessage();

				assert passwordRow != null;

				if (theLogger.isDebugEnabled()) {
					theLogger.debug("sending: " + MicroLinkTranslator.getPrintableRow(passwordRow.getMessage()));
				}

				sendRowAndRequestReadRow(passwordRow);
				isPasswordRowFound = true;
			} catch (Exception e1) {
				theLogger.error(e1);
			}
			return isPasswordRowFound;
		}
	}

	private final class AuthenticationVerifyState implements QState {
		AuthenticationVerifyState() {
		}

		@Override
		public QState handle(QEvent e) {
			QState nextState = null;
			int sig = getSignal(e, this);

			switch (sig) {
			case 2: {
			}
				break;

			case 5: {
				resetNak2LostTimer();
				Row row = ((ReceiveRowEvent) e).getRow();
				theBlob.setRow(row);
				if (theLogger.isDebugEnabled()) {
					log_debug(Level.DEBUG, this, sig, MicroLinkTranslator.getPrintableRow(row.getRow()));
				}

				// Rows are read up to the last one. AUTHENTICATION_SEND is then re-entered, which
				// re-runs the lock check against the updated blob.
				if (theBlob.isLastRow(row)) {
					log_debug(Level.TRACE, this, sig, "trans to AUTH_SEND state");
					trans(theAuthenticationSendState);
				} else {
					log_debug(Level.TRACE, this, sig, "send ACK and Read Row");
					sendAckAndRequestReadRow();
				}
			}
				break;

			case 3: {
			}
				break;

			default: {
				nextState = theAuthenticateState;
			}
				break;
			}

			return nextState;
		}

		@Override
		public String toString() {
			return "AUTHENTICATION_VERIFY";
		}

	}

	private final class MonitorState implements QState {

		MonitorState() {
		}

		// this is even handler for processing between blocks.
		// When dealing messages to send, there is another state,
		// SendDataState.
		@Override
		public QState handle(QEvent e) {
			QState nextState = null;
			int sig = getSignal(e, this);

			switch (sig) {
			case 2: {
				log_debug(Level.TRACE, this, sig, "Q_ENTRY_SIG");
				// Entry sets status 3, pushes an update and arms the update timer, then
				// acknowledges and resumes reading rows.
				theCommState = 3;
				sendUpdateAndStartUpdateTimer();
				// doReadRow initates processing of Row input.
				sendAckAndRequestReadRow();
			}
				break;

			case 3: {
				// Disarming on exit stops the periodic updates once the machine leaves MONITOR.
				theUpdateTimer.disarm();
			}
				break;

			case 5: {
				resetNak2LostTimer();
				Row row = ((ReceiveRowEvent) e).getRow();
				theBlob.setRow(row);
				if (theLogger.isTraceEnabled()) {
					log_debug(Level.TRACE, this, sig, MicroLinkTranslator.getPrintableRow(row.getRow()));
				}

				// Queued writes start only in response to a row, so a write waits for the device's
				// next row.
				if (theSetMessageQueue.isEmpty()) {
					log_debug(Level.TRACE, this, sig, "send ACK and Read Row");
					sendAckAndRequestReadRow();
				} else {
					log_debug(Level.TRACE, this, sig, "publish MESSAGE_TO_SEND_SIG");
					getQFJService().publish(new QEvent(14));
				}
			}
				break;

			case 7: {
				log_debug(Level.TRACE, this, sig, "handled by UPDATE_SIG");
				sendUpdateAndStartUpdateTimer();
			}
				break;

			case 14: {
				log_debug(Level.TRACE, this, sig, "trans to SEND_DATA state");
				trans(theSendDataState);
			}
				break;
			// In MONITOR a watchdog timeout becomes a receive timeout, so ACTIVE NAKs until
			// theNak2LostTimer elapses rather than resetting at once.
			case 16: {
				log_debug(Level.INFO, this, sig, "publish RCV_TO_SIG");
				getQFJService().publish(new QEvent(4));
			}
				break;

			default: {
				nextState = theActiveState;
			}
				break;
			}

			return nextState;
		}

		@Override
		public String toString() {
			return "MONITOR";
		}
	}

	private final class SendDataState implements QState {

		/**
		 * The message being written and its row sent most recently; each echoed row is compared
		 * against theMultiByteMessage.
		 */
		private MicroLinkSetMessage theMicroLinkSetMessage = null;
		private MultiByteMessage theMultiByteMessage = null;

		/**
		 * Consecutive mismatches for the current row, cleared on entry and on each match.
		 */
		private int theRetriesCount = 0;

		SendDataState() {
		}

		// Goals:
		// get next message in message set
		// send current message
		// Error handling:
		// After n number of retries fail, mark the message as failed
		// and go back to monitoring.
		@Override
		public QState handle(QEvent e) {
			QState nextState = null;
			int sig = getSignal(e, this);

			switch (sig) {
			case 2: {
				// Updates pause while writing; exit sends one update and re-arms the timer.
				theUpdateTimer.disarm();
				log_debug(Level.WARN, this, sig, String.format("Set msg Q size: %d", theSetMessageQueue.size()));
				theRetriesCount = 0;
				// Only one queued message is taken per visit; the rest are picked up on later rows
				// in MONITOR.
				theMicroLinkSetMessage = theSetMessageQueue.dequeue();
				if (theMicroLinkSetMessage != null) {
					if (theMicroLinkSetMessage.hasNextMessage()) {
						theMultiByteMessage = theMicroLinkSetMessage.getNextMessage();
						if (theLogger.isDebugEnabled()) {
							log_debug(Level.DEBUG, this, sig, String.format("Send Row (%s) and Read", MicroLinkTranslator.getPrintableRow(theMultiByteMessage.getMessage())));
						}
						sendRowAndRequestReadRow(theMultiByteMessage);
					} else {
						log_debug(Level.DEBUG, this, sig, "No Next Message in uLSetMsg, publish MESSAGE_SENT_SIG and send ACK and Read Row");
						// A message with no rows succeeds at once, and MESSAGE_SENT_SIG returns
						// the machine to MONITOR.
						theMicroLinkSetMessage.setSuccessful(true, 0);
						getQFJService().publish(new QEvent(15));
						sendAckAndRequestReadRow();
					}
				} else {
					log_debug(Level.DEBUG, this, sig, "No uLSetMsg in Q, publish MESSAGE_SENT_SIG and send ACK and Read Row");
					getQFJService().publish(new QEvent(15));
					sendAckAndRequestReadRow();
				}
			}
				break;

			case 3: {
				// A message left unfinished when the state is exited, for example by a comm reset,
				// is failed with code 1.
				if ((theMicroLinkSetMessage != null) && !(theMicroLinkSetMessage.isDone())) {
					theMicroLinkSetMessage.setSuccessful(false, 1);
				}
				sendUpdateAndStartUpdateTimer();
			}
				break;

			case 5: {
				resetNak2LostTimer();
				Row row = ((ReceiveRowEvent) e).getRow();
				theBlob.setRow(row);
				if (theLogger.isDebugEnabled()) {
					log_debug(Level.DEBUG, this, sig, MicroLinkTranslator.getPrintableRow(row.getRow()));
				}
				// A match between the echoed row and the row sent advances to the next row of the
				// message.
				if (theMultiByteMessage.compare(row)) {
					theRetriesCount = 0;
					log_debug(Level.DEBUG, this, sig, "Sent row and received row match.");
					if (theMicroLinkSetMessage.hasNextMessage()) {
						theMultiByteMessage = theMicroLinkSetMessage.getNextMessage();
						if (theLogger.isDebugEnabled()) {
							log_debug(Level.DEBUG, this, sig, String.format("Send Row (%s) and Read", MicroLinkTranslator.getPrintableRow(theMultiByteMessage.getMessage())));
						}
						sendRowAndRequestReadRow(theMultiByteMessage);
					} else {
						log_debug(Level.DEBUG, this, sig, "No Next Message in uLSetMsg, publish MESSAGE_SENT_SIG and send ACK and Read Row");
						theMicroLinkSetMessage.setSuccessful(true, 0);
						getQFJService().publish(new QEvent(15));
						sendAckAndRequestReadRow();
					}
				} else { // Didn't read the row that just sent.

					theLogger.debug("*************Didnt read the row that was sent:" + theRetriesCount + " got:" + row.getRowNumber());

					if (theLogger.isDebugEnabled()) {
						log_debug(Level.DEBUG, this, sig, "unable to set the following message:" + MicroLinkTranslator.getPrintableRow(theMultiByteMessage.getMessage()));
					}
					// Old counts 0 to 5 resend the row; the mismatch seen at count 6 fails the
					// message with code 3.
					if ((theRetriesCount++) < MicroLinkSlaveHSM.kMaxRowUpdateAttempts) {
						if (theLogger.isDebugEnabled()) {
							log_debug(Level.DEBUG, this, sig, String.format("trying to set the message again(%d)", theRetriesCount));
							log_debug(Level.DEBUG, this, sig, String.format("Send Row (%s) and Read", MicroLinkTranslator.getPrintableRow(theMultiByteMessage.getMessage())));
						}
						sendRowAndRequestReadRow(theMultiByteMessage);
					} else {
						theLogger.debug("Msg_Sent set failed");
						log_debug(Level.DEBUG, this, sig, "publish MESSAGE_SENT_SIG and send ACK and Read Row");
						theMicroLinkSetMessage.setSuccessful(false, 3);
						getQFJService().publish(new QEvent(15));
						sendAckAndRequestReadRow();
					}
				}
			}
				break;

			case 15: {
				log_debug(Level.DEBUG, this, sig, "trans to MONITOR state");
				trans(theMonitorState);
			}

				break;

			// Update timer signals are consumed here, so they do not reach MONITOR's handler and
			// send an update in the middle of a write.
			case 7: {
			}
				break;

			default: {
				nextState = theMonitorState;
			}
				break;

			}

			return nextState;
		}

		@Override
		public String toString() {
			return "SEND_DATA";
		}
	}

	private final class PendingShutdownState implements QState {

		PendingShutdownState() {
		}

		@Override
		public QState handle(QEvent e) {
			QState nextState = null;
			int sig = getSignal(e, this);

			// Only signal 6 and framework signals at or below 1 go on to ACTIVE. Every other
			// signal is swallowed, so no rows are answered and no comm reset starts during
			// shutdown.
			if (sig <= 1 || sig == 6)
				nextState = theActiveState;

			return nextState;
		}

		@Override
		public String toString() {
			return "PENDING_SHUTDOWN";
		}
	}

	/**
	 * Daemon thread that checks every kWatchDogTimeCheckInterval ms and publishes signal 16 when
	 * reset has not been called for more than kWatchDogTimeOut ms.
	 */
	private class HsmWatchDog extends Thread {

		private static final int kWatchDogTimeCheckInterval = 10; // every
		// 10ms
		private static final int kWatchDogTimeOut = 1000; // 1000ms
		/**
		 * Guards theTimeStamp between the state-machine thread calling reset and this thread's
		 * check.
		 */
		private ReentrantLock theTimeStampLock;
		private long theTimeStamp;
		private boolean isStopped;

		public HsmWatchDog() {
			theTimeStampLock = new ReentrantLock();
			theTimeStamp = System.currentTimeMillis();
			isStopped = false;
			this.setName("HsmWatchDog");
			this.setDaemon(true);
			theTimeStamp = System.currentTimeMillis();
		}

		@Override
		public void run() {
			while (!isStopped) {
				try {
					Thread.sleep(kWatchDogTimeCheckInterval);
					theTimeStampLock.lock();
					try {
						long currentTimeStamp = System.currentTimeMillis();
						// For example, with the last reset at t=0, the checks at 10, 20 and so on
						// find no timeout until just past 1000 ms. Signal 16 is then published and
						// the stamp restarted, so timeouts repeat about once a second until a
						// reset arrives.
						if ((currentTimeStamp - theTimeStamp) > kWatchDogTimeOut) {
							theLogger.debug("TIMEOUT ");
							getQFJService().publish(new QEvent(16));
							theTimeStamp = System.currentTimeMillis();
						}
					} finally {
						theTimeStampLock.unlock();
					}
				} catch (InterruptedException ex) {
					// just retry
				}
			}
		}

		public void reset() {
			theTimeStampLock.lock();
			try {
				theTimeStamp = System.currentTimeMillis();
			} finally {
				theTimeStampLock.unlock();
			}
		}

		public void stopWatchdog() {
			// The run loop exits at its next check of the flag; the thread is not interrupted.
			isStopped = true;
		}
	}

	/**
	 * This class is used to listen for when PCBESettings data model
	 * is available. If user comms timeout is not set in ini file,
	 * actual comms timeout to use - whether this is the OEM default
	 * of 30 seconds or non-OEM default of 10 seconds - is based on
	 * whether the installation is OEM. A Retries value set by the user
	 * is reported as replaced, since the agent no longer uses it.
	 *
	 */
	private class PCBESettingsListener implements Runnable {

		Integer userRetries;

		public PCBESettingsListener(Integer aUserRetries) {
			userRetries = aUserRetries;
		}

		@Override
		public void run() {
			IPCBESettings pcbeSettings = null;

			// Polls every 500 ms until the settings data model is registered. Each empty poll
			// restarts theNak2LostTimer, so the comms-lost timeout cannot expire while its value
			// is still undecided.
			do {
				pcbeSettings = DataModelRegistry.getDataModel(IPCBESettings.class);

				if (pcbeSettings != null) {
					try {

						if (pcbeSettings.isOEM()) {
							// Both the static timeout and the timer are replaced; a non-OEM
							// installation keeps the value set by the constructor.
							kNak2LostTimeout = 30;
							theNak2LostTimer = new CountdownTimer(kNak2LostTimeout, TimeUnit.SECONDS);

							theLogger.debug("PCBESettingsListener - OEM installation; using OEM default comms timeout value");
						} else {

							theLogger.debug("PCBESettingsListener - not OEM installation; using default comms timeout value");
						}

						/*
						 * Add pcbe retrieved comms timeout to ini file.
						 */
						ConfigurationService.getInstance().getConfigurationManager().setProperty("LostComms", "CommsTimeout", kNak2LostTimeout);

						// If the CommsTimeout written here is present when the constructor runs
						// again, the constructor takes the ini branch and starts no listener.
						theLogger.warn("PCBESettingsListener - adding CommsTimeout = {} seconds to ini file", kNak2LostTimeout);

						// report Retries value if one was set by user
						if ((userRetries != null) && (userRetries != 3)) {
							// 3 is treated as the default Retries value, so only other user values
							// are reported as replaced.
							theLogger.warn("PCBESettingsListener - Retries value of {} was replaced with CommsTimeout value of {} in ini file", userRetries, kNak2LostTimeout);

							IEventGenerator theEventGenerator = DataModelRegistry.getDataModel(IEventGenerator.class);
							if (theEventGenerator != null) {
								theEventGenerator.logText("ConfigFile.RetriesDeleted", new Object[] { userRetries, kNak2LostTimeout });
							} else {
								theLogger.error("PCBESettingsListner - theEventGenerator is null; could not write message to event log");
							}
						}
					} catch (DataModelException e) {

						// The loop still ends, because pcbeSettings is non-null, and the existing
						// timeout stays in effect.
						theLogger.info("PCBESettingsListener - Could not determine if OEM installation; using default comms timeout value");
					}
				} else {

					theLogger.debug("PCBESettingsListener - pcbeSettings is null; using default comms timeout value");

					resetNak2LostTimer();
					try {
						TimeUnit.MILLISECONDS.sleep(500);
					} catch (InterruptedException e) {
						theLogger.warn("PCBESettingsListener - ignoring InterruptedException", e);
					}
				}
			} while (pcbeSettings == null);
		}
	}
}
