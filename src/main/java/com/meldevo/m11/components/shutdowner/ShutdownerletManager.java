/*
 * Loads shutdownerlet components through a ComponentFactory, connects each one according to the
 * interfaces it exposes, then initialises and starts them. The constructor fails unless one wired
 * data source reports the OS shutdown capability as its ID. After construction, getAll,
 * getAllFormatters, setAll and updateAll send reads, formatter reads, writes and events to every
 * wired shutdownerlet. A failure in one component is logged and skipped, so the others still run.
 * The manager is also a small IDataSource in its own right: it is handed to each shutdownerlet's
 * data consumer and answers only the exe-directory and shutdownerlet-directory ObjectIds.
 */
package com.meldevo.m11.components.shutdowner;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.factory.ComponentFactory;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.host.directory.ExeDirectory;
import com.meldevo.m11.ds.services.CapabilitiesGroup;
import com.meldevo.m11.ds.services.ShutdownerletGroup;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * <p>Title: ShutdownerletManager</p>
 * <p>Description:
 * <p/>
 * Manages Shutdownerlets
 * Implements Get(OID)
 * All(OID)
 * Formatter(OID)
 * Set(OID,Object) From M11 Framework
 * </p>
 */
public class ShutdownerletManager implements IDataSource {

    private static final Logger logger = Logger.getLogger(ShutdownerletManager.class);
    /**
     * Subdirectory name appended to the base directory passed to the constructor; the result is
     * what get returns for the shutdownerlet-directory ObjectId.
     */
    private static final String kShutdownerlet_Directory = "shutdownerlets";
    /**
     * Component file handed to the factory; createAll builds the shutdownerlets from it.
     */
    private static final String kShutdownerlet_File = "shutdownerlets.m11";
    private ComponentFactory theShutdownerletFactory = null;
    private IPermanentStorage thePermanentStorage;

    /**
     * Keyed by ComponentID.toString(). Holds only components for which wireShutdownerlet returned
     * true, and these are the only ones initialised and started.
     */
    private Hashtable theShutdownerlet_m11components = null;
    /**
     * Keyed by the toString of the ObjectId each shutdownerlet reports for ShutdownerletGroup.ID.
     * A second shutdownerlet reporting the same ID replaces the first.
     */
    private Hashtable theShutdownerlet_dataSources = null;
    /**
     * Keyed by the ComponentID object itself, not its string. Filled only for components that were
     * first registered as data sources.
     */
    private Hashtable theShutdownerlet_dataConsumers = null;
    /**
     * Event consumers in wiring order; updateAll visits them in this order.
     */
    private Vector<IEventConsumer> theShutdownerlet_EventConsumers = null;
    private String theRelativePathShutdownerletDirectory;
    private String theRelativeExeDirectory;


    /**
     * Construction order matters: create_shutdownerlets fills the component table that
     * start_shutdownerlets iterates. The OS-shutdown search reads IDs from data sources, so it
     * runs after the components have been started. For example, directory "conf" yields
     * "conf/shutdownerlets" where the separator is "/".
     */
    public ShutdownerletManager(String directory, String relativeDir, IPermanentStorage aPermanentStorage) throws InvalidValueException {
        thePermanentStorage = aPermanentStorage;
        theRelativeExeDirectory = relativeDir;

        theShutdownerletFactory = new ComponentFactory();

        theShutdownerlet_m11components = new Hashtable();
        theShutdownerlet_dataSources = new Hashtable();
        theShutdownerlet_dataConsumers = new Hashtable();
        theShutdownerlet_EventConsumers = new Vector<IEventConsumer>();

        // Any exception from the path join or setComponentFile is turned into
        // InvalidValueException before any component is created.
        try {
            theRelativePathShutdownerletDirectory = directory + File.separator + kShutdownerlet_Directory;
            theShutdownerletFactory.setComponentFile(kShutdownerlet_File);
        } catch (Exception e) {
            logger.warn("Constructor:  bad directory: " + directory);
            throw new InvalidValueException("Directory not found: " + directory);
        }
        create_shutdownerlets();
        start_shutdownerlets(thePermanentStorage);

        // The search stops at the first data source whose ID equals the OS shutdown capability
        // ObjectId. If an exception occurs before a match, the loop is abandoned, found stays
        // false, and construction fails.
        boolean found = false;
        Enumeration enumeration = theShutdownerlet_dataSources.elements();
        try {
            while (enumeration.hasMoreElements() && !found) {
                IDataSource aShutdownerlet = (IDataSource) enumeration.nextElement();
                ObjectId ShutdownerletId = (ObjectId) aShutdownerlet.get(ShutdownerletGroup.ID.getObjectId()).getValue();
                if (ShutdownerletId.equals(CapabilitiesGroup.OSshutdown.getObjectId())) {
                    found = true;
                }
            }
        } catch (Exception e) {
            logger.error("Constructor:  error finding OS Shutdownerlet", e);
        }
        // Also reached when no data source was wired at all, so a configuration with no
        // data-source shutdownerlets cannot build a manager.
        if (!found) {
            logger.warn("Constructor:  OS Shutdownerlet Not Found");
            throw new InvalidValueException("OS Shutdown component not found");
        }
    }

