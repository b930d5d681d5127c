/*
 * Routes every read, descriptor lookup and write for a MicroLink-connected UPS through an ordered
 * chain of filter modules, falling back to a DataQueryHandler when no module takes the OID. The
 * constructor wires the shared slave connection, registers the component's data models in
 * DataModelRegistry, builds the modules and loads a locale-specific message bundle from the PCBE
 * settings. A comms flag gates nearly every device call: it starts false and is set true on a
 * worker thread spawned from deviceDetected. It is cleared in deviceCommsLost, which also raises
 * the comms-lost SNMP trap; the worker clears that trap again. Range queries are derived from the
 * usage descriptor returned by the same delegation path.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.Device;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IMicroLinkSlave;
import com.meldevo.components.MicrolinkSlave.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBinaryPointIntegerDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBitFieldDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IEnumRange;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IEnumerationDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IStringDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IBatterySystem;
import com.meldevo.datamodel.IInputSystem;
import com.meldevo.datamodel.IInternalNetwork;
import com.meldevo.datamodel.IManufacturerData;
import com.meldevo.datamodel.IOutletSystem;
import com.meldevo.datamodel.IOutputSystem;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.datamodel.IUPSCapabilities;
import com.meldevo.datamodel.IUPSSystem;
import com.meldevo.datamodel.IUserInterfaceSystem;
import com.meldevo.interfaces.IDetectCallback;
import com.meldevo.lib.microlink.TimeoutException;
import com.meldevo.m11.application.PCBE_M11ComponentManager;
import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.MicroLinkBatterySystem;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.MicroLinkInputSystem;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.MicroLinkInternalNetwork;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.MicroLinkManufacturerData;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.MicroLinkOutletSystem;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.MicroLinkOutputSystem;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.MicroLinkUPSSystem;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.MicroLinkUserInterfaceSystem;
import com.meldevo.m11.components.MicroLinkPowerSource.DataModels.PCBESettings;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IDataQueryHandler;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IModule;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.FirmwareRevisionFilterModule;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.LynxDSPFilterModule;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.modules.shutdown.ShutdownModule;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.DelegationNotSupportedException;
import com.meldevo.m11.components.MicroLinkPowerSource.Exceptions.MicroLinkWriteException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Storage.SynchronizedPermanentStorageWrapper;
import com.meldevo.m11.components.SNMPAgent.Agent.PcbeTrapGenerator;
import org.apache.commons.configuration2.ex.ConversionException;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is the interface between the UPS and the external APIs, it is written to be UPS specific. It makes requests to the microlinkslave api.
 */
public class MicroLinkDeviceTranslator implements IDeviceTranslator, IDetectCallback {

    private static final Logger theLogger = LogManager.getLogger(MicroLinkDeviceTranslator.class);
    /**
     * Each entry in the resource bundle varies depending on the Locale. The desired resource bundle will depend on the language specified in the configuration.
     */
    private static final String RESOURCE_BUNDLE_NAME = "com.meldevo.m11.components.http.servlet.I18N.PCBEAgent";

    /**
     * Read once in the constructor, right after PCBESettings is registered, to pick the locale for
     * the message bundle.
     */
    private IPCBESettings pcbeSystem = null;

    /**
     * Loaded once at construction, so trap messages keep the locale that was configured at that
     * time.
     */
    private ResourceBundle bundle = null;

    public static final int kMonitoringNotStarted = 0;
    public static final int kMonitoringActive = 1;
    public static final int kMonitoringStopped = 2;

    private static final String kDeviceDetectedWorker = "DeviceDetectedWorker";

    private IMicroLinkSlave theMicroLinkSlave;
    private IDataQueryHandler theDataQueryHandler;

    private IModule theShutdownModule;
    private IModule theFirmwareRevisionFilterModule;
    private LynxDSPFilterModule theLynxDSPFilterModule;

    /**
     * Order matters: each routing method offers an OID to these modules in list order, and the
     * first one that accepts it wins.
     */
    private ArrayList<IModule> theFilterModules = new ArrayList<>();

    private IPermanentStorage thePermanentStorage;

