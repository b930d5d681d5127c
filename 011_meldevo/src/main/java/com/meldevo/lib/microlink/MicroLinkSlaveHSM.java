/*
 * Runs the slave side of a MicroLink link as an active object, handling each published event on
 * the machine's own thread through nested states; a handler returns null when it has consumed an
 * event, or returns the enclosing state to pass the event up. After start, the machine resets the
 * link and waits for row 0. It then gathers the device's blob row by row, parses it into a usage
 * map, authenticates when the data is locked, and then monitors rows, sending queued set messages
 * and pushing periodic snapshots to the update client. Timeouts, bad rows and failed validation
 * end in signal 11, which moves to CommLostState to stop, NAK and wait for row 0 again. Other
 * threads act only by publishing events, while a watchdog thread publishes signal 16 when no
 * activity has been seen for a second.
 */
package com.meldevo.lib.microlink;

import com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException;
import com.meldevo.components.MicrolinkSlave.stubs.SetResult;
import com.meldevo.lib.microlink.interfaces.IMicroLinkSlaveClient;
import com.meldevo.lib.microlink.interfaces.IMicroLinkTranslator;
import com.meldevo.lib.microlink.interfaces.IMicrolinkUpdate;
import com.melrerio.qf.QActive;
import com.melrerio.qf.QEvent;
import com.melrerio.qf.QFJService;
import com.melrerio.qf.QState;
import com.melrerio.qf.QTimer;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * State nesting, by what each default branch returns: ActiveState sits under TOP; InitState,
 * MonitorState and PendingShutdownState under ActiveState; CommLostState, WaitForBlobState and
 * AuthenticateState under InitState; the two authentication sub-states under AuthenticateState;
 * SendDataState under MonitorState. An event a state does not handle is retried in its parent, so
 * ActiveState holds the shared handling of timeouts, NAK counting, row 0, queuing and stop.
 */
public class MicroLinkSlaveHSM extends QActive {
	
	private static final Logger theLogger = Logger.getLogger(MicroLinkSlaveHSM.class);
	// the states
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
	 * MicroLink versions accepted in row 0; isSupportedVersion compares for exact equality.
	 */
	private static final int kSupportedMicrolinkVersions[] = {0x0a,0x14};
	/**
	 * Priority and queue capacity handed to start() in the constructor.
	 */
	private final int kSlaveHSMPriority 		= 1;
	private final int kMaxSlaveHSMQueueLength 	= 12;
	/**
	 * Milliseconds per framework timer tick, used to turn kUpdateInterval into ticks.
	 */
	private int theTimerTickDuration;
	/**
	 * Set by InitialState under this object's monitor once initialization finishes; the
	 * constructor waits on it.
	 */
	private boolean theInitedFlag = false;
	
	
	/**
	 * Milliseconds between snapshot updates sent while monitoring.
	 */
	private static final int kUpdateInterval = 1000;
	/**
	 * Read by waitForAdd; created as successful in the constructor and not changed anywhere else
	 * in this class.
	 */
	private SetResult theAddResult;
	/**
	 * Recreated by each stopAndCleanup call before signal 6 is published, so ActiveState's stop
	 * handler has a fresh object to record its outcome in.
	 */
	private SetResult theStopResult;
	private IMicroLinkTranslator theMicroLinkTranslator = null;
	private QTimer theUpdateTimer;
	/**
	 * Set messages waiting to be sent; only touched inside state handlers, with enqueue in
	 * ActiveState and dequeue in SendDataState and ActiveState.
	 */
	private SetMessageQueue theSetMessageQueue;
	/**
	 * Built by parsing the blob in WaitForBlobState; null until a parse succeeds, and null again
	 * after a failed parse.
	 */
	private Map<String,Usage> theUsageMap = null;
	private IMicroLinkSlaveClient theUpdateClient;
	/**
	 * Image of the device's rows; row 0 re-initializes it and every received row is written into
	 * it.
	 */
	private Blob theBlob;
	/**
	 * Status reported to the update client: 1 on init or reset, 2 once reset or init counts pass
	 * their limits, 3 on entering MonitorState.
	 */
	private int theCommState;
	// nak count counts the number of consecutive naks
	// after the count reaches a certain count then comms timeout.
	private int theNakCount = 0;
	/**
	 * Limit on consecutive timeouts or bad rows checked in ActiveState before publishing signal
	 * 11.
	 */
	private static final int kNak2LostResetLimit = 3;
	private static final int kInit2LostAttemptThreshold = 3;
	/**
	 * Resends of a mismatched row allowed in SendDataState before the set message fails.
	 */
	private static final int kMaxRowUpdateAttempts = 6;
	/**
	 * Counts WaitForBlobState passes since InitState or InitialState last set it to -1.
	 */
	private	int theInitResets = 0;
	/**
	 * Signal 11 resets seen in CommLostState since the last row 0; the third and later ones report
	 * comm state 2.
	 */
	private	int theNumOfCommResets = 0;
	// Authentication Fail Count
	private	int theAuthFailCount = 0;
	/**
	 * When true, the next isDataLocked call reports locked without reading the blob and clears the
	 * flag; WaitForBlobState sets it again on each signal 2.
	 */
	private boolean theSimulatorAuthenticationRequiredHackFlag = true;

	//Watch Dog publishes a timeout signal when the HSM stops acting on events.
	private HsmWatchDog theHsmWatchDog;
	
