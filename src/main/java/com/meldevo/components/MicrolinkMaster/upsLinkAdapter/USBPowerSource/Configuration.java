/*
 * Holds the permanent-storage handle and component id behind IConfiguration. Values come from
 * either the two-argument constructor or the setters, and the getters return whatever was last
 * assigned, unchecked.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource;

import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;

/**
 * Configuration component holding the permanent storage and the component id.
 */
public class Configuration implements IConfiguration

{
   IPermanentStorage thePermStorage;
   ComponentID theComponentId; 

   //Constructor
    public Configuration(IPermanentStorage thePermStorage, ComponentID theComponentId)
    {
        this.thePermStorage = thePermStorage;
        this.theComponentId = theComponentId;
    }
   
    /**
     * Leaves both fields null, so call setPermanentStorage and setComponentId before relying on
     * the getters.
     */
    public Configuration()
    {
    }
    
    public void setPermanentStorage(IPermanentStorage thePermStorage)
    {
        this.thePermStorage = thePermStorage;
    }
	
	public IPermanentStorage getPermanentStorage()
    {
        return this.thePermStorage;
    }
    
    public void setComponentId(ComponentID theComponentId)
    {
        this.theComponentId = theComponentId;
    }
    
    public ComponentID getComponentId()
    {
        return this.theComponentId;
    }
    }
