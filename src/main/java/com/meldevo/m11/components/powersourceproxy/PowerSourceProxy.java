package com.meldevo.m11.components.powersourceproxy;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.RegistrationException;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataBus;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.event.IEventConsumer;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.psaggregator.DataAggregatorRuleManagerAdvancedProxySide;
import com.meldevo.m11.components.psaggregator.DataBusAggregator;
import com.meldevo.m11.components.psaggregator.PSAggregator;
import com.meldevo.m11.components.psaggregator.PSAggregatorForAdvanced;
import com.meldevo.m11.components.stdpowersource.PowerSourceComponent;
import com.meldevo.m11.ds.arch.interfaces.Component;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.powersource.Configuration;
import com.meldevo.m11.ds.powersource.communication.TCPIPCommunicationMethod;
import com.meldevo.m11.ds.powersourcenetworkconfig.NetworkConfig;
import com.meldevo.m11.ds.powersourceproxy.Proxy;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.validation.StringSetValidator;
import com.meldevo.pcns.util.HostNameLookUpTable;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * PowerSource component
 */
public class PowerSourceProxy
        implements IM11Component, IComponent, IDataConsumer, IDataSource, IEventConsumer, IEventProducer {

    private static final Logger logger = LogManager.getLogger(PowerSourceProxy.class);

    private static final String COMPONENT_NAME = "PowerSourceProxy";
    private static final String COMPONENT_VERSION = "1.0";

    private IPermanentStorage storage;
    private int currentState;
    private int currentNetworkConfig;
    private int currentIPv6NetworkConfig;
    private boolean networkConfigChanged;
    private IDataSource dataSource;
    private IDataBus dataBus;
    private List<IEventProducer> eventProducers;
    private List<IEventConsumer> eventConsumers;
    private List<IM11Component> powerSources;
    private DataBusAggregator theAdvancedGroupDataBusAggregator;
    private boolean enrolWithNMC;

    //These fields are used to obtain the location of the configuration properties
    private ServiceManager services;

    /**
     * Constructor
     */
    public PowerSourceProxy() {
        // The defaults below give off, IPv4 and unicast. They are replaced by configuration values
        // after the first successful start.
        networkConfigChanged = false;
        // off
        currentState = 0;
        // IPv4
        currentNetworkConfig = 1;
        // unicast
        currentIPv6NetworkConfig = 1;
        eventConsumers = new ArrayList<>();
        eventProducers = new ArrayList<>();
        powerSources = new ArrayList<>();
    }

    /**
     * Implementing the IComponent interface required by the ComponentFactory.
     *
     * @return the ComponentID for this component
     */
    public ComponentID getComponentID() {
        // A new ComponentID is built on each call, while the name stays fixed.
        return new ComponentID(COMPONENT_NAME);
    }

    /**
     * Implementing the IComponent interface required by the ComponentFactory.
     *
     * @return the name of this component
     */
    public String getComponentName() {
        return COMPONENT_NAME;
    }

    /**
     * Implementing the IComponent interface required by the ComponentFactory.
     *
     * @return the major and minor version of this component: "x.y"
     */
    public String getComponentVersion() {
        return COMPONENT_VERSION;
    }

    /**
     * Get interface
     *
     * @param objectid An ObjectId
     * @return An Object that can be cast to the interface specified in objectid.
     * @throws InvalidObjectIdException When parameter is invalid or not supported.
     */
    @Override
    public Object getInterface(ObjectId objectid) throws InvalidObjectIdException {
        if (objectid == null)
            throw new InvalidObjectIdException("ObjectId can't be null.");

        Object object = null;
        // Every supported interface is implemented by this object itself.
        if (objectid.equals(M11Component.kOid)) {
            object = this;
        } else if (objectid.equals(Component.kOid)) {
            object = this;
        } else if (objectid.equals(DataConsumer.kOid)) {
            object = this;
        } else if (objectid.equals(EventProducer.kOid)) {
            object = this;
        } else if (objectid.equals(DataSource.kOid)) {
            object = this;
        } else if (objectid.equals(EventConsumer.kOid)) {
            object = this;
        } else {
            throw new InvalidObjectIdException("Interface Not Supported");
        }
        return object;
    }

    /**
     * This implements the Component Interface.
     *
     * @param permanentstorage The IPermanentStorage instance.
     * @throws ComponentFailureException When component can't get initialized.
     */
    @Override
    public void init(IPermanentStorage permanentstorage) throws ComponentFailureException {
        if (permanentstorage == null)
            throw new ComponentFailureException("IPermanentStorage cannot be null.");

        storage = permanentstorage;
        // services must be set before start(). Every configuration read and set() relies on it
        // being non-null.
        services = ServiceManager.getInstance();
        
    }

    /**
     * This implements the Component Interface.
     *
     * @throws ComponentFailureException Declared by the Component Interface.
     */
    public void start() throws ComponentFailureException {
        // start() never throws by itself. Configuration errors fall back to "single" and are
        // logged.
        loadConfiguration();
    }

    /**
     * This implements the Component Interface.
     */
    @Override
    public void stop() {
        // State 0 is invalid, so this path only stops the sources. The enrol flag is unused here.
        processStateChange(0);
    }

    /**
     * Returns the singleton instance of implementation of the interface specified in objid.
     *
     * @param objectid A M11ObjectID or String ObjectID
     * @return An instance of the implementation of the interface specified in objectid
     * @throws InvalidObjectIdException When parameter is invalid or not supported.
     */
    public Object getInstanceOf(ObjectId objectid) throws InvalidObjectIdException {
        //Get instance performs processing to get the already created interface.
        //it will not instantiate the object for new interface. For this reason,
        // getInterface and getInstance both are required.

        if (objectid == null)
            throw new InvalidObjectIdException("ObjectId can't be null.");

        Object object = null;
        // Only the component interfaces are exposed here, which is narrower than getInterface.
        if (objectid.equals(M11Component.kOid)) {
            object = this;
        } else if (objectid.equals(Component.kOid)) {
            object = this;
        } else {
            logger.warn("Invalid Instance " + objectid.toString());
            throw new InvalidObjectIdException();
        }

        return object;
    }

    /**
     * this implements the DataConsumer Interface.
     * @param dataSource An IDataSource instance or null
     */
    @Override
    public void setDataSource(IDataSource dataSource) {
        this.dataSource = dataSource;

        // A plain data source leaves dataBus unchanged, including its previous value. Passing null
        // does not clear dataBus.
        if (dataSource instanceof IDataBus) {
            dataBus = (IDataBus) dataSource;
        }
    }

    /**
     * Returns the value of the specified Oid.
     * @param objectid the ObjectId that will be used to identify datapoint instance.
     * @return GetResult containing data point information.
     * @throws InvalidObjectIdException thrown when the specified Oid is not found.
     * @throws CommunicationException thrown when the specified objectId is pointing to operating system settings and
     *                                              state information, and OS is not able to process the request.
     * @see CommunicationException
     */
    @Override
    public GetResult get(ObjectId objectid) throws InvalidObjectIdException, CommunicationException {
        if (objectid == null)
            throw new InvalidObjectIdException("ObjectId can't be null.");

        GetResult result = new GetResult();
        // Only the three mode data points can be read. Configuration.Update is settable but not
        // gettable.
        if (objectid.equals(Proxy.ChangeMode.getObjectId())) {
            // 0 means off, and 1, 2, 3 and 5 are the modes.
            result.setValue(currentState);
        } else if (objectid.equals(NetworkConfig.ChangeMode.getObjectId())) {
            result.setValue(currentNetworkConfig);
        } else if (objectid.equals(TCPIPCommunicationMethod.ChangeMode.getObjectId())) {
            result.setValue(currentIPv6NetworkConfig);
        } else {
            throw new InvalidObjectIdException("We don't support any gettable datapoints.");
        }
        return result;
    }

    /**
     * Returns the value of the specified Oid.
     * @param objectid the ObjectId that will be used to identify datapoint instance.
     * @param param the data point instance
     * @return GetResult containing data point information.
     * @throws InvalidObjectIdException thrown when the specified Oid is not found.
     * @throws CommunicationException thrown when the specified objectId is pointing to operating system settings and
     *                                              state information, and OS is not able to process the request.
     * @see CommunicationException
     */
    @Override
    public GetResult get(ObjectId objectid, int param) throws InvalidObjectIdException, CommunicationException {
        throw new InvalidObjectIdException("We don't support any gettable datapoints.");
    }

    /**
     * Returns the value of the specified Oid.
     * @param objectid the ObjectId that will be used to identify datapoint instance.
     * @param param the data point data point instance
     * @return GetResult containing data point information.
     * @throws InvalidObjectIdException thrown when the specified Oid is not found.
     * @throws InvalidValueException thrown when the specified value is invalid.
     * @throws CommunicationException thrown when the specified objectid is pointing to operating system settings and
     *                                              state information, and OS is not able to process the request.
     * @see CommunicationException
     */
    @Override
    public GetResult get(ObjectId objectid, Object param)
            throws InvalidObjectIdException, CommunicationException, InvalidValueException {
        //Nothing to do here. We can't support this method.
        throw new InvalidObjectIdException("We don't support any gettable datapoints.");
    }

    /**
     * This gets the elements which this consumer supports.
     *
     * @return Library of OID's supported by implementing component.
     */
    @Override
    public Enumeration<ObjectId> getSupportedOids() {
        // A fresh Vector is built on each call, so callers cannot change the list.
        Vector<ObjectId> supportedObjectIds = new Vector<>();
        supportedObjectIds.add(Proxy.ChangeMode.getObjectId());
        supportedObjectIds.add(NetworkConfig.ChangeMode.getObjectId());
        supportedObjectIds.add(TCPIPCommunicationMethod.ChangeMode.getObjectId());
        supportedObjectIds.add(Configuration.Update.getObjectId());
        return supportedObjectIds.elements();
    }

    @Override
    public SetResult set(ObjectId objectid, Object obj)
        throws InvalidValueException, InvalidObjectIdException, CommunicationException {

        if (objectid == null)
            throw new InvalidObjectIdException("ObjectId can't be null.");

        SetResult result = null;

        if (objectid.equals(TCPIPCommunicationMethod.ChangeMode.getObjectId())) {
            //Check if value is an integer. If not, throw InvalidValueException.
            if (!(obj instanceof Integer)) {
                throw new InvalidValueException("Value must be an int");
            }

            Integer newNetworkConfig = (Integer) obj;

            switch (newNetworkConfig) {
                case 1:
                    // The integer codes map as 1 to unicast and 2 to multicast, matching
                    // readIPv6NetworkConfig.
                    services.getConfigurationManager().setProperty("Networking",
                                    "IPv6NetworkConfig",
                                    "unicast");
                    break;
                case 2:
                    services.getConfigurationManager().setProperty("Networking",
                                    "IPv6NetworkConfig",
                                    "multicast");
                    break;
                default:
                    throw new InvalidValueException("Invalid IPv6NetworkConfig value");
            }

            // The configuration property is written before the cached value is compared. No
            // restart happens here; the change only marks networkConfigChanged for the next state
            // change.
            processIPv6NetworkConfigChange(newNetworkConfig);

            result = new SetResult();
            result.setSuccessful(true);
        } else if (objectid.equals(NetworkConfig.ChangeMode.getObjectId())) {
            //Check if value is an integer. If not, throw InvalidValueException.
            if (!(obj instanceof Integer)) {
                throw new InvalidValueException("Value must be an int");
            }

            Integer newNetworkConfig = (Integer) obj;

            switch (newNetworkConfig) {
                case 1:
                    // The integer codes map as 1 to IPV4 and 2 to IPV6, matching
                    // readNetworkConfig.
                    services.getConfigurationManager().setProperty("Networking", "NetworkConfig", "IPV4");
                    break;
                case 2:
                    services.getConfigurationManager().setProperty("Networking", "NetworkConfig", "IPV6");
                    break;
                default:
                    throw new InvalidValueException("Value is out of bounds");
            }

            // This only marks networkConfigChanged. The sources are rebuilt on the next
            // processStateChange, which happens at start or on a mode set.
            processNetworkConfigChange(newNetworkConfig);

            result = new SetResult();
            result.setSuccessful(true);
        } else if (objectid.equals(Proxy.ChangeMode.getObjectId())) {
            //Check if value is an integer. If not, throw InvalidValueException.
            if (!(obj instanceof Integer)) {
                throw new InvalidValueException("Value must be an int");
            }

            Integer newMode = (Integer) obj;
            int actualMode = 0;
            switch (newMode) {
                case 1:
                    actualMode = 1;
                    services.getConfigurationManager().setProperty("NetworkManagementCard", "mode", "single");
                    break;
                case 2:
                    actualMode = 2;
                    services.getConfigurationManager().setProperty("NetworkManagementCard", "mode", "redundant");
                    break;
                case 3:
                    actualMode = 3;
                    services.getConfigurationManager().setProperty("NetworkManagementCard", "mode", "parallel");
                    break;
                // Value 4 is not a valid mode and falls through to the default branch.
                case 5:
                    actualMode = 5;
                    services.getConfigurationManager().setProperty("NetworkManagementCard", "mode", "advanced");
                    break;
                default:
                    throw new InvalidValueException("Value is out of bounds");
            }

            // Passing false here means a mode set through the data point never self-enrols,
            // whatever enrolWithNMC says.
            processStateChange(actualMode, false);

            result = new SetResult();
            result.setSuccessful(true);
        } else if (objectid.equals(Configuration.Update.getObjectId())) {
            if (!(obj instanceof Integer)) {
                throw new InvalidValueException("Value must be an int");
            }

            Integer powerSourceNumber = (Integer) obj;
            if (powerSources != null) {
                // The index is checked against both bounds. Only advanced setups are updated, since
                // only mode 5 fills the list with PSAggregatorForAdvanced.
                if (powerSourceNumber >= 0 && powerSources.size() > powerSourceNumber
                        && powerSources.get(powerSourceNumber) instanceof PSAggregatorForAdvanced) {
                    ((PSAggregatorForAdvanced) powerSources.get(powerSourceNumber)).configUpdate();
                }
            }
            result = new SetResult();
            result.setSuccessful(true);
        } else {
            throw new InvalidObjectIdException("Unsupported ObjectId.");
        }

        return result;
    }

    /**
     * This method is not used in PowerSource.
     *
     * @return Library of EventObjects consumed by implementing component.
     */
    @Override
    public Enumeration<ObjectId> getConsumedEvents() {
        //RESEARCH: Is this valid - returning empty list??
        Vector<ObjectId> vector = new Vector<>();
        return vector.elements();
    }

    /**
     * This method is not used in PowerSource.
     *
     * @param obj Not used
     */
    @Override
    public void update(Event obj) {
        //Nothing to do. We donot accept any kind of event messages.
    }

    /**
     * Implements IEventProducer interface.  
     * @param ieventconsumer IEventConsumer object that is an implementation provide by consumer for this producer
     * @throws RegistrationException when registering fails.
     */
    @Override
    public void registerEventConsumer(IEventConsumer ieventconsumer) throws RegistrationException {
        if (ieventconsumer == null)
            throw new RegistrationException("IEventConsumer cannot be null");

        // Duplicates are not checked, so registering a consumer twice adds it twice.
        eventConsumers.add(ieventconsumer);
    }

    /**
     * Implements IEventProducer interface.
     * @param ieventconsumer Event consumer instance
     * @throws RegistrationException when registering fails.
     */
    @Override
    public void unRegisterEventConsumer(IEventConsumer ieventconsumer) throws RegistrationException {
        if (ieventconsumer == null)
            throw new RegistrationException("IEventConsumer cannot be null");

        // Removes only the first matching entry.
        eventConsumers.remove(ieventconsumer);
    }

    /**
     * Implements IEventConsumer interface.
     *
     * @param ieventproducer IEventProducer implementation provided by producer
     * @throws RegistrationException when registering fails.
     */
    @Override
    public void registerEventProducer(IEventProducer ieventproducer) throws RegistrationException {
        if (ieventproducer == null)
            throw new RegistrationException("IEventProducer cannot be null");

        // Duplicates are not checked.
        eventProducers.add(ieventproducer);
    }

    /**
     * Unregister an event producer
     * @param ieventproducer the producer to remove
     * @throws RegistrationException when the producer is null.
     */
    @Override
    public void unRegisterEventProducer(IEventProducer ieventproducer) throws RegistrationException {
        if (ieventproducer == null)
            throw new RegistrationException("IEventProducer cannot be null");

        eventProducers.remove(ieventproducer);
    }

    //---------------- PRIVATE

    private void loadConfiguration() {
        // Read the mode from the INI file and then start any component relevant to our state
        String iniStateString;

        // Only the known mode strings are accepted, "single" is the default
        StringSetValidator validator = new StringSetValidator("single");
        validator.add("single");
        validator.add("redundant");
        validator.add("parallel");
        validator.add("advanced");

        try {
            // The validator limits the result to the four mode strings, with "single" as the
            // default. A conversion error also falls back to "single".
            iniStateString =
                services.getConfigurationManager().getString("NetworkManagementCard", "mode", validator);
        } catch (IllegalArgumentException | ConversionException e) {
            logger.error(e);
            iniStateString = "single";
        }

        logger.debug("Reading state from INI: " + iniStateString);

        //Default is true: self enrol the PSAs with the NetworkManagementCard
        enrolWithNMC = services.getConfigurationManager().getBoolean(
                "NetworkManagementCard", "enrolWithNMC", Boolean.TRUE);

        // The mode strings map to state numbers 1, 2, 3 and 5. This is the same mapping that set()
        // writes for Proxy.ChangeMode.
        if (iniStateString.equalsIgnoreCase("single")) {
            processStateChange(1);
        } else if (iniStateString.equalsIgnoreCase("redundant")) {
            processStateChange(2);
        } else if (iniStateString.equalsIgnoreCase("parallel")) {
            processStateChange(3);
        } else if (iniStateString.equalsIgnoreCase("advanced")) {
            processStateChange(5);
        } else {
            logger.error("Unrecognised state string in INI: " + iniStateString);
            // This is reached only if the validator lets through an unexpected string. It turns
            // the proxy off.
            processStateChange(0);
        }
    }

    private void processNetworkConfigChange(Integer value) {
        // Here value is an Integer compared with an int, so it is unboxed. A null value would
        // throw, but set() only passes Integers.
        if (currentNetworkConfig != value) {
            currentNetworkConfig = value;
            networkConfigChanged = true;
        }
    }

    private void processIPv6NetworkConfigChange(Integer value) {
        if (currentIPv6NetworkConfig != value) {
            currentIPv6NetworkConfig = value;

            // Only relevant while running on IPv6
            if (currentNetworkConfig == 2) {
                networkConfigChanged = true;
            }
        }
    }

    private void processStateChange(Integer state) {
        processStateChange(state, this.enrolWithNMC);
    }

    private void processStateChange(Integer state, boolean autoenrol) {
        logger.debug("Processing state change from " + currentState + " to " + state);

        // single, redundant, parallel, advanced
        List<Integer> validStates = new ArrayList<>();
        validStates.add(1);
        validStates.add(2);
        validStates.add(3);
        validStates.add(5);

        // Any value outside 1, 2, 3 and 5, including 0 and 4, stops the sources and leaves the
        // proxy in the off state 0.
        if (!validStates.contains(state)) {
            stopPowerSource();
            currentState = 0;
        } else {
            // Mode 5 always restarts, even when the state is unchanged, so advanced setups are
            // reloaded from configuration on every call. Other modes restart only when the mode or
            // the network config has changed.
            if ((state.intValue() == 5)
                || (currentState != state)
                || (networkConfigChanged)) {
                // The old sources must be stopped and unwired before new ones are created, because
                // stopPowerSource walks and then clears the powerSources list that
                // startPowerSource appends to.
                stopPowerSource();
                HostNameLookUpTable.getInstance().cleanLookUpTable();
                startPowerSource(state, autoenrol);
                // stopPowerSource has just set currentState to 0, so the new state is stored only
                // after startPowerSource. The wire helpers therefore see 0 and log without the
                // index during start.
                currentState = state;
                // The cached network values are re-read from configuration after a restart. This
                // makes get() report what is stored, not what was last requested.
                currentNetworkConfig = readNetworkConfig();
                currentIPv6NetworkConfig = readIPv6NetworkConfig();
                // Clearing the flag here means a pending network change only forces one restart.
                networkConfigChanged = false;
            }
        }
    }

    private int readNetworkConfig() {
        int config = 1;
        // Any string other than IPV4 or IPV6 is treated as IPv4 (1).
        String network = services.getConfigurationManager().getString("Networking", "NetworkConfig", "IPV4");
        if (network.equalsIgnoreCase("IPV4")) {
            config = 1;
        } else if (network.equalsIgnoreCase("IPV6")) {
            config = 2;
        }

        return config;
    }

    private int readIPv6NetworkConfig() {
        int config = 1;
        // Any string other than unicast or multicast is treated as unicast (1).
        String network = services.getConfigurationManager().getString("Networking", "IPv6NetworkConfig", "unicast");
        if (network.equalsIgnoreCase("unicast")) {
            config =
                1;
 } else if (network.equalsIgnoreCase("multicast")) {
            config =
                2;
        }

        return config;
    }

    /**
     * Builds the source list for the given mode, switches dataBus between the outer bus and the
     * advanced aggregator, then initialises, wires and starts each source in list order.
     */
    private void startPowerSource(final Integer state, final boolean autoenrol) {
        logger.debug("Starting powersource for " + state);
        if (1 == state.intValue()) {
            PowerSourceComponent singlePowerSource = new PowerSourceComponent();
            powerSources.add(singlePowerSource);
        } else if (5 == state.intValue()) {
            // Advanced mode resets these shutdown flags to false each time it starts.
            cleanShutdownSettings();
            //Load every configured advanced setup, in index order.
            populateAdvancedSetups();
        } else {
            PSAggregator aggregatorPowerSource = new PSAggregator();
            powerSources.add(aggregatorPowerSource);
        }

        try {
            if (5 == state.intValue()) {
                // Any aggregator left from an earlier advanced start is removed from the outer bus.
                if (theAdvancedGroupDataBusAggregator != null && dataSource instanceof IDataBus) {
                    try {
                        ((IDataBus) dataSource).unRegisterDataSource(
                            theAdvancedGroupDataBusAggregator.getM11SideDataSource());
                    } catch (RegistrationException e) {
                        logger.warn("Unable to unwire DataBusAggregator", e);
                    }
                }
                // The rule manager is built with a null first argument. The aggregator sits
                // between the outer data bus and the advanced sources.
                theAdvancedGroupDataBusAggregator = new DataBusAggregator(new DataAggregatorRuleManagerAdvancedProxySide
                        (null, services));
                //This script is for Advanced mode setup
                if (dataSource instanceof IDataBus) {
                    try {
                        ((IDataBus) dataSource)
                            .registerDataSource(theAdvancedGroupDataBusAggregator.getM11SideDataSource());
                    } catch (RegistrationException e) {
                        logger.error("Unable to wire up DataBusAggregator", e);
                    }
                }

                // Advanced sources register on the aggregator's side bus instead of the outer bus.
                // This must be set before the wiring loop below.
                dataBus = theAdvancedGroupDataBusAggregator.getPSSideDataBus();
            } else {
                // If going out of an advanced state, then clear the DataBusAggregator
                if (theAdvancedGroupDataBusAggregator != null) {
                    if (dataSource instanceof IDataBus) {
                        try {
                            ((IDataBus) dataSource).unRegisterDataSource(
                                theAdvancedGroupDataBusAggregator.getM11SideDataSource());
                        } catch (RegistrationException e) {
                            logger.warn("Unable to wire up DataBusAggregator", e);
                        }
                    }

                    // If dataSource is not an IDataBus, this cast throws ClassCastException, which
                    // the ComponentFailureException handler does not catch.
                    dataBus = (IDataBus) dataSource;
                    theAdvancedGroupDataBusAggregator = null;
                }
            }

            // The index i is the position in powerSources. For advanced mode it matches the setup
            // number, because populateAdvancedSetups adds setups in order from 0.
            for (int i = 0; i < powerSources.size(); i++) {
                powerSources.get(i).init(storage);
                wireEventProducers(powerSources.get(i), i);
                wireEventConsumers(powerSources.get(i), i);
                wireDataSources(powerSources.get(i), i);
                wireDataConsumers(powerSources.get(i), i);
                // The cast must match the class created above for the same state, or the start
                // call throws ClassCastException.
                if (1 == state.intValue()) {
                    ((PowerSourceComponent) powerSources.get(i)).start(autoenrol);
                } else if (5 == state.intValue()) {
                    ((PSAggregatorForAdvanced) powerSources.get(i)).start(autoenrol);
                }  else {
                    ((PSAggregator) powerSources.get(i)).start(autoenrol);
                }
            }
        } catch (ComponentFailureException cfe) {
            logger.error("startPowerSource: " + cfe);
        }
    }

    private void stopPowerSource() {
        // Does nothing when already off, so stop() and invalid states may call it repeatedly.
        if (currentState != 0) {
            // Each source is stopped first and then unwired in the reverse order of wiring.
            for (int i = 0; i < powerSources.size(); i++) {
                logger.debug("Stopping power source.");
                powerSources.get(i).stop();
                unwireDataConsumers(powerSources.get(i), i);
                unwireDataSources(powerSources.get(i), i);
                unwireEventConsumers(powerSources.get(i), i);
                unwireEventProducers(powerSources.get(i), i);
            }

            // Resetting the state here is relied on by processStateChange, which sets the real
            // state only after the restart.
            currentState = 0;
            powerSources.clear();
        }
    }

    private void unwireDataConsumers(IM11Component object, int i) {
        if (currentState == 5) {
            logger.debug("UnWiring data consumer for advanced setup: " + Integer.toString(i));
        } else {
            logger.debug("UnWiring data consumer");
        }
        try {
            IDataConsumer ds = (IDataConsumer) object.getInterface(DataConsumer.kOid);
            if (ds != null) {
                // Passing null detaches the source from the shared data source.
                ds.setDataSource(null);
            }
        } catch (InvalidObjectIdException ex) {
            //Do nothing. This means that PowerSource doesnot support this interface.
            logger.debug(ex);
        } catch (Exception cce) {
            logger.error(cce);
        }
    }

    private void unwireDataSources(IM11Component object, int i) {
        if (currentState == 5) {
            logger.debug("unwireDataSources() - start, powerSource: " + Integer.toString(i));
        } else {
            logger.debug("unwireDataSources() - start");
        }
        try {
            IDataSource ds = (IDataSource) object.getInterface(DataSource.kOid);
            if (ds != null) {
                if (dataBus != null) {
                    // Uses the current dataBus. This must still be the bus the source was
                    // registered on, which holds because dataBus changes only in startPowerSource,
                    // after this stop.
                    dataBus.unRegisterDataSource(ds);
                }
            }
        } catch (InvalidObjectIdException ex) {
            //Do nothing. This means that PowerSource doesnot support this interface.
            logger.debug(ex);
        } catch (RegistrationException ex) {
            logger.error(ex);
        }

        logger.debug("unwireDataSources() - end");
    }

    private void unwireEventConsumers(IM11Component object, int i) {
        if (currentState == 5) {
            logger.debug("UnWiring event consumer for powerSource: " + Integer.toString(i));
        } else {
            logger.debug("UnWiring event consumer");
        }
        try {
            IEventConsumer ds = (IEventConsumer) object.getInterface(EventConsumer.kOid);
            //Unregister all event producer that we are supporting
            if (ds != null) {
                for (IEventProducer producer : eventProducers) {
                    ds.unRegisterEventProducer(producer);
                    // The removal is two-way, mirroring the two registrations in
                    // wireEventConsumers.
                    producer.unRegisterEventConsumer(ds);
                }
            }
        } catch (InvalidObjectIdException ex) {
            //Do nothing. This means that PowerSource doesnot support this interface.
        } catch (RegistrationException ex) {
            logger.error(ex);
        } 
    }

    private void unwireEventProducers(IM11Component object, int i) {
        if (currentState == 5) {
            logger.debug("UnWiring event producer for powerSource: " + Integer.toString(i));
        } else {
            logger.debug("UnWiring event producer");
        }
        try {
            IEventProducer ds = (IEventProducer) object.getInterface(EventProducer.kOid);
            if (ds != null) {
                //Unregister event producer
                for (IEventConsumer consumer : eventConsumers) {
                    ds.unRegisterEventConsumer(consumer);
                }
            }
        } catch (InvalidObjectIdException ex) {
            //Do nothing. This means that PowerSource doesnot support this interface.
        } catch (ClassCastException ex) {
            // Not an event producer, nothing to unwire
        } catch (RegistrationException ex) {
            logger.error(ex);
        } 
    }

    private void wireDataConsumers(IM11Component object, int i) {
        if (currentState == 5) {
            logger.debug("Wiring data consumer for powerSource: " + Integer.toString(i));
        } else {
            logger.debug("Wiring data consumer");
        }
        try {
            IDataConsumer dc = (IDataConsumer) object.getInterface(DataConsumer.kOid);
            if (dc != null) {
                // Sources get the outer data source, even in advanced mode where they register on
                // the side bus.
                dc.setDataSource(dataSource);
            }
        } catch (InvalidObjectIdException ex) {
            //Do nothing. This means that PowerSource doesnot support this interface.
        }
    }

    private void wireDataSources(IM11Component object, int i) {
        if (currentState == 5) {
            logger.debug("Wiring data sources for powerSource: " + Integer.toString(i));
        } else {
            logger.debug("Wiring data sources");
        }
        try {
            IDataSource dc = (IDataSource) object.getInterface(DataSource.kOid);
            // Without a data bus the source is not registered and no error is raised.
            if (dc != null && dataBus != null) {
                dataBus.registerDataSource(dc);
            }
        } catch (InvalidObjectIdException ex) {
            //Do nothing. This means that PowerSource doesnot support this interface.
            logger.debug(ex);
        } catch (RegistrationException ex) {
            logger.error(ex);
        } 
    }

    private void wireEventConsumers(IM11Component object, int i) {
        if (currentState == 5) {
            logger.debug("Wiring event consumers for powerSource: " + Integer.toString(i));
        } else {
            logger.debug("Wiring event consumers");
        }
        try {
            IEventConsumer ec = (IEventConsumer) object.getInterface(EventConsumer.kOid);

            if (ec != null) {
                for (IEventProducer producer : eventProducers) {
                    // Registration is two-way: the source learns of the producer and the producer
                    // learns of the source.
                    ec.registerEventProducer(producer);
                    producer.registerEventConsumer(ec);
                }
            }
        } catch (InvalidObjectIdException ex) {
            //Do nothing. This means that PowerSource doesnot support this interface.
        } catch (RegistrationException ex) {
            logger.error(ex);
        } 
    }

    private void wireEventProducers(IM11Component object, int i) {
        if (currentState == 5) {
            logger.debug("Wiring event producers for powerSource: " + Integer.toString(i));
        } else {
            logger.debug("Wiring event producers");
        }
        try {
            // The ClassCastException handler covers objects that return an interface which is not
            // an IEventProducer.
            IEventProducer ec = (IEventProducer) object.getInterface(EventProducer.kOid);
            if (ec != null) {
                //Register our event consumers with the producer
                for (IEventConsumer consumer : eventConsumers) {
                    ec.registerEventConsumer(consumer);
                }
            }
        } catch (InvalidObjectIdException ex) {
            //Do nothing. This means that PowerSource doesnot support this interface.
        } catch (ClassCastException ex) {
            // Not an event producer, nothing to wire
        } catch (RegistrationException ex) {
            logger.error(ex);
        } 
    }

    /**
     * Adds one PSAggregatorForAdvanced per consecutive setup section starting at index 0, and
     * stops at the first missing index. For example, if sections 0, 1 and 3 exist, setups 0 and 1
     * are loaded and 3 is ignored.
     */
    private void populateAdvancedSetups() {
        int i = 0;
        boolean done = false;
        ConfigurationManager cm = services.getConfigurationManager();
        while (!done) {
            if (cm.containsSection(ConfigurationKeys.getAdvancedSetupKey(i))) {
                //Load the available configuration setups
                PSAggregatorForAdvanced advancedPowerSource = new PSAggregatorForAdvanced(i);
                powerSources.add(advancedPowerSource);
            } else {
                done = true;
            }
            i++;
        }
        //If nothing found, populate Advanced 0
        if (powerSources.size() <= 0) {
            PSAggregatorForAdvanced advancedPowerSource = new PSAggregatorForAdvanced(0);
            powerSources.add(advancedPowerSource);
        }
    }

    private void cleanShutdownSettings() {
        ConfigurationManager cm = services.getConfigurationManager();
        // The Shutdown flags are all set to false before the advanced setups load.
        cm.setProperty("Shutdown", "shutdownCommandFileEnabled", Boolean.FALSE);
        cm.setProperty("Shutdown", "turnOffSOG", Boolean.FALSE);
        cm.setProperty("Shutdown", "turnOffUps", Boolean.FALSE);
        cm.setProperty("AdvancedConfig", "SinglePowerFailed_turnOffUps", Boolean.FALSE);
    }
}