	/**
	 * Last state seen by getSignal, so each state change is logged once.
	 */
	QState thePreviousState;
	
	
	/**
	 * Builds the machine, schedules the update timer and creates the queue before start(), because
	 * handlers can run as soon as the thread starts. waitForActive then blocks until InitialState
	 * has run, and it returns even if the initial transition failed, since the flag is set in a
	 * finally block.
	 */
	public MicroLinkSlaveHSM(
			IMicroLinkTranslator aMicroLinkTranslator, 
			QFJService anHSMService, 
			int theTimerTickDuration,
			IMicroLinkSlaveClient anUpdateClient) throws InterruptedException {
		super(anHSMService);
		theMicroLinkTranslator = aMicroLinkTranslator;
		this.theTimerTickDuration = theTimerTickDuration;
		theUpdateClient = anUpdateClient;
		theBlob = new Blob();
		theCommState  = 1;
		theHsmWatchDog = new HsmWatchDog();
		setInitialState(theInitialState);
		thePreviousState = theInitialState;

		if(theLogger.isDebugEnabled()) theLogger.debug("Initializing MicroLinkSlaveHSM.");
		theUpdateTimer = new QTimer();
		anHSMService.scheduleTimer(theUpdateTimer);	
		theSetMessageQueue = new SetMessageQueue();
		start(kSlaveHSMPriority, kMaxSlaveHSMQueueLength, "MicroLinkSlaveHSM");
		waitForActive();
		
		//set add result to successful by default
		theAddResult = new SetResult();
		theAddResult.setSuccessful(true);
	}
	
	
	/**
	 * Guarded wait: it loops to survive spurious wakeups and relies on InitialState calling
	 * notifyAll under the same monitor.
	 */
	private synchronized void waitForActive() throws InterruptedException {
        while(!theInitedFlag) wait();
    }
	
	/**
	 * Reports the add result, which the constructor sets to successful.
	 */
	public boolean waitForAdd() throws CommunicationException{
		return theAddResult.wasSuccessful();
	}
	
	/**
	 * The constructor does not start the watchdog thread; no signal 16 is published until this is
	 * called.
	 */
	public void startHsmWatchDog(){
		theHsmWatchDog.start();
	}
	
	/**
	 * The blob is initialized from the row before the checks, so it is reset even when the row is
	 * rejected. Returns false for a version outside kSupportedMicrolinkVersions or when no
	 * descriptor is present; callers then publish signal 11.
	 */
	private  boolean initBlobAndValidateRow0(Row0 aRow){
		boolean retVal = true;
		theBlob.init(aRow);
		if(!isSupportedVersion(aRow.getMicroLinkVersion())){
			theLogger.info("initBlobAndValidateRow0() - uL version not supported, returning false");
			retVal = false;
		}else if(!aRow.isDescriptorPresent()){
			theLogger.info("initBlobAndValidateRow0() - no descriptor present, returning false");
			retVal = false;
		}
		return retVal;
	}
	
	private boolean isSupportedVersion(int aVersion){
		boolean isSupported = false;
		for(int i = 0; i < kSupportedMicrolinkVersions.length;i++ ){
			if(aVersion == kSupportedMicrolinkVersions[i]){
				isSupported = true;
				break;
			}
		}
		if(theLogger.isDebugEnabled()) theLogger.debug("Microlink version is supported: "+isSupported);
		return isSupported;
	}
	
	/**
	 * Each row, ACK or NAK sent through these helpers is followed by a read request, so a read is
	 * pending after every send.
	 */
	private void sendRowAndRequestReadRow(MultiByteMessage aMultiByteMessage){
		theMicroLinkTranslator.sendRow(aMultiByteMessage);
		theMicroLinkTranslator.doReadRow();
	}
	
	private void sendAckAndRequestReadRow(){
		theMicroLinkTranslator.sendAck();
		theMicroLinkTranslator.doReadRow();
	}
	
	private void sendNakAndRequestReadRow(){
		theMicroLinkTranslator.sendNak();
		theMicroLinkTranslator.doReadRow();	
	}
	
	private void sendStop(){
		theMicroLinkTranslator.sendStop();	
	}
	
	/**
	 * Integer division: with a 100 ms tick, 1000 ms gives 10 ticks; a tick longer than the
	 * interval gives 0 and a zero tick throws ArithmeticException.
	 */
	private int millisToTimerTicks(int aMillis){
		return aMillis/theTimerTickDuration;
	}
	
	/**
	 * Logs the state and the decoded signal, appending anInfo when it is not null; the level check
	 * skips formatting when the level is off.
	 */
	private void log_debug(Level aLevel, QState aState, int aSignal, String anInfo){
		if (theLogger.isEnabledFor(aLevel)) {
			if(anInfo == null)
				theLogger.log(aLevel, String.format( "%s: %s", 
					aState,
					MicroLinkHSMSignals.decodeSignal(aSignal)));
			else
				theLogger.log(aLevel, String.format( "%s: %s - %s", 
						aState,
						MicroLinkHSMSignals.decodeSignal(aSignal),
						anInfo));
		}
	}
	
	//use this in place of event.getSignal()
	
	private int getSignal(QEvent e, QState aState){
		// A null event yields -1, which matches no case and so takes each state's default branch.
		// Besides returning the signal, this method logs state changes and feeds the watchdog.
		int signal = -1;
		if( e != null) signal = e.getSignal();
		if (theLogger.isTraceEnabled()){
			if (signal > 1) theLogger.trace(String.format( "getSignal() - calling state: %s, current state: %s,  signal: %s", 
					getHsmState(), 
					aState, 
					MicroLinkHSMSignals.decodeSignal(signal)));
		}
		// State changes are detected here by comparing with thePreviousState on every event, and
		// are logged at WARN.
		QState hsmState = getHsmState();
		if(!thePreviousState.equals(hsmState)) {
			theLogger.warn(String.format( "State Change %s -> %s", thePreviousState, hsmState));
			thePreviousState = hsmState;
		}
		
		// Signals 2 and 3 and timer signal 7 do not count as activity, so a machine that only sees
		// its own timer still times out after kWatchDogTimeOut.
		if((signal >= 4) && (signal != 7)){
			// resets the watchdog to reflect that an HSM acted on an event
			theHsmWatchDog.reset();
		}
		
		return signal;
	}
	
	private QState getHsmState(){
		return getQActiveState();
	}
	
	/**
	 * Publishes the message as signal 10 instead of enqueuing it, so theSetMessageQueue is changed
	 * only on the machine's thread by ActiveState.
	 */
	public void queueMessage(MicroLinkSetMessage aSetMessage){
		if(theLogger.isDebugEnabled())theLogger.debug("putting new message on work queue");
		getQFJService().publish( new SendMessageEvent(10, aSetMessage));
	}
	
	/**
	 * Uses the framework's isIn test against MonitorState.
	 */
	protected boolean isMonitoring(){
		return isIn(theMonitorState);
	}
	
