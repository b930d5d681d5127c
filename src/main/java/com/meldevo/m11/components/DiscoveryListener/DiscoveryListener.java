package com.meldevo.m11.components.DiscoveryListener;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.internalEvents.application.AllComponentsStarted;
import com.meldevo.m11.ds.events.internalEvents.application.PasswordChanged;
import com.meldevo.m11.ds.services.Security.http.IUserDataPacket;
import com.meldevo.m11.ds.services.Security.http.UserData;
import com.meldevo.m11.ds.services.Security.http.UserList;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Discovery listener component: builds a Listener in init, feeds it username, password and product
 * version from the data source, and runs it on its own thread once all components have started.
 */
public class DiscoveryListener
    implements IComponent, IM11Component, IDataConsumer, IEventConsumer
{
    // ident info
    private static final String kComponentName = "DiscoveryListener";

    private static final String kListenerPort = "ListenerPort";

    private final static ComponentID kComponentId = new ComponentID(kComponentName);

    private static final String kComponentVersion = "1.0.0";

    public static final String kDebugGroupId = kComponentName;

    private static final String kProductVersion = "VersionOid";

    private ObjectId theVersionOid;

    //
    // Private data
    //
    private Listener theListener;

    private Thread theListenerThread;

    private IDataSource theDataSource;

    private static final Integer kDefaultListenerPort = new Integer(2160);

    private boolean theQuitFlag;

    /*****************************************************************************************************************
    * IComponent implementation
    *****************************************************************************************************************/
    public void init(IPermanentStorage configStorage) throws ComponentFailureException
    {
        // get the listener port from the permanent storage

        Integer theListenerPort = null;

        try
        {
            // Any failure, including a missing key or a value that is not an Integer, falls back
            // to the default port rather than failing init.
            theListenerPort = (Integer)configStorage.readData(kComponentId, kListenerPort);
        }
        catch (Exception e)
        {
            // Default port is 2160 whenever the configured value cannot be read.
            theListenerPort = kDefaultListenerPort;
        }

        // read the oid identifying the version information - if present
        try
        {
            String theVersionString = (String)configStorage.readData(kComponentId, kProductVersion);
            // The version oid is optional; if it is missing or invalid it stays null and
            // getProductVersion returns null.
            theVersionOid = new ObjectId(theVersionString);
        }
        catch (Exception e)
        {
        }

        DEBUG.Log(kDebugGroupId, "Discovery Listener starting up on port #" + theListenerPort);

        DEBUG.Trace("Discovery Listener starting up with on port #" + theListenerPort);

        try
        {
            // Create a new listener.
            theListener = new Listener(kDebugGroupId, theListenerPort);
        }
        catch (Exception e)
        {
            // Listener construction failure is the only init failure that aborts the component.
            DEBUG.Log(kDebugGroupId, "Failed to create Listener");
            // about the only thing we can do
            throw new ComponentFailureException();
        }

        // Create a thread for the listener.
        theListenerThread = new Thread(theListener, getClass().toString());

        // do nothing until start is called
        return;
    }

    public void start() throws ComponentFailureException
    {

        // do nothing here
    }

    public void start(ITemporaryStorage initData)  throws ComponentFailureException
    {
        // call the other start method
        start();
    }

    public void stop()
    {
        // Sets the quit flag once; calling stop() again is harmless because each reference is
        // nulled after use.
        if (!theQuitFlag)
        {
            theQuitFlag = true;
        }

        if (theListener != null)
        {
            // The listener is stopped before the thread is interrupted so its loop can end; the
            // reference is dropped, so a later update event would hit a null listener.
            theListener.stop();

            theListener = null;
        }

        if (theListenerThread != null)
        {
            // Interrupt the listener thread.
            theListenerThread.interrupt();

            // Wait for the thread to exit.
            try
            {
                // join() has no timeout, so stop() blocks until Listener.run returns; interrupt
                // alone may not end a thread blocked in socket I/O, which is why the listener is
                // stopped above first.
                theListenerThread.join();
            }
            catch (InterruptedException e)
            {
                // OK to ignore.
            }

            theListenerThread = null;
        }
    }

    public void stop(ITemporaryStorage persistData)
    {
        stop();
    }


    public void suspend()
    {

    }

    public void resume()
    {

    }

    /*****************************************************************************************************************
    * IM11Component implementation
    *****************************************************************************************************************/
    public Object getInterface(ObjectId oid) throws InvalidObjectIdException
    {
    	 Object result = null;
    	 
        // Both the data consumer and event consumer interfaces are served by this object itself;
        // any other oid is rejected with an exception.
        if (oid.equals(DataConsumer.kOid))
        {
            result = this;
        }
        else if (oid.equals(EventConsumer.kOid))
        {
            result = this;
        }
        else
        {
        	throw (new InvalidObjectIdException());        		
        
        }

        return result;
    }

    public Object getInstanceOf(ObjectId oid) throws InvalidObjectIdException
    {
        Object result = null;

        // Unlike getInterface, an unknown oid here returns null instead of throwing.
        if (oid.equals(M11Component.kOid))
        {
            result = (IM11Component)this;
        }

        return result;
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

    /*****************************************************************************************************************
    * IDataConsumer implementation
    *****************************************************************************************************************/
    public void setDataSource(IDataSource theDataSource)
    {
        this.theDataSource = theDataSource;
    }

    /*****************************************************************************************************************
    * IEventConsumer implementation
    *****************************************************************************************************************/
    public void  registerEventProducer(IEventProducer producer) throws RegistrationException
    {
        // nothing to do here
    }

    public void unRegisterEventProducer(IEventProducer producer) throws RegistrationException
    {
        // check for null argument

        if (producer == null)
        {
            // A null producer is rejected before unregistering.
            throw(new RegistrationException());
        }

         // unregister from the specified producer
        producer.unRegisterEventConsumer(this);

    }

    public Enumeration getConsumedEvents()
    {
        // add the components started event
        Vector retVector = new Vector();
        // Only these two events are handled by update; any other event is ignored.
        retVector.addElement(AllComponentsStarted.kOid);

        // add the password changed event
        retVector.addElement(PasswordChanged.kOid);

        // return the enumeration
        return retVector.elements();

    }

    /**
     * Null events are ignored; the listener must exist, so events arriving after stop() would
     * fail.
     */
    public void update(Event e)
    {
        // make sure we got an event

        if(e != null)
        {
            // see what type of event it is

            if(e.getObjectId().equals(AllComponentsStarted.kOid)==true)
            {
                // go get the security data we need
                String username = getUsername();
                // Username or password may be null if the data source lookup fails; null is passed
                // to the listener as is.
                String password = getPassword(username);

                // set the data in the listener
                theListener.setUsername(username);
                theListener.setPassword(password);

                // get the product version
                theListener.setProductVersion(getProductVersion());

                // now we can start the listener thread
                theListenerThread.start();
            }
            else if (e.getObjectId().equals(PasswordChanged.kOid)==true)
            {
                // go get the security data we need
                String username = getUsername();
                String password = getPassword(username);

                // set the data in the listener
                theListener.setUsername(username);
                // On password change only the credentials are refreshed; the thread is already
                // running.
                theListener.setPassword(password);
            }
        }
    }

    /**************************************************************************
    * Private methods
    **************************************************************************/
    private String getUsername()
    {
        String retVal = null;

        Enumeration names = null;

        // request the users names from the data source
        try
        {
            // Only the first user name in the list is used; an empty list leaves the result null.
            names = (Enumeration)theDataSource.get(UserList.kOid).getValue();

            // get the name from the enumeration
            if(names.hasMoreElements() == true)
            {
                retVal = (String)names.nextElement();
            }
        }
        catch (Exception e)
        {
            // leave the username as null
            DEBUG.Trace("Error getting username " + e.getClass());
        }


        return retVal;
    }

    private String getPassword(String username)
    {
        String retVal = null;

        IUserDataPacket dataPacket = null;

        // request the user data from the data source
        try
        {
            // Any failure, including a null username or a null packet, is caught and yields a null
            // password.
            dataPacket =(IUserDataPacket)theDataSource.get(UserData.kOid, username).getValue();

            // get the password
            retVal = dataPacket.getPassword();

        }
        catch (Exception e)
        {
            // leave the password as null
            DEBUG.Trace("Error getting password " + e.getClass());
        }

        return retVal;
    }

    private String getProductVersion()
    {
        String retVal = null;

        // request version information identified by the oid - if present

        try
        {
            // Without a configured version oid no lookup is made and null is returned.
            if (theVersionOid != null)
            {
                retVal = (String)theDataSource.get(theVersionOid).getValue();
            }
        }
        catch (Exception e)
        {
            // leave return value null
            DEBUG.Trace("Error getting version information " + e.getClass());
        }

        return retVal;
    }

}
