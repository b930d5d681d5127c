/*
 * Tracks whether the operating system is suspended and exposes that state both as a readable value
 * under one object id and as suspend and resume events. A static block tries to load a native
 * library, and run calls the native method only if that load succeeded. notifyPowerSuspend and
 * notifyPowerResume send an event to the registered consumer and then flip the flag that get
 * reads. A consumer must therefore be registered before either of them is called.
 */
package com.meldevo.m11.components.host;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.events.internalEvents.application.OSPowerResume;
import com.meldevo.m11.ds.events.internalEvents.application.OSPowerSuspend;
import com.meldevo.m11.ds.host.operatingSystemGroup.PowerSuspend;

import java.util.Enumeration;
import java.util.Vector;

public class OSPowerStatus implements Runnable, IEventProducer, IDataSource
{
    private final ObjectId kObjectId = PowerSuspend.kOid;
    
    static 
    {
        try
        {
            System.loadLibrary("NativeSleepMessage");
            theLibraryIsLoaded = true;
        }
        catch (UnsatisfiedLinkError e)
        {
            theLibraryIsLoaded = false;
            DEBUG.Log("Can't find NativeCommunication library");
        }
    }

    /**
     * This field has no initializer and must stay that way: static initializers run in textual
     * order, so an initializer here would run after the block above and overwrite the load result.
     */
    private static boolean theLibraryIsLoaded;
    private IEventConsumer theEventBus;

    private Vector theSupportedOids = new Vector();
    private boolean theOSIsInSuspend;

    public OSPowerStatus()
    {
        theSupportedOids.addElement(kObjectId);
    }

    public void run()
    {
        if (theLibraryIsLoaded == true)
        {
            nativeGetOSPowerStatus(); 
        }
    }

    public void notifyPowerSuspend()
    {
        Event event = new Event(OSPowerSuspend.kOid);
        // The event goes out before the flag changes, so a consumer that calls get while handling
        // it still sees the previous state.
        theEventBus.update(event);
        theOSIsInSuspend = true;
    }

    public void notifyPowerResume()
    {
        Event event = new Event(OSPowerResume.kOid);
        theEventBus.update(event);
        theOSIsInSuspend = false;
    }
        
    public void registerEventConsumer(IEventConsumer theEventBus) throws RegistrationException
    {
        this.theEventBus = theEventBus;
    }

    /**
     * Ignores the argument and clears whichever consumer is registered.
     */
    public void unRegisterEventConsumer(IEventConsumer consumer) throws RegistrationException
    {
        theEventBus = null;
    }
    
    private native void nativeGetOSPowerStatus();

    public Enumeration getSupportedOids()
    {
        Enumeration enumer = null;

        if (theSupportedOids != null)
            enumer = theSupportedOids.elements();
        return enumer;
    }

    public GetResult get(ObjectId id) throws InvalidObjectIdException, CommunicationException
    {
        GetResult result = null;
        
        // Null or any id other than the single supported one is rejected; the value returned is
        // the suspend flag boxed as a Boolean.
        if ((id == null) || (id.equals(kObjectId) == false))
            throw new InvalidObjectIdException();

        result = new GetResult();

        result.setValue(new Boolean(theOSIsInSuspend));
        
        return result;
    }

    public GetResult get(ObjectId id, int index) throws InvalidObjectIdException, CommunicationException
    {
        GetResult result = null;
        
        if ((id == null) || (id.equals(kObjectId) == false))
            throw new InvalidObjectIdException();

        result = new GetResult();

        // Index 0 replaces the fresh result with the plain get, indexes 1 to 3 return an error
        // result, and any other index, including negatives, throws.
        switch (index)
        {
        case 0:
            result = get(id);
            break;
        case 1 :
            result.setError();
            break;
        case 2 :
            result.setError();
            break;
        case 3 :
            result.setError();
            break;
        default :
            throw new InvalidObjectIdException();
        }

        return result;
   }
    
    public GetResult get(ObjectId id, Object key) throws InvalidObjectIdException, CommunicationException
    {
        GetResult result = null;
        
        // Always returns an error result, whatever the id or key, without checking the id.
        result = new GetResult();

        result.setError();

       return result;
   }
    
    public SetResult set(ObjectId id, Object value) throws InvalidObjectIdException, InvalidValueException
    { 
        // Writes are never accepted; every call throws.
        throw new InvalidObjectIdException();
    }

}
