package com.meldevo.components.MicrolinkSlave.protocols.microlink;

import com.meldevo.components.MicrolinkSlave.Interfaces.IUpdatablePublicDataCache;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.lib.microlink.SlaveEngine;
import com.meldevo.lib.microlink.interfaces.IMicrolinkUpdate;
import com.meldevo.lib.microlink.xml.IDataInterpreter;

import java.util.Map;

/**
 * An IDataObject is a substitute for a UsageDescriptor since so many Usages are being replaced by individual
 * STM electronics values.
 */
public interface IDataObject {

	/**
	 * Reset this data object by clearing all dependencies
	 * and re-registering any that are required. The map
	 * of dependencies <code>pDOsById</code>
	 */
	public void reset(Map pDOsById, boolean pIsUserConfigured, IMicrolinkUpdate pUpdate, IUpdatablePublicDataCache pPublicCache);
	
	/**
	 * Update this DataObject with
	 * fields from the provided microlink update and add it to the public data cache.
	 * @param pUpdate
	 * @param pPublicCache
	 */
	public void update (IMicrolinkUpdate pUpdate, IUpdatablePublicDataCache pPublicCache);
	
	/**
	 * Send the provided value to the UPS over the microlink interface.
	 * @param pValueObject value object containing the evidence code to send
	 * @param pInterpreter intrpeter service to convert code into bytes
	 * @return int inteeger negation of the appropriate error code if an error occurs
	 */
	int setValue(SlaveEngine pEngine, Object pValueObject, IDataInterpreter pInterpreter);
	
	/**
	 * Get the ObjectId associated with this data object.
	 * @return ObjectId the id of this data object.
	 */
	public ObjectId getObjectId();
}
