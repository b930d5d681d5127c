/*
 * Holds the permanent storage and component id, set through the two-argument constructor or the
 * setters; the no-argument constructor leaves both null until the setters are called.
 */
package com.meldevo.m11.components.USBPowerSource;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.USBPowerSource.Interfaces.IConfiguration;

public class Configuration implements IConfiguration
{
	/**
	 * Package-private, so classes in this package can read it directly as well as through the
	 * getter.
	 */
	IPermanentStorage thePermStorage;

	ComponentID theComponentId;

	public Configuration(IPermanentStorage inPermanentStorage,
			ComponentID inComponentId)
	{
		super();

		thePermStorage = inPermanentStorage;
		theComponentId = inComponentId;
	}

	public Configuration()
	{}

	public void setPermanentStorage(IPermanentStorage inPermanentStorage)
	{
		thePermStorage = inPermanentStorage;
	}

	public IPermanentStorage getPermanentStorage()
	{
		return thePermStorage;
	}

	public void setComponentId(ComponentID inComponentId)
	{
		theComponentId = inComponentId;
	}

	public ComponentID getComponentId()
	{
		return theComponentId;
	}

}
