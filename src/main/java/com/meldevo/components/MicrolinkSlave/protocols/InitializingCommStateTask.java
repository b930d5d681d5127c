package com.meldevo.components.MicrolinkSlave.protocols;

import com.meldevo.components.MicrolinkSlave.Interfaces.IDeviceIdentity;
import com.meldevo.components.MicrolinkSlave.Interfaces.ITaskRunner;

import org.apache.log4j.Logger;

/**
 * detection state to scan for a device
 * 
 */
public class InitializingCommStateTask extends CommunicationStateTask {

    /**
     * Minimum pause between detection runs, in milliseconds (15 seconds).
     */
    private static final long kMinimumExecutionInterval = 15000;

    /**
     * Class level logger.
     */
    static private final Logger theLogger = Logger.getLogger(InitializingCommStateTask.class);

    /**
     * Flag that indicates this is the first comm failure
     */
    protected boolean theFirstFailureFlag = true;

    /**
     * Used with the MIB Variables to indicate if the reason for a cannot communicate is unknown.
     */
    protected static final Integer kReasonUnknown = new Integer(0);

    /**
     * store the scheduled interval so we can decide how to run ourselves.
     */
    protected long theScheduledInterval = 0;

    /** Constructor:
     * 
     * @param anAssociatedExecutionCounter the state counter at the time that we are generated
     * @param aCommStateTaskMutex The lock for synchronizing on
     * @param aTaskRunner The task runner to use for getting the status of the current state, and to assist in the triggering of
     *            the transactions.
     * @param aScheduledInterval There will be times when the schedule will be so often that we should sleep every time
     *            instead of just when we don't find something
     */
    public InitializingCommStateTask(long anAssociatedExecutionCounter, Object aCommStateTaskMutex,
            ITaskRunner aTaskRunner, long aScheduledInterval) {
        super(anAssociatedExecutionCounter, aCommStateTaskMutex, aTaskRunner);
        theScheduledInterval = aScheduledInterval;
    }

    /**
     * we override this because we don't want to run more than every 15 seconds.
     * 
     * @see com.meldevo.components.MicrolinkSlave.protocols.CommunicationStateTask#run()
     */
    @Override
    public void run() {

        if (theLogger.isInfoEnabled()) {
            theLogger.info("Start detect task");
        }

        // time how long it takes to run the scheduled run. It is possible for a big variation.
        long startTime = System.currentTimeMillis();
        super.run();
        // Time left in the scheduled period after this run; for example, a 20000 ms interval with
        // a 7000 ms run leaves 13000, which is below the minimum and causes a sleep.
        long timeLeftInInterval = theScheduledInterval - (System.currentTimeMillis() - startTime);

        if (theLogger.isInfoEnabled()) {
            theLogger.info("Stopping detect task. CancelFlag: " + theCancelFlag + "  Scheduled - elapsed: "
                    + timeLeftInInterval + "ms");
        }

        // if less than the minimum interval is left of the scheduled interval, sleep the minimum interval
        if (!theCancelFlag && timeLeftInInterval < kMinimumExecutionInterval) {

            if (theLogger.isInfoEnabled()) {
                theLogger.info("Starting detect task sleep=" + kMinimumExecutionInterval);
            }

            try {
                // The sleep happens outside the lock, in the timer thread, so it delays later
                // tasks on the same Timer but does not block other lock holders.
                Thread.sleep(kMinimumExecutionInterval);
            } catch (Exception e) {
                // do nothing
            }

            if (theLogger.isInfoEnabled()) {
                theLogger.info("Stopping detect task sleep");
            }

        }
    }

    /**
     * implement the scheduled task.
     */
    @Override
    public void executeTask() {
        int currentState = theTaskRunner.getMonitoringState();
        // get the device identity for this task, and store it in a variable
        // for this
        // task to continue operations with
        IDeviceIdentity client_id = null;

        // Stays at the unknown reason when detection returns null without throwing.
        Integer theFailureCause = kReasonUnknown;
        boolean isTimeoutRetryable = true;

        try {
            client_id = theTaskRunner.taskDetectDevice();

        } catch (DeviceDetectionException e) {
            // Taken from the exception so a failure that cannot be retried stops the task below.
            isTimeoutRetryable = e.isDetectionRetryable();
            theFailureCause = e.getDetectionFailureCause();
        }

        // monitoring state 2 means communication is already established
        if (client_id != null) {
            // If the state is already established, nothing is reported and the task keeps running.
            if (currentState != 2) {
                theTaskRunner.taskCommEstablished(client_id);
                cancel();
            }
        } else {
            if (currentState != 2) {
                theTaskRunner.taskCommNotEstablished(theFirstFailureFlag, theFailureCause);
                // Only the first failed report after construction is flagged as the first.
                theFirstFailureFlag = false;
                if (!isTimeoutRetryable) {
                    cancel();
                }
            }
        }
    }
}
