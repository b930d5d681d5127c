package com.meldevo.m11.components.shutdowner;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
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
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.ITemporaryStorage;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.flexevents.EventLists;
import com.meldevo.m11.ds.events.flexevents.RuntimeVerifierEvents;
import com.meldevo.m11.ds.host.directory.ComponentDirectory;
import com.meldevo.m11.ds.host.directory.CurrentDirectory;
import com.meldevo.m11.ds.host.directory.ExeDirectory;
import com.meldevo.m11.ds.services.ShutdownGroup;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.validation.IntRangeSetValidator;
import com.meldevo.pcns.sshservice.SSHActionManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.Setter;

import org.apache.commons.configuration2.event.ConfigurationEvent;
import org.apache.commons.configuration2.event.EventListener;
import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.configuration2.reloading.ReloadingEvent;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages incoming events and active variables and their relationship to shutdown
 * triggers as well as waiting for delays and canceling or completing shutdown.
 * <p/>
 */
public class Shutdowner implements IComponent, IM11Component, IDataSource, IDataConsumer, IEventProducer {

    public static final String RESOURCE_BUNDLE = "com.meldevo.m11.components.shutdowner.i18n.ShutdownFormatters";
    private static final Logger logger = LogManager.getLogger(Shutdowner.class);
    private static final String WINDOWS_OS_NAME = "Windows";
    private static final String COMPONENT_NAME = "Shutdowner";
    private static final String COMPONENT_ID = "shutdowner";
    private static final String COMPONENT_VERSION = "4.0.0";
    //Handles actual shutdowns
    private Trigger theTriggers = null;
    private ShutdownState theState = null;
    private ShutdownSequencer theShutdownSequencer = null;
    private ShutdownerletManager theShutdownerletManager = null;
    @Setter
    private SSHActionManager sshActionManager = null;
    private IDataSource theDataSource = null;
    private IPermanentStorage thePermanentStorage;
    private List<IEventConsumer> eventConsumers;
    @Setter
    private ServiceManager services;
    private EventListener<ConfigurationEvent> configEventListener;
    private EventListener<ReloadingEvent> configReloadListener;
    private volatile ScheduledExecutorService hostStatusExecutor;

    /**
     * Default constructor
     */
    public Shutdowner() {
        eventConsumers = new ArrayList<IEventConsumer>();
    }

    ;

    /**
     * Obtains an instance of M11Component from the M11 Component.
     * This is usually not used.  Each component defines its own available methods
     *
     * @param id id associated with the object
     * @return this component
     * @throws InvalidObjectIdException if an invalid id was requested
     */
    public Object getInstanceOf(ObjectId id) throws InvalidObjectIdException {
        // Only the M11Component id is served. Any other id is logged and rejected.
        if (id == null)
            throw new InvalidObjectIdException("ObjectId can't be null.");
        Object o = null;
        if (id.equals(M11Component.kOid)) {
            // The given ID matches, return the "M11Component" interface
            return this;
        } else {
            // Log that the return ID was wrong
            logger.warn("Invalid Instance" + id.toString());

            // Since we received the wrong ID, that particular
            // instance does not exist.
            throw new InvalidObjectIdException();
        }
    }

