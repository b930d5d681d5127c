/*
 * Holds the permanent storage and component id for a component, set either through the
 * two-argument constructor or afterwards through the setters.
 */
package com.meldevo.m11.components.MicroLinkPowerSource;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IConfiguration;

public class Configuration implements IConfiguration {

	/**
	 * Package-private, so classes in this package can read or replace it without the setter.
	 */
	IPermanentStorage thePermStorage = null;
	ComponentID theComponentId = null;

	public Configuration(IPermanentStorage _perStorage, ComponentID _id)
	{
		thePermStorage = _perStorage;
		theComponentId = _id;

	}

	/**
	 * Leaves both storage and id null until the setters are called; the getters return null before
	 * then.
	 */
	public Configuration() {
		
	}

	@Override
	public void setPermanentStorage(IPermanentStorage perStorage) {
		this.thePermStorage = perStorage;
	}

	@Override
	public IPermanentStorage getPermanentStorage() {
		return thePermStorage;
	}

	@Override
	public void setComponentId(ComponentID id) {
		this.theComponentId = id;
	}

	@Override
	public ComponentID getComponentId() {
		return theComponentId;
	}
}
