package com.meldevo.m11.components.MicroLinkPowerSource.Storage;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;

/*
 *
 * This is the synchronized wrapper class that can be used by any components/service that wishes to add multithread protection for permanent storage access.
 * It wraps an existing IPermanentStorage. Service that wishes to use this instead of IPermanentStorage need to explicitly
 * invoke methods that start with "synchronized". This works similar to Collections.synchronizedList();
 *
 * One caution is while read returns a object, the consumer might alter the object thats returned.
 */

public class SynchronizedPermanentStorageWrapper implements IPermanentStorage {

	/**
	 * Every call is forwarded to this instance; the wrapper adds locking only in the synchronized
	 * methods.
	 */
	private IPermanentStorage theWrappedPermanentStorage;

	public SynchronizedPermanentStorageWrapper(IPermanentStorage aWrappedPermanentStorage) {
		theWrappedPermanentStorage = aWrappedPermanentStorage;
	}

	/**
	 * Locks on this wrapper, so it only excludes other callers that also go through the
	 * synchronized methods of the same wrapper instance.
	 */
	public synchronized Object synchronizedReadData(ComponentID aComponentId, String aDataName) throws StorageEntryException {
		return theWrappedPermanentStorage.readData(aComponentId, aDataName);
	}

	/**
	 * Shares the monitor with synchronizedReadData, so a read and a write made through these two
	 * methods never interleave.
	 */
	public synchronized void synchronizedWriteData(ComponentID aComponentId, String aDataName, Object aData) throws StorageEntryException {
		theWrappedPermanentStorage.writeData(aComponentId, aDataName, aData);
	}

//	-------------------IPermanentStorage methods-----------------------------------------------------
//	For those who insists in using the IPermanentStorage methods, this interface is implemented: All the methods are NOT synchronized at all

	@Override
	public boolean getObfuscate() {
		return theWrappedPermanentStorage.getObfuscate();
	}

	/**
	 * Plain pass-through with no lock; mixing it with the synchronized methods gives no mutual
	 * exclusion.
	 */
	@Override
	public Object readData(ComponentID aComponentId, String aDataName) throws StorageEntryException {
		return theWrappedPermanentStorage.readData(aComponentId, aDataName);
	}

	@Override
	public void removeData(ComponentID aComponentId, String aDataName) throws StorageEntryException {
		theWrappedPermanentStorage.removeData(aComponentId, aDataName);
	}

	@Override
	public void setObfuscate(boolean anObfuscationFlag) throws StorageEntryException {
		theWrappedPermanentStorage.setObfuscate(anObfuscationFlag);
	}

	@Override
	public void writeData(ComponentID aComponentId, String aDataName, Object aData) throws StorageEntryException {
		theWrappedPermanentStorage.writeData(aComponentId, aDataName, aData);
	}
}