    /**
     * M11 Component Interface
     * Initializes the Component by setting initial default values
     *
     * @param thePermanentStorage: The DPS Data Dictionary Interface to use
     * @throws ComponentFailureException: Thrown when the Storage is corrupt or unusable
     */
    public void init(IPermanentStorage thePermanentStorage) throws ComponentFailureException {
        if (thePermanentStorage == null)
            throw new ComponentFailureException("Permanent storage can't be null.");
        logger.debug("Shutdowner Init");
        if (services == null)
            services = ServiceManager.getInstance();
        this.thePermanentStorage = thePermanentStorage;

        if (sshActionManager == null) {
            sshActionManager = new SSHActionManager(this.thePermanentStorage, services);
        }
        services.getThreadService().execute(sshActionManager);
        // The SSH action manager is started on the thread service before the state and sequencer
        // are built, and both of them share that one instance.
        theState = new ShutdownState(sshActionManager, services);

        try {

            String osName;
            // On Windows the fixed name "Windows" is used instead of os.name, because os.name
            // carries a version suffix such as "Windows 10".
            if (SystemUtils.IS_OS_WINDOWS)
                osName = WINDOWS_OS_NAME;
            else
                osName = System.getProperty("os.name");

            theShutdownSequencer = new ShutdownSequencer(theState, osName, services);
            theShutdownSequencer.setSshActionManager(sshActionManager);
            theShutdownSequencer.setVmwareConnection(services.getVmWareConnection());
        } catch (Exception e) {
            logger.error("Init:  shutdown sequencer ", e);
            throw new ComponentFailureException("Shutdowner failed to initialize ");
        }
        // The triggers need the sequencer and the state, so they must be created after the try
        // block succeeds.
        theTriggers = new Trigger(theShutdownSequencer, theState);

        // Loading the configuration comes last because it uses theTriggers and services, and both
        // must already be set.
        loadConfiguration();
    }

    /**
     * Adds or removes the shutdown triggers of all events according to the configuration
     */
    private void loadConfiguration() {
        // The events map is untyped. Keys are cast to ObjectId and values to String event names,
        // and both casts must hold for every entry.
        for (Map.Entry entry : EventLists.getAllEventsMap().entrySet()) {
            ObjectId objectId = (ObjectId) entry.getKey();
            String eventName = (String) entry.getValue();
            // Events on the non-shutdown list are skipped entirely, so reloading neither adds nor
            // removes a trigger for them.
            if (isShutdownAllowed(objectId)) {
                ConfigurationKeys keys = new ConfigurationKeys(eventName);
                boolean enableShutdown = services.getConfigurationManager().getBoolean(keys.getSection(), keys.getEnableShutdownKey(), false);
                if (enableShutdown) {
                    IntRangeSetValidator validator = new IntRangeSetValidator(EventLists.getDefaultShutdownDelay(eventName));
                    // Delays are accepted only from 0 to 172800 seconds (2 days × 86400)
                    // inclusive. A value outside that range, or one that cannot be parsed, falls
                    // back to the event's default delay.
                    validator.add(0, (int) TimeUnit.DAYS.toSeconds(2));
                    Integer shutdownDelay;
                    // A validator rejection or a conversion failure is logged and replaced by the
                    // default, so one bad configuration entry never stops the remaining events
                    // from loading.
                    try {
                        shutdownDelay = services.getConfigurationManager().getInt(keys.getSection(), keys.getShutdownDelayKey(), validator);
                    } catch (IllegalArgumentException | ConversionException e) {
                        logger.error(e);
                        shutdownDelay = validator.getDefault();
                    }
                    VariableBinding binding = new VariableBinding(objectId, shutdownDelay);
                    theTriggers.addTrigger(binding);
                } else {
                    // When shutdown is disabled for an event, removal is driven by the object id,
                    // and 0 is passed as the delay. Reloading therefore also removes triggers that
                    // were added earlier through set().
                    theTriggers.removeTrigger(new VariableBinding(objectId, 0));
                }
            }
        }
    }

    ;

