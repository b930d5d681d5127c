package com.meldevo.m11.components.psaggregator;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;

/**
 * Storage wrapper that prefixes keys with the instance id, so several power sources share one real
 * store without key clashes.
 */
public class PermanentStorageFacade implements IPermanentStorage {
	
	private static final ComponentID kStdPowerSourceComponentId = new ComponentID("StdPowerSource");
	
	private IPermanentStorage theRealPermanentStorage;
	private String theInstanceId;

	public PermanentStorageFacade(IPermanentStorage lRealPermanentStorage, String aInstanceId) {
		theRealPermanentStorage = lRealPermanentStorage;
		theInstanceId = aInstanceId;
	}

	public Object readData(ComponentID lComponentId, String lKey) throws StorageEntryException {
		
		try
		{
			// Tries the instance-level key first, for example "2.someKey" for instance "2"; a
			// StorageEntryException from the component-level read still propagates.
			return theRealPermanentStorage.readData(lComponentId, theInstanceId + "." + lKey);
		}
		catch(StorageEntryException e)
		{
			// If the data doesn't exist at the instance level, try the component level
			return theRealPermanentStorage.readData(lComponentId, lKey);
		}
	}

	public void writeData(ComponentID lComponentId, String lKey, Object lDataItem) throws StorageEntryException {
		
		// Only StdPowerSource properties are saved at instance level.
		if(kStdPowerSourceComponentId.isEqual(lComponentId)){
			theRealPermanentStorage.writeData(lComponentId, theInstanceId + "." + lKey, lDataItem);
		}else{
			theRealPermanentStorage.writeData(lComponentId, lKey, lDataItem);
		}
		
	}

	public void removeData(ComponentID lComponentId, String lKey) throws StorageEntryException {
		
		// First, try instance data
		try
		{
			// Removes the instance entry only; the component-level entry is removed only when no
			// instance entry exists.
			theRealPermanentStorage.removeData(lComponentId, theInstanceId + "." + lKey);
		}
		catch(StorageEntryException e)
		{
			// If the data doesn't exist at the instance level, try the component level
			theRealPermanentStorage.removeData(lComponentId, lKey);
		}
	}

	public void setObfuscate(boolean lObfuscate) throws StorageEntryException {

		theRealPermanentStorage.setObfuscate(lObfuscate);

	}

	public boolean getObfuscate() {

		return theRealPermanentStorage.getObfuscate();

	}

}