    private IDetectCallback theDetectCallbackListener;

    /**
     * Starts false, so every guarded call throws CommunicationException until a
     * DeviceDetectedWorker has run; it is set on that worker thread and cleared in
     * deviceCommsLost.
     */
    private boolean theIsCommsEstablished = false;

    /**
     * Constructs the MicroLinkDeviceTranslator and adds the components data models to the DataModel map.
     */
    public MicroLinkDeviceTranslator(IDetectCallback aDetectCallbackListener, IPermanentStorage aPermanentStorage, ComponentID aMicrolinkPowerSourceID) {
        // The translator registers itself with the shared slave before building the query handler
        // and models, so it receives detect and comms-lost events for this connection.
        if (theLogger.isDebugEnabled()) theLogger.debug("called");
        theDetectCallbackListener = aDetectCallbackListener;
        thePermanentStorage = aPermanentStorage;
        theMicroLinkSlave = PCBE_M11ComponentManager.getInstance().getMicrolinkSlaveComponent();
        theMicroLinkSlave.addDetectCallbackListener(this);
        theDataQueryHandler = new DataQueryHandler(theMicroLinkSlave);

        // The models that take storage each get their own SynchronizedPermanentStorageWrapper
        // around the same storage object, while the modules built below receive the unwrapped
        // storage.
        DataModelRegistry.addDataModel(IOutletSystem.class, new MicroLinkOutletSystem(theMicroLinkSlave, new SynchronizedPermanentStorageWrapper(thePermanentStorage), aMicrolinkPowerSourceID));
        theLogger.info("added MicroLinkOutletSystem data model to DataModelRegistry");

        DataModelRegistry.addDataModel(IUPSSystem.class, new MicroLinkUPSSystem(theMicroLinkSlave, new SynchronizedPermanentStorageWrapper(thePermanentStorage), aMicrolinkPowerSourceID));
        theLogger.info("added UPSSystem data model to DataModelRegistry");

        DataModelRegistry.addDataModel(IBatterySystem.class, new MicroLinkBatterySystem(theMicroLinkSlave, new SynchronizedPermanentStorageWrapper(thePermanentStorage), aMicrolinkPowerSourceID));
        theLogger.info("added BatterySystem data model to DataModelRegistry");

        DataModelRegistry.addDataModel(IOutputSystem.class, new MicroLinkOutputSystem(theMicroLinkSlave));
        theLogger.info("added OutputSystem data model to DataModelRegistry");

        DataModelRegistry.addDataModel(IInputSystem.class, new MicroLinkInputSystem(theMicroLinkSlave));
        theLogger.info("added InputSystem data model to DataModelRegistry");
        DataModelRegistry.addDataModel(IManufacturerData.class, new MicroLinkManufacturerData(theMicroLinkSlave));
        theLogger.info("added ManufacturerData data model to DataModelRegistry");

        DataModelRegistry.addDataModel(IUserInterfaceSystem.class, new MicroLinkUserInterfaceSystem(theMicroLinkSlave, new SynchronizedPermanentStorageWrapper(thePermanentStorage)));
        theLogger.info("added UserInterfaceSystem data model to DataModelRegistry");
        DataModelRegistry.addDataModel(IInternalNetwork.class, new MicroLinkInternalNetwork(theMicroLinkSlave));
        theLogger.info("added InternalNetwork data model to DataModelRegistry");

        DataModelRegistry.addDataModel(IPCBESettings.class, new PCBESettings(new SynchronizedPermanentStorageWrapper(thePermanentStorage)));
        theLogger.info("added PCBESettings data model to DataModelRegistry");
        // The modules share the slave and, except for the shutdown module, the same query handler
        // used for fallback routing.
        theShutdownModule = new ShutdownModule(theMicroLinkSlave, thePermanentStorage, aMicrolinkPowerSourceID);
        theFirmwareRevisionFilterModule = new FirmwareRevisionFilterModule(theDataQueryHandler, theMicroLinkSlave);

        theLynxDSPFilterModule = new LynxDSPFilterModule(theMicroLinkSlave, thePermanentStorage, aMicrolinkPowerSourceID, theDataQueryHandler);

        // place all filter modules here in order of precidence (highest first)
        theFilterModules.add(theShutdownModule);
        theFilterModules.add(theFirmwareRevisionFilterModule);
        theFilterModules.add(theLynxDSPFilterModule);

        // get all modules as IModule, check if they can add themselves as a device detect callback
        for (IModule module : theFilterModules){
            // Only modules that also implement IDetectCallback are registered, and they are added
            // after the translator itself.
            if (module instanceof IDetectCallback){
                theMicroLinkSlave.addDetectCallbackListener((IDetectCallback)module);
            }
        }

        //Internationalize -  get language locale
        pcbeSystem = DataModelRegistry.getDataModel(IPCBESettings.class);
        // The no-fallback control stops ResourceBundle from substituting the JVM default locale
        // when no bundle exists for the configured locale; it still uses the base properties file
        // if there is one.
        bundle = ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME, pcbeSystem.getLocale(), ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));

        if (theLogger.isDebugEnabled()) theLogger.debug("MicroLinkDeviceTranslator construction finished");
    }

    /**
     * Returns the descriptor for an OID from the first filter module that accepts it, or else from
     * the query handler, and never returns null: a null result becomes a CommunicationException
     * with no message.
     */
    public IUsageDescriptor getUsageDescriptor(String oid) throws DeviceClosedException, InvalidObjectIdException, CommunicationException {
        if (!theIsCommsEstablished) {
            throw new CommunicationException("MicroLinkDeviceTranslator reports Comms Lost");
        }
        IUsageDescriptor toReturn = null;
        boolean isDelegationDone = false;

        for (IModule module : theFilterModules){
            // isSupported is evaluated before the flag, so it is still called on later modules
            // after one has answered; their result is ignored.
            if (module.isSupported(oid) && !isDelegationDone){
                if (theLogger.isDebugEnabled())
                    theLogger.debug("getUsageDescriptor(" + oid + ") - delegating to filter module " + module);
                try {
                    toReturn = module.delegateGetDescriptor(oid);
                    isDelegationDone = true;
                } catch (DelegationNotSupportedException e){
                    if (theLogger.isDebugEnabled())
                        theLogger.debug("MicroLinkDeviceTranslator.getUsageDescriptor(" + oid + ") - registered module does not support this method, passing on to data query handler");
                }
            }
        }

        // if none of the modules handled this query then pass on to DataQueryHandler directly
        if (!isDelegationDone){
            // The handler returns an array and only its first element is used.
            toReturn = theDataQueryHandler.getUsageDescriptors(oid)[0];
        }

        if ( null == toReturn ){
            theLogger.info("MicroLinkDeviceTranslator.getUsageDescriptor(" + oid + ") - did not return Object of type IUsageDescriptor");
            throw new CommunicationException();
        }

        return toReturn;
    }
    /**
     * Same routing as getUsageDescriptor, but an OID with no FQUN mapping in the DOM yields null
     * instead of an exception. A null returned by a delegating module is also passed back as null
     * rather than thrown.
     */
    public IUsageDescriptor getUsageDescriptorWithNullReturn(String oid) throws DeviceClosedException, InvalidObjectIdException, CommunicationException {
        if (!theIsCommsEstablished) {
            throw new CommunicationException("MicroLinkDeviceTranslator reports Comms Lost");
        }
        IUsageDescriptor toReturn = null;
        boolean isDelegationDone = false;

        for (IModule module : theFilterModules){
            if (module.isSupported(oid) && !isDelegationDone){
                if (theLogger.isDebugEnabled())
                    theLogger.debug("getUsageDescriptor(" + oid + ") - delegating to filter module " + module);
                try {
                    toReturn = module.delegateGetDescriptor(oid);
                    isDelegationDone = true;
                } catch (DelegationNotSupportedException exception){
                    if (theLogger.isDebugEnabled())
                        theLogger.debug("MicroLinkDeviceTranslator.getUsageDescriptor(" + oid + ") - registered module does not support this method, passing on to data query handler");
                }
            }
        }

        // if none of the modules handled this query then pass on to DataQueryHandler directly
        if (!isDelegationDone){
            // Checking the mapping first avoids asking the handler for an OID it has no descriptor
            // for.
            if ( theDataQueryHandler.isOidMappedToFQUNInDOM(oid) ) {
                toReturn = theDataQueryHandler.getUsageDescriptors(oid)[0];
            } else {
                toReturn = null;
            }
        }

        if ( null == toReturn ){
            theLogger.debug("MicroLinkDeviceTranslator.getUsageDescriptor(" + oid + ") is returning null because the oid is not mapped to a FQUN.");
        }

        return toReturn;
    }
    /**
     * Reads the current value of an OID through the same module-then-handler routing; a null value
     * is always turned into a CommunicationException.
     */
    public IUsageData queryDevice(String oid) throws DeviceClosedException, InvalidObjectIdException, CommunicationException, InvalidValueException{
        if (!theIsCommsEstablished) {
            throw new CommunicationException("MicroLinkDeviceTranslator reports Comms Lost");
        }
        IUsageData toReturn = null;
        boolean isDelegationDone = false;

        for (IModule module : theFilterModules){
            if (module.isSupported(oid) && !isDelegationDone){
                if (theLogger.isDebugEnabled())
                    theLogger.debug("queryDevice(" + oid + ") - delegating to filter module " + module);
                try {
                    // The first supporting module that does not throw
                    // DelegationNotSupportedException supplies the value, even if that value is
                    // null.
                    toReturn = module.delegateGetData(oid);
                    isDelegationDone = true;
                } catch (DelegationNotSupportedException e){
                    if (theLogger.isDebugEnabled())
                        theLogger.debug("queryDevice(" + oid + ") - registered module does not support this method, passing on to data query handler");
                }
            }
        }

        // if none of the modules handled this query then query DataQueryHandler directly
        if (!isDelegationDone){
            if (theLogger.isDebugEnabled())
                theLogger.debug("queryDevice(" + oid + ") - getting from data query handler");
            // Only the first element of the handler's result array is returned.
            toReturn = theDataQueryHandler.getData(oid)[0];
        }

        // a null result is reported as a communication failure; the sensitivity OID is only logged when the UPS supports it
        if ( null == toReturn ){

            // The assert only runs when assertions are enabled; otherwise a missing capabilities
            // model would fail on the call below with a NullPointerException.
            IUPSCapabilities dataModel = DataModelRegistry.getDataModel(IUPSCapabilities.class);
            assert dataModel != null;

            // Example: for oid ".3.1.9.7" with isSensitivitySupported() false, the condition is
            // false and nothing is logged, but the exception below is still thrown. Any other OID
            // always logs.
            if (!oid.equals(".3.1.9.7") || dataModel.isSensitivitySupported())
            {
                theLogger.info("MicroLinkDeviceTranslator.queryDevice(" + oid + ") - did not return Object of type IUsageData");
            }

            // Thrown for every null result, whether or not the message above was logged.
            throw new CommunicationException();
        }

        return toReturn;
    }
    /**
     * Writes a value through the first filter module that accepts the OID, or through the query
     * handler if none does. Exceptions from a module's delegateSet other than
     * DelegationNotSupportedException propagate directly to the caller.
     */
    public void writeToDevice(String oid, Object value) throws InvalidObjectIdException, CommunicationException, InvalidValueException, MicroLinkWriteException, TimeoutException {

        if (!theIsCommsEstablished) {
            throw new CommunicationException("MicroLinkDeviceTranslator reports Comms Lost");
        }

        boolean isDelegationDone = false;

        for (IModule module : theFilterModules){
            if (module.isSupported(oid) && !isDelegationDone){
                if (theLogger.isDebugEnabled())
                    theLogger.debug("writeToDevice(" + oid + ") - delegating to filter module " + module);
                // Logged at warn level on every delegated write attempt, including attempts that
                // are then refused.
                theLogger.warn("write");
                try {
                    module.delegateSet(oid, value);
                    isDelegationDone = true;
                } catch (DelegationNotSupportedException e) {
                    if (theLogger.isDebugEnabled())
                        theLogger.debug("writeToDevice(" + oid.toString() + ") - registered module does not support this method, passing on to data query handler");
                    // A refusal is logged at warn as well as at debug, so it is visible without
                    // debug logging.
                    theLogger.warn("(" + oid.toString() + ") " +e.toString());
                }
            }
        }

        // Reached when no module supports the OID or every supporting module refused.
        if (!isDelegationDone) {
            // if none of the modules handled this query then pass it on to the data query handler directly
            try {
                theDataQueryHandler.set(oid, value);
            } catch ( com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException ex ) {
                // the slave's checked exception is wrapped in the one declared in this method's throw list.
                throw new MicroLinkWriteException(ex);
            }
        }

    }

    @Override
    public void deviceDetected(String aModelName, String aSerialNumber, boolean isNewDevice) {
        if ((aModelName != null) && (aSerialNumber != null)){
            theLogger.warn(String.format("Device detected!! model: %s, serial num: %s, isNewDevice: %b", aModelName, aSerialNumber, isNewDevice));
            // A new thread with the same name is started for each detection event; the method does
            // not wait for it to finish.
            Thread DeviceDetectedWorker = new Thread(new DeviceDetectedWorker(aModelName, aSerialNumber, isNewDevice), kDeviceDetectedWorker);
            DeviceDetectedWorker.start();
        } else {
            // With a null model or serial number no worker runs, so the comms flag stays unchanged
            // and the listener is not told.
            theLogger.error("deviceDetected() - null passed in as ser. num or model name, not performing callback");
        }
    }

    // Query the range of values the OID can take
    public Object queryRange(String oid) throws DeviceClosedException, InvalidObjectIdException, CommunicationException {
        if (!theIsCommsEstablished) {
            throw new CommunicationException("MicroLinkDeviceTranslator reports Comms Lost");
        }

        Number[] toReturn = null;
        // Goes through the full delegation path, so it can itself throw CommunicationException if
        // no descriptor is found.
        IUsageDescriptor usageDescriptor = getUsageDescriptor(oid);

        // The bit-field test comes first, so a descriptor that is both a bit field and an
        // enumeration is rejected, not given an enum range.
        if ( usageDescriptor instanceof IBitFieldDescriptor ){
            if (theLogger.isDebugEnabled())
                theLogger.debug(String.format("queryRange(" + oid + ") - not currently supported - no requests for allowed values will be made on MicroLink BitField data types"));
            throw new InvalidObjectIdException("Range is not currently provided for this MicroLink BitField OID");
        }

        if ( usageDescriptor instanceof IEnumerationDescriptor ){
            IEnumRange enumRange = ((IEnumerationDescriptor) usageDescriptor).getEnumRange();

            if ( null != enumRange ) {
                // Example: an enum range with start index 1 and end index 3 yields {1, 3}, the
                // inclusive bounds reported by the descriptor.
                toReturn = new Integer[]{enumRange.getStartIndex(), enumRange.getEndIndex()};
            }
        }
        else if ( usageDescriptor instanceof IBinaryPointIntegerDescriptor ) {
            // The bounds are the descriptor's own min and max, as reported for the binary-point
            // value.
            toReturn = new Double[] {((IBinaryPointIntegerDescriptor) usageDescriptor).getMin(), ((IBinaryPointIntegerDescriptor) usageDescriptor).getMax()};
        }
        else if ( usageDescriptor instanceof IStringDescriptor ){
            if (theLogger.isDebugEnabled())
                theLogger.debug(String.format("queryRange(" + oid + ") - not currently supported - no requests for allowed values will be made on MicroLink String data types"));
            throw new InvalidObjectIdException("Range is not currently provided for this MicroLink String OID");
        }
        return toReturn;
    }

    // handles a detected device on its own thread: marks comms as established, clears the comms-lost trap and notifies the listener
    private class DeviceDetectedWorker implements Runnable {
        private String theModelName;
        private String theSerialNumber;
        /**
         * Distinguishes a first-time device from one that was removed and reattached; passed
         * unchanged to the listener.
         */
        private boolean theIsNewDevice = false;
        /**
         * Constructor
         * @param aModelName
         * 		- the model name (i.e. SMX-3000)
         * @param aSerialNumber
         * 		- the serial number
         * @param aNewDevice
         * 		- is this a new device or a device that was removed and reattached to the system.
         */
        public DeviceDetectedWorker(String aModelName, String aSerialNumber, boolean aNewDevice){
            theModelName = aModelName;
            theSerialNumber = aSerialNumber;
            theIsNewDevice = aNewDevice;
        }

        public void run() {

            theLogger.info("DeviceDetectedWorker - started");
            // The flag is set before the trap is cleared and before the listener is called, so the
            // listener can already make guarded queries.
            theIsCommsEstablished = true;

            try {
                // The trap message comes from the locale bundle loaded in the constructor.
                PcbeTrapGenerator.getInstance(thePermanentStorage).clearTrap(PcbeTrapGenerator.pcbeComsLost, bundle.getString("SNMP.CommsEst"));
            } catch (NoSuchElementException e) {
                // A failure to clear the trap is only printed, and the listener is still notified
                // below.
                e.printStackTrace();
            } catch (ConversionException e) {
                e.printStackTrace();
            }

            // The listener may be null, in which case detection only updates the flag and the
            // trap.
            if (theDetectCallbackListener != null){
                theDetectCallbackListener.deviceDetected(theModelName, theSerialNumber, theIsNewDevice );
            }
        }

    }

    /**
     * Marks comms as lost so that every guarded method throws CommunicationException until the
     * next detection. It then starts the comms-lost trap, whose exceptions propagate to the caller
     * after the flag has already been cleared.
     */
    public synchronized void deviceCommsLost(String aModelName, String aSerialNumber) throws NoSuchElementException, ConversionException{
        // Logs the flag's value before it is cleared.
        theLogger.warn("" + theIsCommsEstablished);
        theIsCommsEstablished = false;
        PcbeTrapGenerator.getInstance(null).startTrap(PcbeTrapGenerator.pcbeComsLost, bundle.getString("SNMP.CommsLost"));
    }

    /**
     * Asks the slave directly, without the module chain, and converts the slave's
     * CommunicationException into the one this class declares.
     */
    public boolean isLynxDSP() throws CommunicationException {
        if (!theIsCommsEstablished) {
            throw new CommunicationException("MicroLinkDeviceTranslator reports Comms Lost");
        }
        try {
            return theMicroLinkSlave.isLynxDSP();
        } catch (com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException ex) {
            // replace one checked exception type for another
            throw new CommunicationException(ex);
        }
    }

    /*
    * queryDOM(String) returns the xpath that is for the passed in fullyQualifiedUsageName
    */
    public String[] queryDOM(String fullyQualifiedUsageName) {
        // Never returns null: a null name, or a name the handler cannot map, gives an empty array.
        String[] toReturn = new String[0];
        if (fullyQualifiedUsageName != null) {
            // search dom and match against xpath
            String[] mappedXPaths = theDataQueryHandler.xpathToFQUN(fullyQualifiedUsageName);
            if (mappedXPaths != null) {
                toReturn = mappedXPaths;
            }
        }
        return toReturn;
    }

    /**
     * Guarded by the comms flag like the other device calls; a failure from the slave is rethrown
     * as this package's CommunicationException.
     */
    public int getMicrolinkSeriesID() throws CommunicationException {
        if (!theIsCommsEstablished) {
            throw new CommunicationException("MicroLinkDeviceTranslator reports Comms Lost");
        }
        try {
            return theMicroLinkSlave.getMicrolinkSeriesID();
        } catch (com.meldevo.components.MicrolinkSlave.Exceptions.CommunicationException e) {
            // replace one checked exception type for another
            throw new CommunicationException(e);
        }
    }

    /**
     * Exposes the slave instance shared by the data models, the modules and the query handler, not
     * a separate connection.
     */
    public IMicroLinkSlave getMicroLinkSlave() {
        return theMicroLinkSlave;
    }
}
