package com.meldevo.m11.arch.storage;

import com.meldevo.m11.arch.component.ComponentID;

/**
 * Interface to permanent storage where persistent data is stored and retrieved.
 */
public interface IPermanentStorage {
/**
 * No checked exception is declared, so implementations must answer without storage access that can
 * fail.
 */
public boolean getObfuscate();
/**
 * Inquire data from persisted storage.
 * 
 * @return java.lang.Object The persisted data.
 * @param componentID com.meldevo.m11.arch.component.ComponentID The ID of the component inquiring
 * the configuration data.
 * @param entryName java.lang.String The name of the entry inquired on.
 */
public Object readData(ComponentID componentID, String entryName) throws StorageEntryException;
/**
 * Remove data from persistent storage.
 * 
 * @param componentID com.meldevo.m11.arch.component.ComponentID The ID of the component to which the storage entry refers.
 * @param entryName java.lang.String The name of the configuration entry to remove.
 */
public void removeData(ComponentID componentID, String entryName) throws StorageEntryException;
/**
 * Changing the flag can fail with StorageEntryException, so callers must handle it. The parameter
 * keeps the name off, and what each value means is up to the implementation.
 */
public void setObfuscate(boolean off) throws StorageEntryException;
/**
 * Place data in persistent storage.
 * 
 * @param componentID com.meldevo.m11.arch.component.ComponentID The ID of the component to which the configuration data refers. To
 * retrieve this data the component must pass this ID when inquiring the data.
 * @param entryName java.lang.String The name of the entry to place into repository. This name must be unique for a particular
 * component and is usually constant--used both to place and retrieve data.
 * @param entryData java.lang.Object The configuration data to place in the entry.
 */
public void writeData(ComponentID componentID, String entryName, Object entryData) throws StorageEntryException ;
}
