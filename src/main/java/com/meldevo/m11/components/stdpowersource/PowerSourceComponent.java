package com.meldevo.m11.components.stdpowersource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.component.ComponentFailureException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.component.IComponent;
import com.meldevo.m11.arch.m11component.IM11Component;
import com.meldevo.m11.arch.m11component.M11ComponentSynchronizer;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.stdpowersource.dataobjects.UPSLink;
import com.meldevo.m11.components.stdpowersource.tasks.NMCRegisterTask;
import com.meldevo.m11.components.stdpowersource.tasks.OutletRegisterTask;
import com.meldevo.m11.components.webserver.model.UPSSetup;
import com.meldevo.m11.ds.arch.interfaces.Component;
import com.meldevo.m11.ds.arch.interfaces.DataConsumer;
import com.meldevo.m11.ds.arch.interfaces.DataSource;
import com.meldevo.m11.ds.arch.interfaces.EventConsumer;
import com.meldevo.m11.ds.arch.interfaces.EventProducer;
import com.meldevo.m11.ds.arch.interfaces.M11Component;
import com.meldevo.m11.ds.powersource.Bypass;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.ConfigurationKeys;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.datagramservice.DatagramListener;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The power source of one UPS behind a network management card. It reads the card's status
 * and configuration datagrams into a DataStore, serves them as data objects through its
 * IDataSource, turns data changes into flex events through the FlexEventGenerator and its
 * event rules, handles the shutdown events it consumes, and registers this machine with the
 * card. Settings come from the NetworkManagementCard section of the configuration and from
 * its own entries in permanent storage.
 */
public class PowerSourceComponent implements IM11Component, IComponent, IKeepAliveClient
{
    private static final Logger logger = LogManager.getLogger(PowerSourceComponent.class);

    private static final String kComponentName = "StdPowerSource";
    private static final ComponentID kComponentID = new ComponentID(kComponentName);
    private static final String kComponentVersion = "1.0.0";

    /** Storage entries shared by every power source instance, such as credentials of hosts. */
    public static final ComponentID kSharedComponentId = new ComponentID("StdPowerSourceShared");

    // Entries of this component in permanent storage
    private static final String kEventReceiverPortEntry = "EventReceiverPort";
    private static final String kPollIntervalEntry = "PollInterval";
    private static final String kESXiConfigurationModeEntry = "ESXiConfigurationMode";
    // Keys of the Networking section
    private static final String kMulticastAddressEntry = "MulticastAddress";
    private static final String kUnicastAddressEntry = "UnicastAddress";

    /**
     * These are the defaults when nothing is stored: event port 3052 and poll interval 240. The
     * card's port defaults to 80 for http and 443 otherwise.
     */
    private static final int kDefaultEventPort = 3052;
    private static final int kDefaultPollInterval = 240;
    private static final int kDefaultHttpPort = 80;
    private static final int kDefaultHttpsPort = 443;
    private static final String kNMC = ConfigurationKeys.NETWORK_MANAGEMENT_CARD;

    private ServiceManager services;
    private IPermanentStorage thePermanentStorage;
    private M11ComponentSynchronizer theSynchronizer;

    private SecureHttpTransportAdapter theTransportAdapter;
    private DataStore theDataStore;
    private DataSourceAdapter theDataSourceAdapter;
    private DataConsumerAdapter theDataConsumerAdapter;
    private FlexEventGenerator theFlexEventGenerator;
    private ExternalEventHandler theExternalEventHandler;
    private KeepAliveTimer theKeepAliveTimer;
    private DatagramListener theReceiver;

    /**
     * These select the advanced setup and the card within it that this instance stands for; both
     * are 0 until set. thePSIndex also selects the IP_n and outlet group keys outside advanced
     * mode.
     */
    private int theAdvancedUpsSetupIndex = 0;
    private String theAdvancedUpsSetupName;
    private int thePSIndex = 0;

    /**
     * The log grows until cleared, and entry ids keep counting up across clears.
     */
    private Vector<CommunicationsStatusLogEntry> theCommunicationStatusLog = new Vector<CommunicationsStatusLogEntry>();
    private int theNextLogEntryId = 0;
    private NMCRegisterTask theRegisterTask;
    /**
     * Set by setRegisterPending and cleared when a new task is submitted; while it is set, the
     * status reads 0.
     */
    private boolean theRegisterPending = false;

