/*
 * Sets up and runs event logging for the component framework. init builds an IndependentLogger
 * over the given permanent storage and a Trigger that passes matching events to that logger and to
 * the operating-system event logger. It then loads log size, log location and per-event enable
 * flags from configuration, and adds five default triggers. start attaches configuration listeners
 * so that later edits rerun loadConfiguration, then marks the component running. get and set serve
 * the event-logging group only while running, and stop detaches the listeners and drops both
 * helpers, so init must come before start.
 */
package com.meldevo.m11.components.eventlogger;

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
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.eventlogger.logger.IndependentLogger;
import com.meldevo.m11.ds.arch.interfaces.Component;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.flexevents.EventLists;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.events.flexevents.powersource.MultipleEvent;
import com.meldevo.m11.ds.services.eventlogginggroup.EventLoggingGroup;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.IntRangeSetValidator;
import com.meldevo.pcns.util.CountdownTimer;

import java.io.IOException;
import java.util.Enumeration;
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
 * Exposes itself as the data source and its Trigger as the event consumer, while requests for the
 * data consumer interface go to the application error handler.
 */
public class EventLogger
        implements IM11Component, IComponent, IDataSource {

    private static final Logger logger = LogManager.getLogger(EventLogger.class);

    private static final String kComponentName = "Event Logger";
    private static final String kComponentVersion = "1.0.0";

    /**
     * DEFAULT_LOG_SIZE is the fallback when the configured size can't be read, and MIN_LOG_SIZE
     * and MAX_LOG_SIZE bound both the configuration validator and the clamp in set.
     */
    private static final int DEFAULT_LOG_SIZE = 1000;
    public static final int MIN_LOG_SIZE = 500;
    public static final int MAX_LOG_SIZE = 10000;

    /**
     * Created in init and set back to null in stop; get, set and loadConfiguration dereference it,
     * so they rely on init having run.
     */
    private Trigger theTriggers = null;
    /**
     * Starts in the stopped state. start moves it to running and stop moves it back, and get and
     * set check it before touching the helpers.
     */
    private M11ComponentSynchronizer theState = null;
    private IndependentLogger theIndependentLogger = null;
    /**
     * Caches of the last size and location read from configuration or received through set.
     */
    private Integer theLogSize = null;
    private String theLogLocation = null;

    private ConfigurationManager config;
    /**
     * Created lazily in start and kept afterwards, so stop removes the same instances that start
     * added, and a later start reuses them.
     */
    private EventListener<ConfigurationEvent> configEventListener;
    private EventListener<ReloadingEvent> configReloadListener;


    public EventLogger() {
        // state 1: not initialized
        theState = new M11ComponentSynchronizer(M11ComponentSynchronizer.kStoppedState);
        config = ServiceManager.getInstance().getConfigurationManager();
    }

    /**
     * This method completes the initialization of the component for it to be
     * brought into a normal operating state. Any functionality that must be
     * initialized before any other component must go here.
     *
     * @param aMap permanent storage the independent logger writes to
     * @throws ComponentFailureException Event Logger can't be initialized.
     */
    @Override
    public void init(IPermanentStorage aMap)
            throws ComponentFailureException {

        // Rejected before any helper is built, so a failed init leaves theIndependentLogger and
        // theTriggers null.
        if (aMap == null) {
            throw new ComponentFailureException("Permanent storage can't be " + "null.");
        }

        try {
            theIndependentLogger = new IndependentLogger(aMap, ServiceManager.getInstance());
        } catch (IOException e) {
            logger.error("init:  Independent logger failure", e);
            // The IOException is logged with its stack trace, and only a message is carried in the
            // thrown exception.
            throw new ComponentFailureException("Independent Logger failure");
        }

        // Both consumers receive every triggered or canceled event that the Trigger matches;
        // Trigger keeps them in a HashSet, so their call order is not fixed.
        theTriggers = new Trigger();
        theTriggers.addTriggerConsumer(theIndependentLogger);

        // add digital logger
        theTriggers.addTriggerConsumer(ServiceManager.getInstance().getOperatingSystemEventLogger());

        // Must follow the creation of theTriggers and theIndependentLogger, because
        // loadConfiguration reads the Trigger's producer and pushes size and location into the
        // logger. A new Trigger has no producer yet, so no unregister happens here.
        loadConfiguration();

        // Add default triggers //
        VariableBinding varBind = new VariableBinding(ShutdownEvents.GroupTurnOffStarting.getObjectId(),
                Integer.valueOf(0));
        // Each default trigger has a delay of 0. addTrigger first deletes any binding with the
        // same object id, so an event already enabled by loadConfiguration is replaced, not
        // duplicated. Because these run after loadConfiguration, they are added even when
        // configuration disables them, until a later reload applies the flags again.
        theTriggers.addTrigger(varBind);

        // Add default triggers //
        varBind = new VariableBinding(ShutdownEvents.CmdFileStarting.getObjectId(), Integer.valueOf(0));
        theTriggers.addTrigger(varBind);

        varBind = new VariableBinding(ShutdownEvents.ShutdownCmdFileStarting.getObjectId(), Integer.valueOf(0));
        theTriggers.addTrigger(varBind);

        varBind = new VariableBinding(ShutdownEvents.CmdFileDone.getObjectId(), Integer.valueOf(0));
        theTriggers.addTrigger(varBind);

        // single UPS events
        varBind = new VariableBinding(MultipleEvent.SingleUPSEvent.getObjectId(), Integer.valueOf(0));
        theTriggers.addTrigger(varBind);

    }

    public void start() throws ComponentFailureException {

        /* Listen to configuration changes. */

        if (configEventListener == null) {
            configEventListener = new EventListener<ConfigurationEvent>() {
                @Override
                public void onEvent(ConfigurationEvent configEvent) {
                    try {
                        // Commons Configuration reports a change both before and after it is
                        // applied; only the after-update call reloads, so loadConfiguration reads
                        // the new value.
                        if (!configEvent.isBeforeUpdate()) {
                            // Only property names that begin with EventLog or _enableLogging cause
                            // a reload, and other configuration edits are ignored.
                            if (StringUtils.startsWithAny(configEvent.getPropertyName(), "EventLog",
                                    "_enableLogging")) {
                                loadConfiguration();
                            }
                        }
                    } catch (Exception e) {
                        // Exceptions are logged here so that a failed reload does not propagate
                        // into the configuration library's event dispatch.
                        logger.error("onEvent", e);
                    }
                }
            };
        }

        if (configReloadListener == null) {
            // Any reload of the configuration source reruns loadConfiguration, whichever keys
            // changed.
            configReloadListener = new EventListener<ReloadingEvent>() {
                @Override
                public void onEvent(ReloadingEvent event) {
                    try {
                        loadConfiguration();
                    } catch (Exception e) {
                        logger.error("onEvent", e);
                    }
                }
            };
        }

        config.addEventListener(ConfigurationEvent.SET_PROPERTY, configEventListener);
        config.addReloadingEventListener(ReloadingEvent.ANY, configReloadListener);

        // Start the independent logger
        theIndependentLogger.start();

        // During this one-second pause the state is still stopped, so get and set keep rejecting
        // requests until it ends.
        CountdownTimer.seconds(1L).sleep();

        // state 2: initialized
        theState.setState(M11ComponentSynchronizer.kRunningState);

        // Unpaused only once the component is running; stop pauses the error handler again before
        // tearing down.
        ServiceManager.getInstance().getApplicationErrorHandler().setPaused(false);

    }

    /**
     * This method deallocates all used resources and stops any running threads.
     */
    @Override
    public void stop() {

        // The listeners are removed first. After theTriggers is nulled below, a reload would fail
        // on theTriggers.getEventProducer(), and the listener would only log that failure.
        config.removeEventListener(ConfigurationEvent.SET_PROPERTY, configEventListener);

        config.removeReloadingEventListener(ReloadingEvent.ANY, configReloadListener);

        ServiceManager.getInstance().getApplicationErrorHandler().setPaused(true);

        // Switching to stopped before the helpers are nulled makes get and set reject requests
        // instead of dereferencing null fields.
        theState.setState(M11ComponentSynchronizer.kStoppedState);

        if (theTriggers != null) {
            // Trigger.stop catches every exception itself, including the case where no producer
            // was ever registered.
            theTriggers.stop();
            theTriggers = null;
        }

        if (theIndependentLogger != null) {
            theIndependentLogger.stop_logging();
            theIndependentLogger = null;
        }
    }

    /**
     * This method gets an interface that is implemented by this component.
     *
     * @param anInterfaceID The Interface ID for a specific interface (standard
     *                      interface)
     * @return Data source, event consumer or data consumer interface
     * @throws InvalidObjectIdException anInterfaceID is null or not supported
     */
    @Override
    public Object getInterface(ObjectId anInterfaceID)
            throws InvalidObjectIdException {
        Object theInterface = null;

        if (anInterfaceID == null) {
            throw new InvalidObjectIdException("ObjectId can't be null.");
        }

        if (anInterfaceID.equals(DataSource.kOid)) {
            theInterface = this;
        } else if (anInterfaceID.equals(EventConsumer.kOid)) {
            // Null before init and after stop, since it returns the field as it is.
            theInterface = theTriggers;
        } else if (anInterfaceID.equals(DataConsumer.kOid)) {
            theInterface = ServiceManager.getInstance().getApplicationErrorHandler();
        } else {
            // The trace message contains the literal text anInterfaceID, not the rejected id.
            logger.trace("getInterface: bad interfac ID (anInterfaceID)");
            throw new InvalidObjectIdException("Interface Not Supported");
        }
        return theInterface;
    }

    /**
     * This method gets the name of the component.
     *
     * @return The name of the component.
     */
    public String getComponentName() {
        return kComponentName;
    }

    public ComponentID getComponentID() {
        // A new ComponentID is built on every call.
        return new ComponentID("EventLogger");
    }

    /**
     * This method gets the version of the component.
     *
     * @return The version of the component.
     */
    public String getComponentVersion() {
        return kComponentVersion;
    }

    /**
     * Gets the value of one of the event logging objects.
     *
     * @param anOid the possible non-null parameter or trigger
     * @return The value associated with the given Oid.
     * @throws InvalidObjectIdException anOid is null or unsupported, or the
     *                                  component is not initialized.
     */
    @Override
    public GetResult get(ObjectId anOid)
            throws InvalidObjectIdException, CommunicationException {
        GetResult aResult = new GetResult();

        if (anOid == null) {
            throw new InvalidObjectIdException("ObjectId can't be null.");
        }

        // When the component is not running, every object id gets the same exception as an unknown
        // id.
        if (theState.getState() == M11ComponentSynchronizer.kRunningState) {
            if (anOid.equals(EventLoggingGroup.ListOfEventsToLog.getObjectId())) {
                // Returns the Trigger's own vector, not a copy, so later addTrigger or
                // removeTrigger calls change what the caller holds.
                aResult.setValue(theTriggers.getTriggers());
            } else if (anOid.equals(EventLoggingGroup.LoggedEvents.getObjectId())) {
                // Logged events, maximum size and location are all answered by the independent
                // logger, which builds the result.
                aResult = theIndependentLogger.get(anOid);
            } else if (anOid.equals(EventLoggingGroup.LogFileMaximumSize.getObjectId())) {
                aResult = theIndependentLogger.get(anOid);
            } else if (anOid.equals(EventLoggingGroup.LogFileLocation.getObjectId())) {
                aResult = theIndependentLogger.get(anOid);
            } else {
                throw new InvalidObjectIdException("Unsupported operation.");
            }
        } else {
            throw new InvalidObjectIdException("Unsupported operation.");
        }
        return aResult;
    }

    /**
     * This method gets and the specified type of access from the data source.
     *
     * @param anOid The ObjectId of what we are requesting
     * @param aType The type of access we are requesting
     * @return The value associated with the given oobject id.
     * @throws InvalidObjectIdException The operation was not permitted.
     */
    @Override
    public GetResult get(ObjectId anOid, int aType)
            throws InvalidObjectIdException, CommunicationException {
        GetResult aResult = new GetResult();

        // Unlike get(ObjectId), a stopped component yields an error result here instead of an
        // exception, even for an unknown type, because the state check comes first.
        if (theState.getState() == M11ComponentSynchronizer.kRunningState) {
            switch (aType) {
                // Type 0 returns the value through get(ObjectId), type 1 always reports AVAILABLE,
                // types 2 and 3 return an error result, and any other type throws.
                case 0:
                    aResult = get(anOid);
                    break;
                case 1:
                    aResult.setValue(Availability.AVAILABLE);
                    break;
                case 2:
                    aResult = new GetResult();
                    aResult.setError();
                    break;
                case 3:
                    aResult = new GetResult();
                    aResult.setError();
                    break;
                default:
                    logger.trace("Get:  bad ID or type");
                    throw new InvalidObjectIdException();
            }
        } else {
            logger.trace("Get:  event logger not initialized");
            aResult.setError();
        }
        return aResult;
    }

    /**
     * Queries are not supported by this component.
     *
     * @param anOid The object ID of the value being queried
     * @param aqry  The query being performed
     * @return never returns
     * @throws InvalidObjectIdException always
     * @throws InvalidValueException    Value being accessed was invalid
     */
    @Override
    public GetResult get(ObjectId anOid, Object aqry)
            throws InvalidObjectIdException, CommunicationException,
            InvalidValueException {
        // Every call throws, whatever the arguments.
        throw new InvalidObjectIdException("This component does not support " + "this method.");
    }

    /**
     * This method updates a change of state that can be propagated to other
     * components in the power model.
     *
     * @param anOid  The object ID being set; must not be null.
     * @param aValue The value associated with the variable binding, or trigger
     *               (Integer)
     * @return The result of the set operation.
     * @throws InvalidValueException    The value being set was not of an accepted
     *                                  type
     * @throws InvalidObjectIdException anOid is null or unsupported, or the
     *                                  component is not initialized
     */
    @Override
    public synchronized SetResult set(ObjectId anOid, Object aValue)
            throws InvalidValueException, InvalidObjectIdException,
            CommunicationException {

        // set and loadConfiguration both synchronize on this instance, so a reload started by a
        // configuration listener cannot interleave with a set. Java monitors are reentrant, so a
        // reload that runs on the same thread while set holds the lock still proceeds.
        if (anOid == null) {
            throw new InvalidObjectIdException("ObjectId can't be null.");
        }
        SetResult aResult = new SetResult();

        if (theState.getState() == M11ComponentSynchronizer.kRunningState) {

            if (anOid.equals(EventLoggingGroup.RegisterEventToLog.getObjectId())) {
                // The value must be a VariableBinding whose value is an Integer delay; any other
                // type fails with a ClassCastException here rather than an InvalidValueException.
                VariableBinding incomingEvent = (VariableBinding) aValue;

                // Replaces any trigger with the same object id, so registering an event again
                // updates its delay.
                theTriggers.addTrigger(incomingEvent);

                String oid = incomingEvent.getObjectId().toString();
                String eventName = EventLists.getEventNameForObjectId(incomingEvent.getObjectId());
                logger.debug("Recieved RegisterEventToLog for event: " + oid + " name: " + eventName);

                ConfigurationKeys keys = new ConfigurationKeys(eventName);

                // Persists the enable flag so that loadConfiguration, which rebuilds triggers from
                // these flags, keeps the event after a reload. A reload adds the event again with
                // delay 0, so if the event is in the events map, a delay given here is reset to 0
                // on the next reload.
                ServiceManager.getInstance().getConfigurationManager().setProperty(keys.getSection(),
                        keys.getEnableLoggingKey(), Boolean.TRUE
                );

                aResult.setSuccessful(true);

            } else if (anOid.equals(EventLoggingGroup.UnRegisterEventToLog.getObjectId())) {

                VariableBinding incomingEvent = (VariableBinding) aValue;

                // Matching is by object id only, so the binding's value is ignored.
                theTriggers.removeTrigger(incomingEvent);

                String oid = incomingEvent.getObjectId().toString();
                String eventName = EventLists.getEventNameForObjectId(incomingEvent.getObjectId());
                logger.debug("Recieved UnregisterEventToLog for event: " + oid + " name: " + eventName);

                ConfigurationKeys keys = new ConfigurationKeys(eventName);

                // Writing FALSE keeps loadConfiguration from adding the event back on the next
                // reload.
                ServiceManager.getInstance().getConfigurationManager().setProperty(keys.getSection(),
                        keys.getEnableLoggingKey(), Boolean.FALSE
                );

                aResult.setSuccessful(true);

            } else if (anOid.equals(EventLoggingGroup.EraseLogFile.getObjectId())) {
                logger.debug("Received EraseLogFile request");
                // The logger's result is returned unchanged, so success depends on it.
                aResult = theIndependentLogger.set(anOid, aValue);

            } else if (anOid.equals(EventLoggingGroup.LogFileLocation.getObjectId())) {
                // The logger is updated first, then the location is cached and persisted. A
                // non-String value fails at the cast only after the logger has already accepted
                // it.
                aResult = theIndependentLogger.set(anOid, aValue);
                theLogLocation = (String) aValue;
                logger.debug("Setting LogFileLocation to: " + theLogLocation);

                ServiceManager.getInstance().getConfigurationManager().setProperty("EventLog", "logfile",
                        theLogLocation
                );

            } else if (anOid.equals(EventLoggingGroup.LogFileMaximumSize.getObjectId())) {
                // Clamps into the range 500 to 10000: a request of 200 becomes 500, one of 20000
                // becomes 10000, and 3000 stays 3000. A null value fails at unboxing.
                theLogSize = Math.min(Math.max(MIN_LOG_SIZE, (Integer) aValue), MAX_LOG_SIZE);

                aResult = theIndependentLogger.set(anOid, theLogSize);
                logger.debug("Setting log size to: " + theLogSize);

                // The clamped value is persisted, so a reload triggered by this write reads back a
                // size that is already in range.
                ServiceManager.getInstance().getConfigurationManager().setProperty("EventLog", "logsize", theLogSize);

            } else if (anOid.equals(EventLoggingGroup.LogApplicationError.getObjectId())) {
                logger.debug("Recieved notification of bad INI value: " + aValue);
                // The application error is passed on as a log entry under the LogEvent object id,
                // not under its own id.
                aResult = theIndependentLogger.set(EventLoggingGroup.LogEvent.getObjectId(), aValue);

            } else {
                throw new InvalidObjectIdException("Unsupported operation.");
            }

        } else {
            throw new InvalidObjectIdException("Unsupported operation.");
        }
        return aResult;
    }

    /**
     * This method returns an Enumerations of the supported ObjectIds.
     *
     * @return A list of supported ObjectIds.
     */
    @Override
    public Enumeration<ObjectId> getSupportedOids() {
        Vector<ObjectId> supportedOids = new Vector<>();

        // Reports only the event-logging group id, not the ids of its members.
        supportedOids.addElement(EventLoggingGroup.getGroup());
        return supportedOids.elements();
    }

    /**
     * Reads the configured size through a validator with default 1000 and the range 500 to 10000.
     */
    private int getLogSize() {
        IntRangeSetValidator validator = new IntRangeSetValidator(DEFAULT_LOG_SIZE);
        validator.add(MIN_LOG_SIZE, MAX_LOG_SIZE);

        int size;

        try {
            size = config.getInt("EventLog", "logsize", validator);
        } catch (IllegalArgumentException e) {
            logger.error(e);
            size = DEFAULT_LOG_SIZE;
        } catch (NoSuchElementException e) {
            logger.error(e);
            size = DEFAULT_LOG_SIZE;
        } catch (ConversionException e) {
            logger.error(e);
            size = DEFAULT_LOG_SIZE;
        }

        return size;
    }

    private synchronized void loadConfiguration() {
        logger.debug("loadConfiguration");

        // Called from init and from both configuration listeners.
        theLogSize = getLogSize();

        try {
            theLogLocation = config.getString("EventLog", "logfile");
        } catch (ConversionException e) {
            logger.error(e);
        }

        // Null only after stop. An exception from the size update skips the location update, and
        // both are only logged.
        if (theIndependentLogger != null) {
            try {
                theIndependentLogger.set(EventLoggingGroup.LogFileMaximumSize.getObjectId(), theLogSize);
                theIndependentLogger.set(EventLoggingGroup.LogFileLocation.getObjectId(), theLogLocation);
            } catch (InvalidValueException e) {
                logger.error(e);
            } catch (InvalidObjectIdException e) {
                logger.error(e);
            } catch (CommunicationException e) {
                logger.error(e);
            }
        }

        Map<ObjectId, String> eventsMap = EventLists.getAllEventsMap();

        // temporarily unregister the event producer
        IEventProducer ep = theTriggers.getEventProducer();
        // While a producer is registered, each addTrigger and removeTrigger call unregisters and
        // re-registers it. Detaching it for the whole loop means it is registered again just once,
        // after all triggers are updated.
        if (ep != null) {
            try {
                // unregister even producer so that we can futz with the triggers
                theTriggers.unRegisterEventProducer(ep);
            } catch (RegistrationException e) {
                logger.error("ERROR unregistering event producer");
            }
        }

        for (Map.Entry<ObjectId, String> entry : eventsMap.entrySet()) {

            ObjectId objectId = entry.getKey();
            String name = entry.getValue();

            ConfigurationKeys keys = new ConfigurationKeys(name);

            // An event with no flag in configuration defaults to TRUE, so it is logged with a
            // delay of 0.
            boolean enableLog = config.getBoolean(keys.getSection(),
                    keys.getEnableLoggingKey(), Boolean.TRUE
            );

            if (enableLog) {
                VariableBinding binding = new VariableBinding(objectId, Integer.valueOf(0));
                theTriggers.addTrigger(binding);
            } else {
                // removeTrigger matches by object id, so the 0 in this binding has no effect.
                theTriggers.removeTrigger(new VariableBinding(objectId, Integer.valueOf(0)));
            }

        }

        // Re-registers only if a producer was attached before the loop; a failure is logged, and
        // the Trigger then has no producer.
        if (ep != null) {
            // register the event producer
            try {
                theTriggers.registerEventProducer(ep);
            } catch (RegistrationException e) {
                logger.error("ERROR registering event producer");
            }
        }
    }

    /**
     * Both the component and the M11 component ids resolve to this object; any other id is logged
     * and rejected.
     */
    public Object getInstanceOf(ObjectId anOid)
            throws InvalidObjectIdException {
        Object theInterface = null;

        if (anOid == null) {
            throw new InvalidObjectIdException("ObjectId can't be null.");
        }

        if (anOid.equals(M11Component.kOid)) {
            theInterface = this;
        } else if (anOid.equals(Component.kOid)) {
            theInterface = this;
        } else {
            logger.warn("Invalid Instance " + anOid.toString());
            throw new InvalidObjectIdException();
        }
        return theInterface;

    }

}
