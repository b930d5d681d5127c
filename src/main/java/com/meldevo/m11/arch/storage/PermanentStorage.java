package com.meldevo.m11.arch.storage;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.debug.M11Debug;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Permanent storage backed by a configuration file and a backup copy.
 */
public class PermanentStorage implements IPermanentStorage {
    private String theConfigFileName;
    private String theBackupConfigFileName;
    private String theCompatibilityConfigFileName;
    private static final String kCompatibilityExtension = ".compat";
    private static final String kDefaultBackupFileName = "m11.bak";
    private boolean theObfuscateFlag = false;
    private Hashtable theStorageEntries;

/**
 * Setup failures, including a failed backup retry, are only logged when M11Debug.Critical is set;
 * the object is still created, holding whatever was loaded before the failure, possibly nothing.
 */
public PermanentStorage(String configFileName) {
    super();
    try {
        setupStorageEntries(configFileName, kDefaultBackupFileName);
    } catch (Exception e) {
        if (M11Debug.Critical) M11Debug.log(e);
    }
}

public PermanentStorage(String configFileName, String backupFileName) {
    super();
    try {
        setupStorageEntries(configFileName, backupFileName);
    } catch (Exception e) {
        if (M11Debug.Critical) M11Debug.log(e);
    }
}

/**
 * Returns a shallow copy, so callers can add or remove keys without affecting storage, while the
 * StorageEntry objects themselves are shared.
 */
public Hashtable dumpData() {
    return (Hashtable)theStorageEntries.clone();
}

public boolean getObfuscate() {
    return theObfuscateFlag;
}

/**
 * Read entries from the serialized compatibility configuration file, if present.
 */
 public void readCompatConfig() {
    Hashtable newData = null;
    // Read serialized data in.
    try {
        // A missing compatibility file is expected and only logged in verbose mode; I/O and class
        // errors are logged as critical, and loading goes on without throwing.
        ObjectInputStream cfgStream = new ObjectInputStream(new FileInputStream(theCompatibilityConfigFileName));
        newData = (Hashtable) cfgStream.readObject();
        cfgStream.close();
    } catch (FileNotFoundException e) {
        if (M11Debug.Verbose) {
            M11Debug.log(M11Debug.kSeverityVerbose, "File not found: " + theCompatibilityConfigFileName + " " + e.toString());
            M11Debug.log(M11Debug.kSeverityVerbose, e);                
        }
    } catch (IOException e) {
        if (M11Debug.Critical) M11Debug.log(e);
    } catch (ClassNotFoundException e) {
        if (M11Debug.Critical) M11Debug.log(e);
    }
    // If we got something...
    if (newData != null) { 
        // Then put the new data...
        Iterator iter = newData.keySet().iterator();
        while (iter.hasNext()) {
            Object next = iter.next();
            // Compatibility keys are "componentId.entryName" strings, each split at its first dot,
            // e.g. "7.width" becomes component "7" and entry "width"; keys that are not strings
            // are skipped.
            if (next instanceof String) {
                StorageEntry anEntry = new StorageEntry((String)next, newData.get(next));
                theStorageEntries.put(anEntry, anEntry);
            } else {
                if (M11Debug.Critical) M11Debug.log(M11Debug.kSeverityCritical, next, "Compatability Permanent storage contained a key that was not a String.  Ignoring entry.");
            }
        }
    }
}

public void readConfig() throws StorageEntryException {
    // First get compatability cfg data if any
    readCompatConfig();
    // Then append m11 cfg data to the compat stuff
    PermanentStorageParser parser = new PermanentStorageParser(theStorageEntries, theConfigFileName);
    theObfuscateFlag = parser.parseConfig();           
}

public Object readData(ComponentID componentID, String entryName) throws StorageEntryException {
    // The probe entry has a null value; StorageEntry equality and hashing use only the component
    // ID and entry name, so it finds the stored entry that holds the real value.
    StorageEntry aKey = new StorageEntry(componentID.getID(), entryName, null);
    StorageEntry anEntry = (StorageEntry) theStorageEntries.get(aKey);

    if (anEntry == null) {
        if (M11Debug.Verbose) M11Debug.log(M11Debug.kSeverityVerbose, aKey, "ConfigEntry not found");
        throw new StorageEntryException();
    }

    return anEntry.getValue();
}

public void removeData(ComponentID componentID, String entryName) throws StorageEntryException {
    StorageEntry aKey = new StorageEntry(componentID.getID(), entryName, null);
    // A missing entry throws before the file is rewritten.
    if (theStorageEntries.remove(aKey) == null) {
        if (M11Debug.Verbose) M11Debug.log(M11Debug.kSeverityVerbose, aKey, "Can't remove ConfigEntry: not found");
        throw new StorageEntryException();
    }
    PermanentStorageWriter.writeConfig(theStorageEntries, theConfigFileName, theObfuscateFlag);
    FileUtility.copyIfSourceExists(theConfigFileName, theBackupConfigFileName);
}

public void setObfuscate(boolean encode) throws StorageEntryException {
    // Nothing is written when the flag is unchanged; otherwise the config is rewritten at once in
    // the new encoding.
    if (theObfuscateFlag != encode) {
        theObfuscateFlag = encode;
        PermanentStorageWriter.writeConfig(theStorageEntries, theConfigFileName, theObfuscateFlag);
        FileUtility.copyIfSourceExists(theConfigFileName, theBackupConfigFileName);
    }
}

/**
 * Load the configuration, falling back to the backup file if the main file cannot be read.
 */
private void setupStorageEntries(String configFileName, String backupFileName) throws StorageEntryException {
    //
    // Establish configuration location
    boolean useBackup = false;
    theConfigFileName = configFileName;
    theBackupConfigFileName = backupFileName;
    // For example, config "m11.cfg" gives the compatibility file "m11.cfg.compat".
    theCompatibilityConfigFileName = theConfigFileName + kCompatibilityExtension;
    // The table is created before loading, so it exists even if loading fails.
    theStorageEntries = new Hashtable();
    try {
        // A load failure, or a failure to copy the loaded config to the backup, switches to
        // recovery.
        readConfig();
        FileUtility.copyIfSourceExists(configFileName, backupFileName);
    } catch (StorageEntryException e) {
        useBackup = true;
    }

    if (useBackup == true) {
        //
        // restore backup config
        FileUtility.copyIfSourceExists(backupFileName, configFileName);
        // The table is not recreated before this retry, so entries added during the failed first
        // pass remain and the reload adds to them; a failure here goes back to the constructor.
        readConfig();
    }
}

public void writeData(ComponentID componentID, String entryName, Object entryData) throws StorageEntryException {
 
    // Putting under an equal key keeps the old key object but replaces the value, which is why
    // readData reads the value side.
    StorageEntry anEntry = new StorageEntry(componentID.getID(), entryName, entryData);
    theStorageEntries.put(anEntry, anEntry);

    PermanentStorageWriter.writeConfig(theStorageEntries, theConfigFileName, theObfuscateFlag);
    FileUtility.copyIfSourceExists(theConfigFileName, theBackupConfigFileName);
}
}