    /**
     * Defines a method that tells M11Operations to start a Component
     *
     * @throws ComponentFailureException if the component fail to start
     */
    public void start() throws ComponentFailureException {
        // The listeners are created once and kept. A later start() registers the same instances,
        // and stop() can remove exactly what was added.
        if (configEventListener == null) {
            configEventListener = new EventListener<ConfigurationEvent>() {
                @Override
                public void onEvent(ConfigurationEvent event) {
                    try {
                        // Only after-update notifications reload. A before-update event arrives
                        // while the old value is still in place, so reloading then would read
                        // stale settings. Properties outside the "Events" prefix are ignored.
                        if (!event.isBeforeUpdate() && StringUtils.startsWith(event.getPropertyName(), "Events")) {
                            Shutdowner.this.loadConfiguration();
                        }
                    } catch (Exception e) {
                        logger.error("onEvent", e);
                    }
                }
            };
        }
        if (configReloadListener == null) {
            configReloadListener = new EventListener<ReloadingEvent>() {
                @Override
                public void onEvent(ReloadingEvent event) {
                    try {
                        // always reload even if we aren't notified of changes
                        Shutdowner.this.loadConfiguration();
                    } catch (Exception e) {
                        logger.error("onEvent", e);
                    }
                }
            };
        }
        services.getConfigurationManager().addEventListener(
                ConfigurationEvent.SET_PROPERTY,
                configEventListener);
        services.getConfigurationManager().addReloadingEventListener(
                ReloadingEvent.ANY,
                configReloadListener);

        /*
         * Loads the formatting bundle to allow messages to be edited in a single file
         */
        theShutdownSequencer.setResourceBundleLocation(RESOURCE_BUNDLE);
        // The sequencer receives the resource bundle and storage before the state is enabled, so
        // no shutdown runs without them.
        theShutdownSequencer.setPermanentStorage(thePermanentStorage);

        //Get component directory
        String rootDir = System.getProperty("user.dir");
        String exeDir = rootDir;
        try {
            GetResult r = theDataSource.get(ComponentDirectory.kOid);
            if (r != null) {
                rootDir = (String) r.getValue();
            }
        } catch (InvalidObjectIdException e) {
            String dir = System.getProperty("user.dir");
            logger.error("Can't get component directory from storage. Using default: " + dir, e);
        } catch (CommunicationException e) {
            String dir = System.getProperty("user.dir");
            logger.error("Can't get component directory from storage. Using default: " + dir, e);
        }

        //Get exe directory
        try {
            GetResult r = theDataSource.get(ExeDirectory.kOid);
            if (r != null) {
                exeDir = (String) r.getValue();
            }
        } catch (InvalidObjectIdException e) {
            String dir = System.getProperty("user.dir");
            logger.error("Can't read exe directory from storage, using default:  {} {}", dir, e);
        } catch (CommunicationException e) {
            String dir = System.getProperty("user.dir");
            logger.error("Can't read exe directory from storage, using default:  {} {}", dir, e);
        }

        // The shutdownerlets of shutdownerlets.m11 are created, wired and started; the OS shutdownerlet must be among them.
        try {
            theShutdownerletManager = new ShutdownerletManager(rootDir, exeDir, thePermanentStorage);
        } catch (InvalidValueException e) {
            logger.error("Start: shutdownerlet manager failed", e);
            throw new ComponentFailureException("Shutdowner failed to initialize ");
        }

        try {
            // Only the current directory is applied to the application settings. If reading it
            // fails, the working directory (user.dir) is used instead. A null result or a null
            // value leaves the setting unchanged.
            GetResult r = theDataSource.get(CurrentDirectory.kOid);
            if (r != null) {
                if (r.getValue() != null) {
                    ServiceManager.getInstance().getApplicationSettings().setApplicationDirectory((String) r.getValue());
                }
            }
        } catch (InvalidObjectIdException e) {
            String dir = System.getProperty("user.dir");
            logger.error("Can't read current directory from storage, using default: {}, {} ", dir, e);
            ServiceManager.getInstance().getApplicationSettings().setApplicationDirectory(dir);
        } catch (CommunicationException e) {
            String dir = System.getProperty("user.dir");
            logger.error("Can't read current directory from storage, using default: {}, {} ", dir, e);
            ServiceManager.getInstance().getApplicationSettings().setApplicationDirectory(dir);
        }

        // get() and set() report errors until this point, so enabling must follow the setup above.
        theState.enable();
        services.getAuthHelper().setPermanentStorage(thePermanentStorage);
        services.getVirtualConfigurationManager().getProxyUsername();
        services.getVirtualConfigurationManager().getProxyPassword();

        // This work runs on the thread service so that start() returns without waiting for the
        // virtualization checks or the SSH startup actions.
        services.getThreadService().execute(new Runnable() {
            @Override
            public void run() {
                boolean hostStatsEnabled = false;
                String installValue = services.getVirtualConfigurationManager().getVirtualInstallValue();

                // The install value is compared case-insensitively against the three supported
                // hypervisor names. Any other value skips host status checking.
                if (installValue.equalsIgnoreCase("VMWare") || installValue.equalsIgnoreCase("Hyper-V") || installValue.equalsIgnoreCase("Nutanix")) {
                    hostStatsEnabled = true;
                }

                if (hostStatsEnabled) {
                    logger.debug("Starting HostStatus Checker");
                    // The host status task reports to the first event consumer registered with
                    // this component.
                    IEventConsumer consumer = eventConsumers.get(0);
                    // The first check runs 1 minute after scheduling. Each later check starts 2
                    // minutes after the previous one finishes, so a slow check never overlaps the
                    // next.
                    hostStatusExecutor = Executors.newScheduledThreadPool(1);
                    hostStatusExecutor.scheduleWithFixedDelay(
                            new VirtualHostStatusTask(theDataSource, theShutdownSequencer, theState,
                                    thePermanentStorage, consumer, services),
                            1, 2, TimeUnit.MINUTES);
                } else {
                    logger.debug("No HostStatus Checker for this configuration");
                }
                logger.debug("Running SSH startup actions as part of service startup");
                // SSH startup actions run on every start, whether or not host status checking is
                // enabled.
                theShutdownSequencer.runAllStartupSSHActions();
            }
        });
    }

