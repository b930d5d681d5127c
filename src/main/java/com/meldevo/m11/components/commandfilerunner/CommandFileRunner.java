package com.meldevo.m11.components.commandfilerunner;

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
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.ds.arch.interfaces.Component;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.flexevents.EventLists;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.services.commandExecution.CommandExecution;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.VirtualConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.IntRangeSetValidator;
import com.meldevo.pcns.configservice.validation.UserFilePathValidator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.apache.commons.configuration2.event.ConfigurationEvent;
import org.apache.commons.configuration2.event.EventListener;
import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.configuration2.reloading.ReloadingEvent;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The main class of Command File Runner implements the IDataConsumer, IDataSource, IM11Component and IComponent
 * interfaces.
 *
 * On init and whenever the configuration changes, it looks in the INI at every known event. The command files of
 * those that are enabled are then registered with the executor and triggers.
 *
 * On UnRegisterCommandToExecute, the command file is unregistered from the executor and triggers and the INI
 * is rewritten.
 */
public class CommandFileRunner implements IM11Component, IComponent, IDataSource, IDataConsumer {

    private static final Logger logger = LogManager.getLogger(CommandFileRunner.class);

    private static final String kComponentName = "CommandFileRunner";
    private static final String kComponentID = "CommandFileRunner";
    private static final String kComponentVersion = "1.0.0";

    private Trigger theTriggers = null;
    private M11ComponentSynchronizer theState = null;
    private IDataSource theDataSource = null;
    private Executor theExecutor = null;
    private EventListener<ConfigurationEvent> configEventListener;
    private EventListener<ReloadingEvent> configReloadEventListener;


    /**
     * Initializes the component: creates the triggers and executor and loads the configured
     * command files.
     *
     * CheckList:
     *
     * 1. check aIPermanentStorage and throw ComponentFailureException if null
     * 2. create the internal objects
     * 3. return
     *
     * @param aIPermanentStorage the interface to a platform specific representation of a permanent
     * 			data location. Null is not allowable
     * @throws ComponentFailureException if any error occurs.
     */
    @Override
    public void init (IPermanentStorage aIPermanentStorage) throws ComponentFailureException {
        if (aIPermanentStorage == null){
            throw new ComponentFailureException("Permanent storage can't be null.");
        }

        logger.trace("In Command File Runner:  In Init ");

        // The triggers must exist before initialize_internal_objects, which links them to the
        // executor and loads the configuration into both.
        theTriggers = new Trigger();
        initialize_internal_objects();
    }

    /**
     * Starts the component: listens for configuration changes and enters the running state.
     *
     * @throws ComponentFailureException if any error occurs.
     */
    @Override
    public void start() throws ComponentFailureException {
        logger.trace("In command file runner:  Started ");

        // Listeners are created once and reused, so stop followed by start removes and re-adds the
        // same instances.
        if (configEventListener == null) {
            configEventListener = new EventListener<ConfigurationEvent>() {
                @Override
                public void onEvent(ConfigurationEvent anEvent) {
                    try {
                        // Only completed property sets on the four command file keys reload the
                        // configuration; the before-update notification is ignored so the reload
                        // reads the new values.
                        if ((!anEvent.isBeforeUpdate()) &&
                                (StringUtils.endsWithAny(anEvent.getPropertyName(),
                                        "_enableCommandFile",
                                        "_commandFilePath",
                                        "_commandFileDelay",
                                        "_commandFileDuration"))) {
                            loadConfiguration();
                        }
                    } catch (Exception e) {
                        logger.error("onEvent", e);
                    }
                }
            };
        }

        if (configReloadEventListener == null) {
            configReloadEventListener = new EventListener<ReloadingEvent>() {
                @Override
                public void onEvent(ReloadingEvent anEvent) {
                    try {
                        loadConfiguration();
                    } catch (Exception e) {
                        logger.error("onEvent", e);
                    }
                }
            };
        }

        // Listeners are registered before the state becomes running, so a configuration change can
        // trigger a reload immediately.
        ServiceManager.getInstance().getConfigurationManager().addEventListener(ConfigurationEvent.SET_PROPERTY, configEventListener);
        ServiceManager.getInstance().getConfigurationManager().addReloadingEventListener(ReloadingEvent.ANY, configReloadEventListener);

        // running
        theState.setState(M11ComponentSynchronizer.kRunningState);

        // The executor is created in init, before any data source may have been set, so the data
        // source is passed again here.
        theExecutor.setDataSource(theDataSource);
    }

