package com.meldevo.components.MicrolinkSlave.protocols.microlink;

import com.meldevo.components.AgentHSM.AgentHsmSignal;
import com.meldevo.components.AgentHSM.IAgentHsm;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IDataUpdateListener;
import com.meldevo.components.MicrolinkSlave.Device.UsageDescriptorFactory;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkBinaryPointIntegerUsageData;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkBitFieldUsageData;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkEnumerationUsageData;
import com.meldevo.m11.components.MicroLinkPowerSource.Device.UsageObjects.MicroLinkStringUsageData;
import com.meldevo.components.MicrolinkSlave.Exceptions.InvalidValueException;
import com.meldevo.components.MicrolinkSlave.Exceptions.MicroLinkWriteException;
import com.meldevo.components.MicrolinkSlave.Interfaces.ICommParameters;
import com.meldevo.components.MicrolinkSlave.Interfaces.IProtocolResourceLoader;
import com.meldevo.components.MicrolinkSlave.Interfaces.IProtocolTranslatorClient;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBinaryPointIntegerDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBitFieldDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IEnumerationDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IStringDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.m11.components.MicroLinkPowerSource.protocols.microlink.dataobjects.CommunicationStateDO;
import com.meldevo.components.MicrolinkSlave.protocols.microlink.dataobjects.MicroLinkDataObject;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.lib.microlink.Usage;
import com.meldevo.lib.microlink.interfaces.IMicrolinkUpdate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Long-running client that rebuilds the data object list on identity change, refreshes the model
 * data cache on each update and passes it to the protocol translator client.
 */
public class MicroLinkSlaveMonitorClient extends MicroLinkSlaveClient
{
    private static final Logger theLogger = Logger.getLogger(MicroLinkSlaveMonitorClient.class);

    /**
     * Returned by setValue unconditionally.
     */
    public static final int kNoDevice = -11;

    /**
     * We are notified of updates from our microlink slave client superclass and update our dig out object.
     * on a commState change, it is sent to the comm wrapper prot client task queue thru the update(model) call
     */
    private IProtocolTranslatorClient thePTClient;

    /**
     * list of data objects we are using
     */
    private IMicroLinkDataObject[] theDataObjectList; // array of data object aliases

    /**
     * Map of datapoints indexed by fully qualified usage name as we encounter them when attempting to build
     * our item list whenever we get an identity change
     */
    private Map<String, IMicroLinkDataObject> theFqunDataObjectMap; // data member

    /**
     * The cache of model data that is given to our protocol client each time we are notified
     */
    private MicroLinkUpdatablePublicDataCache theModelDataCache = null;
    // Lock protecting access to theModelDataCache
    private Object theModelDataCacheLock = new Object();

    /**
     * The list of dataObjects we need to look at when we get updates. It holds the values of
     * theFqunDataObjectMap built at the last identity change
     */
    private List<IMicroLinkDataObject> theUpdateList = new ArrayList<IMicroLinkDataObject>();

    /**
     * DOM object we use to detail the way that the microlink objects from SEDIT relate themselves (FQUN style)
     * to the microlink microengine model. This is the heart of our microlink protocol client
     */
    private MicroLinkDOM theMicroLinkDOM;

    /**
     * Device Identity we are slaved to. We need to know this as we do mapping from FQUNS to OG/USAGE
     */
    private MicroLinkDeviceIdentity theDeviceIdentity = null;

    /**
     * Copy-on-write so listeners can be iterated by the cache while addDataUpdateListeners swaps
     * the list.
     */
    private CopyOnWriteArrayList<IDataUpdateListener> theDataUpdateListeners = new CopyOnWriteArrayList<IDataUpdateListener>();