	/**
	 * Returns null and logs an error for an unknown id; the callers in AuthenticationSendState run
	 * inside try blocks that log any exception that follows.
	 */
	private Usage getUsage(String anId){
		Usage usage = theUsageMap.get(anId);
		if(usage == null){
			theLogger.error(String.format("getUsage(%s) returned null", anId));
		}else{
			theLogger.debug(String.format( "getUsage(%s) returned %s", anId, usage));
		}
		return usage;
	}
	
	/**
	 * theStopResult must exist before signal 6 is published, because ActiveState writes the
	 * outcome into it. A CommunicationException from reading the result is logged and false is
	 * returned.
	 */
	public boolean stopAndCleanup(){
		boolean retVal = false;
		theStopResult = new SetResult();
		try {
			getQFJService().publish( new QEvent(6));
			retVal = theStopResult.wasSuccessful();
		}catch (CommunicationException e){
			theLogger.error(e.toString());
		}
		return retVal;
	}

	/**
	 * Signal 17 reaches ActiveState from any state except PendingShutdownState and moves the
	 * machine to PendingShutdownState.
	 */
	public void sendShutdownStartedSignal(){
		getQFJService().publish(new QEvent(17));
	}
	
	/**
	 * The snapshot carries a new Blob built from theBlob, together with the usage map and the
	 * current comm state.
	 */
	private IMicrolinkUpdate makeUpdate(){
		MicrolinkUpdate update = new MicrolinkUpdate();
		update.setValueSnapshot(new Blob(theBlob));
		update.setUsagesMap(theUsageMap);
		update.setCommState(theCommState);
		return update;
	}
	
	private void sendUpdate(){
		IMicrolinkUpdate update = makeUpdate();
		theUpdateClient.microlinkUpdate(update);
	}
	
	/**
	 * Sends a snapshot now and arms the timer to deliver signal 7 after kUpdateInterval;
	 * MonitorState calls this again on each signal 7, which gives a periodic update.
	 */
	private void sendUpdateAndStartUpdateTimer(){
		sendUpdate();
		theUpdateTimer.fireIn(this, 7, millisToTimerTicks(kUpdateInterval));
	}
	
	
	/*
	 * Watch dog for HSM state transistion signals
	 */
	private class HsmWatchDog extends Thread {
		/**
		 * Every kWatchDogTimeCheckInterval ms the thread checks how long it has been since the HSM
		 * last reset it; past kWatchDogTimeOut it publishes signal 16 and restarts the clock, so
		 * an idle machine gets signal 16 about once a second.
		 */
		private static final int kWatchDogTimeCheckInterval = 10;	//msec.
		private static final int kWatchDogTimeOut = 1000; 				// msec.
		/**
		 * theTimeStamp is read by this thread and written by the HSM thread through reset(), so
		 * both sides take this lock.
		 */
		private ReentrantLock theTimeStampLock = new ReentrantLock();
		private long theTimeStamp = System.currentTimeMillis();
		private volatile boolean isStopped = false;
		
		public HsmWatchDog() {
			super();
			setName(getClass().getSimpleName());
			// Runs as a daemon, so it does not keep the JVM alive.
			setDaemon(true);
			theTimeStamp = System.currentTimeMillis();
		}
		
		@Override
		public void run() {
			// Interrupts are swallowed; only stopWatchdog ends the loop, and the flag is checked
			// once per pass.
			while (!isStopped){
				try {
					sleep(kWatchDogTimeCheckInterval);
					theTimeStampLock.lock();
					try {
						if ((System.currentTimeMillis() - theTimeStamp) > kWatchDogTimeOut){
							// publish timeout and reset watchdog time.
							theLogger.debug("TIMEOUT: "+System.currentTimeMillis());
							getQFJService().publish( new QEvent(16));
							// Restarting the stamp limits publication to one signal 16 per timeout
							// period rather than one per check.
							theTimeStamp = System.currentTimeMillis();
						}
					} finally {
						theTimeStampLock.unlock();
					}
				} catch (InterruptedException e) {
					// do nothing
				}
			}
		}
		
		public void reset(){
			theTimeStampLock.lock();
			try{
				theTimeStamp = System.currentTimeMillis();
			}
			finally {theTimeStampLock.unlock();}
		}
		
		public void stopWatchdog(){
			// The volatile flag is read by run(), and the thread exits after its current sleep.
			isStopped = true;
		}
		
	}
	
	/************************************************************
	 * State machine states
	 ************************************************************/

	/*
	 * PendingShutdownState
	 * 
	 * Once we have received a shutdown started signal from the monitor, 
	 * we should no longer do anything other than process a stop signal from the monitor.
	 */
	private final class PendingShutdownState implements QState{
		
		
		public PendingShutdownState(){
			super();
		}
		
		@Override
		public QState handle(QEvent anEvent) {
			QState 	nextState = null;
			int 	sig = getSignal(anEvent,this);
			// Stop signal 6 and signals of 1 or below go to ActiveState, which stops the machine
			// on 6; every other signal, including queued set messages and timeouts, is consumed
			// here and dropped.
			switch(sig){
			case 6:
				nextState = theActiveState;
				break;
			default:{
					if (sig > 1 ){
						//ignore signals other than stop, as shutdown
						//is in progress.
						nextState = null;
					}else{
						//bubble housekeeping events up to ActiveState if needed
						nextState = theActiveState;
					}
					break;
				}
			}
			return nextState;
		}

		@Override
		public String toString() {
			return "PENDING_SHUTDOWN";
		}		
	}
	
	/*
	 * SendDataState state
	 * 
	 * This handles the i/o while sending a scheduled set message to the UPS.
	 */
	private final class SendDataState implements QState{
		/**
		 * The set message being sent and its current row; both persist across events until the
		 * next signal 2 replaces them.
		 */
		private MicroLinkSetMessage theMicroLinkSetMessage = null;
		private MultiByteMessage theMultiByteMessage = null;
		/**
		 * Resends of the current row since the last match.
		 */
		private int theRetriesCount = 0;

		public SendDataState(){
			super();
		}
		
