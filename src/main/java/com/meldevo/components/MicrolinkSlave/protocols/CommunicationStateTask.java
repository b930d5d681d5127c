package com.meldevo.components.MicrolinkSlave.protocols;

import com.meldevo.components.MicrolinkSlave.Interfaces.ITaskRunner;

import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * Base on implementation of the TimerTask class for use in sequencing communication protocol states.
 * 
 * @see java.util.TimerTask
 * 
 */
public abstract class CommunicationStateTask extends TimerTask {

    /**
     * Class level logger.
     */
    static private final Logger theLogger = Logger.getLogger(CommunicationStateTask.class);

    /**
     * semaphore to indicate that this task should cancel itself the next time it runs
     */
    protected boolean theCancelFlag = false;

    /**
     * indicates the last state that was posted at the time this task was scheduled.
     */
    protected long theAssociatedExecutionCounter = 0;

    /**
     * Mutex used to insure that a state task can not be cancelled while running.
     */
    protected Object theCommStateTaskMutex = null;

    /**
     * Reference to the (owning) object which will tell us if we can execute.
     */
    protected ITaskRunner theTaskRunner = null;

    /** Constructor:
     * 
     * @param anExecutionCounter The number of times that the state machine has run.
     * @param aCommunicationMutex The lock for synchronizing communications
     * @param aTaskRunner The task runner that actually triggers the execution of this task.
     */
    public CommunicationStateTask(long anExecutionCounter, Object aCommunicationMutex, ITaskRunner aTaskRunner) {
        theAssociatedExecutionCounter = anExecutionCounter;
        theCommStateTaskMutex = aCommunicationMutex;
        theTaskRunner = aTaskRunner;
    }

    /**
     * Allows the task to clear it's own schedule.
     *
     * @return true if the current event to be cancelled was scheduled or not
     * @see java.util.TimerTask#cancel()
     */
    @Override
    public boolean cancel() {

        if (theLogger.isDebugEnabled()) {
            theLogger.debug("Cancelling " + getClass().getName());
        }

        // The flag is set before the timer cancel so that a run already waiting on the mutex sees
        // it and skips the task.
        theCancelFlag = true;
        return super.cancel();

    }

    /**
     * Override default run method and implement our own.
     * 
     * executes the task event when the TimerTask runs.
     * @see java.util.TimerTask#run()
     */
    @Override
    public void run() {
        // MUTEX on the communication state machine
        // to insure that it can't be reset while operating
        if (theLogger.isDebugEnabled()) {
            theLogger.debug("Obtaining Lock");
        }
        // Holds the shared communication lock for both the check and the task, so a cancel made by
        // another holder of the lock cannot interleave with a running task.
        synchronized (theCommStateTaskMutex) {
            if (theLogger.isDebugEnabled()) {
                theLogger.debug("Lock Obtained");
            }

            if (theCancelFlag == false) {
                // The runner compares the counter captured at scheduling time; a task made stale
                // by a later state change cancels itself instead of running.
                if (theTaskRunner.shouldIRun(theAssociatedExecutionCounter)) {
                    executeTask();
                } else {
                    cancel();
                }
            }

        }
        if (theLogger.isDebugEnabled()) {
            theLogger.debug("Lock Released");
        }
    }

    /**
     * This is the Task to be run. This is left to implementers to define
     */
    abstract protected void executeTask();

}
