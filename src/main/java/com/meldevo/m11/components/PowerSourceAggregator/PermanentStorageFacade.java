/*
 * Wraps an IPermanentStorage so one component instance gets its own keys: each key is prefixed
 * with the instance id and a dot, so instance "2" with key "Port" uses "2.Port". Reads and
 * removals fall back to the plain shared key when the prefixed entry fails with
 * StorageEntryException. Other calls pass straight through to the wrapped storage.
 */
package com.meldevo.m11.components.PowerSourceAggregator;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;

public class PermanentStorageFacade implements IPermanentStorage {
	
	private IPermanentStorage theRealPermanentStorage;
	private String theInstanceId;
	
	public PermanentStorageFacade(IPermanentStorage theRealPermanentStorage, String theInstanceId){
		this.theRealPermanentStorage=theRealPermanentStorage;
		this.theInstanceId=theInstanceId;
	}

	public Object readData(ComponentID theComponentID, String theKey)
			throws StorageEntryException {
		try {
			return theRealPermanentStorage.readData(theComponentID, theInstanceId+"."+theKey);
		} catch (StorageEntryException anException) {
			//No instance specific entry, fall back to the plain key
			return theRealPermanentStorage.readData(theComponentID, theKey);
		}

	}

	public void removeData(ComponentID theComponentID, String theKey)
			throws StorageEntryException {
		try {
			theRealPermanentStorage.removeData(theComponentID, theInstanceId+"."+theKey);
		} catch (StorageEntryException anException) {
			//No instance specific entry, fall back to the plain key
			theRealPermanentStorage.removeData(theComponentID, theKey);
		}
			
	}

	public void writeData(ComponentID theComponentID, String theKey,
			Object theObject) throws StorageEntryException {
		// Writes never fall back, so a value first read from the shared key is saved under the
		// instance key, and later reads get that copy.
		theRealPermanentStorage.writeData(theComponentID, theInstanceId+"."+theKey, theObject);

	}

	public void setObfuscate(boolean theObfuscate)
			throws StorageEntryException {
		theRealPermanentStorage.setObfuscate(theObfuscate);

	}

	public boolean getObfuscate() {
		return theRealPermanentStorage.getObfuscate();
	}

}