    /**
     * This will tell the component to do whatever is needed to stop
     */
    @Override
    public void stop() {
        ServiceManager.getInstance().getConfigurationManager().removeEventListener(ConfigurationEvent.SET_PROPERTY, configEventListener);
        ServiceManager.getInstance().getConfigurationManager().removeReloadingEventListener(ReloadingEvent.ANY, configReloadEventListener);
        // back to idle
        theState.setState(M11ComponentSynchronizer.kStoppedState);

        // Triggers and executor are discarded on stop; since start does not recreate them, init
        // must run again before the next start.
        theDataSource = null;

        theTriggers.stop();
        theTriggers = null;


        theExecutor.stop();
        theExecutor = null;
    }

    /**
     * Returns an object that implements an interface.
     * @param anOid the object oid to get the associated interface.
     * @return Object that is casted to appropriate interface class.
     * @throws InvalidObjectIdException if the anOid is not supported.
     */
    @Override
    public Object getInterface(ObjectId anOid) throws InvalidObjectIdException {
        if (anOid == null) {
            throw new InvalidObjectIdException("ObjectId can't be null.");
        }
        Object result = null;

        if (anOid.equals(DataSource.kOid)) {
            result = this;
        } else if (anOid.equals(EventConsumer.kOid)) {
            // Events are consumed by the triggers object, not by this class.
            result = theTriggers;
        } else if (anOid.equals(DataConsumer.kOid)) {
            result = this;
        } else {
            logger.trace("getInterface: bad interfac ID (anInterfaceID)");
            throw new InvalidObjectIdException("Interface Not Supported");
        }
        return result;

    }

    /**
     * Gets the component name.
     * @return the component name.
     */
    @Override
    public String getComponentName() {
        return kComponentName;
    }

    /**
     * Gets the component ID.
     * @return the ID for the component
     */
    @Override
    public ComponentID getComponentID() {
        return new ComponentID(kComponentID);
    }

    /**
     * Gets the version id.
     * @return the version id.
     */
    @Override
    public String getComponentVersion() {
        return kComponentVersion;
    }

    // Implement IDatasource

    /**
     * Sets the data source interface to be used.
     * @param aDataSource the IDataSource to be used
     */
    @Override
    public void setDataSource(IDataSource aDataSource) {
        theDataSource = aDataSource;
    }

    /**
     * Gets a value for the object specified by the oid. Operates the same as type 0.
     * @param anOid  the oid  of the object
     * @return  value for the object specified by the oid
     * @throws InvalidObjectIdException the oid is not supported.
     * @throws CommunicationException if the requested object is an MPCObject and communications are unavailable.
     */
    @Override
    public GetResult get(ObjectId anOid) throws InvalidObjectIdException, CommunicationException {
        if (anOid == null){
            throw new InvalidObjectIdException("ObjectId can't be null.");
        }
        GetResult result = new GetResult();
        // Execute get only if this instance is in running state.
        if (theState.getState() == M11ComponentSynchronizer.kRunningState) {
            if (anOid.equals(CommandExecution.ListOfCommandObjects.getObjectId())) {
                result.setValue(theExecutor.getAllCommandFiles());
            } else {
                throw new InvalidObjectIdException("Unsupported operation.");
            }

        } else {
            throw new InvalidObjectIdException("Unsupported operation.");
        }
        return result;
    }

    /**
     * Gets a value for the object specified by the oid.
     * @param anOid   the oid of the object
     * @param aType   the type of get operation being performed
     * @return the get result object
     * @throws InvalidObjectIdException the oid is not supported.
     * @throws CommunicationException if the requested object is an MPCObject and communications are unavailable.
     */
    @Override
    public GetResult get(ObjectId anOid, int aType) throws InvalidObjectIdException, CommunicationException {
        if (anOid == null) {
            throw new InvalidObjectIdException("ObjectId can't be null.");
        }

        GetResult result = new GetResult();

        // execute only when this instance is in running state.
        if (theState.getState() == M11ComponentSynchronizer.kRunningState) {

            switch (aType) {

                case 0:    // normal get
                    // Type 0 delegates to the single-argument get, which repeats the null and
                    // state checks.
                    result = get(anOid);
                    break;

                case 1:    // availability
                    result.setValue(Availability.AVAILABLE);
                    break;

                case 2:
                    result = new GetResult();    // initialize value as the object doesn't support this type
                    result.setError();
                    break;

                case 3:
                    result = new GetResult();    // initialize value as the object doesn't support this type
                    result.setError();
                    break;

                default:
                    logger.trace("Get:  bad ID or type");
                    throw new InvalidObjectIdException();
            } // switch
        } else {
            // Unlike the single-argument get, a request while not running returns an error result
            // instead of throwing.
            logger.warn("Get:  command file runner not initialized");
            result.setError();
        }
        return (result);
    }

