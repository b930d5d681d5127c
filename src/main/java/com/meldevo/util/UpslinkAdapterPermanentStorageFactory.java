package com.meldevo.util;

import com.meldevo.datamodel.DataModelRegistry;
import com.meldevo.datamodel.IPCBESettings;
import com.meldevo.m11.arch.storage.IPermanentStorage;

/**
 * Hands the UPS link adapters' translators the agent's permanent storage: the one that the
 * settings data model (IPCBESettings) holds. Null while no settings data model is registered.
 */
public enum UpslinkAdapterPermanentStorageFactory
{
	/**
	 * Single enum constant, so every caller shares the one instance.
	 */
	INSTANCE;

	/**
	 * @return the permanent storage of the registered settings data model, or null
	 */
	public IPermanentStorage get()
	{
		// Looked up on every call, so the result follows whatever settings data model is
		// registered at the time.
		IPCBESettings theSettings = DataModelRegistry.getDataModel(IPCBESettings.class);
		return theSettings == null ? null : theSettings.getPermanentStorage();
	}
}