    /**
     * Get (From Shutdownerlets) a vector of variable bindings
     *
     * @param objectId the ObjectId to read from every shutdownerlet
     * @return bindings of shutdownerlet ID to value
     */
    public Vector getAll(ObjectId objectId) {
        GetResult result;
        Object value = null;
        // Gives one binding per data source whose ID read and value read both succeed. Failed ones
        // are left out, so the vector can be shorter than the number of shutdownerlets, or empty.
        // Order follows Hashtable enumeration.
        Vector aVector = new Vector();
        Enumeration enumeration = theShutdownerlet_dataSources.elements();

        while (enumeration.hasMoreElements()) {
            try {
                IDataSource aShutdownerlet = (IDataSource) enumeration.nextElement();
                // The ID is read first; if that read throws, the requested ObjectId is never asked
                // of this shutdownerlet.
                ObjectId ShutdownerletId = (ObjectId) aShutdownerlet.get(ShutdownerletGroup.ID.getObjectId()).getValue();
                value = aShutdownerlet.get(objectId).getValue();
                VariableBinding vb = new VariableBinding(ShutdownerletId, value);
                aVector.addElement(vb);
            } catch (Exception e) {
                logger.error("getAll:  cannot get shutdownerlet info (shutdownerletID, objectId)", e);
            }
        }
        return aVector;
    }

    /**
     * Get (From Shutdownerlets) the formatter a vector of variable bindings
     *
     * @param objectId the ObjectId whose formatter is read from every shutdownerlet
     * @return bindings of shutdownerlet ID to formatter
     */
    public Vector getAllFormatters(ObjectId objectId) {
        GetResult result;
        Object value = null;
        Vector aVector = new Vector();
        // Same traversal and failure handling as getAll, except each value comes from the typed
        // get.
        Enumeration enumeration = theShutdownerlet_dataSources.elements();

        while (enumeration.hasMoreElements()) {
            try {
                IDataSource aShutdownerlet = (IDataSource) enumeration.nextElement();
                ObjectId ShutdownerletId = (ObjectId) aShutdownerlet.get(ShutdownerletGroup.ID.getObjectId()).getValue();
                // type 3 requests the formatter
                value = aShutdownerlet.get(objectId, 3).getValue();
                VariableBinding vb = new VariableBinding(ShutdownerletId, value);
                aVector.addElement(vb);
            } catch (Exception e) {
                logger.error("getAllFormatters:  cannot get formatter (shutdownerletID, objectId)", e);
            }
        }
        return aVector;
    }

    /*** Set (in Shutdownerlets)
     * @param objectId the ObjectId to set
     * @param aValue  the value to set in every shutdownerlet
     */
    public void setAll(ObjectId objectId, Object aValue) {
        SetResult result;
        Enumeration enumeration = theShutdownerlet_dataSources.elements();
        while (enumeration.hasMoreElements()) {
            try {
                IDataSource aShutdownerlet = (IDataSource) enumeration.nextElement();
                // Each shutdownerlet is set independently. A SetResult that reports failure is not
                // logged; only exceptions are.
                result = aShutdownerlet.set(objectId, aValue);
                if (result.wasSuccessful()) {
                    //DO NOTHING;
                }
            } catch (Exception e) {
                logger.error("setAll:  cannot set value (objectId, aValue)", e);
            }
        }
    }

