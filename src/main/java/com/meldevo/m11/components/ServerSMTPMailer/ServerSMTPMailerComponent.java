package com.meldevo.m11.components.ServerSMTPMailer;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.debug.DEBUG;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;

/**
 * The SMTP Mailer component sends events by e-mail to the registered users.  It uses the
 * consolidator data source to obtain identification details for an event's source, and
 * exposes an event consumer and a data source for configuration.
 */

public class ServerSMTPMailerComponent implements IComponent, IM11Component, IDataConsumer
{
    // Constants.
    private static final String kComponentName = "SMTP E-mail Component";
    /**
     * Also used by SMTPMailWorker as the storage key for the mail host and the originating
     * address.
     */
    protected static final ComponentID kComponentId = new ComponentID("SMTPMailer");
    private static final String kComponentVersion = "1.0.0";

    public static final String kDebugGroupId = "SMTPMailer";
    public static final String kResourceBundleBasename = "com.meldevo.m11.components.SMTPMailer.i18n.SMTPMailer";

    // Synchronizer variables.
    private M11ComponentSynchronizer theSynchronizer;

    // Private storage variable for maintaining permanent data.
    private IPermanentStorage thePermanentStorage;

    // Interface reference variables
    private EventConsumerAdapter theEventConsumer;
    private DataSourceAdapter theDataSource;
    private IDataSource theDataBus;

    // Generates and manages user E-mail delivery.
    private SMTPMailWorker theSMTPMailWorker;

    /**
     * Constructor routine.  Prepares the SMTP Mailer component.
     */
    public ServerSMTPMailerComponent()
    {
        // Acknowledge the creation of our component.
        DEBUG.Log(kDebugGroupId, kComponentName + " created");

        theSynchronizer = null;
        thePermanentStorage = null;
        theDataSource = null;
    }

    /**
     * setDataSource method.  Sets the consolidator data source.
     */
    public void setDataSource(IDataSource aDataBus)
    {
        // The worker only exists after init(). The check on the event consumer confirms init has
        // run; init also passes a data source that was set earlier.
        theDataBus = aDataBus;
        if(null != theEventConsumer)
        {
            theSMTPMailWorker.setDataSource(theDataBus);
        }
    }

    /**
     * getInstanceOf method.  Returns an interface for getting the information about this component.
     */
    public java.lang.Object getInstanceOf(ObjectId objectId) throws InvalidObjectIdException
    {
        Object anInterface = null;

        // Only M11Component.kOid is supported; any other id throws rather than returning null.
        if (objectId.equals(M11Component.kOid))
        {
            anInterface = this;
        }
        else
        {
            throw new InvalidObjectIdException();
        }
        return anInterface;
    }

    /**
     * getInterface method.  Returns an interface to this component.
     */
    public java.lang.Object getInterface(ObjectId objectId) throws InvalidObjectIdException
    {
        Object anInterface = null;

        // Unknown ids return null. Once stop() has run, the data source and event consumer also
        // return null.
        if (objectId.equals(DataSource.kOid))
        {
            anInterface = theDataSource;
        }
        else if (objectId.equals(EventConsumer.kOid))
        {
            anInterface = theEventConsumer;
        }
        else if(objectId.equals(DataConsumer.kOid))
        {
            anInterface = this;
        }

        return anInterface;
    }

    /**
     * init method.  Called to initialise the SMTP Mailer component.
     */
    public void init(IPermanentStorage aStorage) throws ComponentFailureException
    {
        thePermanentStorage = aStorage;

        try
        {
            theSynchronizer = new M11ComponentSynchronizer();
            // State 1 is set first so the adapters start in that state; start() moves it to 2.
            theSynchronizer.setState(1);

            // Create the worker component to send user E-mail as required.
            theSMTPMailWorker = new SMTPMailWorker(thePermanentStorage);
            // The thread starts before the adapter is set. This holds only because no event can
            // reach the queue until the event consumer exists.
            theSMTPMailWorker.start();

            if(null != theDataBus)
            {
                theSMTPMailWorker.setDataSource(theDataBus);
            }

            // From the worker class create an event adapter with ties the two parts of this class together, kind of.
            theEventConsumer = new EventConsumerAdapter(theSynchronizer, thePermanentStorage, theSMTPMailWorker);
            // Make sure the worker class has access to the queue manager in the adapter so it can do the sends when
            // needed doing.
            theSMTPMailWorker.setEventAdapter(theEventConsumer);

            theDataSource = new DataSourceAdapter(theSynchronizer, theSMTPMailWorker, theEventConsumer);
        }
        catch(Exception exobj)
        {
            DEBUG.Log(kDebugGroupId,"[init] " + exobj.toString());
            // Any setup failure, including one in the worker or an adapter constructor, surfaces
            // only as code 0; the details go to the debug log.
            throw new ComponentFailureException(0);
        }
    }

    /**
     * start method.
     */
    public void start() throws ComponentFailureException
    {
        theSynchronizer.setState(2);       // Register the component state into the synchronizer.
    }

    /**
     * overloaded start method.
     */
    public void start(ITemporaryStorage aStorage) throws ComponentFailureException
    {
        start();
    }

    /**
     * stop method.
     */
    public void stop()
    {
        theSynchronizer.setState(1);
        // The worker thread cannot be restarted; after stop() a new init() is needed to send mail
        // again.
        theSMTPMailWorker.destroyThread();
        theDataSource = null;
        theEventConsumer = null;
    }

    /**
     * overloaded stop method.
     */
    public void stop(ITemporaryStorage aStorage)
    {
        stop();
    }

    /**
     * suspend method.
     */
    public void suspend()
    {
        theSynchronizer.setState(3);
    }

    /**
     * resume method.
     */
    public void resume()
    {
        // Only a suspended component (state 3) is moved back to 2; resume has no effect in any
        // other state.
        if(theSynchronizer.getState() == 3)
        {
            theSynchronizer.setState(2);
        }
    }

    /**
     * Returns the unique component ID of this component.
     *
     * @return The component ID for this component.
     */
    public ComponentID getComponentID()
    {
        return kComponentId;
    }

    /**
     * Returns the name of this component.
     *
     * @return The name of this component.
     */
    public String getComponentName()
    {
        return kComponentName;
    }

    /**
     * Returns the version number of this component.
     *
     * @return The version number of this component.
     */
     public String getComponentVersion()
     {
        return kComponentVersion;
     }
}