    /**
     * Gets information associated with a get for the object specified by the oid.
     *
     * @param anOid the oid of the object
     * @param aParam some additional parameter
     * @return the get result object
     *
     * @throws InvalidObjectIdException this component does not support this method
     * @throws CommunicationException this component does not support this method
     * @throws InvalidValueException this component does not support this method
     */
    @Override
    public GetResult get(ObjectId anOid, Object aParam) throws InvalidObjectIdException,
            CommunicationException, InvalidValueException {
        // Always throws; this variant of get is not supported.
        throw new InvalidObjectIdException("This component does not support this method.");
    }

    /**
     * Sets a value for the object specified by the oid.
     * @param anOid the oid of the object
     * @param aValue  the value to be set for the specified object
     * @return the set result object
     *
     * @throws InvalidValueException the aValue is inappropriate for the object specified by anOid.
     * @throws InvalidObjectIdException  the anOid is not supported.
     * @throws CommunicationException if the requested object is an MPCObject and communications are unavailable..
     */
    @Override
    public SetResult set(ObjectId anOid, Object aValue) throws InvalidValueException, InvalidObjectIdException,
            CommunicationException {
        if (anOid == null) {
            throw new InvalidObjectIdException("ObjectId can't be null.");
        }
        logger.trace("In command file runner: oid - " + anOid.toString());

        SetResult result = new SetResult();
        // Execute Set only if this instance is in running state.
        if (theState.getState() == M11ComponentSynchronizer.kRunningState) {

            if (anOid.equals(CommandExecution.RegisterCommandToExecute.getObjectId())) {
                logger.trace("In command file runner: Register For Notification: aValue ");
                // aValue must be a CommandFile; any other type throws ClassCastException to the
                // caller.
                CommandFile cf = (CommandFile) aValue;
                theExecutor.addCommandFile(cf);
                // The trigger pairs the command's event with its initial delay, and removal below
                // builds an equal binding from the same two values.
                VariableBinding trigger = new VariableBinding(cf.getEventToExecuteOn(), Integer.valueOf(cf.getInitialDelay()));
                theTriggers.addTrigger(trigger);
                // The whole executor table is written back after each change so the INI matches
                // the registered commands.
                writeCommandFilesToIni(theExecutor.getAllCommandFiles());
                result.setSuccessful(true);
            } else if (anOid.equals(CommandExecution.UnRegisterCommandToExecute.getObjectId())) {
                CommandFile cf = (CommandFile) aValue;
                theExecutor.removeCommand(cf);
                VariableBinding trigger = new VariableBinding(cf.getEventToExecuteOn(), Integer.valueOf(cf.getInitialDelay()));
                theTriggers.removeTrigger(trigger);
                writeCommandFilesToIni(theExecutor.getAllCommandFiles());
                result.setSuccessful(true);
            } else if (anOid.equals(CommandExecution.ExecuteNow.getObjectId())) {
                // Runs the commands for the given event at once with a delay of 0.
                theExecutor.executeNow((Event) aValue, 0);
                result.setSuccessful(true);
            } else if (anOid.equals(CommandExecution.CancelExecution.getObjectId())) {
                theExecutor.cancelExecution((ObjectId) aValue);
                result.setSuccessful(true);
            } else {
                throw new InvalidObjectIdException("Unsupported operation.");
            }

        }
        return (result);

    }

    /**
     * Gets the enumeration of supported oids.
     * @return the object get result object.
     */
    @Override
    public Enumeration<ObjectId> getSupportedOids() {
        Vector<ObjectId> list = new Vector<>();
        list.addElement(CommandExecution.getGroup());
        return (list.elements());
    }

    // ********** external interfaces and supporting APIs are separated above and below. **********

