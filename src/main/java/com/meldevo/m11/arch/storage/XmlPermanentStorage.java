package com.meldevo.m11.arch.storage;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.debug.M11Debug;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.Iterator;

public class XmlPermanentStorage implements IPermanentStorage {

	private String theConfigFileName;
	private String theBackupConfigFileName;
	private String theCompatibilityConfigFileName;
	/**
	 * Appended to the config file name to build the compatibility file name, e.g. "m11.xml"
	 * becomes "m11.xml.compat".
	 */
	private static final String kCompatibilityExtension = ".compat";
	private static final String kDefaultBackupFileName = "m11.bak";
	private boolean theObfuscateFlag = false;

	/**
	 * Lookups and removals build a probe entry with a null value, so finding a stored entry
	 * depends on StorageEntry's equals and hashCode.
	 */
	private Hashtable theStorageEntries;

	public XmlPermanentStorage(String aConfigFileName) {
		try {
			setupStorageEntries(aConfigFileName, kDefaultBackupFileName);
		} catch (Exception e) {
			if (M11Debug.Critical) {
				M11Debug.log(e);
			}
		}
	}

	public XmlPermanentStorage(String aConfigFileName,
			String aBackupConfigFileName) {
		try {
			setupStorageEntries(aConfigFileName, aBackupConfigFileName);
		} catch (Exception e) {
			if (M11Debug.Critical) {
				M11Debug.log(e);
			}
		}
	}

	/**
	 * Hashtable.clone copies the table but not the entries, so callers share the same StorageEntry
	 * objects.
	 */
	public Hashtable dumpData() {
		return (Hashtable)theStorageEntries.clone();
	}

	public boolean getObfuscate() {
		return theObfuscateFlag;
	}

	/**
	 * Only String keys become entries, and other keys are logged and skipped. Any read failure
	 * leaves table null, so nothing is added.
	 */
	public void readCompatConfig() {
		ObjectInputStream inputStream;
		Hashtable table = null;
		try {
			inputStream = new ObjectInputStream(new FileInputStream(
					theCompatibilityConfigFileName));
			table = (Hashtable) inputStream.readObject();
			inputStream.close();
		} catch (FileNotFoundException e) {
			if (M11Debug.Verbose) {
				M11Debug.log(M11Debug.kSeverityVerbose,
						new StringBuffer("File not found: ").append(
								theCompatibilityConfigFileName).append(" ")
								.append(e.toString()).toString());
				M11Debug.log(M11Debug.kSeverityVerbose, e);
			}
		} catch (IOException e) {
			if (M11Debug.Critical) {
				M11Debug.log(e);
			}
		} catch (ClassNotFoundException e) {
			if (M11Debug.Critical) {
				M11Debug.log(e);
			}
		}
		if (table != null) {
			Iterator keys = table.keySet().iterator();
			Object key;

			while (keys.hasNext()) {
				key = keys.next();
				if (key instanceof String) {
					StorageEntry newEntry = new StorageEntry((String) key,
							table.get(key));
					theStorageEntries.put(newEntry, newEntry);
				} else {
					if (M11Debug.Critical) {
						M11Debug.log(M11Debug.kSeverityCritical, key,
								"Compatability Permanent storage "
										+ "contained a key that was not a String."
										+ "  Ignoring entry.");
					}
				}
			}
		}
	}

	public void readConfig() throws StorageEntryException {
		readCompatConfig();
		theObfuscateFlag = (new PermanentStorageParser(theStorageEntries,
				theConfigFileName)).parseConfig();
	}

	/**
	 * A missing entry throws instead of returning null, so a stored null value can be told apart
	 * from an absent one.
	 */
	public Object readData(ComponentID aComponentID, String aStorageName)
			throws StorageEntryException {
		StorageEntry match = new StorageEntry(aComponentID.getID(),
				aStorageName, null);
		StorageEntry result = (StorageEntry) theStorageEntries.get(match);
		if (result == null) {
			if (M11Debug.Verbose) {
				M11Debug.log(M11Debug.kSeverityVerbose, match,
						"ConfigEntry not found");
			}
			throw new StorageEntryException();
		}
		return result.getValue();
	}

	public void removeData(ComponentID aComponentID, String aStorageName)
			throws StorageEntryException {
		StorageEntry entry = new StorageEntry(aComponentID.getID(),
				aStorageName, null);
		StorageEntry result = (StorageEntry) theStorageEntries.remove(entry);

		if (result == null) {
			if (M11Debug.Verbose) {
				M11Debug.log(M11Debug.kSeverityVerbose, entry,
						"Can't remove ConfigEntry: not found");
			}
			throw new StorageEntryException();
		} else { /* SUCCESSFUL REMOVAL **/
			// The backup is refreshed only after a successful removal has been written out.
			PermanentStorageWriter.writeConfig(theStorageEntries,
					theConfigFileName, theObfuscateFlag);
			FileUtility.copyIfSourceExists(theConfigFileName,
					theBackupConfigFileName);
		}
	}

	public void setObfuscate(boolean aBool) throws StorageEntryException {
		// The file is rewritten only when the flag actually changes.
		if (theObfuscateFlag != aBool) {
			theObfuscateFlag = aBool;
			PermanentStorageWriter.writeConfig(theStorageEntries,
					theConfigFileName, theObfuscateFlag);
			FileUtility.copyIfSourceExists(theConfigFileName,
					theBackupConfigFileName);
		}
	}

	private void setupStorageEntries(String aFileName,
			String aBackupFileName) throws StorageEntryException {
		boolean backupNeeded = false;

		theConfigFileName = aFileName;
		theBackupConfigFileName = aBackupFileName;
		theCompatibilityConfigFileName = (new StringBuffer(String.valueOf(theConfigFileName)))
				.append(kCompatibilityExtension).toString();

		theStorageEntries = new Hashtable();
		try {
			readConfig();
			// The backup is refreshed only after a successful read, so an unreadable primary never
			// overwrites it.
			FileUtility.copyIfSourceExists(theConfigFileName,
					theBackupConfigFileName);
		} catch (StorageEntryException e) {
			backupNeeded = true;
		}

		// Primary config unreadable: restore it from the backup and retry
		if (backupNeeded == true) {
			FileUtility.copyIfSourceExists(theBackupConfigFileName,
					theConfigFileName);
			// If this second load fails, the exception propagates to the constructor, which logs
			// it.
			readConfig();
		}
	}

	public void writeData(ComponentID aComponentID, String aStorageName,
			Object aData) throws StorageEntryException {
		StorageEntry newEntry = new StorageEntry(aComponentID.getID(),
				aStorageName, aData);

		// An entry equal to an existing one replaces it, then the whole table is written out and
		// copied to the backup.
		theStorageEntries.put(newEntry, newEntry);
		PermanentStorageWriter.writeConfig(theStorageEntries,
				theConfigFileName, theObfuscateFlag);
		FileUtility.copyIfSourceExists(theConfigFileName,
				theBackupConfigFileName);
	}
}
