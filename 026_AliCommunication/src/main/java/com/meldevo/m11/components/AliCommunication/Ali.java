/*
 * Runs a server connection manager on its own thread as a platform component with an init, start
 * and stop lifecycle. init reads the listener port from permanent storage, or falls back to a
 * default, and builds both the manager and the thread that runs it. start only launches that
 * thread, so init must come first. stop asks the manager to stop, interrupts the thread and drops
 * it, and a flag makes every call after the first do nothing. getInterface hands out the same
 * manager for three interface ids. The temporary-storage start and stop variants log that they are
 * unsupported and then delegate to the plain versions, while suspend and resume only log.
 */
package com.meldevo.m11.components.AliCommunication;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;

// ---------------------------------------------------------------------------
public class Ali
    implements IComponent, IM11Component
// ---------------------------------------------------------------------------
{


    // ------------------------------------------------------------------------
    // Constants.
    // ------------------------------------------------------------------------
    private static final String           kComponentName        =
        "AliCommunication";
    /**
     * Component identity, used as the storage namespace when init reads the port and returned by
     * getComponentID.
     */
    private static final ComponentID      kComponentId          =
        new ComponentID(kComponentName);
    private static final String           kComponentVersion     =
        "1.0.0";
    public static final String            kDebugGroupId         = "Ali";

    /**
     * Key read under kComponentId in permanent storage to get the listener port; the stored value
     * is cast to Integer.
     */
    private static final String           kListenerPort         =
        "ListenerPort";
    /**
     * Passed to the connection manager as its connection limit; init copies it into a local before
     * construction.
     */
    private static final int              kMaxConnections       = 1;
    /**
     * Port used when storage has no readable listener-port entry.
     */
    private static final Integer          kDefaultListenerPort  =
        new Integer(2161);


    private static final String kThreadName = "Ali Component Connection Manager Thread";



    // ------------------------------------------------------------------------
    // Member Variables.
    // ------------------------------------------------------------------------
    private Thread                        theConnectionThread;
    /**
     * Created by init and returned for the data consumer, event consumer and data source ids; it
     * is also the Runnable that theConnectionThread executes.
     */
    private ServerConnectionManager          theConnectionManager;


    /**
     * Starts false and is set by stop; nothing in this class clears it, so only the first stop
     * call tears anything down.
     */
    private boolean theQuitFlag;

    // ------------------------------------------------------------------------
    // Methods.
    // ------------------------------------------------------------------------


    // ------------------------------------------------------------------------
    /**
     * Constructor.
     */
    public Ali()
    // ------------------------------------------------------------------------
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }
    }

    public void init(IPermanentStorage storage)
    throws ComponentFailureException
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }

        int maxConnections = kMaxConnections;
        Integer port       = null;

        try
        {
            // Only a StorageEntryException falls back to the default port; a stored value that is
            // not an Integer throws ClassCastException out of init.
            port = (Integer) storage.readData(
                    kComponentId, kListenerPort);
        }
        catch (StorageEntryException ex)
        {
            if (M11Debug.IO)
            {
                M11Debug.log(M11Debug.kSeverityIO,ex);
            }

            // For example, with no ListenerPort entry in storage the manager listens on 2161.
            port = kDefaultListenerPort;
        }
        if (M11Debug.Development)
        {
            M11Debug.log(M11Debug.kSeverityDevelopment, "ServerConnectionManager listening on port " +
                    port);

        }

        // The thread is created here but not started; start relies on init having run, because
        // theConnectionThread is assigned only in this method.
        theConnectionManager = new ServerConnectionManager(maxConnections, port);
        theConnectionThread = new Thread(theConnectionManager, kThreadName);
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    public void start()
    throws ComponentFailureException
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        // A Java Thread cannot be started twice, and stop sets this field to null, so each start
        // needs a fresh init before it.
        theConnectionThread.start();
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    public void start(ITemporaryStorage storage)
    throws ComponentFailureException
    {
        if (M11Debug.Critical)
        {
            M11Debug.log("Unsupported M11 Method called");
        }
        // The temporary storage argument is ignored; the behaviour is the same as start().
        start();
    }

    public void stop()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }

        if (!theQuitFlag)
        {
            theQuitFlag = true;
            // Skips the teardown when init never created the thread; the manager is stopped first
            // and the thread is then interrupted.
            if (theConnectionThread != null)
            {
                theConnectionManager.stop();
                theConnectionThread.interrupt();
                // Dropping the reference means a later start cannot reuse this thread.
                theConnectionThread = null;
            }
        }

        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }

    }

    public void stop(ITemporaryStorage storage)
    {
        if (M11Debug.Critical)
        {
            M11Debug.log("Unsupported M11 Method called");
        }
        // The storage argument is ignored; the behaviour is the same as stop().
        stop();
    }

    public void suspend()
    {
        // Only logs, so the connection thread keeps running.
        if (M11Debug.Critical)
        {
            M11Debug.log("Unsupported M11 Method called");
        }
    }

    public void resume()
    {
        if (M11Debug.Critical)
        {
            M11Debug.log("Unsupported M11 Method called");
        }
    }

    public Object getInterface(ObjectId id)
    throws InvalidObjectIdException
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        Object objectToReturn = null;

        // Both a null id and an unrecognised id throw, unlike getInstanceOf, which returns null
        // for unknown ids.
        if (id == null)
        {
            throw new InvalidObjectIdException();
        }
        else
        {
            // All three ids return the same object, and callers cast it to whichever interface
            // they asked for; before init it is null, so each recognised id then returns null
            // rather than throwing.
            if (id.equals(DataConsumer.kOid))
            {
                objectToReturn = theConnectionManager;
            }
            else if (id.equals(EventConsumer.kOid))
            {
                objectToReturn = theConnectionManager;
            }
            else if (id.equals(DataSource.kOid))
            {
                objectToReturn = theConnectionManager;
            }
            else
            {
             throw new InvalidObjectIdException();
            }
        }

        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }

        return objectToReturn;
    }

    public Object getInstanceOf(ObjectId id)
    throws InvalidObjectIdException
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }

        Ali componentToReturn = null;

        // Any id other than M11Component's yields null instead of an exception.
        if (id.equals(M11Component.kOid))
        {
            componentToReturn = this;
        }

        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }

        return componentToReturn;
    }

    public String getComponentName()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }

        return kComponentName;
    }

    public ComponentID getComponentID()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }

        return kComponentId;
    }

    public String getComponentVersion()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
            M11Debug.exit(this);
        }

        return kComponentVersion;
    }

} // Ali
