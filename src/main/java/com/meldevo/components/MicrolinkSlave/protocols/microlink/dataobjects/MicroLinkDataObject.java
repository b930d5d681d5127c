/*
 * Maps one usage id to a typed value in the public data cache. In each update cycle reset runs
 * first: it records whether communication is established and checks that the update carries a
 * value for the usage. If it does, reset registers this object in the shared storage map and
 * caches its Usage. update then reads the raw char snapshot for the usage, converts it through
 * whichever descriptor interface the descriptor implements, and writes the result to the cache.
 * setValue refuses writes by default, and the nested classes hold communication-state codes and
 * their object ids.
 */
package com.meldevo.components.MicrolinkSlave.protocols.microlink.dataobjects;

import com.meldevo.components.MicrolinkSlave.Interfaces.IMicroLinkUpdatablePublicDataCache;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBinaryPointIntegerDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IBitFieldDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IEnumerationDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IStringDescriptor;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;
import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageDescriptor;
import com.meldevo.components.MicrolinkSlave.protocols.microlink.IMicroLinkDataObject;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.lib.microlink.SlaveEngine;
import com.meldevo.lib.microlink.Usage;
import com.meldevo.lib.microlink.interfaces.IMicrolinkUpdate;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MicroLinkDataObject implements IMicroLinkDataObject {
	
    private static final Logger theLogger = LogManager.getLogger(MicroLinkDataObject.class);

    /**
     * Result code returned by the default setValue, which leaves the engine untouched.
     */
    public static final int kNonWritable = -13;
    
    /**
     * When true, update and isFqunSupported go ahead even without established communication.
     */
    protected boolean theNoCommSupportFlag;
    protected String theUsageId;
    protected Usage theUsage;
    protected IUsageDescriptor theUsageDescriptor;
    /**
     * Set by reset and read by update and isFqunSupported, so reset has to run before them in each
     * cycle.
     */
    protected boolean theCommEstablishedMode;
    
    public MicroLinkDataObject(String aUsageId, boolean aNoCommSupportFlag, IUsageDescriptor aUsageDescriptor)
    {
        theUsageId = aUsageId;
        theNoCommSupportFlag = aNoCommSupportFlag;
        theUsageDescriptor = aUsageDescriptor;
    }
    
    /**
     * Reset the data object before performing an update operation
     * 
     * @param aDataObjectsStorage - storage for usage to data object mapping
     * @param aCommEstablished    - flag denoting whether communications has been established with UPS
     * @param aUpdate             - IMicrolinkUpdate used in this update operation
     * @param aPublicDataCache    - public data cache
     */
    public void reset(Map<String, IMicroLinkDataObject> aDataObjectsStorage, boolean aCommEstablished, 
            IMicrolinkUpdate aUpdate, IMicroLinkUpdatablePublicDataCache aPublicDataCache)
    {
        // Assigned before isFqunSupported is called, because that method reads this flag.
        theCommEstablishedMode = aCommEstablished;
        if (isFqunSupported(aUpdate))
        {
            // Only supported usages are registered. An unsupported usage is left out of the
            // storage map and has its Usage cleared.
            aDataObjectsStorage.put(theUsageId, this);
            theUsage = (aUpdate != null) ? aUpdate.getUsage(theUsageId) : null;
        }
        else
        {
            theUsage = null;
        }
    }
    
    /**
     * Primary method used for updating the cache based on a raw usage value used by the IMicroLinkDataObject impl.
     * 
     * @param aMicrolinkUpdate    - contains raw usage values to be used to update cache
     * @param aPublicDataCache    - cache to be updated
     */
    public void update(IMicrolinkUpdate aMicrolinkUpdate, IMicroLinkUpdatablePublicDataCache aPublicDataCache)
    {
        // Without communication and without no-comm support, the cache is left unchanged.
        if (theCommEstablishedMode || theNoCommSupportFlag)
        {
            char[] value = aMicrolinkUpdate.getSnapshotValue(theUsageId);
            if (value != null)
            {
                try
                {
                    IUsageData usageData = null;
                    // Descriptor types are tried in this fixed order, so a descriptor that
                    // implements several interfaces uses the first match. A descriptor that
                    // matches none leaves usageData null, and the cache stays unchanged.
                    if (theUsageDescriptor instanceof IStringDescriptor)
                    {
                        usageData = ((IStringDescriptor)theUsageDescriptor).createUsageData(value);                            
                    }
                    else if (theUsageDescriptor instanceof IBinaryPointIntegerDescriptor)
                    {
                        usageData = ((IBinaryPointIntegerDescriptor)theUsageDescriptor).createUsageData(value);
                    }
                    else if (theUsageDescriptor instanceof IBitFieldDescriptor)
                    {
                        usageData = ((IBitFieldDescriptor)theUsageDescriptor).createUsageData(value);
                    }
                    else if (theUsageDescriptor instanceof IEnumerationDescriptor)
                    {
                        usageData = ((IEnumerationDescriptor)theUsageDescriptor).createUsageData(value);
                    }
                    
                    if (usageData != null)
                    {
                        aPublicDataCache.setValue(theUsageId, usageData);
                    } 
                }
                catch(Exception e)
                {
                    // Conversion and cache failures are caught here and only logged at debug
                    // level, so they never reach the caller.
                    if (theLogger.isDebugEnabled())
                        theLogger.debug(theUsageId + ": problem translating from uLink, Exception: " + e);                    
                }
            } 
            else if (theLogger.isDebugEnabled())
                theLogger.debug(theUsageId + ": problem translating from uLink. Null update value.");
        }
    }
    
    public int setValue(SlaveEngine aSlaveEngine, Object aValue) {
        // Not writable by default; subclasses may override
        return kNonWritable;
    }
    
    protected boolean isFqunSupported(IMicrolinkUpdate aMicrolinkUpdate) 
    {
        boolean isSupported = false;
        // Same gate as update. Past it, a usage counts as supported when the update holds a
        // non-null snapshot value for its id.
        if (theCommEstablishedMode || theNoCommSupportFlag)
        {
            if ("".equals(theUsageId) || ((aMicrolinkUpdate != null) && (aMicrolinkUpdate.getSnapshotValue(theUsageId) != null)))
            {
                isSupported = true;
            } 
            else if (theLogger.isDebugEnabled())
            {
                theLogger.debug(theUsageId + ": Usage not supported by this device");
            }
        }        
        return isSupported;
    }
        
    /**
     * Constant holders only: communication-state codes, reasons for having no communication, and
     * the object ids under which they are published.
     */
    public static class communication
    {
        public static class CommunicationState
        {
            /**
             * The state codes run from 0 to 4, and the kNoCommReason values below form a separate
             * range that also starts at 0.
             */
            public static final int kEstablished = 0;
            public static final int kUnknown = 1;
            public static final int kNotPresent = 2;
            public static final int kNoComm = 3;
            public static final int kLostWhileOnBattery = 4;
            
            public static final int kNoCommReasonUnknown = 0;
            public static final int kNoCommReasonTimeout = 1;
            public static final int kNoCommReasonBadPortId = 2;
            public static final int kNoCommReasonLockedPort = 3;
            public static final int kNoCommReasonFailedPortOpen = 4;
            public static final int kNoCommReasonFailedPortCfg = 5;
            public static final int kNoCommReasonFailedAuth = 6;
            public static final int kNoCommReasonNoNativeLibrary = 7;
            public static final int kNoCommReasonUnsupportedDevice = 8;
            public static final int kNoCommReasonUnsupportedVersion = 9;
            public static final int kNoCommReasonNoPT = 10;
            
            private static final String kUniqueOid = "1";
            public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);
        }
        
        public static class Group           
        {            
            public static final ObjectId kOid = new ObjectId("3.1.2");
        }     
    }
}
