package com.meldevo.m11.components.MicroLinkPowerSource.protocols.usb;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;

/**
 * Permanent Storage wrapper. This wrapper
 * delegates most of the functionality to another permanent storage,
 * supplied as a parameter to the constructor. It is used only to distinguish
 * specific protocol keys from the others by adding an extra prefix
 */
public class USBPermanentStorage implements IPermanentStorage {

    /** The string to prepend for the keys, specific for this engine. */
    private static final String kProtocolSubKey = "USB.";
    /** An actual permanent storage to which transactions are being performed. */
    protected IPermanentStorage theRealPermStorage = null;
    
    /** 
     * Constructor. Unique for this (permanent storage wrapper) class in that 
     * it actually takes an existent permanent storage object.
     * @param realStorage - an existent permanent storage.
     */
    public USBPermanentStorage( IPermanentStorage realStorage ) {
       // Every key is forwarded with the "USB." prefix, so key "X" is stored as "USB.X" in the
       // wrapped storage.
       theRealPermStorage = realStorage;    
    }
    
    /*
     * We always state that we don't obfuscate data.
     */
    public boolean getObfuscate() {
        return false;
    }

    public Object readData( ComponentID componentId, String key ) throws StorageEntryException {
        return theRealPermStorage.readData( componentId, kProtocolSubKey + key );
    }

    public void removeData( ComponentID cid, String key ) throws StorageEntryException {
        theRealPermStorage.removeData( cid, kProtocolSubKey + key );
    }

    /*
     * Does nothing.
     */
    public void setObfuscate( boolean status ) throws StorageEntryException {
    }

    public void writeData( ComponentID cid, String key, Object data ) throws StorageEntryException {
        
        theRealPermStorage.writeData( cid, kProtocolSubKey + key, data );
    }
}
