/*
 * Static helpers that read and write configuration entries in permanent storage, keyed by a
 * component id and a configuration key. Storage failures are traced to the debug log and then
 * passed on to the caller.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.debug.DEBUG;

public class ConfigurationDataObject {
    public static String configReadNonCached(ComponentID compId, String  configKey,
                                             IPermanentStorage thePermanentStorage)
                           throws StorageEntryException {
        // initialize
       	String result = new String("");
		try {
			// The stored object is cast to String, so any other stored type raises a
			// ClassCastException, which this catch does not handle.
			result = (String)thePermanentStorage.readData(compId, configKey);
		} catch (StorageEntryException e) {
			// error
			DEBUG.Trace("StorageEntry Exception");
			// Only the message is copied into a new exception, so callers do not get the original
			// stack trace.
			throw new StorageEntryException(e.getMessage()); 
			
		}               	        
        // return
        return result;
    }
    public static void configWrite(Object theObject, ComponentID compId, String  configKey, 
                                   IPermanentStorage thePermanentStorage)
                           throws StorageEntryException{
        
		try {
			thePermanentStorage.writeData(compId, configKey, theObject);
			
		} catch (StorageEntryException e) {
			// Unlike the read, the write rethrows the caught exception unchanged.
			DEBUG.Trace("Storage Entry Exception");
			// error
			throw e;
			
		}               	
    } 
}//end class