    /**
     * Public no-arg constructor: the proxy and the power source manager create instances
     * directly or by reflection.
     */
    public PowerSourceComponent()
    {
        logger.debug("PowerSourceComponent()");
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // IM11Component / IComponent
    // ////////////////////////////////////////////////////////////////////////////////////////////////

    public String getComponentName()
    {
        return kComponentName;
    }

    public ComponentID getComponentID()
    {
        return kComponentID;
    }

    public String getComponentVersion()
    {
        return kComponentVersion;
    }

    public Object getInstanceOf(ObjectId oid) throws InvalidObjectIdException
    {
        // Only the component interfaces are given here; getInterface also gives the data source
        // and event interfaces.
        if (oid != null && (oid.equals(M11Component.kOid) || oid.equals(Component.kOid)))
        {
            return this;
        }
        throw new InvalidObjectIdException();
    }

    /**
     * Builds the transport, the data store and the interfaces of this power source.
     */
    public void init(IPermanentStorage aPermanentStorage) throws ComponentFailureException
    {
        logger.debug("init");
        // Storage must be given before anything is built.
        if (aPermanentStorage == null)
        {
            throw new ComponentFailureException("Permanent storage can't be null.");
        }
        thePermanentStorage = aPermanentStorage;
        services = ServiceManager.getInstance();
        // The credentials helper gets the storage before any credential getter can read through
        // it.
        services.getAuthHelper().setPermanentStorage(aPermanentStorage);
        // The synchronizer starts stopped; start moves it to running, and the data source and
        // event generator share this synchronizer.
        theSynchronizer = new M11ComponentSynchronizer(M11ComponentSynchronizer.kStoppedState);

        // The transport takes the card settings read now; loadConfiguration and the card setters
        // update it later.
        theTransportAdapter = new SecureHttpTransportAdapter(getNMCProtocol(), getNMCAddress(), getNMCPort(), this,
                services.getApplicationErrorHandler(), services.getTrustStoreManager(),
                services.getUnverifiedCertificateManager());
        // The build order follows the dependencies: the store needs the transport, the data source
        // adapter needs the store, the event generator needs the adapter, and the event handlers
        // need all of them.
        theDataStore = new DataStore(theTransportAdapter);
        theDataSourceAdapter = new DataSourceAdapter(this, theDataStore, theSynchronizer, services);
        // The data source adapter gets this power source's outlet group, or null for the whole
        // UPS.
        theDataSourceAdapter.setOutletGroup(getOutletGroup());
        theDataConsumerAdapter = new DataConsumerAdapter();
        theFlexEventGenerator = new FlexEventGenerator(this, theDataSourceAdapter, theSynchronizer, services);

        theExternalEventHandler = new ExternalEventHandler();
        theExternalEventHandler.addEventHandler(new ShutdownEventHandler(this, theDataConsumerAdapter, theDataSourceAdapter, services));
        theExternalEventHandler.addEventHandler(new ShutdownOnBatteryEventHandler(this, theDataConsumerAdapter, theDataSourceAdapter, services));
        theExternalEventHandler.addEventHandler(new TurnOffUpsStartingEventHandler(this, theDataConsumerAdapter, theDataSourceAdapter, services));
        theExternalEventHandler.addEventHandler(new AllComponentsStartedEventHandler(theFlexEventGenerator, theDataConsumerAdapter));
    }

    /**
     * Starts with the enrolment choice of the configuration.
     */
    public void start() throws ComponentFailureException
    {
        // Whether to enrol comes from the configuration, defaulting to
        // ConfigurationKeys.DEFAULT_AUTO_ENROL.
        start(getConfig().getBoolean(kNMC, ConfigurationKeys.AUTO_ENROLE, ConfigurationKeys.DEFAULT_AUTO_ENROL));
    }

    /**
     * Starts listening for the card's datagrams on the event port and, when asked to, registers
     * this machine with the card.
     */
    public void start(boolean enrolWithNMC) throws ComponentFailureException
    {
        logger.debug("start(" + enrolWithNMC + ")");
        if (theSynchronizer == null)
        {
            throw new ComponentFailureException("init has not been called.");
        }
        theSynchronizer.setState(M11ComponentSynchronizer.kRunningState);
        theKeepAliveTimer = new KeepAliveTimer(this, theSynchronizer);
        theKeepAliveTimer.start();
        // stop later removes this receiver from the datagram manager.
        if (services.getVirtualConfigurationManager().isIPv6())
        {
            theReceiver = new IPv6PacketReceiver(theDataStore, theFlexEventGenerator, theSynchronizer, theKeepAliveTimer, this, services.getDatagramManager());
        }
        else
        {
            theReceiver = new BroadcastReceiver(theDataStore, theFlexEventGenerator, theSynchronizer, theKeepAliveTimer, this, services.getDatagramManager());
        }
        // Without a card address there is nothing to register with, so enrolment is skipped even
        // when asked for. With an outlet group, the registration names that group.
        if (enrolWithNMC && getNMCAddress() != null)
        {
            if (getOutletGroup() != null)
            {
                communicationRegisterWithSOG(getOutletGroup());
            }
            else
            {
                communicationRegister();
            }
        }
    }

    public void stop()
    {
        logger.debug("stop()");
        // Each step checks for null, so stop does nothing harmful before init or start, or when
        // called twice.
        if (theSynchronizer != null)
        {
            theSynchronizer.setState(M11ComponentSynchronizer.kStoppedState);
        }
        if (theKeepAliveTimer != null)
        {
            theKeepAliveTimer.stillRunning();
            theKeepAliveTimer = null;
        }
        if (theReceiver != null)
        {
            services.getDatagramManager().removeDatagramListener(theReceiver);
            theReceiver = null;
        }
        if (theDataStore != null)
        {
            // The data is dropped so nothing stale is served while stopped.
            theDataStore.invalidateDataSet();
        }
    }

    public Object getInterface(ObjectId oid) throws InvalidObjectIdException
    {
        if (oid == null)
        {
            throw new InvalidObjectIdException("ObjectId can't be null.");
        }
        Object returnObject;
        // These are the same objects on every call, made by init; before init the adapters are
        // returned as null.
        if (oid.equals(M11Component.kOid) || oid.equals(Component.kOid))
        {
            returnObject = this;
        }
        else if (oid.equals(DataSource.kOid))
        {
            returnObject = theDataSourceAdapter;
        }
        else if (oid.equals(DataConsumer.kOid))
        {
            returnObject = theDataConsumerAdapter;
        }
        else if (oid.equals(EventProducer.kOid))
        {
            returnObject = theFlexEventGenerator;
        }
        else if (oid.equals(EventConsumer.kOid))
        {
            returnObject = theExternalEventHandler;
        }
        else
        {
            throw new InvalidObjectIdException("Interface Not Supported");
        }
        return returnObject;
    }

    /**
     * No datagram from the card within the keep-alive time: the data is dropped and the rules
     * run, so that the loss of communication becomes an event.
     */
    public void keepAliveTimerExpired()
    {
        logger.warn("No data from the power source " + getNMCAddressStr());
        if (theDataStore != null)
        {
            theDataStore.invalidateDataSet();
            theFlexEventGenerator.checkForFlexEvents();
        }
    }

    /**
     * Reads the card settings again and hands them to the transport.
     */
    public void loadConfiguration() throws ComponentFailureException
    {
        if (theTransportAdapter == null)
        {
            throw new ComponentFailureException("init has not been called.");
        }
        // The protocol is set before the port, because the port's default depends on it: 80 for
        // http, 443 otherwise.
        theTransportAdapter.setHttpProtocol(getNMCProtocol());
        theTransportAdapter.setHostPort(getNMCPort());
        InetAddress theAddress = getNMCAddress();
        // A missing or unresolvable address leaves the transport's current address in place.
        if (theAddress != null)
        {
            theTransportAdapter.setHostAddress(theAddress);
        }
        theDataSourceAdapter.setOutletGroup(getOutletGroup());
    }

    /**
     * Drops the entries this power source keeps in permanent storage.
     */
    public void removeConfiguration()
    {
        // Only this component's own entries are removed; the configuration keys and the shared
        // entries are left.
        String[] theEntries = {kEventReceiverPortEntry, kPollIntervalEntry, kESXiConfigurationModeEntry};
        for (String theEntry : theEntries)
        {
            try
            {
                thePermanentStorage.removeData(kComponentID, theEntry);
            }
            catch (StorageEntryException e)
            {
                // A missing entry is not an error here, so it is traced only.
                logger.trace(e);
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // Registration with the card
    // ////////////////////////////////////////////////////////////////////////////////////////////////

    public void communicationRegister()
    {
        submitRegisterTask(new NMCRegisterTask(this, services));
    }

    public void communicationRegisterWithSOG(Integer anOutletGroup)
    {
        submitRegisterTask(new OutletRegisterTask(this, anOutletGroup, services));
    }

    /**
     * The new task replaces the last one, so the status only reports the latest registration. This
     * is synchronized with the status read, so a reader never sees the new task together with the
     * old pending flag.
     */
    private synchronized void submitRegisterTask(NMCRegisterTask aTask)
    {
        theRegisterTask = aTask;
        theRegisterPending = false;
        services.getThreadService().submit(aTask);
    }

    public synchronized void setRegisterPending()
    {
        theRegisterPending = true;
    }

    /**
     * The result of the last registration: 0 while one is pending or running (or none was
     * made), 1 when enrolled, else the NMCComms error code.
     */
    public synchronized Integer getCommunicationStatusLogStatus(boolean aForDisplay)
    {
        if (theRegisterPending || theRegisterTask == null)
        {
            return Integer.valueOf(0);
        }
        return Integer.valueOf(theRegisterTask.getRegistrationResult());
    }

    public void logCommunicationStatusEntry(String anEntry)
    {
        logCommunicationStatusEntry(anEntry, null);
    }

    public void logCommunicationStatusEntry(String anEntry, List<Object> theParams)
    {
        // Each entry is logged and also kept in the status log; null params print as "null".
        logger.info(anEntry + " " + theParams);
        addLogEntry(anEntry, theParams);
    }

    public void logCommunicationStatusError(String anEntry)
    {
        logCommunicationStatusError(anEntry, null);
    }

    public void logCommunicationStatusError(String anEntry, List<Object> theParams)
    {
        logger.error(anEntry + " " + theParams);
        addLogEntry(anEntry, theParams);
    }

    private synchronized void addLogEntry(String anEntry, List<Object> theParams)
    {
        // The id counter runs under this object's lock, so ids are unique and ascending. The card
        // address is read at log time and is null when none is set.
        theCommunicationStatusLog.add(new CommunicationsStatusLogEntry(Integer.valueOf(theNextLogEntryId++), new Date(),
                getNMCAddress(), anEntry, theParams));
    }

    public synchronized Vector<CommunicationsStatusLogEntry> getCommunicationStatusLog()
    {
        // Returns a copy, so callers can iterate while entries are being added.
        return new Vector<CommunicationsStatusLogEntry>(theCommunicationStatusLog);
    }

    public synchronized void clearCommunicationStatusLog()
    {
        theCommunicationStatusLog.clear();
    }

    /**
     * True while a datagram task listens on the event port.
     */
    public boolean isListening()
    {
        boolean listening = false;
        try
        {
            // False when the port can't be read, as before init, or when the datagram manager
            // rejects it.
            listening = services.getDatagramManager().hasDatagramTask(getEventPort());
        }
        catch (CommunicationException | IllegalArgumentException e)
        {
            logger.error(e);
        }
        return listening;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // State read from the card's data
    // ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * The UPS is in bypass when its bypass state data object reads 3 (bypass enabled), as the
     * bypass state rule reads it.
     */
    public boolean isInBypass()
    {
        try
        {
            // A missing or unreadable value, including before init, counts as not in bypass.
            return Integer.valueOf(3).equals(theDataSourceAdapter.get(Bypass.BypassState.getObjectId()).getValue());
        }
        catch (InvalidObjectIdException | CommunicationException | RuntimeException e)
        {
            logger.trace(e);
        }
        return false;
    }

    /**
     * A turn off is pending on the whole UPS, or on this power source's outlet group, when its
     * pending flag reads hex 1.
     */
    public boolean isTurnOffPending()
    {
        String theValue = readData(UPSLink.getOutletTurnOffPendingKey(getOutletGroup()));
        try
        {
            // The value is hex: "1" or " 01 " counts as pending, but "10" (16) does not. A missing
            // or non hex value gives false.
            return theValue != null && Integer.parseInt(theValue.trim(), 16) == 1;
        }
        catch (NumberFormatException e)
        {
            return false;
        }
    }

    public Integer getOutletState()
    {
        return getOutletState(getOutletGroup());
    }

    public Integer getOutletState(Integer anOutletGroup)
    {
        if (anOutletGroup == null)
        {
            return null;
        }
        // The group's sign is dropped, so -2 reads the state of group 2.
        return parseInteger(readData(UPSLink.OUTLET_GROUP_STATE + Math.abs(anOutletGroup.intValue())));
    }

    public String getOutletName()
    {
        return getOutletName(getOutletGroup());
    }

    public String getOutletName(Integer anOutletGroup)
    {
        if (anOutletGroup == null)
        {
            return null;
        }
        return readData(UPSLink.getOutletGroupNameKey(anOutletGroup.intValue()));
    }

    /**
     * The outlet groups the card reports, by number, with their names.
     */
    public Map<Integer, String> getOutletMap()
    {
        Map<Integer, String> theMap = new TreeMap<Integer, String>();
        // Groups 0 to 9 are probed, and a group is listed when its turn off pending value is
        // present. The TreeMap keeps the groups in ascending order.
        for (int i = 0; i < 10; i++)
        {
            if (readData(UPSLink.getOutletTurnOffPendingKey(i)) != null)
            {
                theMap.put(i, getOutletName(i));
            }
        }
        return theMap;
    }

    /**
     * Null before init, or when the store can't read the key.
     */
    private String readData(String aKey)
    {
        String theValue = null;
        if (theDataStore != null)
        {
            try
            {
                theValue = theDataStore.readValue(aKey);
            }
            catch (CommunicationException | InvalidDataIdentifierException e)
            {
                logger.trace(e);
            }
        }
        return theValue;
    }

    /**
     * Parses decimal after trimming: " 42 " gives 42, while "x" or null gives null.
     */
    private static Integer parseInteger(String aValue)
    {
        if (aValue == null)
        {
            return null;
        }
        try
        {
            return Integer.valueOf(aValue.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////////
    // Settings
    // ////////////////////////////////////////////////////////////////////////////////////////////////

    private ConfigurationManager getConfig()
    {
        return services.getConfigurationManager();
    }

    public boolean isAdvancedMode()
    {
        return services.getAdvancedSetupHelper().isAdvancedShutdownMode();
    }

    public int getAdvancedUpsSetupIndex()
    {
        return theAdvancedUpsSetupIndex;
    }

    public void setAdvancedUpsSetupIndex(int anIndex)
    {
        theAdvancedUpsSetupIndex = anIndex;
    }

    public String getAdvancedUpsSetupName()
    {
        return theAdvancedUpsSetupName;
    }

    public void setAdvancedUpsSetupName(String aName)
    {
        theAdvancedUpsSetupName = aName;
    }

    public int getThePSIndex()
    {
        return thePSIndex;
    }

    public void setThePSIndex(int anIndex)
    {
        thePSIndex = anIndex;
    }

    /**
     * The card of this power source: its entry in the advanced setup in advanced mode, else the
     * IP_n key of the NetworkManagementCard section for this index.
     */
    public InetAddress getNMCAddress()
    {
        String theAddress = null;
        try
        {
            if (isAdvancedMode())
            {
                // In advanced mode, the thePSIndex-th card of the selected setup is used; an index
                // beyond its list gives null.
                UPSSetup theSetup = services.getAdvancedSetupHelper().readUPSSetupFromConfig(theAdvancedUpsSetupIndex);
                if (theSetup != null && thePSIndex < theSetup.getNMCList().size())
                {
                    theAddress = theSetup.getNMCList().get(thePSIndex);
                }
            }
            else if (getConfig().containsKey(kNMC, ConfigurationKeys.getNMCAddressKey(thePSIndex)))
            {
                theAddress = getConfig().getString(kNMC, ConfigurationKeys.getNMCAddressKey(thePSIndex));
            }
            // A blank address counts as unset. A host name is resolved here, which can wait on
            // DNS.
            if (theAddress != null && !theAddress.trim().isEmpty())
            {
                return InetAddress.getByName(theAddress.trim());
            }
        }
        catch (UnknownHostException | RuntimeException e)
        {
            logger.error("Unable to read the address of the power source: " + theAddress, e);
        }
        return null;
    }

    public String getNMCAddressStr()
    {
        InetAddress theAddress = getNMCAddress();
        // Empty when no address is known.
        return theAddress != null ? theAddress.getHostAddress() : "";
    }

    public boolean setNMCAddress(InetAddress anAddress)
    {
        // In advanced mode the addresses come from the advanced setup, so they are not changed
        // here.
        if (anAddress == null || isAdvancedMode())
        {
            return false;
        }
        getConfig().setProperty(kNMC, ConfigurationKeys.getNMCAddressKey(thePSIndex), anAddress.getHostAddress());
        if (theTransportAdapter != null)
        {
            theTransportAdapter.setHostAddress(anAddress);
        }
        return true;
    }

    public String getNMCProtocol()
    {
        String theProtocol = null;
        try
        {
            if (getConfig().containsKey(kNMC, ConfigurationKeys.PROTOCOL))
            {
                theProtocol = getConfig().getString(kNMC, ConfigurationKeys.PROTOCOL);
            }
        }
        catch (RuntimeException e)
        {
            logger.error(e);
        }
        // Anything but http, in any case, means https, including a missing key.
        return ConfigurationKeys.PROTOCOL_HTTP.equalsIgnoreCase(theProtocol) ? ConfigurationKeys.PROTOCOL_HTTP : ConfigurationKeys.PROTOCOL_HTTPS;
    }

    public boolean setNMCProtocol(String aProtocol)
    {
        // Only http or https is accepted, in any case, and stored lower case; null returns false.
        if (!ConfigurationKeys.PROTOCOL_HTTP.equalsIgnoreCase(aProtocol) && !ConfigurationKeys.PROTOCOL_HTTPS.equalsIgnoreCase(aProtocol))
        {
            return false;
        }
        getConfig().setProperty(kNMC, ConfigurationKeys.PROTOCOL, aProtocol.toLowerCase());
        if (theTransportAdapter != null)
        {
            theTransportAdapter.setHttpProtocol(aProtocol.toLowerCase());
        }
        return true;
    }

    public Integer getNMCPort()
    {
        // For example, with protocol http and no NMC_PORT set, this gives 80.
        int theDefault = ConfigurationKeys.PROTOCOL_HTTP.equals(getNMCProtocol()) ? kDefaultHttpPort : kDefaultHttpsPort;
        return getConfig().getInt(kNMC, ConfigurationKeys.NMC_PORT, theDefault);
    }

    public void setNMCPort(Integer aPort)
    {
        getConfig().setProperty(kNMC, ConfigurationKeys.NMC_PORT, aPort);
        if (theTransportAdapter != null)
        {
            theTransportAdapter.setHostPort(aPort);
        }
    }

    public Boolean getAcceptCerts()
    {
        // Unset means false.
        return getConfig().getBoolean(kNMC, ConfigurationKeys.ACCEPT_CERTS, Boolean.FALSE);
    }

    public boolean setAcceptCerts(Boolean anAccept)
    {
        if (anAccept == null)
        {
            return false;
        }
        getConfig().setProperty(kNMC, ConfigurationKeys.ACCEPT_CERTS, anAccept);
        return true;
    }

    // The credentials of this machine's user, which the card shares, are the ones the web login
    // checks: kept encrypted by the credentials helper under this component's shared entries.
    public String getUsername()
    {
        return services.getAuthHelper().getPowerChuteUsername();
    }

    public boolean setUsername(String aUsername)
    {
        // Null is refused and nothing is changed; an empty string is accepted.
        if (aUsername == null)
        {
            return false;
        }
        services.getAuthHelper().setPowerChuteUsername(aUsername);
        return true;
    }

    public String getPassword()
    {
        return services.getAuthHelper().getPowerChutePassword();
    }

    public boolean setPassword(String aPassword)
    {
        // Null is refused and nothing is changed; an empty string is accepted.
        if (aPassword == null)
        {
            return false;
        }
        services.getAuthHelper().setPowerChutePassword(aPassword);
        return true;
    }

    public String getAuthenticationPhrase()
    {
        return services.getAuthHelper().getAuthenticationPhrase();
    }

    public boolean setAuthenticationPhrase(String aPhrase)
    {
        // Null is refused and nothing is changed; an empty string is accepted.
        if (aPhrase == null)
        {
            return false;
        }
        services.getAuthHelper().setAuthenticationPhrase(aPhrase);
        return true;
    }

    /**
     * The outlet group this power source is registered with, or null for the whole UPS.
     */
    public Integer getOutletGroup()
    {
        String theKey = ConfigurationKeys.getOutletGroupKey(thePSIndex);
        Integer theGroup = null;
        try
        {
            // An absent key means the whole UPS; a failure while reading the key is logged and
            // also gives null.
            if (getConfig().containsKey(kNMC, theKey))
            {
                theGroup = getConfig().getInt(kNMC, theKey, (Integer) null);
            }
        }
        catch (RuntimeException e)
        {
            logger.error(e);
        }
        return theGroup;
    }

    public void setOutletGroup(Integer anOutletGroup)
    {
        String theKey = ConfigurationKeys.getOutletGroupKey(thePSIndex);
        // Null removes the key, returning this power source to the whole UPS; the data source
        // adapter follows at once.
        if (anOutletGroup == null)
        {
            getConfig().clearProperty(kNMC, theKey);
        }
        else
        {
            getConfig().setProperty(kNMC, theKey, anOutletGroup);
        }
        if (theDataSourceAdapter != null)
        {
            theDataSourceAdapter.setOutletGroup(anOutletGroup);
        }
    }

    public Boolean getTurnOffUpsFlag()
    {
        return getConfig().getBoolean(ConfigurationKeys.SHUTDOWN, ConfigurationKeys.TURN_OFF_UPS, Boolean.FALSE);
    }

    public boolean setTurnOffUpsFlag(Boolean aFlag)
    {
        if (aFlag == null)
        {
            return false;
        }
        getConfig().setProperty(ConfigurationKeys.SHUTDOWN, ConfigurationKeys.TURN_OFF_UPS, aFlag);
        return true;
    }

    public Boolean getTurnOffSOGFlag()
    {
        return getConfig().getBoolean(ConfigurationKeys.SHUTDOWN, ConfigurationKeys.TURN_OFF_SOG, Boolean.FALSE);
    }

    public boolean setTurnOffSOGFlag(Boolean aFlag)
    {
        if (aFlag == null)
        {
            return false;
        }
        getConfig().setProperty(ConfigurationKeys.SHUTDOWN, ConfigurationKeys.TURN_OFF_SOG, aFlag);
        return true;
    }

    /**
     * The address the card sends its datagrams to: the configured local address, else this
     * host's.
     */
    public InetAddress getLocalhostAddress()
    {
        try
        {
            if (getConfig().containsKey(ConfigurationKeys.NETWORKING, ConfigurationKeys.LOCAL_HOST_ADDRESS))
            {
                String theAddress = getConfig().getString(ConfigurationKeys.NETWORKING, ConfigurationKeys.LOCAL_HOST_ADDRESS);
                // A blank configured address falls back to this host's address.
                if (theAddress != null && !theAddress.trim().isEmpty())
                {
                    return InetAddress.getByName(theAddress.trim());
                }
            }
            return InetAddress.getLocalHost();
        }
        catch (UnknownHostException | RuntimeException e)
        {
            logger.error(e);
        }
        return null;
    }

    /**
     * The subnet mask of the interface that holds the local address, from its prefix length;
     * null when no interface holds it.
     */
    public InetAddress getLocalSubnetMask()
    {
        try
        {
            java.net.NetworkInterface theInterface = java.net.NetworkInterface.getByInetAddress(getLocalhostAddress());
            if (theInterface != null)
            {
                for (java.net.InterfaceAddress theAddress : theInterface.getInterfaceAddresses())
                {
                    if (theAddress.getAddress().equals(getLocalhostAddress()))
                    {
                        // A prefix length becomes a mask: 24 gives -1 << 8 = 0xFFFFFF00, which is
                        // 255.255.255.0. Prefix 0 needs its own case because an int shift counts
                        // modulo 32, so -1 << 32 would stay all ones.
                        int theMask = theAddress.getNetworkPrefixLength() == 0 ? 0 : -1 << (32 - theAddress.getNetworkPrefixLength());
                        return InetAddress.getByAddress(new byte[] {(byte) (theMask >>> 24), (byte) (theMask >>> 16), (byte) (theMask >>> 8), (byte) theMask});
                    }
                }
            }
        }
        catch (java.io.IOException | RuntimeException e)
        {
            logger.error(e);
        }
        return null;
    }

    public void setLocalHostAddress(InetAddress anAddress)
    {
        if (anAddress != null)
        {
            getConfig().setProperty(ConfigurationKeys.NETWORKING, ConfigurationKeys.LOCAL_HOST_ADDRESS, anAddress.getHostAddress());
        }
    }

    /**
     * The UDP port the card's event datagrams arrive on.
     */
    public int getEventPort() throws CommunicationException
    {
        if (thePermanentStorage == null)
        {
            // Before init there is no storage, so this throws instead of falling back to the
            // default.
            throw new CommunicationException();
        }
        return readStoredInteger(kEventReceiverPortEntry, kDefaultEventPort);
    }

    public void setEventPort(int aPort)
    {
        writeStored(kEventReceiverPortEntry, Integer.valueOf(aPort));
    }

    public Integer getPollInterval()
    {
        return readStoredInteger(kPollIntervalEntry, kDefaultPollInterval);
    }

    public boolean setPollInterval(Integer anInterval)
    {
        // Null, zero and negative intervals are refused.
        if (anInterval == null || anInterval.intValue() <= 0)
        {
            return false;
        }
        return writeStored(kPollIntervalEntry, anInterval);
    }

    /**
     * The IPv6 multicast and unicast addresses this machine registers with, in the Networking
     * section where the datagram task reads the multicast group.
     */
    public String getMulticastAddress()
    {
        return readNetworkingString(kMulticastAddressEntry);
    }

    public void setMulticastAddress(String anAddress)
    {
        getConfig().setProperty(ConfigurationKeys.NETWORKING, kMulticastAddressEntry, anAddress);
    }

    public String getUnicastAddress()
    {
        return readNetworkingString(kUnicastAddressEntry);
    }

    public void setUnicastAddress(String anAddress)
    {
        getConfig().setProperty(ConfigurationKeys.NETWORKING, kUnicastAddressEntry, anAddress);
    }

    private String readNetworkingString(String aKey)
    {
        try
        {
            return getConfig().getString(ConfigurationKeys.NETWORKING, aKey);
        }
        catch (RuntimeException e)
        {
            logger.error(e);
        }
        return null;
    }

    public Integer getESXiConfigurationMode()
    {
        return readStoredInteger(kESXiConfigurationModeEntry, 0);
    }

    public boolean setESXiConfigurationMode(Integer aMode)
    {
        if (aMode == null)
        {
            return false;
        }
        return writeStored(kESXiConfigurationModeEntry, aMode);
    }

    private int readStoredInteger(String anEntry, int aDefault)
    {
        Object theValue = readStored(anEntry);
        // Values are stored as Integer. A stored value of another type is parsed from its string
        // form, so "3052" gives 3052, and anything unparsable gives the default.
        if (theValue instanceof Integer)
        {
            return ((Integer) theValue).intValue();
        }
        Integer theParsed = theValue != null ? parseInteger(theValue.toString()) : null;
        return theParsed != null ? theParsed.intValue() : aDefault;
    }

    private Object readStored(String anEntry)
    {
        try
        {
            // Before init the storage is null; the resulting NullPointerException lands in the
            // RuntimeException catch and gives null.
            return thePermanentStorage.readData(kComponentID, anEntry);
        }
        catch (StorageEntryException | RuntimeException e)
        {
            logger.trace(e);
        }
        return null;
    }

    private boolean writeStored(String anEntry, Object aValue)
    {
        try
        {
            // Before init the storage is null, so the write fails and false is returned.
            thePermanentStorage.writeData(kComponentID, anEntry, aValue);
            return true;
        }
        catch (StorageEntryException | RuntimeException e)
        {
            logger.error(e);
        }
        return false;
    }
}