	private IAgentHsm theAgentHsm;
    /**
     * Initialized Slave client. Assumes that the startProcessing() method will be called to start thread processing
     * of microlink updates. execution counter is used to tell if we should be processing our microlink data when we
     * get our own thread processing time...MicroLink wrapper task specifies what it is for
     *
     * @param theAssociatedExecutionCounter execution counter...subclasses specify what it is for
     * @param theCommStateTaskMutex microlink shutdown synchronization object for comm state task...subclass protocol client needs to pass up our updates
     * @param thePTClient microlink wrapper comm state task we update data
     * @param theDomDictionary DOM Dictionary used to build our new DOM object
     */
    public MicroLinkSlaveMonitorClient( long theAssociatedExecutionCounter,
                                        Object theCommStateTaskMutex,
                                        IMicroLinkSlaveClientRunner theRunner,
                                        IProtocolTranslatorClient thePTClient,
                                        Map<String, Serializable> theDomDictionary,
                                        ICommParameters commParams,
                                        MicroLinkDeviceIdentity deviceIdentity,
                                        IProtocolResourceLoader theProtocolResourceLoader,
                                        IAgentHsm theAgentHsm)
    {
        super( theAssociatedExecutionCounter, theCommStateTaskMutex, theRunner, commParams, theProtocolResourceLoader );

        // Without a dictionary no DOM is built, and startProcessing then refuses to start;
        // thePTClient, identity and HSM also stay null.
        if( theDomDictionary == null )
        {
            theLogger.debug("Exception retrieving 'MasterDictionary' from Config file. Skipping DOM creation!!.");
        }
        else
        {
            // Replaces the default factory made by the base constructor with one built from the
            // dictionary.
            theXmlInterpreter = new UsageDescriptorFactory(theDomDictionary);
            theMicroLinkDOM = new MicroLinkDOM(theXmlInterpreter);

            this.thePTClient = thePTClient;
            this.theDeviceIdentity = deviceIdentity;
            this.theAgentHsm = theAgentHsm;
        }
    }

    public void startProcessing()
    {
        // Guard against the null DOM left by a missing dictionary; processing would otherwise fail
        // on the first update.
        if( theMicroLinkDOM != null )
        {
            super.startProcessing();
        }
        else
        {
            theLogger.error( "startProcessing() - DOM was not created -> NOT starting MicroLink processing." );
        }
    }

    public void sendShutdownStartedSignal()
    {
        // Current implem invoke super.sendShutdownStartedSignal
        super.sendShutdownStartedSignal();
    }

    public int setValue( ObjectId errantO1Id, Object errantValue )
    {
        return kNoDevice;
    }

    public MicroLinkDeviceIdentity getDeviceIdentity()
    {
      return theDeviceIdentity;
    }

