package com.meldevo.m11.components.MicroLinkPowerSource.protocols;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ICommParametersAllowedValues;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IProtocolTranslator;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IProtocolTranslatorClient;
import com.meldevo.m11.debug.M11Debug;

import java.util.HashMap;

/**
 * Provides common implementations for protocol translators.
 *
 */
public abstract class BaseProtocolTranslator
{
    protected String theClassName = getClass().getName();
    protected IProtocolTranslatorClient theClient;
    protected IPermanentStorage thePermanentStorage;
    protected ComponentID theComponentId;
    protected Object theMutex;
    protected boolean theIsProtocolSupportedFlag;
    protected String theProtocolSubKeyName;

    /**
     * Constructor
     * 
     * @param aClient APC protocol translator client.
     * @param aPermanentStorage Access to storage for configuration data.
     * @param aComponentID ID of the component.
     * @param aMutex object used to block concurrent accesses to this object.
     * @param aProtocolSubKeyName Subkey to configuration data.
     * @param aDefaultEnabled Supported flag used when the configuration value cannot be read.
     */
    protected BaseProtocolTranslator(IProtocolTranslatorClient aClient, IPermanentStorage aPermanentStorage, ComponentID aComponentID, Object aMutex, String aProtocolSubKeyName, boolean aDefaultEnabled)
    {
        // Keeps only the simple class name so log lines stay short; a class name with no dot is
        // used as is.
        int i = this.theClassName.lastIndexOf("."); // strip package info
        if (i >= 0) 
        {
            this.theClassName = this.theClassName.substring(i + 1);
        }
        this.theClient = aClient;
        this.thePermanentStorage = aPermanentStorage;
        this.theComponentId = aComponentID;
        this.theMutex = aMutex;
        this.theProtocolSubKeyName = aProtocolSubKeyName;
        // Read once at construction, so a later change in storage has no effect until a new
        // translator is built.
        this.theIsProtocolSupportedFlag = checkIsProtocolSupported(this.thePermanentStorage, this.theComponentId, this.theProtocolSubKeyName, aDefaultEnabled);
    }

    /**
     * Returns the list of communication parameter properties.
     *
     * @return Array of communication parameter properties.
     */
    public String[] getCommParameterList()
    {
        // No communication parameters by default; subclasses override this to expose theirs.
        return new String[] {};
    }

    /**
     * Returns the set of allowed values for each communication parameter property.
     *
     * @return Set of allowed values for each communication parameter properties.
     */
    public ICommParametersAllowedValues getCommParameterAllowedValues()
    {
        // The map stays empty here, so every property has no allowed values unless a subclass
        // overrides this.
        HashMap tempMap = new HashMap();

        return new CommParametersAllowedValues(getCommParameterList(), tempMap);
    }

    /**
     * Checks if this protocol is supported or not.
     *
     * @param aPermanentStorage Access to storage for configuration data.
     * @param aComponentId ID of the component.
     * @param aProtocolSubKeyName Subkey to configuration data.
     * @param aDefaultEnabled Supported flag used when the configuration value cannot be read.
     * @return True, if this is a supported protocol. Otherwise, false.
     */
    protected boolean checkIsProtocolSupported(IPermanentStorage aPermanentStorage, ComponentID aComponentId,
            String aProtocolSubKeyName, boolean aDefaultEnabled)
    {
        boolean ret = false;
        String key = "IsSupported";
        if ((aProtocolSubKeyName == null) || aProtocolSubKeyName.equals(""))
        {
            // no sub key name
        }
        else
        {
            // With a sub key the key becomes e.g. "Serial.IsSupported"; without one it is just
            // "IsSupported".
            key = aProtocolSubKeyName + "." + key;
        }

        if(M11Debug.Development)
        {
            M11Debug.log(this.theClassName + ": checking ProtocolSupported key=" + key);
        }
        try
        {
            Object obj = aPermanentStorage.readData(aComponentId, key);
            if(M11Debug.Development)
            {
                M11Debug.log(this.theClassName + ": ProtocolSupported val=" + obj.getClass().getName() + "(" + obj + ")");
            }
            // Only the configured "no" value, compared in lower case, disables the protocol; any
            // other stored value enables it.
            if(obj.toString().toLowerCase().equals(IProtocolTranslator.kIsSupportedM11CfgValueNo))
            {
                ret = false;
            }
            else
            {
                ret = true;
            }
            if(M11Debug.Development)
            {
                M11Debug.log(this.theClassName + ": ProtocolSupported=" + ret);
            }
        }
        catch(StorageEntryException e)
        {
            // A missing or unreadable storage entry falls back to the caller's default.
            ret = aDefaultEnabled; // use the caller's default
            if(M11Debug.Development)
            {
                M11Debug.log(this.theClassName + ": ProtocolSupported=" + ret + " " + e);
            }
        }
        catch(Exception e)
        {
            // Any other failure, including a null value read from storage, falls back to the
            // caller's default.
            ret = aDefaultEnabled; // use the caller's default
            if(M11Debug.Development)
            {
                M11Debug.log(this.theClassName + ": ProtocolSupported=" + ret + " " + e);
            }
        }

        return ret;
    }

    /**
     * Get the enabled flag for the protocol.
     *
     * @return True, if is supported.
     */
    public boolean isSupported()
    {
        return this.theIsProtocolSupportedFlag;
    }

}