		@Override
		public QState handle(QEvent anEvent) {
			QState 	nextState = null;
			int 	sig = getSignal(anEvent,this);
			switch(sig){
        		// Timer updates are consumed without action while a message is being sent; signal
        		// 2 also disarms the timer.
        		case 7:{
        			break;
        		}
        		// Starts the next queued message by sending its first row. A message with no rows,
        		// or an empty queue, completes at once by publishing signal 15 and keeping the
        		// link alive with an ACK.
        		case 2:{
        			theUpdateTimer.disarm();
        			log_debug(Level.WARN, this, sig, String.format( "Set msg Q size: %d",theSetMessageQueue.size()));

        			theRetriesCount = 0;
        			theMicroLinkSetMessage = theSetMessageQueue.dequeue();
        			if(theMicroLinkSetMessage != null){
        				if(theMicroLinkSetMessage.hasNextMessage()){
        					theMultiByteMessage = theMicroLinkSetMessage.getNextMessage();
        					if(theLogger.isDebugEnabled()) log_debug(Level.DEBUG,this,sig, String.format( "Send Row (%s) and Read", MicroLinkTranslator.getPrintableRow(theMultiByteMessage.getMessage())));
        					sendRowAndRequestReadRow(theMultiByteMessage);
        				}else{
        					log_debug(Level.DEBUG, this, sig, "No Next Message in uLSetMsg, publish MESSAGE_SENT_SIG and send ACK and Read Row");
        					theMicroLinkSetMessage.setSuccessful(true, 0);
        					getQFJService().publish( new QEvent(15));
        					sendAckAndRequestReadRow();
        				}
        			}else{
        				log_debug(Level.DEBUG, this, sig, "No uLSetMsg in Q, publish MESSAGE_SENT_SIG and send ACK and Read Row");
    					getQFJService().publish( new QEvent(15));
        				sendAckAndRequestReadRow();
        			}
    				break;
        		}
        		// A message left unfinished is failed with setSuccessful(false, 1), and updates
        		// resume with the timer rearmed.
        		case 3:{
        			//fail a set message that was not finished
        			if(theMicroLinkSetMessage != null && !theMicroLinkSetMessage.isDone()){
        				theMicroLinkSetMessage.setSuccessful(false, 1);
        			}
        			sendUpdateAndStartUpdateTimer();
        			break;
        		}
        		case 5:{	
        			//received a monitor row
        			theNakCount = 0;
        			Row row = ((ReceiveRowEvent)anEvent).getRow();
        			//update our blob with changed row
        			theBlob.setRow(row);
        			if(theLogger.isDebugEnabled()) log_debug(Level.DEBUG, this, sig, MicroLinkTranslator.getPrintableRow(row.getRow()));
        			// The device returns the row; a match advances to the next row, or completes
        			// the message after the last one, while a mismatch resends the same row.
        			if(theMultiByteMessage.compare(row)){
        				theRetriesCount = 0;
        				if(theLogger.isDebugEnabled()) log_debug(Level.DEBUG, this, sig, "Sent row and received row match.");
        				if(theMicroLinkSetMessage.hasNextMessage()){
        					theMultiByteMessage = theMicroLinkSetMessage.getNextMessage();
        					if(theLogger.isDebugEnabled()) log_debug(Level.DEBUG, this, sig, String.format( "Send Row (%s) and Read", MicroLinkTranslator.getPrintableRow(theMultiByteMessage.getMessage())));
        					sendRowAndRequestReadRow(theMultiByteMessage);
        				}else{
    	        			log_debug(Level.DEBUG, this, sig, "No Next Message in uLSetMsg, publish MESSAGE_SENT_SIG and send ACK and Read Row");
    	        			theMicroLinkSetMessage.setSuccessful(true, 0);
    	        			getQFJService().publish( new QEvent(15));
        					sendAckAndRequestReadRow();
        				}
        			}else{
        				if(theLogger.isDebugEnabled()) log_debug(Level.DEBUG, this, sig, "unable to set the following message:" + MicroLinkTranslator.getPrintableRow(theMultiByteMessage.getMessage()));
        				// Post-increment: counts 0 to 5 pass, so a row is resent up to 6 times; on
        				// the seventh mismatch the message fails with code 3 and signal 15 ends
        				// the send.
        				if(theRetriesCount++ < kMaxRowUpdateAttempts){
        					if(theLogger.isDebugEnabled()){
        					log_debug(Level.DEBUG, this, sig, String.format("trying to set the message again(%d)",theRetriesCount)); 
        					log_debug(Level.DEBUG, this, sig, String.format( "Send Row (%s) and Read", MicroLinkTranslator.getPrintableRow(theMultiByteMessage.getMessage())));
        					}
        					sendRowAndRequestReadRow(theMultiByteMessage);
        				}else{
        					theLogger.error("set failed");
        					log_debug(Level.DEBUG, this, sig, "publish MESSAGE_SENT_SIG and send ACK and Read Row");
        					theMicroLinkSetMessage.setSuccessful(false, 3);
        					getQFJService().publish( new QEvent(15));
        					sendAckAndRequestReadRow();
        				}
        			}
   	        		break;
    			}
        		// Signal 15 is published by this state itself; it returns the machine to
        		// MonitorState after the final ACK has gone out.
        		case 15:{
       				//done with sending message, now monitor again
        			log_debug(Level.DEBUG, this, sig, "trans to MONITOR state");			
       				trans(theMonitorState);
    	        	break;
        		}
        		// Everything else, including timeouts and signal 10, is handled by MonitorState or
        		// the states above it.
        		default:{
       				nextState = theMonitorState;
        		}
        	}
			return nextState;
		}

		@Override
		public String toString() {
			return "SEND_DATA";
		}
	}
	
	/*
	 * MonitorState state
	 * 
	 * This state idles and waits for communications from the UPS.
	 */
	private final class MonitorState implements QState{
		
		public MonitorState(){
			super();
		}
		
