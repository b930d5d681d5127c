/*
 * Wraps a PushUpdateWorker in the component lifecycle: init builds the worker from permanent
 * storage and the component ID, start runs it on a new thread, and stop signals the worker and
 * interrupts that thread. Interface lookups are answered with the worker, while instance lookups
 * are answered with the component itself. init must come before start, getInterface and stop, and
 * start before stop, because these use fields that the earlier calls set.
 */
package com.meldevo.m11.components.PushUpdate;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.arch.interfaces.Component;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;

public class PushUpdateComponent implements IM11Component, IComponent {

    private static final String kComponentName = "PushUpdate";
    /**
     * Package-visible and passed to the worker in init, so the worker and the component share one
     * identity.
     */
    static final ComponentID kComponentID = new ComponentID(kComponentName);

    private static final String kComponentVersion = "1.0.0";


    /**
     * Created in init; start, stop and getInterface dereference it.
     */
    private PushUpdateWorker thePushUpdateWorker;
    /**
     * Replaced on each start, so stop interrupts only the most recently started thread.
     */
    private Thread thePushThread;

    /**
     * Only the M11Component and Component ids succeed, both returning this; null and every other
     * id throw, so the null default of tmpObj is never returned.
     */
    public Object getInstanceOf(ObjectId oid) throws InvalidObjectIdException {
        Object tmpObj;

        if (M11Debug.Invocations)
            M11Debug.enter(this);

        tmpObj = null;
        if (oid == null) {
            throw new InvalidObjectIdException();
        } else if (oid.equals(M11Component.kOid)) {
            tmpObj = this;
        } else if (oid.equals(Component.kOid)) {
            tmpObj = this;
        } else {
            throw new InvalidObjectIdException();
        }

        if (M11Debug.Invocations)
            M11Debug.exit(this);

        return tmpObj;
    }

    public void init(IPermanentStorage storage) throws ComponentFailureException {
        if (M11Debug.Invocations)
            M11Debug.enter(this);


        thePushUpdateWorker = new PushUpdateWorker(storage, kComponentID);

        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }

    public void start() throws ComponentFailureException {
        if (M11Debug.Invocations)
            M11Debug.enter(this);


        // Each call wraps the same worker instance in a fresh thread.
        thePushThread = new Thread(thePushUpdateWorker);
        thePushThread.start();

        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }

    /**
     * The temporary storage argument is ignored.
     */
    public void start(ITemporaryStorage storage) throws ComponentFailureException {
        this.start();
    }

    public void stop() {
        if (M11Debug.Invocations)
            M11Debug.enter(this);


        // The worker is told to stop before the interrupt, which wakes the thread if it is blocked
        // in sleep, wait or join.
        thePushUpdateWorker.stop();
        thePushThread.interrupt();


        if (M11Debug.Invocations)
            M11Debug.exit(this);
    }

    public void stop(ITemporaryStorage storage) {
        this.stop();
    }

    /**
     * Suspend and resume change nothing, so the worker thread keeps running.
     */
    public void suspend() {
    }

    public void resume() {
    }

    // Every supported interface is served by the worker.
    public Object getInterface(ObjectId oid) throws InvalidObjectIdException {
        if (M11Debug.Invocations)
            M11Debug.enter(this);

        Object theRequestedIface = null;
        // A null id throws without a message, unlike an unlisted id, which carries "Interface Not
        // Supported".
        if (oid == null)
            throw new InvalidObjectIdException();
        if (oid.equals(M11Component.kOid))
            theRequestedIface = thePushUpdateWorker;
        else if (oid.equals(Component.kOid))
            theRequestedIface = thePushUpdateWorker;
        else if (oid.equals(EventConsumer.kOid))
            theRequestedIface = thePushUpdateWorker;
        else if (oid.equals(DataConsumer.kOid))
            theRequestedIface = thePushUpdateWorker;
        else if (oid.equals(DataSource.kOid))
            theRequestedIface = thePushUpdateWorker;
        else
            throw new InvalidObjectIdException("Interface Not Supported");

        if (M11Debug.Invocations)
            M11Debug.exit(this);
        return theRequestedIface;
    }

    /**
     * Name, ID and version are fixed constants for every instance.
     */
    public String getComponentName() {
        return kComponentName;
    }

    public ComponentID getComponentID() {
        return kComponentID;
    }

    public String getComponentVersion() {
        return kComponentVersion;
    }

}