    /*** update All event Consumers
     * @param anEvent event to updates with
     */
    public void updateAll(Event anEvent) {
        Enumeration enumeration = theShutdownerlet_EventConsumers.elements();
        while (enumeration.hasMoreElements()) {
            try {
                IEventConsumer aShutdownerlet = (IEventConsumer) enumeration.nextElement();
                // An exception from one consumer is logged and the remaining consumers still
                // receive the event.
                aShutdownerlet.update(anEvent);
            } catch (Exception e) {
                logger.error("updateAll:  cannot updates", e);

            }
        }
    }


    public SetResult set(ObjectId shutdownerletOid, ObjectId objectId, Object aValue)
            throws InvalidValueException, CommunicationException, InvalidObjectIdException {

        SetResult result;
        // The lookup uses the ObjectId's string form, matching the keys written in
        // wireShutdownerlet. The shutdownerletOid must therefore be an ID some wired shutdownerlet
        // reported.
        IDataSource aShutdownerlet = (IDataSource) theShutdownerlet_dataSources.get(shutdownerletOid.toString());
        result = aShutdownerlet.set(objectId, aValue);
        return result;
    }

    /**
     * Gets the exe directory or the shutdownerlet directory
     *
     * @param anObjectId the requested ObjectId
     * @return The result value
     * @throws InvalidObjectIdException
     * @throws CommunicationException
     */
    public GetResult get(ObjectId anObjectId) throws InvalidObjectIdException, CommunicationException {
        // The two answerable ObjectIds are compared with equals. Any other ObjectId is logged and
        // rejected with InvalidObjectIdException.
        GetResult result = new GetResult();
        if (anObjectId.equals(ExeDirectory.kOid)) {
            result.setValue(theRelativeExeDirectory);
        } else if (anObjectId.equals(ShutdownerletGroup.ShutdownerletDirectory.getObjectId())) {
            result.setValue(theRelativePathShutdownerletDirectory);
        } else {
            logger.warn("get:  Invalid ObjectId (objectId)" + anObjectId.toString());
            throw new InvalidObjectIdException();
        }

        return result;
    }

    /*** Gets the value of a datasource
     * @param anObjectId the requested ObjectId
     * @param aType the kind of request
     * @return The result value
     * @exception InvalidObjectIdException if the type is not supported
     * @exception CommunicationException
     */
    public GetResult get(ObjectId anObjectId, int aType) throws InvalidObjectIdException, CommunicationException {
        GetResult result = new GetResult();
        // Type 0 delegates to get(ObjectId). Type 1 reports AVAILABLE without checking the
        // ObjectId, so get(x, 1) succeeds for any x. Types 2 and 3 return a result marked as an
        // error. Any other type throws.
        switch (aType) {
            // Handle a basic GET:
            case 0:
                result = this.get(anObjectId);
                break;
            // Handle an IS AVIALABLE message:
            case 1:
                result.setValue(Availability.AVAILABLE);
                break;

            // Handle a GET-NEXT message:
            case 2:
                result = new GetResult();
                result.setError();
                break;
            // Handle a GET-Formatter message:
            case 3:
                result = new GetResult();
                result.setError();
                break;
            default:
                logger.warn("get:  Invalid ObjectId or type (objectId)" + aType);
                throw new InvalidObjectIdException();
        }
        return result;
    }