    protected void processUpdate(IMicrolinkUpdate update)
    {
        if( theActiveFlag == true && update != null)
        {
                synchronized( theModelDataCacheLock )
                {
                    // determine if things have changed; comm state 3 means communication is established
                    boolean commEstablished = (update.getCommState() == 3);
                    // Evaluated before the branch because it reads the previous theDeviceIdentity,
                    // which the else branch replaces.
                    int changedFlags = changedIdentity(update, commEstablished);

                    if( commEstablished )
                    {
                        // Same device: the new cache is derived from the previous one and the data
                        // object list is reused.
                        if( changedFlags == 0 && theModelDataCache != null )
                        {
                            theModelDataCache = new MicroLinkUpdatablePublicDataCache( theModelDataCache, theDataUpdateListeners );
                        }
                       else
                        {
                            // new device identity and a fresh model data cache carrying the changed flags
                            theDeviceIdentity = new MicroLinkDeviceIdentity(theCommParameters,update.getSerialNumber(), update.getModelName());
                            // The changed flags go into the new cache so consumers can see the
                            // identity changed.
                            theModelDataCache = new MicroLinkUpdatablePublicDataCache( theDeviceIdentity, changedFlags );

                            HashMap<String, IMicroLinkDataObject> theDataMap = new HashMap<String, IMicroLinkDataObject>();

                            // ok, we've got a new MicroLinkDOM object. re-add our objects
                            if (theMicroLinkDOM == null)
                            {
                                theLogger.debug("MicroLinkSlaveMonitorClient.processUpdate - MicroLinkDOM == null!!");
                                // Returns with the new identity and empty cache already installed
                                // but no data objects rebuilt and nothing sent to the protocol
                                // client.
                                return;
                            }
                            theMicroLinkDOM.populate(update);

                            String[] m_fquns = theMicroLinkDOM.getAllUsageFQUNs();

                            // One slot more than the FQUN count: slot 0 holds the comm state
                            // object, slots 1..n hold the datapoints, so with 5 FQUNs the array
                            // has 6 entries.
                            theDataObjectList = new IMicroLinkDataObject[m_fquns.length + 1];

                            // add comm state dataobject (isOwned)
                            theDataObjectList[0] = new CommunicationStateDO(false,
                                                                theMicroLinkDOM.getUsageDescriptor(m_fquns[0]));

                            // build array of all available datapoints
                            for (int i = 1; i < theDataObjectList.length; i++)
                            {
                                theDataObjectList[i] = new MicroLinkDataObject(m_fquns[i-1], false,
                                        theMicroLinkDOM.getUsageDescriptor(m_fquns[i-1]));
                            }

                            for (int i=0; i<theDataObjectList.length; i++)
                            {
                                // reset fills theDataMap, which becomes the FQUN map and the
                                // update list below.
                                theDataObjectList[i].reset( theDataMap, commEstablished, update, theModelDataCache );
                            }

                            // update our current map and the list of data objects to update
                            theFqunDataObjectMap = theDataMap;
                            // The update list comes from the map values, not from
                            // theDataObjectList, so only objects that reset put in the map get
                            // updated.
                            theUpdateList = new ArrayList<IMicroLinkDataObject>(theFqunDataObjectMap.values());

                            theModelDataCache.setIsLynxDSP( theMicroLinkDOM.getIsLynxDSP() );
                            theModelDataCache.setMicrolinkSeriesID(theMicroLinkDOM.getMicrolinkSeriesID());
                            theModelDataCache.setMicrolinkSeriesDataVersion(theMicroLinkDOM.getMicrolinkSeriesDataVersion());
                        }

                        for( IMicroLinkDataObject dataOb : theUpdateList )
                        {
                            if( dataOb != null )
                            {
                                dataOb.update( update, theModelDataCache );
                            }
                        }

                        // Runner and flag are re-checked under the shared mutex so a model update
                        // is not pushed after the holder has stopped this client.
                        synchronized( theCommStateTaskMutex )
                        {
                            if( theActiveFlag == true && theRunner.shouldIRun(theAssociatedExecutionCounter) )
                            {
                                thePTClient.updateData( theModelDataCache );
                            }
                            else
                            {
                                if (theLogger.isDebugEnabled())
                                {
                                    theLogger.debug(theAssociatedExecutionCounter + ":Not sending model update because I am stopped.");
                                }
                            }
                        }
                    }
                    else
                    {
                        // On lost comms the identity and cache are kept as they were; only the HSM
                        // is told, with blank model name and serial.
                        if( theAgentHsm != null )
                        {
                        	theAgentHsm.setUPSModelName( "" );
                        	theAgentHsm.setUPSSerialNumber( "" );
                        	theAgentHsm.fireHsmEvent( AgentHsmSignal.COMMS_LOST );
                        }
                    }
                } // end of sync block on theModelDataCache
            }

    }

    /**
     * checks to see if the current dataset is still good to go
     *
     * @param update slave update from comms
     * @return 0 = we're good, non-zero is a changed set of flags
     */
    private int changedIdentity(IMicrolinkUpdate update, boolean commsEstablished)
    {
        // Bit 1 is the only flag set here: identity changed.
        int flags = 0;

        if (commsEstablished)
        {
            String testSerial = update.getSerialNumber();
            boolean changed = false;

            if (theDeviceIdentity == null)
            {
                // With no previous identity, an established link counts as a change only when the
                // device reports a serial.
                changed = (testSerial != null);
                if(theLogger.isDebugEnabled())
                {
                    theLogger.debug(theAssociatedExecutionCounter + ":Comm Established - No current device identity");
                }
            }
            else
            {
                String currentSerial = null;
                if (theDeviceIdentity.isUPSPresent())
                {
                    currentSerial = theDeviceIdentity.getUPSSerialNumber();
                }
                else
                {
                    if(theLogger.isDebugEnabled())
                    {
                        theLogger.debug(theAssociatedExecutionCounter + ":Comm Established - No current UPS present");
                    }
                }

                if (currentSerial == null)
                {
                    // A previous identity without a UPS counts as changed once a serial appears.
                    changed = (testSerial != null);
                }
                else
                {
                    // Equal serials mean the same device, even if the model name differs.
                    changed = currentSerial.equals(testSerial) == false;
                }

                if(changed && theLogger.isDebugEnabled())
                {
                    theLogger.debug(theAssociatedExecutionCounter + ":Comm Established - Current UPS SN="+currentSerial+"  New UPS SN="+testSerial);
                }
            }

            if (changed == true)
            {
                // identity changed flag
                flags |= 1;
                if (theLogger.isDebugEnabled()) theLogger.debug(theAssociatedExecutionCounter + ":Comm Established - UPS identity changed");
            }
        }
        else
        {
            // if there is no model we are changing unconditionally
            // else we are not changed
            if (theDeviceIdentity == null)
            {
                // Without comms, having no identity at all is treated as a change; processUpdate
                // then only fires COMMS_LOST.
                if (theLogger.isDebugEnabled()) theLogger.debug(theAssociatedExecutionCounter + ":Comm Not Established - full identity change");
                flags |= 1;
            }
            else if (theLogger.isDebugEnabled()) theLogger.debug(theAssociatedExecutionCounter + ":Comm Lost - no identity changed");
        }

        return flags;
    }