    /**
     * The method returns the instance including interface for M11Component
     *
     * @param anOid ObjectId of the instance.
     * @return the instance of itself.
     * @throws InvalidObjectIdException if the ObjectId is not recognized.
     */
    @Override
    public Object getInstanceOf(ObjectId anOid) throws InvalidObjectIdException {
        if (anOid == null) {
            throw new InvalidObjectIdException("ObjectId can't be null.");
        }
        Object result = null;

        if (anOid.equals(M11Component.kOid)) {
            // The same instance serves both the M11Component and Component interfaces.
            result = (IM11Component) this;
        } else if (anOid.equals(Component.kOid)) {
            result = (IComponent) this;
        } else {
            logger.warn("Invalid Instance " + anOid.toString());
            throw new InvalidObjectIdException();
        }
        return result;
    }

    /**
     * Executor creation, linking to the triggers, idle state and initial load must happen in this
     * order; loadConfiguration uses both executor and triggers.
     */
    private void initialize_internal_objects() throws ComponentFailureException {
        logger.trace("In command file runner:  setting up executor");
        // now create the executer and link up the triggers to the executer

        theExecutor = new Executor(theDataSource, ServiceManager.getInstance().getOperatingSystemEventLogger());

        logger.trace("In command file runner:  initializing triggers");
        theTriggers.setConsumer(theExecutor);

        // Set the connection state to idle
        theState = new M11ComponentSynchronizer(M11ComponentSynchronizer.kStoppedState);

        loadConfiguration();
    }

    private void loadConfiguration() {
        // The executor and triggers are cleared first so a reload replaces, rather than adds to,
        // the previous set of commands.
        theExecutor.removeAllCommands();
        theTriggers.removeAllTriggers();

        Hashtable<String, Vector<CommandFile>> allCommands = null;
        try {
            allCommands = readCommandFilesFromIni();

            Enumeration<Vector<CommandFile>> events = allCommands.elements();

            while (events.hasMoreElements()) {
                Enumeration<CommandFile> commands = events.nextElement().elements();

                while (commands.hasMoreElements()) {
                    CommandFile cf = commands.nextElement();
                    theExecutor.addCommandFile(cf);
                    theTriggers.addTrigger(new VariableBinding(cf.getEventToExecuteOn(), Integer.valueOf(cf.getInitialDelay())));
                }
            }
        } catch (Exception e) {
            logger.warn("initialize_internal_objects:  could not read from permanent storage");
            logger.warn(e);
        }
    }

    private void writeCommandFilesToIni(Hashtable<String, Vector<CommandFile>> files) {
        // This list is only used to store the current list of registered commands
        // into the INI file when changes are made so they can be loaded later when
        // this component is initialized and started
        ConfigurationManager cman = com.meldevo.pcns.ServiceManager.getInstance().getConfigurationManager();

        // Every known event except shutdown-starting is written, so an event without a registered
        // command is explicitly disabled in the INI.
        Map<ObjectId, String> eventList = EventLists.getAllEventsMap();
        for (Map.Entry<ObjectId, String> entry : eventList.entrySet()) {
            ObjectId event = entry.getKey();
            if (event != null && event.toString().equalsIgnoreCase(ShutdownEvents.ShutdownStarting.getObjectId().toString())) {
                //Shutdown command files are not held by the executor; leave their settings as they are
                continue;
            }

            String nmo = entry.getValue();

            String eventBinding = event.toString();
            ConfigurationKeys keys = new ConfigurationKeys(nmo);

            Vector<CommandFile> allcmds = files.get(eventBinding);
            if (allcmds == null || allcmds.isEmpty()) {
                // This is a "clear" action, mark as not enabled in INI
                cman.setProperty(keys.getSection(), keys.getEnableCommandFileKey(), Boolean.FALSE);
                continue;
            }

            // Only the first command file per event is stored; the INI holds a single path, delay
            // and duration per event section.
            CommandFile cmd = allcmds.firstElement();

            UserFilePathValidator pathValidator = new UserFilePathValidator();
            // A path that fails validation is not written; the event is disabled instead.
            if (!pathValidator.isValid(cmd.getPath(), true)) {
                logger.warn("writeCommandFilesToIni() - Invalid file path detected.  Write to INI for event: {} {} is rejected.", keys.getSection(), keys.getCommandFilePathKey());
                cman.setProperty(keys.getSection(), keys.getEnableCommandFileKey(), Boolean.FALSE);
            } else {
                cman.setProperty(keys.getSection(), keys.getCommandFilePathKey(), cmd.getPath());
                cman.setProperty(keys.getSection(), keys.getCommandFileDelayKey(), cmd.getInitialDelay());
                cman.setProperty(keys.getSection(), keys.getCommandFileDurationKey(), cmd.getPeriodicInterval());
                // Enabled is set last, after path, delay and duration have been written.
                cman.setProperty(keys.getSection(), keys.getEnableCommandFileKey(), Boolean.TRUE);
            }
        }

    }