    /**
     * Defines a method that tells M11Operations to start a Component from a reboot
     *
     * @param storage The temporary storage to retrieve old data (persistent data after a nonorderly shutdown)
     * @throws ComponentFailureException if the component fail to start
     */
    @SuppressWarnings("unchecked")
    public void start(ITemporaryStorage storage) throws ComponentFailureException {
        // The saved vector holds the triggers at index 0 and the state at index 1, which is the
        // order stop(ITemporaryStorage) writes them. init() is not run again here, so the
        // sequencer must already exist.
        Vector v = storage.getVector();
        theTriggers = (Trigger) v.elementAt(0);
        theState = (ShutdownState) v.elementAt(1);
        start();
    }

    /**
     * Defines a method that tells M11Operations to stop a Component
     */
    public void stop() {
        //Remove the config listeners
        services.getConfigurationManager().removeEventListener(ConfigurationEvent.SET_PROPERTY, configEventListener);
        // The listeners are removed first so that a configuration change cannot reload triggers
        // while they are being torn down.
        services.getConfigurationManager().removeReloadingEventListener(ReloadingEvent.ANY, configReloadListener);

        if (hostStatusExecutor != null) {
            hostStatusExecutor.shutdownNow();
            hostStatusExecutor = null;
        }

        //Disable the shutdowner
        theState.disable();

        // The state is disabled before the sequencer is cancelled and cleared, so get() and set()
        // report errors instead of reaching null fields.
        theShutdownSequencer.cancelAllShutdowns();
        theDataSource = null;
        theTriggers.stop();
        theTriggers = null;
        theShutdownSequencer = null;
        theShutdownerletManager = null;
    }

    /**
     * Defines a method that tells M11Operations to stop a Component during a reboot
     *
     * @param storage The temporary storage to store dynamic data (state, etc.)
     */
    public void stop(ITemporaryStorage storage) {
        // The element order here must match the indexes read back in start(ITemporaryStorage).
        Vector<Object> v = new Vector<Object>();
        v.addElement(theTriggers);
        v.addElement(theState);
        storage.saveVector(v);
        // The triggers and state are saved before stop() clears the triggers, so the saved
        // references are the live objects.
        stop();
    }

