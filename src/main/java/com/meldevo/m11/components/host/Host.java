/*
 * Packages the OS power monitor as a component with a fixed name, id and version. init builds an
 * OSPowerStatus, start runs it on a new thread and stop interrupts that thread. So init must come
 * first for start to run anything, and stop before start throws a NullPointerException. Lookups by
 * object id hand out either the monitor or the component itself.
 */
package com.meldevo.m11.components.host;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;

public class Host implements IComponent, IM11Component
{
    private final static String kComponentName      = "Host";
    private final static ComponentID kComponentId   = new ComponentID(kComponentName);
    private final static String kComponentVersion   = "1.0.0";
    public final static String kDebugGroupId        = "Host";

    private OSPowerStatus theOSPowerStatus;
    private Thread theHostThread;
    
    public Host()
    {
    }

    public void init(IPermanentStorage storage) throws ComponentFailureException
    {
        theOSPowerStatus = new OSPowerStatus();
    }
    
    public void start() throws ComponentFailureException
    {
        // Each call makes a new thread over the same monitor, and the field keeps only the latest
        // one, so stop reaches only that thread.
        theHostThread = new Thread(theOSPowerStatus);
        theHostThread.start();
    }

    public void start(ITemporaryStorage storage) throws ComponentFailureException
    {
        start();
    }

    public void stop()
    {
        // Only requests interruption and returns without waiting for the thread to end.
        theHostThread.interrupt();
    }

    public void stop(ITemporaryStorage storage)
    {
        stop();
    }

    public void suspend()
    {
    }

    public void resume()
    {
    }

    /**
     * The DataSource and EventProducer ids both resolve to the one monitor, which implements both
     * roles; any other id yields null rather than an exception.
     */
    public Object getInterface(ObjectId id) throws InvalidObjectIdException
    {
        Object theObjectInterface = null;

        if (id.equals(DataSource.kOid))
            theObjectInterface = theOSPowerStatus;
        else if (id.equals(EventProducer.kOid))
            theObjectInterface = theOSPowerStatus;
        
        return theObjectInterface;
    }

    public Object getInstanceOf(ObjectId id)
    {
        Object theObjectInterface = null;

        // Only the M11Component id returns this component; every other id gives null.
        if (id.equals(M11Component.kOid))
            theObjectInterface = this;
        
        return theObjectInterface;
    }

    public String getComponentName()
    {
        return kComponentName;
    }

    public ComponentID getComponentID()
    {
        return kComponentId;
    }

    public String getComponentVersion()
    {
        return kComponentVersion;
    }

}