		@Override
		public QState handle(QEvent anEvent) {
			QState 	nextState = null;
			int 	sig = getSignal(anEvent,this);
			switch(sig){
        		// Entering monitoring sets comm state 3, pushes a snapshot, starts the periodic
        		// timer and requests the next row.
        		case 2:{
        			theCommState = 3;
        			sendUpdateAndStartUpdateTimer();
        			sendAckAndRequestReadRow();
        			break;
        		}
        		// Disarms the update timer so no signal 7 arrives once signal 3 is handled.
        		case 3:{
        			theUpdateTimer.disarm();
        			break;
        		}
        		case 7:{
        			//send update
        			sendUpdateAndStartUpdateTimer();
        			break;
        		}
        		// A watchdog timeout here becomes signal 4, which ActiveState counts toward a
        		// reset.
        		case 16:{
    				log_debug(Level.INFO, this, sig, "publish RCV_TO_SIG");
    				getQFJService().publish( new QEvent(4));
    				break;
        		}
        		case 5:{	
        			//received a monitor row
        			theNakCount = 0;
        			Row row = ((ReceiveRowEvent)anEvent).getRow();
        			//update our blob with changed row
        			theBlob.setRow(row);
        			if(theLogger.isTraceEnabled()) log_debug(Level.TRACE, this, sig, MicroLinkTranslator.getPrintableRow(row.getRow()));
        			// With messages queued the row is not ACKed here; signal 14 moves to
        			// SendDataState, whose signal 2 sends the first row and a read request.
        			if(theSetMessageQueue.isEmpty()){
        				log_debug(Level.TRACE, this, sig, "send ACK and Read Row");
        				sendAckAndRequestReadRow();
        			}else{
        				log_debug(Level.TRACE, this, sig, "publish MESSAGE_TO_SEND_SIG");
        				getQFJService().publish( new QEvent(14));
        			}
    				break;
    			}
        		case 14:{
    				log_debug(Level.TRACE, this, sig, "trans to SEND_DATA state");
    				trans(theSendDataState);
    				break;
        		}
        		default:{
        			nextState = theActiveState;
        			break;
        		}
        	}
			
			return nextState;
		}

		@Override
		public String toString() {
			return "MONITOR";
		}
	}
	
	/*
	 * AuthenticationVerifyState state
	 * 
	 * This state verifies the ULs authenticity, after we have sent our 
	 * server authenticity response.
	 */
	private final class AuthenticationVerifyState implements QState{
		
		public AuthenticationVerifyState(){
			super();
		}
		
		@Override
		public QState handle(QEvent anEvent) {
			QState 	nextState = null;
			int 	sig = getSignal(anEvent,this);
			switch(sig){
        		case 2:{
        			break;
				}
        		case 3:{
        			break;
				}
        		case 5:{	
        			theNakCount = 0;
        			Row row = ((ReceiveRowEvent)anEvent).getRow();
        			//update our blob with changed row
           			theBlob.setRow(row);
        			if(theLogger.isDebugEnabled()) log_debug(Level.DEBUG, this, sig, MicroLinkTranslator.getPrintableRow(row.getRow()));
        			// Reads rows, ACKing each, until the last row of the blob; it then returns to
        			// AuthenticationSendState, which checks the lock state again on its signal 2.
        			if(theBlob.isLastRow(row)){
        				log_debug(Level.TRACE, this, sig, "trans to AUTH_SEND state");
        				trans(theAuthenticationSendState);
        			}else{
        				log_debug(Level.TRACE, this, sig, "send ACK and Read Row");
            			sendAckAndRequestReadRow();
        			}
    				break;
    			}
       			// Other signals go to AuthenticateState and then to InitState, so timeouts here
       			// lead to signal 11.
       			default:{
        			nextState = theAuthenticateState;
        			break;
        		}
        	}
			
			return nextState;
		}

		@Override
		public String toString() {
			return "AUTHENTICATION_VERIFY";
		}
	}
	
	/*
	 * AuthenticationSendState state
	 * 
	 * This state Send the Authenticity response to the UPS
	 */
	private final class AuthenticationSendState implements QState{
		/**
		 * Limit compared with theAuthFailCount, which is shared by the signal 12 and row handlers
		 * and reset by AuthenticateState.
		 */
		private static final int kMaxAuthenticationAttempts = 3;
		/**
		 * Rebuilt on each SVR send and used to check the device's reply.
		 */
		private MicroLinkAuthenticator theAuthenticator = null;
		
		public AuthenticationSendState(){
			super();
		}
		
		@Override
		public QState handle(QEvent anEvent) {
			QState 	nextState = null;
			int 	sig = getSignal(anEvent,this);
			switch(sig){
        		// Locked data starts authentication with signal 12; otherwise signal 13 lets
        		// AuthenticateState go straight to monitoring.
        		case 2:{
        			//authenticate only when the data is locked
        			if(isDataLocked()) {
        				getQFJService().publish(new QEvent(12));
        			}
        			else{
        				getQFJService().publish(new QEvent(13));
        			}
        			break;
				}
        		case 3:{
        			break;
				}
        		case 5:{	
        			theNakCount = 0;
        			Row row = ((ReceiveRowEvent) anEvent).getRow();
        			//update our blob with changed row
           			theBlob.setRow(row);
        			if(theLogger.isDebugEnabled()) log_debug(Level.DEBUG, this, sig, MicroLinkTranslator.getPrintableRow(row.getRow()));
        			// Only the password row is checked against the authenticator; any other row is
        			// ACKed and the next one is read.
        			if(isPasswordRow(row)){
	    				if(theAuthenticator.verifyMVR(theBlob)){
	    					log_debug(Level.DEBUG,this,sig, "1) send ACK and Read Row");
	    					sendAckAndRequestReadRow();
	    					trans(theAuthenticationVerifyState);
	    				}else{
	    					// The || short-circuits: once the count is past the limit, no SVR is
	    					// built. Post-increment with limit 3 lets counts 0 to 3 send, counting
	    					// the send from signal 12, so the fifth check publishes signal 11; a
	    					// failed send publishes it at once.
	    					if((theAuthFailCount++ > kMaxAuthenticationAttempts) || !calculateAndSendSVR()){
	    						if(theLogger.isDebugEnabled()){
	    							log_debug(Level.DEBUG, this, sig,String.format( "Authentication failed, count = %d",theAuthFailCount));
	    						}
								getQFJService().publish(new QEvent(11));
	    					}
	    				}
	    			}else {
	    				log_debug(Level.DEBUG,this,sig, "2) send ACK and Read Row");
	    				sendAckAndRequestReadRow();
	    			}
    				break;
    			}
        		// Sends the first SVR, subject to the same attempt limit as the row handler.
        		case 12:{
    				if((theAuthFailCount++ > kMaxAuthenticationAttempts) || !calculateAndSendSVR()){
						if(theLogger.isDebugEnabled()){
							log_debug(Level.DEBUG, this, sig,String.format("Authentication failed, count = %d", theAuthFailCount));
						}
						getQFJService().publish(new QEvent(11));
					}
    				break;
    			}
        		default:{
        			nextState = theAuthenticateState;
        			break;
        		}
        	}
			
			return nextState;
		}

