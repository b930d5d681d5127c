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

public class ServerSMTPMailerComponent implements IComponent, IM11Component,
        IDataConsumer {
    /**
     * Name, id and version are returned unchanged by the getters at the end of the class.
     */
    private static final String kComponentName = "SMTP E-mail Component";

    public final static ComponentID kComponentId = new ComponentID("SMTPMailer");

    /**
     * The component version.
     */
    private final static String kComponentVersion = "1.0.0";

    /**
     * The debug group for this component.
     */
    public static final String kDebugGroupId = "SMTPMailer";

    /**
     * Base name of the component's resource bundle.
     */
    public static final String kResourceBundleBasename = "com.meldevo.m11.components.SMTPMailer.i18n.SMTPMailer";

    private M11ComponentSynchronizer theSynchronizer;

    private IPermanentStorage thePermanentStorage;

    private EventConsumerAdapter theEventConsumer;

    private DataSourceAdapter theDataSource;

    /**
     * A data source that is handed to the mail worker.
     */
    private IDataSource theDataBus;
    
    private SMTPMailWorker theSMTPMailWorker;

    public ServerSMTPMailerComponent() {
        DEBUG.Log(ServerSMTPMailerComponent.kDebugGroupId,
                "SMTP E-mail Component created");
        theSynchronizer = null;
        thePermanentStorage = null;
        theDataSource = null;
    }

    /**
     * Sets the data source and, if the component is initialized, passes it on
     * to the mail worker.
     */
    public void setDataSource(IDataSource theDataBus) {
        this.theDataBus = theDataBus;
        // The event consumer is set only by a completed init and cleared by stop, so it marks a
        // running worker; before init the worker is null and the bus is only stored.
        if(null != this.theEventConsumer) {
            this.theSMTPMailWorker.setDataSource(this.theDataBus);
        }
    }

    /**
     * Returns an instance of specified object.
     * 
     * @param id
     *            object id
     * 
     * @return this component
     * 
     * @throws InvalidObjectIdException
     *             if unknown or unsupported object id
     */
    public Object getInstanceOf(ObjectId id) throws InvalidObjectIdException {
        Object o = null;
        // Only the M11Component id is answered here; every other id, the data source and event
        // consumer ids included, throws.
        if (id.equals(M11Component.kOid)) {
            return this;
        } else {
            throw (new InvalidObjectIdException());
        }
    }

    /**
     * Returns an interface (ancestor, implemented interface) by specified
     * object id.
     * 
     * @param id
     *            object id
     * @return the matching interface object, or null if the id is not
     *         supported
     */
    public Object getInterface(ObjectId id) throws InvalidObjectIdException {
        // Unknown ids give null rather than an exception, unlike getInstanceOf.
        Object o = null;

        if (id.equals(DataSource.kOid)) {
            o = this.theDataSource;
        } else if (id.equals(EventConsumer.kOid)) {
            o = this.theEventConsumer;
        } else if (id.equals(DataConsumer.kOid)) {
            o = this;
        }

        return (o);
    }

    /**
     * Initializes the component: creates the synchronizer, starts the mail
     * worker and sets up the event consumer and data source adapters.
     * 
     * @param thePermanentStorage
     *            permanent storage
     */
    public void init(IPermanentStorage thePermanentStorage)
            throws ComponentFailureException {

        this.thePermanentStorage = thePermanentStorage;

        try {
            this.theSynchronizer = new M11ComponentSynchronizer();
            // State 1 is the initialized state that start (2), suspend (3) and stop move from and
            // back to.
            this.theSynchronizer.setState(1);
            this.theSMTPMailWorker = new SMTPMailWorker(this.thePermanentStorage);
            this.theSMTPMailWorker.start();
            // The data source may arrive before init; it is kept in theDataBus and handed to the
            // worker here, so the order of setDataSource and init does not matter.
            if(null != this.theDataBus) {
                this.theSMTPMailWorker.setDataSource(this.theDataBus);
            }
            this.theEventConsumer = new EventConsumerAdapter(
                    this.theSynchronizer, this.thePermanentStorage, this.theSMTPMailWorker);
            // The worker and the event adapter hold each other, so the adapter must exist before
            // it is given back to the worker.
            this.theSMTPMailWorker.setEventAdapter(this.theEventConsumer);
            this.theDataSource = new DataSourceAdapter(this.theSynchronizer, this.theSMTPMailWorker, this.theEventConsumer);
        } catch (Exception e) {
            DEBUG.Log(kDebugGroupId, "[init] " + e.toString());
            throw new ComponentFailureException(0);
        }
    }

    /**
     * Puts the component into the started state.
     */
    public void start() throws ComponentFailureException {
        // start component
        this.theSynchronizer.setState(2);
    }

    /**
     * Starts the component; the temporary storage is not used.
     * 
     * @throws ComponentFailureException
     */
    public void start(ITemporaryStorage theTemporaryStorage)
            throws ComponentFailureException {
        start();
    }

    /**
     * Puts the component into the stopped state, shuts down the mail worker
     * thread and releases the adapters.
     */
    public void stop() {
        // Stopping returns the state to 1, the same state init leaves, then ends the worker thread
        // and drops the adapters, so getInterface returns null for the data source and event
        // consumer until init runs again.
        this.theSynchronizer.setState(1);
        this.theSMTPMailWorker.destroyThread();
        this.theDataSource = null;
        this.theEventConsumer = null;
    }

    /**
     * Stops the component; the temporary storage is not used.
     * 
     * @param theTemporaryStorage
     *            temporary storage
     */
    public void stop(ITemporaryStorage theTemporaryStorage) {
        stop();
    }

    /**
     * Puts the component into the suspended state.
     */
    public void suspend() {
        this.theSynchronizer.setState(3);
    }

    public void resume() {
        // Only a suspended component (state 3) goes back to started (2); resuming from any other
        // state leaves it unchanged.
        if (this.theSynchronizer.getState() == 3) {
            this.theSynchronizer.setState(2);
        }
    }

    public ComponentID getComponentID() {
        return ServerSMTPMailerComponent.kComponentId;
    }

    public String getComponentName() {
        return ServerSMTPMailerComponent.kComponentName;
    }

    public String getComponentVersion() {
        return ServerSMTPMailerComponent.kComponentVersion;
    }
}
