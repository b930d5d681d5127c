/*
 * Runs a runtime-verification component for the M11 component model. init() builds a Verifier and
 * a RunTimeVerifierThread that share one SSHActionConfigurator and the ServiceManager. It gives
 * the thread a check frequency from permanent storage and two runtime thresholds from
 * configuration, but does not start the thread. start() and resume() set an enabled flag that
 * every get and set checks, and stop() and suspend() clear it. The data-source methods read and
 * write the thread's four settings, and configuration SET_PROPERTY changes to the threshold keys
 * are also pushed into the thread. The first CommunicationEstablished event starts the thread, and
 * PowerFailed events pass battery state to it.
 */
package com.meldevo.m11.components.runtimeverifier;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.DataSourceGetType;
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
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupEvent;
import com.meldevo.m11.components.runtimeverifier.formatters.RunTimeExceededFormatter;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;
import com.meldevo.m11.ds.events.flexevents.powersource.UtilityLineStatus;
import com.meldevo.m11.ds.services.RuntimeVerificationGroup;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.SSHActionConfigurator;

import java.util.Enumeration;
import java.util.Vector;

import org.apache.commons.configuration2.event.ConfigurationEvent;
import org.apache.commons.configuration2.event.EventListener;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RunTimeVerifier implements IComponent,
        IM11Component, IDataSource, IDataConsumer, IEventConsumer {

    private final static Logger logger = LogManager.getLogger(RunTimeVerifier.class);

    /**
     * Full property names as reported by ConfigurationEvent.getPropertyName() and matched in the
     * listener; the reads and writes elsewhere pass the section "Shutdown" and the key separately.
     */
    private final static String KEY_RUNTIME_REMAINING_THRESHOLD = "Shutdown.runtimeRemainingThreshold";
    private final static String KEY_RUNTIME_REMAINING_CMDFILE_THRESHOLD = "Shutdown.runtimeRemainingCmdFileThreshold";

    private ServiceManager services;

    private EventListener<ConfigurationEvent> configEventListener;

    // Permanent Storage Identifiers
    private final String kVerificationFrequencyIdentifier = "Verification Frequency";
    // Default values
    private final int kDefaultVerificationFrequency = 30;
    /**
     * Initial value for both thresholds in init, though both are overwritten there by the
     * configuration reads, whose own default is also 0.
     */
    private final int kDefaultRuntimeRemainingThreshold = 0;

    private final String kComponentName = "Run Time Verifier";
    private final String kComponentID = "runtimeverifier";
    private final String kFormatterDirectory = "i18n";
    private final static String kSeparator = ".";

    private final String kComponentVersion = "1.0.0";

    private Verifier theRunTimeVerifier;
    private RunTimeVerifierThread theRunTimeVerifierThread;

    private IPermanentStorage thePermanentStorage;

    private IEventProducer theEventProducer;

    /**
     * Checked by the data-source methods: false until start() or resume(), and false again after
     * stop() or suspend().
     */
    private boolean theComponentIsEnabled = false;

    /**
     * Filled by init() with the four OIDs that get(ObjectId) answers; null until then.
     */
    private Vector<ObjectId> theSupportedOids;
    private RunTimeExceededFormatter theRunTimeExceededFormatter;

    /**
     * Returns the Objects that this instance supports.
     */
    @Override
    public Object getInstanceOf(ObjectId oid) throws InvalidObjectIdException {
        if (oid == null) {
            throw new InvalidObjectIdException("ObjectId can't be null.");
        }
        Object lRunTimeVerifier = null;

        // Only the M11Component OID resolves, and it resolves to this component itself; every
        // other OID is logged and rejected.
        if (oid.equals(M11Component.kOid)) {
            lRunTimeVerifier = this;
        } else {
            logger.info("Invalid Instance " + oid.toString());
            throw new InvalidObjectIdException();
        }
        return lRunTimeVerifier;
    }

    /**
     * Initialization method called by the Component Model.
     */
    @Override
    public void init(IPermanentStorage permStorage) throws ComponentFailureException {
        if (permStorage == null) {
            throw new ComponentFailureException("Permanent storage can't be null.");
        }

        // init must run before any other method here, because it assigns the storage, verifier,
        // thread and OID list that the other methods dereference.
        services = ServiceManager.getInstance();
        this.thePermanentStorage = permStorage;

        // One configurator is shared by the verifier and its thread, so both work against the same
        // configuration manager and helpers.
        SSHActionConfigurator sshConfigurator = new SSHActionConfigurator(
                services.getConfigurationManager(),
                services.getAuthHelper(),
                services.getAdvancedSetupHelper());
        theRunTimeVerifier = new Verifier(sshConfigurator, services);

        theSupportedOids = new Vector<ObjectId>();
        theSupportedOids.addElement(RuntimeVerificationGroup.VerificationFrequency.getObjectId());
        theSupportedOids.addElement(RuntimeVerificationGroup.RuntimeRemainingThreshold.getObjectId());
        theSupportedOids.addElement(RuntimeVerificationGroup.RuntimeRemainingCmdFileThreshold.getObjectId());
        theSupportedOids.addElement(RuntimeVerificationGroup.TotalShutdownDurations.getObjectId());

        theRunTimeVerifierThread = new RunTimeVerifierThread(this.theRunTimeVerifier, sshConfigurator, services);

        int lFrequency = kDefaultVerificationFrequency;
        int lRuntimeThreshold = kDefaultRuntimeRemainingThreshold;
        int lRuntimeCmdFileThreshold = kDefaultRuntimeRemainingThreshold;

        // Read the verification frequency from permanent storage, if not found, use the default value.
        try{
            // Any failure here falls back to the default of 30, including an absent entry, a
            // stored value that is not an Integer (ClassCastException) or a null value on
            // unboxing.
            lFrequency = (Integer) this.thePermanentStorage.readData(this.getComponentID(), kVerificationFrequencyIdentifier);
        }catch(Exception e){
            logger.debug("init: could not get verification freq. from permanent storage, using default:"+ lFrequency);
        }

        // Thresholds come from the configuration manager, not permanent storage, and default to 0
        // when the key is absent.
        lRuntimeThreshold = services.getConfigurationManager().getInt("Shutdown", "runtimeRemainingThreshold", 0);

        lRuntimeCmdFileThreshold = services.getConfigurationManager().getInt("Shutdown", "runtimeRemainingCmdFileThreshold", 0);


        // Settings are pushed into the thread while it is still unstarted.
        theRunTimeVerifierThread.setFrequency(lFrequency);
        theRunTimeVerifierThread.setRuntimeThreshold(lRuntimeThreshold);
        theRunTimeVerifierThread.setRuntimeCmdFileThreshold(lRuntimeCmdFileThreshold);
        //the thread is actually started when it consumes the communication established event

    }

    /**
     * Starts the Component.
     */
    @Override
    public void start() throws ComponentFailureException {
        // The listener is created once and reused, so repeated start() calls register the same
        // instance that stop() later removes.
        if (configEventListener == null) {
            configEventListener = new EventListener<ConfigurationEvent>() {
                @Override
                public void onEvent(ConfigurationEvent event) {
                    try {
                        // Commons Configuration fires SET_PROPERTY both before and after a change;
                        // only the after-update event is handled, so each change is applied once.
                        if (!event.isBeforeUpdate()) {
                            if (StringUtils.equals(event.getPropertyName(), RunTimeVerifier.KEY_RUNTIME_REMAINING_THRESHOLD)) {
                                try {
                                    // The value is converted through toString() and parsed, so
                                    // "15" becomes 15. Non-numeric text is logged and the thread
                                    // keeps its old threshold; a null value throws
                                    // NullPointerException, which the outer handler catches.
                                    theRunTimeVerifierThread.setRuntimeThreshold(Integer.parseInt(event.getPropertyValue().toString()));
                                } catch (NumberFormatException e) {
                                    logger.error(e);
                                }
                            } else if (StringUtils.equals(event.getPropertyName(), RunTimeVerifier.KEY_RUNTIME_REMAINING_CMDFILE_THRESHOLD)) {
                                try {
                                    theRunTimeVerifierThread.setRuntimeCmdFileThreshold(Integer.parseInt(event.getPropertyValue().toString()));
                                } catch (NumberFormatException e) {
                                    logger.error(e);
                                }
                            }

                        }
                    } catch (Exception e) {
                        // Any other failure is logged here, so no exception propagates back into
                        // the configuration manager's set call.
                        logger.error("onEvent", e);
                    }
                }
            };
        }
        services.getConfigurationManager().addEventListener(ConfigurationEvent.SET_PROPERTY, configEventListener);

        // This builds "com.meldevo.m11.components.runtimeverifier" + "." + "i18n", the
        // package-qualified name the thread uses to find its message resources.
        this.theRunTimeVerifierThread.setFormatterDirectory(RunTimeVerifier.class.getPackage().getName() + kSeparator + kFormatterDirectory);

        theComponentIsEnabled = true;
    }

    /**
     * Starts the Component.
     */
    public void start(ITemporaryStorage tmpStorage) throws ComponentFailureException {
        // The temporary storage argument is ignored.
        this.start();
    }

    /**
     * Returns the Interfaces that this instance supports.
     */
    @Override
    public Object getInterface(ObjectId oid) throws InvalidObjectIdException {
        if (oid == null) {
            throw new InvalidObjectIdException("ObjectId can't be null.");
        }
        Object lRunTimeVerifier = null;

        // The event-producer interface is the verifier thread, so consumers register with the
        // thread and not with this component; the data and event-consumer interfaces resolve to
        // this object.
        if (oid.equals(EventProducer.kOid)) {
            lRunTimeVerifier = this.theRunTimeVerifierThread;
        } else if (oid.equals(DataConsumer.kOid)) {
            lRunTimeVerifier = this;
        } else if (oid.equals(DataSource.kOid)) {
            lRunTimeVerifier = this;
        } else if (oid.equals(EventConsumer.kOid)) {
            lRunTimeVerifier = this;
        } else {
            throw new InvalidObjectIdException();
        }
        return lRunTimeVerifier;
    }

    /**
     * Stops the Component and destroys the interfaces.
     */
    @Override
    public void stop() {
        // Removes the same listener instance that start() registered.
        services.getConfigurationManager().removeEventListener(ConfigurationEvent.SET_PROPERTY, configEventListener);

        // stop_verifier() runs first, then the interrupt wakes the thread if it is blocked in
        // sleep or wait.
        this.theRunTimeVerifierThread.stop_verifier();
        this.theRunTimeVerifierThread.interrupt();

        theComponentIsEnabled = false;
    }

    /**
     * Stops the Component and destroys the interfaces.
     */
    public void stop(ITemporaryStorage permStorage) {
        this.stop();
    }

    /**
     * Suspend the thread to temporarily stop monitoring battery run time.
     */
    public void suspend() {
        // Clearing the flag also makes get return error results and set return unsuccessful while
        // suspended.
        theComponentIsEnabled = false;
        this.theRunTimeVerifierThread.suspendVerifier();
    }

    /**
     * Returns a user-readable name for this component.
     */
    @Override
    public String getComponentName() {
        return kComponentName;
    }

    /**
     * Resume the thread to monitor battery run time again after a suspend() call.
     */
    public void resume() {
        theComponentIsEnabled = true;
        this.theRunTimeVerifierThread.resumeVerifier();
    }

    /**
     * Returns a unique name for this component.
     */
    @Override
    public ComponentID getComponentID() {
        // A new ComponentID is built on each call; init and set also use it as the
        // permanent-storage key for the frequency.
        return (new ComponentID(kComponentID));
    }

    /**
     * Returns user-readable version information.
     */
    @Override
    public String getComponentVersion() {
        return kComponentVersion;
    }

    /**
     * IDataSource implementation. Allows access to the data and is a
     * means to modify it.
     */
    @Override
    public GetResult get(ObjectId oid, int getType) throws InvalidObjectIdException, CommunicationException {
        GetResult lResult = new GetResult();
        if (theComponentIsEnabled) {
            // The getType code selects the kind of answer. 0 returns the value for the OID, 1
            // returns availability, 2 returns an error result, and 3 returns the formatter object.
            // When the component is disabled, an empty GetResult is returned without checking the
            // code.
            switch (getType) {
                case DataSourceGetType.kValue:
                    lResult = this.get(oid);
                    break;
                case DataSourceGetType.kAvailability:
                    lResult.setValue(Availability.AVAILABLE);
                    break;
                // Allowed values are not offered, so a fresh result marked as an error is
                // returned.
                case DataSourceGetType.kAllowedValues:
                    lResult = new GetResult();
                    lResult.setError();
                    break;
                case DataSourceGetType.kGetFormatter:
                    lResult.setValue(theRunTimeExceededFormatter);
                    break;
                default:
                    logger.warn("Invalid get type: " + getType);
                    // An unknown type code is reported as an invalid object id even when the OID
                    // itself is valid.
                    throw new InvalidObjectIdException();
            }
        }
        return lResult;
    }

    /**
     * IDataSource implementation. Allows access to the data and is a
     * means to modify it.
     */
    @Override
    public GetResult get(ObjectId oid) throws InvalidObjectIdException, CommunicationException {
        if (oid == null) {
            throw new InvalidObjectIdException("ObjectId can't be null.");
        }
        GetResult lResult = new GetResult();
        // An unknown OID throws only while enabled; while disabled, any non-null OID gets an error
        // result.
        if (theComponentIsEnabled) {
            if (oid.equals(RuntimeVerificationGroup.VerificationFrequency.getObjectId())) {
                // Values are read live from the thread, so they reflect updates made by set() or
                // by the configuration listener.
                lResult.setValue(this.theRunTimeVerifierThread.getFrequency());
            } else if (oid.equals(RuntimeVerificationGroup.RuntimeRemainingThreshold.getObjectId())) {
                lResult.setValue(this.theRunTimeVerifierThread.getRuntimeThreshold());
            } else if (oid.equals(RuntimeVerificationGroup.RuntimeRemainingCmdFileThreshold.getObjectId())) {
                lResult.setValue(this.theRunTimeVerifierThread.getRuntimeCmdFileThreshold());
            } else if (oid.equals(RuntimeVerificationGroup.TotalShutdownDurations.getObjectId())) {
                lResult.setValue(this.theRunTimeVerifierThread.getTotalShutdownDuration());
            } else {
                logger.info("Bad ID " + oid.toString());
                throw new InvalidObjectIdException();
            }
        } else {
            lResult.setError();
        }
        return lResult;
    }

    /**
     * IDataSource implementation. Allows access to the data and is a
     * means to modify it.
     */
    @Override
    public GetResult get(ObjectId oid, Object params)
            throws InvalidObjectIdException, CommunicationException,
            InvalidValueException {
        // Parameterised reads are rejected for every OID.
        throw new InvalidObjectIdException(
                "This component does not support this method.");
    }

    /**
     * IDataSource implementation. Allows access to the data and is a
     * means to modify it.
     */
    @Override
    public SetResult set(ObjectId oid, Object value)
            throws InvalidObjectIdException, InvalidValueException {
        if (oid == null) {
            throw new InvalidObjectIdException("ObjectId can't be null.");
        }
        SetResult lResult = new SetResult();
        // While disabled, neither the OID nor the value is checked and an unsuccessful result is
        // returned.
        if (theComponentIsEnabled) {
            if (oid.equals(RuntimeVerificationGroup.VerificationFrequency.getObjectId())) {
                // The frequency must already be an Integer; unlike the thresholds, a String such
                // as "30" is rejected.
                if (!(value instanceof Integer)) {
                    throw new InvalidValueException("Value must be an Integer.");
                }

                Integer verificationInterval = (Integer) value;
                this.theRunTimeVerifierThread.setFrequency(verificationInterval);
                // Write the new verification frequency to permanent storage
                try {
                    // A failed storage write is only logged, so the call still reports success,
                    // but the next init reads the older stored value.
                    this.thePermanentStorage.writeData(this.getComponentID(), kVerificationFrequencyIdentifier, verificationInterval);
                } catch (Exception e) {
                    logger.error("set: could not write verification frequency to permanent storage ", e);
                }
                lResult.setSuccessful(true);
            } else if (oid.equals(RuntimeVerificationGroup.RuntimeRemainingThreshold.getObjectId())
                    || oid.equals(RuntimeVerificationGroup.RuntimeRemainingCmdFileThreshold.getObjectId())) {
                // The value may arrive as a String or an Integer
                if (value instanceof java.lang.String) {
                    try {
                        // A String such as "15" becomes 15, and text such as "abc" is rejected.
                        value = Integer.parseInt((String) value);
                    } catch (NumberFormatException nfe) {
                        throw new InvalidValueException("Value must be an Integer.");
                    }
                }
                // A null value means a threshold of 0.
                if (value == null) {
                    value = 0;
                }

                if (!(value instanceof java.lang.Integer)) {
                    throw new InvalidValueException("Value must be an Integer.");
                } else if (Integer.valueOf(value.toString()) < 0) {
                    throw new InvalidValueException("Value must be greater than zero.");
                }

                Integer runtimeRemainingThreshold = (Integer) value;
                // The thread is updated directly, and the value is also written as text to the
                // Shutdown section, which is where init reads it next time.
                if (oid.equals(RuntimeVerificationGroup.RuntimeRemainingThreshold.getObjectId())) {
                    this.theRunTimeVerifierThread.setRuntimeThreshold(runtimeRemainingThreshold);
                    services.getConfigurationManager().setProperty("Shutdown", "runtimeRemainingThreshold", runtimeRemainingThreshold.toString());
                } else {
                    this.theRunTimeVerifierThread.setRuntimeCmdFileThreshold(runtimeRemainingThreshold);
                    services.getConfigurationManager().setProperty("Shutdown", "runtimeRemainingCmdFileThreshold", runtimeRemainingThreshold.toString());
                }
                lResult.setSuccessful(true);
            } else {
                logger.info("Bad ID: " + oid.toString());
                throw new InvalidObjectIdException();
            }
        } else {
            logger.info("get: Component not initialized");
            lResult.setSuccessful(false);
        }
        return lResult;
    }

    /**
     * Graph Status Object implementation. Tells the requestor the methods that oids can have access to.
     */
    @Override
    public Enumeration<ObjectId> getSupportedOids() {
        // Returns a fresh enumeration over the list built in init; before init the list is null
        // and this throws NullPointerException.
        return theSupportedOids.elements();
    }

    /**
     * IDataConsumer implementation. Allows this object to access its data source(s).
     */
    @Override
    public void setDataSource(IDataSource dataSource) {
        // The verifier and its thread get the same data source; both are created in init, which
        // must run first.
        this.theRunTimeVerifier.setDataSource(dataSource);
        this.theRunTimeVerifierThread.setDataSource(dataSource);
    }

    /**
     * Obverser implementation. Update when an event is received.
     */
    @Override
    public void update(Event event) {
        if (event != null) {
            ObjectId oid = event.getObjectId();
            // Events with no OID, and OIDs other than the two consumed ones, are ignored.
            if (oid != null && oid.equals(Communication.CommunicationEstablished.getObjectId())) {
                // The thread is started here rather than in init() or start(). Later
                // CommunicationEstablished events leave an already started thread as it is.
                if (this.theRunTimeVerifierThread.getState() == Thread.State.NEW) {
                    this.theRunTimeVerifierThread.start();
                }
            } else if (oid != null && oid.equals(UtilityLineStatus.PowerFailed.getObjectId())) {
                // An AdvancedGroupEvent also passes its group, so the thread receives which group
                // the power failure belongs to; other events use the single-argument form.
                if(event instanceof AdvancedGroupEvent) {
                    this.theRunTimeVerifierThread.setOnBattery(event.isActive(), ((AdvancedGroupEvent)event).getGroup());
                } else {
                    this.theRunTimeVerifierThread.setOnBattery(event.isActive());
                }

            }
        }
    }

    /**
     * IEventConsumer implementation.
     * Allow this component to register as a listener of a component implementing IEventProducer.
     */
    @Override
    public void registerEventProducer(IEventProducer eventProducer) throws RegistrationException {
        // The producer is kept so that unRegisterEventProducer can detach from it.
        this.theEventProducer = eventProducer;
        this.theEventProducer.registerEventConsumer(this);
    }

    /**
     * IEventConsumer implementation.
     * Allow this component to unregister listener with IEventProducer.
     */
    @Override
    public void unRegisterEventProducer(IEventProducer eventProducer) throws RegistrationException {
        // The argument is not used; the producer stored at registration is the one unregistered.
        this.theEventProducer.unRegisterEventConsumer(this);
    }

    /**
     * IEventConsumer implementation.
     * Get the Events that can be consumed
     */
    @Override
    public Enumeration<ObjectId> getConsumedEvents() {
        // A new Vector is built on each call, so callers cannot change the consumed set.
        Vector<ObjectId> lOids = new Vector<ObjectId>();
        lOids.addElement(Communication.CommunicationEstablished.getObjectId());
        lOids.addElement(UtilityLineStatus.PowerFailed.getObjectId());
        return lOids.elements();
    }
}