    public GetResult get(ObjectId anObjectId, Object params) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        // Parameterised reads are always rejected, whatever the arguments.
        throw new InvalidObjectIdException("This component does not support this method.");
    }

    /*** Gets an Enumerator of supported ObjectIds (shutdownerlet directory)
     * @return The supportedOids value
     */
    public Enumeration getSupportedOids() {
        // Lists only the shutdownerlet-directory ObjectId, although get(ObjectId) also answers the
        // exe-directory one.
        Vector oids = new Vector();
        oids.addElement(ShutdownerletGroup.ShutdownerletDirectory.getObjectId());
        return oids.elements();
    }

    /*** Sets datasource.
     *** Setting is not supported; always throws InvalidObjectIdException.
     * @param anObjectId the ObjectId to set
     * @param aValue the value to set
     * @return never returns normally
     * @exception InvalidValueException
     * @exception InvalidObjectIdException always
     * @exception CommunicationException
     */
    public SetResult set(ObjectId anObjectId, Object aValue) throws InvalidValueException, InvalidObjectIdException, CommunicationException {
        throw new InvalidObjectIdException();
    }

    private void start_shutdownerlets(IPermanentStorage aPermanentStorage) {
        Enumeration enumeration = theShutdownerlet_m11components.elements();
        IM11Component shutdownerlet = null;
        while (enumeration.hasMoreElements()) {
            try {
                shutdownerlet = (IM11Component) enumeration.nextElement();
                // init runs before start and uses the same storage for every component. A
                // ComponentFailureException from init means start is skipped for that component,
                // but it stays in the table. Other exception types are not caught here and reach
                // the constructor.
                shutdownerlet.init(aPermanentStorage);
                shutdownerlet.start();
            } catch (ComponentFailureException ex) {
                logger.error("start_shutdownerlets:  A shutdownerlet failed to start (component)", ex);
            }
        }
    }

    private void create_shutdownerlets() {
        // Every component the factory builds from the configured file is tried. One that cannot
        // supply an M11Component instance is logged and skipped.
        Vector v = theShutdownerletFactory.createAll();
        Enumeration enumeration = v.elements();
        IComponent current_component = null;
        IM11Component shutdownerlet = null;
        ComponentID componentID = null;
        while (enumeration.hasMoreElements()) {
            current_component = (IComponent) enumeration.nextElement();
            try {
                shutdownerlet = (IM11Component) current_component.getInstanceOf(M11Component.kOid);
                componentID = shutdownerlet.getComponentID();
                // Only components that wired at least one interface are kept. A later component
                // with the same ComponentID string replaces an earlier one.
                if (wireShutdownerlet(shutdownerlet)) {
                    theShutdownerlet_m11components.put(componentID.toString(), shutdownerlet);
                }
            } catch (InvalidObjectIdException ex1) {
                logger.error("create_shutdownerlets:  Failed to create a shutdownerlet (current_component)", ex1);
            }
        }
    }

    /**
     * Returns true if the component was registered as a data source with a readable ID, or as an
     * event consumer. An InvalidObjectIdException is treated as that interface being absent. For
     * example, a component exposing only an event consumer gets false from the first block and
     * true from the last. It is then stored and started, but getAll, setAll and the OS-shutdown
     * search never see it.
     */
    private boolean wireShutdownerlet(IM11Component aShutdownerlet) {
        boolean connected = false;
        Object someInterface = null;
        try {
            someInterface = aShutdownerlet.getInterface(DataSource.kOid);
            if (someInterface != null) {
                IDataSource shutdownerlet_dataSource = (IDataSource) someInterface;
                // If this ID read throws InvalidObjectIdException, the component is not registered
                // as a data source, and its data consumer is not tried.
                ObjectId oid = (ObjectId) shutdownerlet_dataSource.get(ShutdownerletGroup.ID.getObjectId()).getValue();
                theShutdownerlet_dataSources.put(oid.toString(), shutdownerlet_dataSource);
                connected = true;
            }
        } catch (InvalidObjectIdException ex) {
            //DO NOTHING
        } catch (Exception e) {
            logger.error("wireShutdownerlet:  Very bad shutdownerlet (aShutdownerlet)", e);
        }
        // The data consumer is wired only after data-source registration succeeds, and it does not
        // change the returned flag.
        if (connected) {
            try {
                someInterface = aShutdownerlet.getInterface(DataConsumer.kOid);
                if (someInterface != null) {
                    IDataConsumer dataConsumer = (IDataConsumer) someInterface;
                    // The consumer receives this manager, so it can read the exe and shutdownerlet
                    // directories through get.
                    dataConsumer.setDataSource(this);
                    theShutdownerlet_dataConsumers.put(aShutdownerlet.getComponentID(), dataConsumer);
                }
            } catch (InvalidObjectIdException ex) {
                //DO NOTHING
            } catch (Exception e) {
                logger.error("wireShutdownerlet:  Very bad shutdownerlet (aShutdownerlet)", e);
            }
        }
        try {
            // Event-consumer wiring runs whether or not the data-source step succeeded, and it can
            // set connected on its own.
            someInterface = aShutdownerlet.getInterface(EventConsumer.kOid);
            if (someInterface != null) {
                IEventConsumer eventConsumer = (IEventConsumer) someInterface;
                theShutdownerlet_EventConsumers.add(eventConsumer);
                connected = true;
            }
        } catch (InvalidObjectIdException ex) {
            //DO NOTHING
        } catch (Exception e) {
            logger.error("wireShutdownerlet:  Very bad eventConsumer (aShutdownerlet)", e);
        }

        return connected;
    }


}