    /**
     * Obtains an interface associated with the given ObjectId
     *
     * @param id id associated with the object
     * @return the requested interface
     * @throws InvalidObjectIdException if an invalid id was requested
     */
    public Object getInterface(ObjectId id) throws InvalidObjectIdException {
        if (id == null)
            throw new InvalidObjectIdException("ObjectId can't be null.");

        Object o = null;
        if (id.equals(DataSource.kOid)) {
            o = this;
        } else if (id.equals(DataConsumer.kOid)) {
            o = this;
        } else if (id.equals(EventConsumer.kOid)) {
            logger.info("get Event Consumer");
            // The event consumer interface is served by the triggers, not by this component. It is
            // null before init() and after stop().
            o = theTriggers;
        } else if (id.equals(EventProducer.kOid)) {
            o = this;
        } else {
            logger.debug("bad interface ID: " + id.toString());
            throw new InvalidObjectIdException("Interface Not Supported");
        }

        return o;
    }

    /**
     * Returns a String representing the Component Name
     *
     * @return a String containing the Component Name
     */
    public String getComponentName() {
        return Shutdowner.COMPONENT_NAME;
    }

    /**
     * Returns a ComponentID for this Component
     *
     * @return a ComponentID for this Component
     */
    public ComponentID getComponentID() {
        return new ComponentID(Shutdowner.COMPONENT_ID);
    }

    ;

    /**
     * Returns a String representing the Component version
     *
     * @return a String containing the Component version
     */
    public String getComponentVersion() {
        return Shutdowner.COMPONENT_VERSION;
    }

    ;

    /**
     * @param theDataSource The Data Source
     */
    public void setDataSource(IDataSource theDataSource) {
        this.theDataSource = theDataSource;
        // This requires init() to have run, because the sequencer is used immediately.
        theShutdownSequencer.setDataSource(this.theDataSource);
    }

    /**
     * Gets the current shutdown triggers
     *
     * @param id
     */
    public GetResult get(ObjectId id) throws InvalidObjectIdException, CommunicationException {
        if (id == null)
            throw new InvalidObjectIdException("ObjectId can't be null.");

        GetResult result = new GetResult();

        //Make sure the ShutdownSequencer has been initialized
        if (theState.isShutdownerEnabled()) {
            if (id.equals(ShutdownGroup.ShutdownTriggers.getObjectId())) {
                result.setValue(theTriggers.getTriggers());
            } else {
                throw new InvalidObjectIdException("Unsupported operation.");
            }
        } else {
            result.setError();
        }

        return result;
    }

    /**
     * Obtains the variable associated with the given ObjectId
     *
     * @param id         id associated with the object
     * @param configType concept associated with the object
     * @return the result to the get call
     * @throws InvalidObjectIdException if an invalid id was requested
     * @throws CommunicationException   If the IDataSource received a request but
     *                                  was unable to respond to it
     */
    public GetResult get(ObjectId id, int configType) throws InvalidObjectIdException, CommunicationException {

        GetResult res = new GetResult();
        if (theState.isShutdownerEnabled()) {
            // Config type 0 delegates to get(ObjectId), 1 reports availability, and 2 and 3 always
            // return an error result. Any other type throws.
            switch (configType) {
                case 0:
                    res = get(id);
                    break;
                case 1:
                    if (theState.isShutdownerEnabled())
                        res.setValue(Availability.AVAILABLE);
                    break;
                case 2:
                    res = new GetResult();
                    res.setError();
                    break;
                case 3:
                    res = new GetResult();
                    res.setError();
                    break;
                default:
                    logger.warn("bad ID or type" + configType);
                    throw new InvalidObjectIdException();
            }
        } else {
            logger.warn("shutdowner not initialized");
            res.setError();
        }
        return res;
    }