		@Override
		public String toString() {
			return "AUTHENTICATION_SEND";
		}
		
		/**
		 * Returns true once each time theSimulatorAuthenticationRequiredHackFlag is set; otherwise
		 * the data is locked when bit 0 of byte 1 of the field is clear. Any exception, such as a
		 * missing usage or a short field, leaves the default true, so authentication is attempted.
		 */
		private boolean isDataLocked(){
	    	boolean	    isDataLocked = true;
	    	final int   kDataLocked = 0x01;
	    	
			if (theSimulatorAuthenticationRequiredHackFlag) {
				//force an authenticate at least once after the flag was set
				theSimulatorAuthenticationRequiredHackFlag = false;	
				return true;
			}
			try {
				Usage usage = getUsage("2:4.8.9");
				char bytes[] = theBlob.copyDeviceDescriptorCharArray(usage.getOffset(), usage.getSize());
				if (theLogger.isDebugEnabled()) {
					theLogger.debug(String.format("ASU details:\n%s",usage.printUsageDetails()));		
					theLogger.debug(String.format("AS: %s",MicroLinkTranslator.getPrintableRow(bytes))); 
				}
				
				isDataLocked = ((bytes[1] & kDataLocked) == 0);
				
				if(theLogger.isDebugEnabled()) theLogger.debug("Data is locked = " + isDataLocked);
				
			} catch (Exception e) {
				theLogger.error(e.toString());
			}
			
			return isDataLocked;
		}
		
		/**
		 * Compares the row with the row number of usage 2:4.8.6; if that lookup throws, the
		 * comparison is against -1.
		 */
		private boolean isPasswordRow(Row aRow){
			final int kDefaultRowNumber = -1;
			int rowNumber = kDefaultRowNumber;
			try {
				Usage usage = getUsage("2:4.8.6");
				rowNumber = usage.getRowNumber();
				if(theLogger.isDebugEnabled()) theLogger.debug(String.format( "IPR Row# = %d, detail:\n%s", rowNumber, usage.printUsageDetails()));
			} catch (Exception e) {
				theLogger.error(e);
			}
			
			boolean isPassWordRow = (aRow.getRowNumber() == rowNumber);
			if(theLogger.isDebugEnabled()) theLogger.debug(String.format( "IPW: %b", isPassWordRow));
			return  isPassWordRow;
		}

		/**
		 * Creates a new authenticator from three usages and the current blob, then sends its row
		 * with a read request. Returns false if any step throws, and callers treat that like
		 * reaching the attempt limit.
		 */
		private boolean calculateAndSendSVR(){
			boolean sent = false;
			try {
				theAuthenticator = new MicroLinkAuthenticator(
						getUsage("2:4.8.6"),
						getUsage("2:4.8.5"),
						getUsage("2:4.9.40"),
						theBlob);
				MultiByteMessage message = theAuthenticator.getMessage(); 
				if(theLogger.isDebugEnabled()) theLogger.debug("sending: " + MicroLinkTranslator.getPrintableRow(message.getMessage()));
				sendRowAndRequestReadRow(message);
				sent = true;
			} catch (Exception e) {
				theLogger.error(e);
			}
			return sent;
		}

	}
	
	/*
	 * AuthenticateState state
	 * 
	 * This state handles uL Authentication
	 */
	private final class AuthenticateState implements QState{
		
		public AuthenticateState(){
			super();
		}
		
		@Override
		public QState handle(QEvent anEvent) {
			QState 	nextState = null;
			int 	sig = getSignal(anEvent,this);
			switch(sig){
				// Each signal 2 restarts the failure count for both authentication sub-states.
				case 2:{
					theAuthFailCount = 0;
	    			break;
				}
        		case 3:{
					break;
				}
        		// Published by AuthenticationSendState when the data is not locked.
        		case 13:{
        			log_debug(Level.DEBUG, this, sig, "Authentication succeeded, enter monitoring state");
        			trans(theMonitorState);
        			break;
				}

        		default:{
        			nextState = theInitState;
        			break;
        		}
        	}
			
			return nextState;
		}

		@Override
		public String toString() {
			return "AUTHENTICATE";
		}
	}
	
	/*
	 * WaitForBlobState state
	 * 
	 * This state waits to recieve the blob from the UPS after we 
	 * have sent an init signal.
	 */
	private final class WaitForBlobState implements QState{
		
		public WaitForBlobState(){
			super();
		}
		