    protected void init()
    {
    }

    protected void term()
    {
    }

    protected String getThreadName()
    {
        return "MicroLinkSlaveMonitorClient #" + theAssociatedExecutionCounter;
    }

    public String[] getFQUN(String usageName)
    {
        // Returns an empty array rather than null when there is no DOM or no name.
        String[] FQUN = new String[0];
        if( theMicroLinkDOM != null && usageName != null )
        {
            FQUN = theMicroLinkDOM.getFQUN( usageName );
        }
        return FQUN;
    }

    public IUsageDescriptor getUsageDescriptor(String appUsageName)
    {
        IUsageDescriptor usage = null;
        if( theMicroLinkDOM != null && appUsageName != null )
        {
            usage = theMicroLinkDOM.getUsageDescriptor(appUsageName);
        }
        return usage;
    }

    public IUsageData getData(String appUsageName)
    {
        IUsageData usagedata = null;
        synchronized (theModelDataCacheLock)
        {
            // Null until the first established-comm update builds a cache.
            if( theModelDataCache != null && appUsageName != null )
            {
                usagedata = theModelDataCache.getValue(appUsageName);
            }
        }
        return usagedata;
    }

    public void setData(String appUsageName, Object errantValue) throws MicroLinkWriteException, InvalidValueException
    {
        if( appUsageName != null && errantValue != null )
        {
            IUsageDescriptor usageDescriptor = getUsageDescriptor(appUsageName);
            if(null == usageDescriptor)
            {
                if( theLogger.isDebugEnabled() )
                {
                    theLogger.debug("No IUsageDescriptor found for fqun: "+appUsageName);
                }
                throw new InvalidValueException("MicroLinkSlaveMonitorClient.setData() - getUsageDescriptor(" + appUsageName + ") returned null");
            }

            Usage usage = theMicroLinkDOM.getUsage(appUsageName);
            if(null == usage)
            {
                if( theLogger.isDebugEnabled() )
                {
                    theLogger.debug("No Usage found for fqun: "+appUsageName);
                }
                throw new InvalidValueException("MicroLinkSlaveMonitorClient.setData() - No Usage found for fqun: "+appUsageName);
            }

            IUsageData dataToWrite = null;
            // A descriptor of any other type leaves dataToWrite null and the write below throws a
            // NullPointerException.
            if (usageDescriptor instanceof IBinaryPointIntegerDescriptor)
            {
                dataToWrite = new MicroLinkBinaryPointIntegerUsageData(errantValue, (IBinaryPointIntegerDescriptor)usageDescriptor);
            }
            else if (usageDescriptor instanceof IEnumerationDescriptor)
            {
                dataToWrite = new MicroLinkEnumerationUsageData(errantValue, (IEnumerationDescriptor)usageDescriptor);
            }
            else if (usageDescriptor instanceof IBitFieldDescriptor)
            {
                dataToWrite = new MicroLinkBitFieldUsageData(errantValue, (IBitFieldDescriptor)usageDescriptor);
            }
            else if (usageDescriptor instanceof IStringDescriptor)
            {
                dataToWrite = new MicroLinkStringUsageData(errantValue, (IStringDescriptor)usageDescriptor);
            }

            // Writes through the current engine, which is null while the client is stopped.
            dataToWrite.writeMicroLinkData(usage, theSlaveEngine);
        }
        else
        {
            if( theLogger.isDebugEnabled() )
            {
                theLogger.debug("null passed in");
            }
            throw new InvalidValueException("MicroLinkSlaveMonitorClient.setData() - null passed in");
        }
    }

    public void addDataUpdateListeners(CopyOnWriteArrayList<IDataUpdateListener> theDataUpdateListeners)
    {
        if( theDataUpdateListeners != null )
        {
            // Replaces, not appends: the given list instance is shared from then on and previously
            // added listeners are dropped. A null list is ignored.
            this.theDataUpdateListeners = theDataUpdateListeners;
        }
    }
}