    private Hashtable<String, Vector<CommandFile>> readCommandFilesFromIni() {

        //Go through the events and collect the enabled command files
        logger.debug("Reading command file params from ini");
        Hashtable<String, Vector<CommandFile>> table = new Hashtable<>();    // Map of the events with shutdown command files
        ConfigurationManager cman = com.meldevo.pcns.ServiceManager.getInstance().getConfigurationManager();
        VirtualConfigurationManager vman = com.meldevo.pcns.ServiceManager.getInstance().getVirtualConfigurationManager();

        //For each event, build its command file if it is enabled
        //in the configuration manager
        Map<ObjectId, String> eventList = EventLists.getAllEventsMap();
        for (Map.Entry<ObjectId, String> entry : eventList.entrySet()) {
            ObjectId event = entry.getKey();
            // Shutdown-starting command files are excluded from this table, and null event keys
            // are skipped.
            if (event == null || event.toString().equalsIgnoreCase(ShutdownEvents.ShutdownStarting.getObjectId().toString())) {
                //Don't do anything for shutdown command files here!
                continue;
            }

            String nmo = entry.getValue();

            String eventBinding = event.toString();
            ConfigurationKeys keys = new ConfigurationKeys(nmo);
            // A missing enable key is read as false, so the event is skipped.
            boolean shouldEnable = cman.getBoolean(keys.getSection(), keys.getEnableCommandFileKey(), Boolean.valueOf(Boolean.FALSE.booleanValue()));

            logger.debug("Event: " + eventBinding + " is enabled: " + shouldEnable);

            if (shouldEnable) {
                try {
                    String path = vman.getShutdownCommandFile(keys.getSection(), keys.getCommandFilePathKey());

                    int initialDelay = getInitialDelay(nmo);
                    int periodicInterval = getExecutionTime(nmo);
                    CommandFile cf = new CommandFile(path, event, initialDelay, periodicInterval);
                    Vector<CommandFile> vector = new Vector<>();
                    vector.add(cf);
                    table.put(eventBinding, vector);
                } catch (ConversionException | IllegalArgumentException | IllegalStateException ce) {
                    logger.error(ce);
                }
            }
        }

        return table;
    }

    private int getExecutionTime(String nmo) {
        int result = 0;
        ConfigurationKeys keys = new ConfigurationKeys(nmo);
        // Durations outside 0 to 7200 fall back to 0, and any read error also yields 0.
        IntRangeSetValidator val = new IntRangeSetValidator(0);
        val.add(0, 7200);
        try {
            result = com.meldevo.pcns.ServiceManager.getInstance().getConfigurationManager().getInt(keys.getSection(), keys.getCommandFileDurationKey(), val);
        } catch (IllegalArgumentException iae) {
            logger.error(iae);
        } catch (NoSuchElementException nse) {
            logger.error(nse);
        } catch (ConversionException ce) {
            logger.error(ce);
        }
        return result;
    }

    private int getInitialDelay(String nmo) {
        int result = 0;
        ConfigurationKeys keys = new ConfigurationKeys(nmo);
        IntRangeSetValidator val = new IntRangeSetValidator(0);
        // Delays outside 0 to 172800 fall back to 0; a missing key is logged only at trace level
        // and yields 0.
        val.add(0, 172800);
        try {
            result = com.meldevo.pcns.ServiceManager.getInstance().getConfigurationManager().getInt(keys.getSection(), keys.getCommandFileDelayKey(), val);
        } catch (IllegalArgumentException iae) {
            logger.error(iae);
        } catch (NoSuchElementException nse) {
            logger.trace(nse);
        } catch (ConversionException ce) {
            logger.error(ce);
        }
        return result;
    }
}
