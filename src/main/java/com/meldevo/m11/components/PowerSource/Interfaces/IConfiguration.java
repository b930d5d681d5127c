/*
 * Declares paired setters and getters for a permanent storage and a ComponentID, letting one
 * implementation hold both settings for a component.
 */
package com.meldevo.m11.components.PowerSource.Interfaces;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;

/**
 * interface to configuration!!
 */
public interface IConfiguration
{
    public void setPermanentStorage(IPermanentStorage storage);
    public IPermanentStorage getPermanentStorage();

    public void setComponentId(ComponentID idx);
    public ComponentID getComponentId();

	
	
}
