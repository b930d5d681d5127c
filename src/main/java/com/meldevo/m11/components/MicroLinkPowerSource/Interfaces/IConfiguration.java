package com.meldevo.m11.components.MicroLinkPowerSource.Interfaces;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;

/**
 * Configuration holder for a power source. The permanent storage is set once after its proxy is
 * configured, and the component id is set while configuration is in progress. Both getters assume
 * their setter has already run.
 */
public interface IConfiguration
{
    /**
     * Set the permanent storage object to be used to retrieve and store
     * persistent data
     *
     * @param permanentStorage Input permanent storage instance
     *
     * @pre PermanentStorageProxy's configuration should have already been
     * completed; the object has not already been set
     * @post permanent storage for this configuration is set
     */
    public void setPermanentStorage(IPermanentStorage permanentStorage);


    /**
     * Get the permanent storage object
     *
     * @return IPermanentStorage Returned permanent storage instance
     *
     * @pre the permanent storage has already been set
     */
    public IPermanentStorage getPermanentStorage();


    /**
     * Sets the component's id part in configuration (that is, base component
     * id, component's name and instance name)
     *
     * @param componentId Input component id
     *
     * @pre componentId is not null; Configuration state should be
     * CONFIGURATION_IN_PROGRESS
     * @post componentBaseId is set
     */
    public void setComponentId(ComponentID componentId);


    /**
     * Get power source's component id (that is, base component id, component's
     * name and instance name)
     *
     * @return ComponentID Returned component id
     *
     * @pre the componentId has already been set (either automatically or by
     * invoking setComponentBaseId)
     */
    public ComponentID getComponentId();

}