		@Override
		public QState handle(QEvent anEvent) {
			QState 	nextState = null;
			int 	sig = getSignal(anEvent,this);
			switch(sig){
        		// Sets the forced-authentication flag again and counts this pass; comm state 2 is
        		// reported when the value before incrementing is exactly 3. Starting from -1, that
        		// is the fifth counted pass, whether it is counted here or on row 0 below.
        		case 2:{
        			theSimulatorAuthenticationRequiredHackFlag = true;
        			if(theInitResets++ == 3){
    					theCommState = 2;
    					sendUpdate();
    				}
    				break;
        		}
        		case 3:{
					break;
        		}
        		// In this state a receive timeout resets the link at once, instead of being
        		// NAK-counted by ActiveState.
        		case 4:{
    				log_debug(Level.INFO,this,sig,"publish COMM_RESET_SIG");
    				getQFJService().publish( new QEvent(11));
    				break;
        		}
        		case 5:{	
        			theNakCount = 0;
        			Row row = ((ReceiveRowEvent)anEvent).getRow();
        			//update our blob with changed row
        			theBlob.setRow(row);
        			if(theLogger.isDebugEnabled()) log_debug(Level.DEBUG, this, sig, MicroLinkTranslator.getPrintableRow(row.getRow()));
        			// Rows are ACKed one by one until the last row, and then the descriptor is
        			// parsed; a null usage map resets the link, otherwise authentication begins.
        			if(theBlob.isLastRow(row)){
        				log_debug(Level.INFO, this, sig, "Last row("+row.getRowNumber()+") received - now parse the blob." );
        				theUsageMap = new DeviceDescriptorParser().parse(theBlob);
        				if(theUsageMap != null){
        					log_debug(Level.INFO, this, sig, "Blob has been parsed");
	        				trans(theAuthenticationSendState);
	        			}else{
	        				//publish reset signal
        					log_debug(Level.INFO, this, sig, "Blob parsing failed, publish COMM_RESET_SIG");
        					getQFJService().publish( new QEvent(11));
	        			}
        			}else{
        				if(theLogger.isDebugEnabled())log_debug(Level.DEBUG, this, sig, String.format( "ROW(%d) -> send ACK and Read Row", row.getRowNumber()));
        				sendAckAndRequestReadRow();
        			}
    				break;
    			}
        		// Row 0 arriving again restarts the blob in place without changing state, and it
        		// also counts toward theInitResets.
        		case 8:{
        			theNakCount = 0;
        			theNumOfCommResets = 0;
        			Row0 row = (Row0) ((ReceiveRowEvent)anEvent).getRow();
        			theLogger.info("WAIT_FOR_BLOB:UPS init received");
        			if(theLogger.isDebugEnabled()) log_debug(Level.DEBUG, this, sig, MicroLinkTranslator.getPrintableRow(row.getRow()));
        			
        			//Validate our new blob
        			if(initBlobAndValidateRow0(row)){
	        			log_debug(Level.DEBUG, this, sig, "send ACK and Read Row");
	        			sendAckAndRequestReadRow();
    					if(theInitResets++ == 3){
    						log_debug(Level.INFO, this,sig, "Init Reset count exceeded");
    						theCommState = 2;
    						sendUpdate();
    					}
    				}else{
    					theLogger.error("Failed to validiate Row 0.");
    					getQFJService().publish( new QEvent(11));
    				}
    				break;
    			}
			// A bad row while gathering the blob resets the link without NAK retries.
			case 9:{
        			Row row = ((ReceiveRowEvent)anEvent).getRow();
        			if(theLogger.isTraceEnabled()) log_debug(Level.TRACE, this, sig, MicroLinkTranslator.getPrintableRow(row.getRow()));
        			log_debug(Level.INFO, this, sig, "publish COMM_RESET_SIG");
					getQFJService().publish( new QEvent(11));
					break;
    			}
        		default:
        			nextState = theInitState;
        			break;
			}
			return nextState;
		}

		@Override
		public String toString() {
			return "WAIT_FOR_BLOB";
		}
	}
	
	
	/*
	 * CommLost state
	 * 
	 * This state resets uL communications.
	 */
	private final class CommLostState implements QState{
		
		public CommLostState(){
			super();
		}
		
		public QState handle(QEvent anEvent) {
			QState 	nextState = null;
			int 	sig = getSignal(anEvent,this);
			switch(sig){
        		case 3:{
        			break;
        		}
        		case 11:{	
        			log_debug(Level.INFO, this, sig, null);
        			// Post-increment against 2: the first two resets are silent and the third and
        			// later ones report comm state 2, until row 0 clears the count. Each reset
        			// sends stop and a NAK and requests a row; a row 0 reply is then handled by
        			// ActiveState.
        			if(theNumOfCommResets++ >= 2) {
	        			theCommState = 2;
	    				sendUpdate();
        			}else{
        				theLogger.info("NOT sending comms Lost signal, count = "+theNumOfCommResets);
        			}
        			theNakCount = 0;
        			sendStop();
        			sendNakAndRequestReadRow();
        			break;
        		}
        		// Signal 2 sets comm state 1 and publishes signal 11, which this state handles
        		// itself, so the first reset sequence runs right after it.
        		case 2:{	
        			log_debug(Level.DEBUG, this, sig, null);
        			theCommState = 1;
    				getQFJService().publish( new QEvent(11));
        			break;
        		}        		
        		default:{
        			nextState = theInitState;
        			break;
        		}        		
        	}
			return nextState;
		}

		@Override
		public String toString() {
			return "COMM_LOST";
		}
	}

	/*
	 * InitState state
	 * 
	 * Child state of the active super state
	 */
	private final class InitState implements QState{
		
		public InitState(){
			super();
		}
		
		@Override
		public QState handle(QEvent anEvent) {
			QState 	nextState = null;
			int 	sig = getSignal(anEvent,this);
			switch(sig){
        		case 3:{
       				break;
        		}
        		// Resets comm state and theInitResets, so WaitForBlobState's count starts over.
        		case 2:{
       				theCommState = 1;
       				theInitResets = -1;
       				break;
        		}
    			// Watchdog timeouts from CommLostState, WaitForBlobState and the authentication
    			// states reach here through their default branches and become signal 11.
    			case 16:{
    				log_debug(Level.INFO, this, sig, "publish COMM_RESET_SIG");				
    				getQFJService().publish( new QEvent(11));
    				break;
    			}
    			default:{
           			nextState = theActiveState;
           			break;
    			}
    		}
    		return nextState;
		}

		@Override
		public String toString() {
			return "INIT";
		}
	}
	

	/*
	 * ActiveState state
	 * 
	 * This state handles the bulk of the microlink state and i/o
	 */
	private final class ActiveState implements QState{
		
		public ActiveState(){
			super();
		}
		
