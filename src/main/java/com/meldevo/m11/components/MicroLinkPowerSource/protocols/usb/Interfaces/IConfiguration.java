package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb.Interfaces;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;

/**
 <b>Indicates storage capabilities of objects</b>
 */
public interface IConfiguration {

	/**
	 Set a reference to the permanent storage object.
	 */
	public void setPermanentStorage(IPermanentStorage storageObject);

	/**
	 Fetch the stored permanent storage object. This object may be null.
	 */
	public IPermanentStorage getPermanentStorage();

	/**
	 For those objects with property storage, set the object's
	 destination address (i.e. ComponentID).

	 */
	public void setComponentId(ComponentID componentId);

	/**
	 For those objects with property storage, fetch the object's
	 destination address (i.e. ComponentID).
	 */
	public ComponentID getComponentId();
}