    /**
     * Obtains the xpath evaluation associated with the given ObjectId
     *
     * @param id         id associated with the object
     * @param expression An Expression or null if there is none
     * @return the result to the get call
     * @throws InvalidObjectIdException if an invalid id was requested
     * @throws CommunicationException   If the IDataSource received a request but
     *                                  was unable to respond to it
     * @throws InvalidValueException    if an invalid expression value was requested
     */
    public GetResult get(ObjectId id, Object expression) throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        throw new InvalidObjectIdException("This component does not support this method.");
    }

    /**
     * Sets the variable associated with the given ObjectId.
     *
     * @param id    id associated with the object
     * @param value value assigned to the object
     * @return the result of the set call
     * @throws InvalidObjectIdException if an invalid id was requested
     * @throws InvalidValueException    if an invalid value was requested
     * @throws CommunicationException   If the IDataSource received a request but
     *                                  was unable to respond to it
     */
    public SetResult set(ObjectId id, Object value) throws InvalidValueException, InvalidObjectIdException, CommunicationException {
        if (id == null)
            throw new InvalidObjectIdException("ObjectId can't be null.");

        SetResult result = new SetResult();
        //Make sure the ShutdownSequencer has been initialized
        if (theState.isShutdownerEnabled()) {
            //Valid operations include adding shutdown triggers, removing
            //shutdown triggers, and starting a shutdown
            if (id.equals(ShutdownGroup.AddShutdownTrigger.getObjectId())) {
                if (value instanceof VariableBinding)
                    result.setSuccessful(addTrigger((VariableBinding) value));
                else
                    throw new InvalidValueException("Expected a varbind.");
            } else if (id.equals(ShutdownGroup.RemoveShutdownTrigger.getObjectId())) {
                if (value instanceof VariableBinding)
                    result.setSuccessful(removeTrigger((VariableBinding) value));
                else
                    throw new InvalidValueException("Expected a varbind.");
            } else if (id.equals(ShutdownGroup.ShutdownSystem.getObjectId())) {
                if (value instanceof Integer) {
                    logger.info("ShutdownSystem set");
                    // The Integer value is handed to the sequencer as the shutdown delay. The
                    // event is built from the ShutdownSystem id itself.
                    theShutdownSequencer.startShutdown(new Event(id), (Integer) value);
                    result.setSuccessful(true);
                } else {
                    throw new InvalidValueException("Expected an integer.");
                }
            } else {
                throw new InvalidObjectIdException("Unsupported operation.");
            }
        } else {
            logger.warn("Shutdowner not initialized");
            result.setSuccessful(false);
        }

        return result;
    }

    /**
     * Adds a shutdown trigger for a variable
     *
     * @param vb The variable we want to wait for
     */
    private boolean addTrigger(VariableBinding vb) {
        boolean success = false;
        logger.info("addTrigger:" + vb.getObjectId());
        if (isShutdownAllowed(vb.getObjectId())) {
            String eventName = EventLists.getEventNameForObjectId(vb.getObjectId());
            ConfigurationKeys keys = new ConfigurationKeys(eventName);
            // A binding value that is not an Integer falls back to the event's default delay.
            Integer shutdownDelayValue = EventLists.getDefaultShutdownDelay(eventName);
            if (vb.getValue() instanceof Integer)
                shutdownDelayValue = (Integer) vb.getValue();
            // The same 0 to 172800 second range used when loading the configuration applies here.
            // Out-of-range delays add nothing and return false.
            if ((shutdownDelayValue >= 0) && (shutdownDelayValue <= (int) TimeUnit.DAYS.toSeconds(2))) {
                // The trigger is added before the configuration is written, so the in-memory
                // trigger exists even if a later reload reads the stored values.
                theTriggers.addTrigger(vb);
                services.getConfigurationManager().setProperty(keys.getSection(), keys.getShutdownDelayKey(), shutdownDelayValue);
                services.getConfigurationManager().setProperty(keys.getSection(), keys.getEnableShutdownKey(), true);
                success = true;
            } else {
                logger.info("addTrigger failed.  Invalid delay:" + shutdownDelayValue);
            }
        } else {
            logger.info("addTrigger failed.  shutdown Not allowed");
        }
        return success;
    }

    /**
     * Removes a shutdown trigger for a variable
     *
     * @param vb The variable we wish to stop waiting for
     */
    private boolean removeTrigger(VariableBinding vb) {
        // Removal always happens and always persists enable=false, whatever the delay value.
        theTriggers.removeTrigger(vb);
        String eventName = EventLists.getEventNameForObjectId(vb.getObjectId());
        ConfigurationKeys keys = new ConfigurationKeys(eventName);
        services.getConfigurationManager().setProperty(keys.getSection(), keys.getEnableShutdownKey(), false);
        Integer shutdownDelayValue = EventLists.getDefaultShutdownDelay(eventName);
        if (vb.getValue() instanceof Integer) {
            shutdownDelayValue = (Integer) vb.getValue();
        }
        // An out-of-range delay leaves the stored delay unchanged.
        if ((shutdownDelayValue >= 0) && (shutdownDelayValue <= (int) TimeUnit.DAYS.toSeconds(2))) {
            services.getConfigurationManager().setProperty(keys.getSection(), keys.getShutdownDelayKey(), shutdownDelayValue);
        }
        // For RunTimeRemaining, the delay is also written as the runtime threshold under
        // "Shutdown", whether or not it passed the range check.
        if (vb.getObjectId().equals(RuntimeVerifierEvents.RunTimeRemaining.getObjectId())) {
            services.getConfigurationManager().setProperty("Shutdown", "runtimeRemainingThreshold", shutdownDelayValue);
        }
        // This always reports success.
        return true; //no success checking!
    }

    /**
     * Returns an enumeration of oids supported by this component.
     *
     * @return an enumeration of oids supported by this component.
     */
    public Enumeration<ObjectId> getSupportedOids() {
        Vector<ObjectId> v = new Vector<ObjectId>();
        v.addElement(ShutdownGroup.getGroup());
        v.addElement(ShutdownGroup.AddShutdownTrigger.getObjectId());
        v.addElement(ShutdownGroup.RemoveShutdownTrigger.getObjectId());
        v.addElement(ShutdownGroup.ShutdownSystem.getObjectId());
        return v.elements();
    }

    /**
     * Return whether this event is allowed to cause a shutdown.
     * It is true unless it appears in a list of events that should not be able to.
     *
     * @param id Oid associated with this event
     * @return Whether this event is allowed to cause a shutdown
     */
    private boolean isShutdownAllowed(ObjectId id) {
        boolean allowed = true;
        Set<ObjectId> nonShutdownOids = EventLists.getNonShutdownEvents();
        if (nonShutdownOids.contains(id)) {
            // An event on the non-shutdown list flips the result to false. Every other event,
            // including one not on any list, is allowed.
            allowed = !allowed;
        }
        logger.debug("Shutdown allowed for " + id.toString() + ": " + allowed);
        return allowed;
    }

    /**
     * Register an event consumer with the EventProducer.
     *
     * @param ec The Event Consumer
     * @throws RegistrationException Thrown when the Registration fails
     */
    public void registerEventConsumer(IEventConsumer ec) throws RegistrationException {
        if (ec == null)
            throw new RegistrationException("Event Consumer can't be null.");
        // Consumers are kept in a list, so registering the same consumer twice adds it twice. The
        // list is also passed on to the sequencer.
        eventConsumers.add(ec);
        theShutdownSequencer.registerEventConsumer(ec);
    }

    /**
     * Un-register the event consumer with the EventProducer, that is stop
     * sending events to the consumer.
     *
     * @param ec the EventConsumer
     * @throws RegistrationException Thrown when the Registration fails
     */
    public void unRegisterEventConsumer(IEventConsumer ec) throws RegistrationException {
        if (ec == null)
            throw new RegistrationException("Event Consumer can't be null.");
        // Only one occurrence is removed from the local list per call.
        eventConsumers.remove(ec);
        theShutdownSequencer.unRegisterEventConsumer(ec);
    }

    /**
     * @return the shutdown sequencer
     */
    public ShutdownSequencer getShutdownSequencer() {
        return theShutdownSequencer;
    }


}