		@Override
		public QState handle(QEvent anEvent) {
			QState 	nextState = null;
			int 	sig = getSignal(anEvent,this);
			switch(sig){
				// Opening sequence: the NAK count is cleared, then stop, a NAK and a read request
				// are sent.
				case 2:{
					log_debug(Level.DEBUG, this, sig, null);
    				theNakCount = 0;
    				sendStop();
    				sendNakAndRequestReadRow();
	    			break;
				}
				// On signal 3, every message still queued is removed and failed with code 2.
				case 3:{
					//fail all queued set messages
					while(!theSetMessageQueue.isEmpty()){
						theSetMessageQueue.dequeue().setSuccessful(false, 2);
						log_debug(Level.WARN, this, sig, String.format( "Set msg Q size: %d",theSetMessageQueue.size()));
					}
					break;
				}
        		// Pre-increment: the first and second consecutive timeouts each send a NAK, and
        		// the third publishes signal 11.
        		case 4:{	
        			++theNakCount;
        			if(theNakCount < kNak2LostResetLimit) {
        				log_debug(Level.INFO, this, sig, "send NAK and Read Row");
        				sendNakAndRequestReadRow();
        			}	
        			else {
        				log_debug(Level.INFO, this, sig, "publish COMM_RESET_SIG");
        				getQFJService().publish( new QEvent(11));
        			}
       				break;
        		}
			// A data row that reaches ActiveState, in a state not expecting one, is refused with a
			// NAK.
			case 5:{	
					Row row = ((ReceiveRowEvent)anEvent).getRow();
        			if(theLogger.isTraceEnabled()) log_debug(Level.TRACE, this, sig, MicroLinkTranslator.getPrintableRow(row.getRow()));
        			log_debug(Level.DEBUG, this, sig, "send NAK and Read Row");
        			log_debug(Level.INFO, this, sig, "Not expecting UPS data");
        			sendNakAndRequestReadRow();
    				break;
    			}
        		case 9:{	
        			//received a bad row
        			Row row = ((ReceiveRowEvent)anEvent).getRow();
        			if(theLogger.isTraceEnabled()) log_debug(Level.TRACE, this, sig, MicroLinkTranslator.getPrintableRow(row.getRow()));
        			// Bad rows use post-increment, so counts 0 to 2 send a NAK and the fourth
        			// consecutive bad row resets; timeouts and bad rows share theNakCount, which
        			// the other states clear when a row arrives.
        			if(theNakCount++ < kNak2LostResetLimit) {
        				log_debug(Level.INFO, this, sig, "send NAK and Read Row");
        				sendNakAndRequestReadRow();
        			}	
        			else {
        				log_debug(Level.INFO, this, sig, "publish COMM_RESET_SIG");
        				getQFJService().publish( new QEvent(11));
        			}
       				break;
    			}
        		// Row 0 from any state not handling it starts a new session: it clears the NAK and
        		// reset counts, re-initializes the blob and, if the row is valid, moves to blob
        		// gathering.
        		case 8:{
        			theNakCount = 0;
        			theNumOfCommResets = 0;
        			Row0 row = (Row0) ((ReceiveRowEvent)anEvent).getRow();
        			theLogger.info("ACTIVE:UPS init received");
        			if(theLogger.isDebugEnabled()) log_debug(Level.DEBUG, this, sig, MicroLinkTranslator.getPrintableRow(row.getRow()));
        			if(initBlobAndValidateRow0(row)){
	        			log_debug(Level.DEBUG, this, sig, "send ACK and Read Row");
	        			sendAckAndRequestReadRow();
	    				trans(theWaitForBlobState);
    				}else{
    					theLogger.error("Failed to validiate Row 0.");
    					getQFJService().publish( new QEvent(11));
    				}
    				break;
    			}
        		// Stops the watchdog, the link, the translator and then the active object; any
        		// exception marks the stop as failed in theStopResult.
        		case 6:{
        			try{
        				theHsmWatchDog.stopWatchdog();
        				sendStop();
        				theMicroLinkTranslator.term();
        				stop();
        				theStopResult.setSuccessful(true);
        			}catch(Exception e){
        				theStopResult.setSuccessful(false);
        			}
        			break;
        		}
        		// Queued messages are sent later, after MonitorState sees a row arrive.
        		case 10:{
        			MicroLinkSetMessage setMessage = ((SendMessageEvent)anEvent).getSetMessage();
        			theSetMessageQueue.enqueue(setMessage);
        			log_debug(Level.WARN, this, sig, String.format( "Set msg Q size: %d",theSetMessageQueue.size()));
        			break;
        		}
        		case 11:{	
       				log_debug(Level.DEBUG, this, sig, "trans to COMMS_LOST State");
    				trans(theCommLostState);
    				break;
        		}
        		case 17:{
  					log_debug(Level.INFO, this, sig, "trans to PENDING_SHUTDOWN state");
        			trans(thePendingShutdownState);
        			break;
  				}
				case 16:{
					log_debug(Level.INFO, this, sig, "publish COMM_RESET_SIG");
						getQFJService().publish(new QEvent(11));
					break;
				}
				default:{
					// Returning TOP makes ActiveState the outermost state.
					nextState = TOP;
					break;
				}
				}
			return nextState;
		}
		

		@Override
		public String toString() {
			return "ACTIVE";
		}
	}


	/*
	 * InitialState state
	 * 
	 * This state subscribes to all signals 
	 * used by the microlink state machine.
	 */
	private final class InitialState implements QState{
		public QState handle(QEvent anEvent) {
			QState 	nextState = null;
			// Runs only for the initial null event: it subscribes to every published signal from 4
			// to 17, then transitions into ActiveState.
			if(anEvent == null){
				theHsmWatchDog.reset();
				theLogger.trace("InitialState, event= " + anEvent);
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
					theInitResets = -1;
					initTrans(theActiveState);
				} catch (Exception e) {
					theLogger.error("Exception creating MicroLinkTranslator. State remains in InitialState. " + e.toString());
				} finally {
					// The finally block releases the waiting constructor even when initTrans
					// throws, in which case the machine stays in InitialState.
					synchronized (MicroLinkSlaveHSM.this) {
						theInitedFlag = true;
						MicroLinkSlaveHSM.this.notifyAll();
					}
				}
			}
			return nextState;
		}

		@Override
		public String toString() {
			return "INITIAL";
		}
	}
}
