package com.meldevo.m11.components.CommandFileRunner;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.commandfilerunner.ITriggerConsumer;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** Recieves callbacks from the Trigger component and executes commands.
 * This object recieves triggers events from the Trigger class
 * and executes the command file lists that are registered
 * for such events.  You can also specifiy a delay so optional
 * processes can be spawned prior the command list being
 * executed.
 */
public class Executor implements ITriggerConsumer {


    /** executors that are pending or still running.
     */
    private Vector    theDelayedExecutors           = new Vector();

    /** a few path names that can be kept if neeed.
     */
    private String                 theApplicationName;

    private String                 theExePath;


    /** the commands that line up with an event here
     */
    private Hashtable                 theCommandFiles  = new Hashtable();


    /**
     * @see ITriggerConsumer#triggerOccurred(Event, int)
     */
    public void triggerOccurred(Event aTriggerEvent, int aDelayTime) {
        executeNow(aTriggerEvent, aDelayTime);
    }


    /**
     * @see com.meldevo.m11.components.commandfilerunner.ITriggerConsumer#triggerCanceled(Event)
     */
    public synchronized void triggerCanceled(Event aTriggerEvent) {
        cancelExecution(aTriggerEvent.getObjectId());
    }


    /** Registers the command file for its event, replacing any
     * command files already registered for that event.
     */
    public void addCommandFile(CommandFile aCommandFile) {
        ObjectId id = aCommandFile.getEventToExecuteOn();
        Vector v = new Vector();
        removeCommand(aCommandFile);
        v.addElement(aCommandFile);
        theCommandFiles.put(id.toString(), v);
    }


    /** Removes the command files registered for the command file's event.
     */
    public void removeCommand(CommandFile aCommandFile) {
        ObjectId id = aCommandFile.getEventToExecuteOn();
        theCommandFiles.remove(id.toString());
    }


    /** The command files registered for the given event.
     */
    public Vector getCommandFiles(ObjectId idList) {
        return (Vector)theCommandFiles.get(idList.toString());
    }


    /** A copy of all registered command files, keyed by event.
     */
    public Hashtable getAllCommandFiles() {
        return (Hashtable)theCommandFiles.clone();
    }


    /** Stops the pending executors triggered by the given event.
     */
    public void cancelExecution(ObjectId aEventId) {
        // A copy is enumerated, so a removal below skips no executor.
        Enumeration executors = new Vector(theDelayedExecutors).elements();

        while (executors.hasMoreElements()) {
            DelayedExecutor executor = (DelayedExecutor)executors.nextElement();

            if (executor.getTriggerId().equals(aEventId)) {
                DEBUG.Log("Execution canceled by:" + aEventId);
                executor.stayExecution();
                executor.interrupt();
                theDelayedExecutors.remove(executor);
            }
        }
    }


    /** Starts an executor for the command files of the event
     * after the given delay, in seconds.
     */
    public void executeNow(Event aTrigger, int aDelayTime) {
        Vector aCommandFiles = (Vector)theCommandFiles.get(
                aTrigger.getObjectId().toString());

        if (M11Debug.Development) {
            M11Debug.log(
                    M11Debug.kSeverityDevelopment,
                    this.getClass().getName(),
                    "Execution triggered by:" + aTrigger.getObjectId());
        }

        // a period of zero executes once after the delay
        DelayedExecutor aExecutor = new DelayedExecutor(aCommandFiles, aTrigger,
                aDelayTime, 0);

        theDelayedExecutors.addElement(aExecutor);
        aExecutor.start();

        /* clean up any threads that have completed.
         */
        Enumeration executors = theDelayedExecutors.elements();

        while (executors.hasMoreElements()) {
            DelayedExecutor aDoneExecutor = (DelayedExecutor)executors.nextElement();

            if (!aDoneExecutor.isAlive()) {
                if (M11Debug.Development) {
                    M11Debug.log(
                            M11Debug.kSeverityDevelopment,
                            this.getClass().getName(),
                            "Cleaning out completed DelayedExecutor:" + aDoneExecutor.getTriggerId());
                }
                theDelayedExecutors.remove(aDoneExecutor);
            }
        }
        if (M11Debug.Development) {
            M11Debug.log(
                    M11Debug.kSeverityDevelopment,
                    this.getClass().getName(),
                    "Pending Script count:" + theDelayedExecutors.size());
        }
    }


    /** Cancel all pending script executions.
     */
    public void stop() {
        Enumeration allCommands = theCommandFiles.keys();

        while (allCommands.hasMoreElements()) {
            cancelExecution(new ObjectId((String)allCommands.nextElement()));
        }
    }
}
