package com.meldevo.m11.arch.storage;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.debug.M11Debug;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

/**
 * Permanent storage that keeps its entries in a serialized Hashtable.
 */
public class HashPermanentStorage implements IPermanentStorage {
    private String theConfigFileName;
    private String theBackupConfigFileName;
    public static final String kDebugGroupId = "HashPermanentStorage";
    private static final String kIdSeparator = ".";
    private static final String kDefaultBackupFileName = "m11.bak";
    private Hashtable theStorageEntries;

/**
 * A load failure is only logged, so the object is still built; if no table could be read,
 * theStorageEntries stays the empty Hashtable created in setupstorageentries.
 */
public HashPermanentStorage(String configFileName) {
    super();
    try {
        setupstorageentries(configFileName, kDefaultBackupFileName);
    } catch (StorageEntryException e) {
        M11Debug.log("Could not open permanent storage for use error: " + e);
    }
}

/**
 * Same as the one-argument constructor, but with a caller-chosen backup file instead of m11.bak.
 */
public HashPermanentStorage(String configFileName, String backupFileName){
    super();
    try {
        setupstorageentries(configFileName, backupFileName);
    } catch (StorageEntryException e) {
        M11Debug.log("Could not open permanent storage for use: " + e);
    }
}

/**
 * Reads the table back from the config file on disk instead of returning the in-memory one, so it
 * shows the last write that reached the file; any read or cast failure is logged and null is
 * returned.
 */
public Hashtable dumpData() {
    Hashtable newhash = null;
    try {
        ObjectInputStream cfgstream = new ObjectInputStream(new FileInputStream(theConfigFileName));
        newhash = (Hashtable) cfgstream.readObject();
    } catch (Exception e){
        M11Debug.log("dumpData exception: " + e);
    }
    return newhash;
}

public boolean getObfuscate() {
    return false;
}
/**
 * Read the serialized configuration table from a file.
 * @return java.util.Hashtable
 * @param filename java.lang.String
 */
private Hashtable getconfigdata(String filename) throws StorageEntryException {
    ObjectInputStream cfgstream = null;
    Hashtable newdata = null;
    try {
        // A null file name yields null without throwing.
        if (filename != null) {
            cfgstream = new ObjectInputStream(new FileInputStream(filename));
            newdata = (Hashtable) cfgstream.readObject();
        }
    } catch (Exception e) {
        // Every failure, including a missing file or an object that is not a Hashtable, becomes a
        // StorageEntryException, which setupstorageentries takes as its signal to fall back to the
        // backup.
        throw new StorageEntryException(e.toString());

    } finally {
        // cfgstream is still null when the name is null or the open failed; the exception close
        // then raises is swallowed here.
        try { cfgstream.close(); } catch (Exception ex) {}
    }

    return newdata;
}

public Object readData(ComponentID componentID, String entryName) throws StorageEntryException {
    // The key joins component ID and entry name with a dot, e.g. ID 7 and entry "width" give
    // "7.width"; removeData and writeData build it the same way, and all three must match for
    // lookups to work.
    String uniqueKey = new StringBuffer(String.valueOf(componentID.getID())).append(kIdSeparator).append(entryName).toString();
    Object entryData = theStorageEntries.get(uniqueKey);

    // A Hashtable cannot hold null values, so null here means the key is absent.
    if (entryData == null) {
        if (M11Debug.Development) {
            M11Debug.log(M11Debug.kSeverityDevelopment, "ConfigEntry not found: " + uniqueKey);
        }
        throw new StorageEntryException("ConfigEntry not found: " + uniqueKey);
    }

    return entryData;
}

public void removeData(ComponentID componentID, String entryName) throws StorageEntryException {
    ObjectOutputStream cfgfile = null;
    String uniqueKey = new StringBuffer(String.valueOf(componentID.getID())).append(kIdSeparator).append(entryName).toString();
    // An absent key throws before the file is touched, so the file is only rewritten after a real
    // removal.
    if (theStorageEntries.remove(uniqueKey) == null) {
        M11Debug.log("Error removing item from permanent storage");
        throw new StorageEntryException("Error removing item from permanent storage");
    }
    // The backup is refreshed only after the config file was written and closed; a
    // StorageEntryException from the copy passes straight to the caller.
    try {
        cfgfile = new ObjectOutputStream(new FileOutputStream(theConfigFileName));
        cfgfile.writeObject(theStorageEntries);
        cfgfile.close();
        FileUtility.copyIfSourceExists(theConfigFileName, theBackupConfigFileName);
    } catch (IOException e) {
        M11Debug.log(e);
        throw new StorageEntryException();
    } finally {
        try { cfgfile.close(); } catch (Exception ex) {}
    }

}

public void setObfuscate(boolean state) throws StorageEntryException {
}
/**
 * Load the configuration, falling back to the backup file if the main file cannot be read.
 */
private void setupstorageentries(String configFileName, String backupFileName) throws StorageEntryException {
    //
    // Establish configuration location
    boolean usebak = false;
    // The file names are stored before loading, so later writes go to them even when loading
    // fails.
    theConfigFileName = configFileName;
    theBackupConfigFileName = backupFileName;
    theStorageEntries = new Hashtable();
    try {
        // A successful load is copied to the backup; a failure of either the load or that copy
        // switches to the backup path.
        theStorageEntries = getconfigdata(configFileName);
        FileUtility.copyIfSourceExists(configFileName, backupFileName);
    } catch (StorageEntryException e) {
        usebak = true;
    }
    // Recovery copies the backup over the config file; if the backup cannot be read, that copy
    // throws out of this method.
    if (usebak == true) {
        //
        // restore backup config
        FileUtility.copyIfSourceExists(backupFileName, configFileName);
        try {
            // The config is read again from the restored file; a second failure goes back to the
            // constructor.
            theStorageEntries = getconfigdata(configFileName);
        } catch (Exception e) {
            throw new StorageEntryException(e.toString());
        }
    }
}

public void writeData(ComponentID componentID, String entryName, Object entryData) throws StorageEntryException {
    ObjectOutputStream cfgfile = null;

    String uniqueKey = new StringBuffer(String.valueOf(componentID.getID())).append(kIdSeparator).append(entryName).toString();

    // The in-memory table is updated before the write, so readData sees the new value even if the
    // write below fails.
    theStorageEntries.put(uniqueKey, entryData);

    try {
        //
        // overwrites old file
        cfgfile = new ObjectOutputStream(new FileOutputStream(theConfigFileName));
        cfgfile.writeObject(theStorageEntries);
        cfgfile.close();
        FileUtility.copyIfSourceExists(theConfigFileName, theBackupConfigFileName);
    } catch (IOException e) {
        M11Debug.log(e);
        throw new StorageEntryException();
    } finally {
        try { cfgfile.close(); } catch (Exception ex) {}
    }

}
}
