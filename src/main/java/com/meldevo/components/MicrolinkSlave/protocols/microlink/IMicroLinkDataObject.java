package com.meldevo.components.MicrolinkSlave.protocols.microlink;

import com.meldevo.components.MicrolinkSlave.Interfaces.IMicroLinkUpdatablePublicDataCache;
import com.meldevo.lib.microlink.SlaveEngine;
import com.meldevo.lib.microlink.interfaces.IMicrolinkUpdate;

import java.util.Map;

/**
 * An IMicroLinkDataObject is a substitute for a UsageDescriptor since so many Usages are being replaced by individual
 * STM electronics values.
 */
public interface IMicroLinkDataObject
{

	/**
	 * Reset this data object by clearing all dependencies
	 * and re-registering any that are required. The map
	 * of dependencies <code>pDOsById</code>
	 */
	public void reset(Map<String,IMicroLinkDataObject> pDOsById, boolean pIsUserConfigured, IMicrolinkUpdate pUpdate, IMicroLinkUpdatablePublicDataCache pPublicCache);
	
	/**
	 * Update this DataObject with
	 * fields from the provided microlink update and add it to the public data cache.
	 * @param pUpdate
	 * @param pPublicCache
	 */
	public void update (IMicrolinkUpdate pUpdate, IMicroLinkUpdatablePublicDataCache pPublicCache);
	
	/**
	 * Send the provided value to the UPS over the microlink interface.
	 * @param pValueObject value object containing the evidence code to send
	 * @return int inteeger negation of the appropriate error code if an error occurs
	 */
	int setValue(SlaveEngine pEngine, Object pValueObject);
}
