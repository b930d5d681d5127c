/*
 * Saves and loads a property list in a place chosen by the operating system, checked in the order
 * Windows, Mac, Unix, with false returned on any other system. On Windows each named set is a
 * registry key under HKEY_LOCAL_MACHINE\SOFTWARE\<subdir>\<name>, with one string value per
 * property. On Mac and Unix each set is a properties file <base>/<subdir>/<name>, where Unix uses
 * /var/local/ and Mac probes the system and then the user Application Support folder for one it
 * can write to. The subdirectory name is static, so every instance shares the same location.
 */
package com.valbeza.util;

import com.valbeza.io.Log;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.WindowsCommands;
import com.valbeza.runtime.WindowsDirs;
import com.valbeza.runtime.WindowsRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * The property store reads and writes properties from
 * a place that depends on the OS.
 *
 * For windows it writes to the system registry, for mac to a
 * system or user dir, and for unix to /var/local.
 *
 * To use the PropertyStore as the main PropertyList,
 * instead of storing it, get the underlying Properties
 * object with PropertyList.getProperties() and pass
 * that as a parameter to the store.
 *
 */
public class PropertyStore extends PropertyList
{
    private static final String ValbeZaDataStoreSubdir = "valbeza";
    private static final String UnixStoreDir = "/var/local/";
    private static final String MacStoreDir = "/Library/Application Support/";
    private static final String PrimaryWindowsKey = "HKEY_LOCAL_MACHINE\\SOFTWARE";

    /**
     * Static, so setDataStoreSubdir on any instance moves the location used by all instances.
     */
    private static String dataStoreSubdir = ValbeZaDataStoreSubdir;

    private static final Log log = new Log("propstore.log");

    /**
     * A log separate from the one PropertyList writes to.
     */
    private static final long serialVersionUID = -1;


    public PropertyStore(Properties properties)
    {
        super(properties);
    }

    public PropertyStore()
    {
        super();
    }

    public static void main(String[] args)
    {
        // Round-trip check: stores a value under a set name, loads it into a second store, and
        // prints whether it matches.
        Log.setLogDir(System.getProperty("user.dir"));

        PropertyStore store = new PropertyStore();
        store.setProperty("test", "testvalue");
        store.store("test store");

        PropertyStore store2 = new PropertyStore();
        store2.load("test store");
        String value = store2.getProperty("test");
        if ("testvalue".equals(value)) {
            System.out.println("passed");
        } else {
            System.out.println("stored testvalue, loaded " + value);
        }
    }

    /**
     * Load the properties from the storage location
     * with the given name.
     *
     *
     * @param name the name you want to read;
     * varies with the OS.
     *
     * @return true if the properties were read
     * successfully, false otherwise.
     */
    @Override
    public synchronized boolean load(String name)
    {
        // Overrides PropertyList.load(String): the argument is a set name, not a file path. The
        // file-based paths call super.load(File) directly so that they don't loop back into this
        // method.
        boolean success;
        if (OS.isWindows()) {
            success = loadWindows(name);
        } else if (OS.isMac()) {
            success = loadMac(name);
        } else if (OS.isUnix()) {
            success = loadUnix(name);
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Store the properties to the storage location.
     */
    public synchronized boolean store(String name)
    {
        // Like load, the name is a set name whose meaning depends on the operating system, and the
        // result is false on any unrecognised system.
        boolean success;
        if (OS.isWindows()) {
            success = storeWindows(name);
        } else if (OS.isMac()) {
            success = storeMac(name);
        } else if (OS.isUnix()) {
            success = storeUnix(name);
        } else {
            success = false;
        }
        return success;
    }

    /**
     * Remove the properties stored at the location given by
     * the name.
     */
    public synchronized boolean remove(String name)
    {
        // This overloads rather than overrides the inherited remove(Object): a String argument on
        // a PropertyStore reference deletes the whole stored set, while removeProperty, which
        // resolves to remove(Object), still removes a single key.
        boolean success;
        if (OS.isWindows()) {
            success = removeWindows(name);
        } else if (OS.isMac()) {
            success = removeMac(name);
        } else if (OS.isUnix()) {
            success = removeUnix(name);
        } else {
            success = false;
        }
        return success;
    }

    public synchronized void setDataStoreSubdir(String newSubdirName)
    {
        // Names are lowercased except on Windows and Mac; for example "MyApp" stays "MyApp" on
        // Windows but becomes "myapp" on Unix.
        dataStoreSubdir = newSubdirName;
        if (OS.isWindows() || OS.isMac())
            dataStoreSubdir = newSubdirName;
        else
            dataStoreSubdir = newSubdirName.toLowerCase();
    }

    private synchronized boolean loadWindows(String propSetName)
    {
        // Returns false only when the set's key is missing; a key with no values still returns
        // true. Values are added on top of the current properties rather than replacing them,
        // unlike the file-based load.
        boolean loaded;
        String propSetKey = getWindowsStoreKey(propSetName);
        if (WindowsRegistry.exists(propSetKey)) {
            List attr = WindowsRegistry.enumerate(getWindowsStoreParentKey(), propSetName);
            if (attr != null && !attr.isEmpty()) {
                Iterator it = attr.iterator();
                while (it.hasNext()) {
                    String attrName = (String)it.next();
                    String attrValue = WindowsRegistry.getStringData(propSetKey, attrName);
                    setProperty(attrName, attrValue);
                    log.write(attrName + "=" + attrValue);
                }
                loaded = true;
                log.write("saved properties from " + propSetKey);
            } else {
                loaded = true;
                log.write("no attributes in " + propSetKey);
            }
        } else {
            loaded = false;
        }
        return loaded;
    }

    private synchronized boolean loadMac(String storeName)
    {
        return loadFromFile(getMacStoreDir(), storeName);
    }

    private synchronized boolean loadUnix(String storeName)
    {
        return loadFromFile(UnixStoreDir, storeName);
    }

    /**
     * The file is <storePath>/<subdir>/<storeName>; for example "/var/local/", "valbeza" and
     * "prefs" give /var/local/valbeza/prefs.
     */
    private synchronized boolean loadFromFile(String storePath, String storeName)
    {
        File storeDir = new File(storePath, dataStoreSubdir);
        File storeFile = new File(storeDir, storeName);
        return super.load(storeFile);
    }

    private synchronized boolean storeWindows(String propSetName)
    {
        // Creates the key path if needed and returns false if it still doesn't exist. It then
        // writes every property, defaults included, as a string value, with a missing value
        // written as an empty string.
        boolean saved = true;

        Iterator keys = propertyNamesList().iterator();
        if (keys != null) {
            if (!addWindowsStoreKey(propSetName))
                return false;
            String propSetKey = getWindowsStoreKey(propSetName);
            while (keys.hasNext()) {
                String name = (String)keys.next();
                String value = getProperty(name, "");
                WindowsRegistry.replaceData(propSetKey, name, value);
                log.write("set " + name + "= " + value);
            }
            saved = true;
            log.write("saved properties in " + propSetKey);
        }

        return saved;
    }

    private synchronized boolean storeMac(String propListName)
    {
        return storeToFile(getMacStoreDir(), propListName);
    }

    private synchronized boolean storeUnix(String propListName)
    {
        return storeToFile(UnixStoreDir, propListName);
    }

    private synchronized boolean storeToFile(String storePath, String storeFile)
    {
        return storeToFile(new File(storePath, dataStoreSubdir), storeFile);
    }

    private synchronized boolean storeToFile(File storeDir, String storeFileName)
    {
        // Creates the directory if it is absent and writes the list with the file name as its
        // header. Any exception returns false, which isDirWritable relies on for its probe. The
        // file is hidden afterward, which acts only on Windows.
        boolean stored;
        try {
            if (!storeDir.exists())
                storeDir.mkdirs();
            File storeFile = new File(storeDir, storeFileName);
            FileOutputStream out = new FileOutputStream(storeFile);
            super.store(out, storeFileName);
            out.close();
            stored = true;
            hideFile(storeFile.getPath());
        } catch (Exception e) {
            stored = false;
        }
        return stored;
    }

    private synchronized boolean removeWindows(String propSetName)
    {
        // Deletes every value under the set's key before deleting the key itself, then deletes the
        // shared subdir key once nothing remains under it. Only the result of deleting the set key
        // is returned.
        List attr = WindowsRegistry.enumerate(getWindowsStoreParentKey(), propSetName);
        if (attr != null) {
            for (int i=0; i < attr.size(); i++) {
                String attrName = (String)attr.get(i);
                WindowsRegistry.deleteAttribute(getWindowsStoreKey(propSetName), attrName);
                log.write("deleted " + attrName);
            }
        }

        boolean removed = WindowsRegistry.deleteKey(getWindowsStoreParentKey(), propSetName);

        log.write("deleted " + getWindowsStoreKey(propSetName));
        log.write("remove ok "+removed);

        List remaining = WindowsRegistry.enumerate(PrimaryWindowsKey, dataStoreSubdir);
        if (remaining == null || remaining.isEmpty()) {
            WindowsRegistry.deleteKey(PrimaryWindowsKey, dataStoreSubdir);
            log.write("deleted " + getWindowsStoreParentKey());
        }
        return removed;
    }

    private synchronized boolean removeMac(String propListName)
    {
        return removeStoreFile(getMacStoreDir(), propListName);
    }

    private synchronized boolean removeUnix(String propListName)
    {
        return removeStoreFile(UnixStoreDir, propListName);
    }

    private synchronized boolean removeStoreFile(String storePath, String storeName)
    {
        // Returns whether the file was deleted. The directory is then removed only when empty;
        // deleting a non-empty directory would fail anyway, and other sets may still live there.
        boolean deleted;
        File storeDir = new File(storePath, dataStoreSubdir);
        File storeFile = new File(storeDir, storeName);
        deleted = storeFile.delete();
        String[] otherFiles = storeDir.list();
        if (otherFiles != null && otherFiles.length > 0) {
            // the user properties have been removed
            // but other users' properties are left
            // in this directory, so keep it.
        } else {
            // no other user properties, so
            // remove the store directory.
            storeDir.delete();
        }
        return deleted;
    }

    private synchronized String getMacStoreDir()
    {
        // Called on each Mac load, store and remove, and each call probes writability by writing
        // and deleting a temporary file in the candidate base folder. The system folder is
        // preferred over the user folder; for example, a home of "/Users/a" gives
        // "/Users/a/Library/Application Support/". If the system folder exists but can't be
        // written, mkdirs returns false and the exception moves the choice to the user folder. If
        // both fail, home is used with the subdirectory created inside it. Callers append
        // dataStoreSubdir to the returned base.
        String home = System.getProperty("user.home", "");
        String userStore = home + MacStoreDir;
        String store = null;
        File sysStore = new File(MacStoreDir);
        if (sysStore.exists() && isDirWritable(sysStore)) {
            store = MacStoreDir;
        } else {
            File userStoreDir = new File(userStore);
            if (userStoreDir.exists() && isDirWritable(userStoreDir)) {
                store = userStore;
            }
        }
        if (store == null) {
            // doesn't exist, so create them
            try {
                if (!new File(MacStoreDir).mkdirs())
                    throw new IllegalStateException(MacStoreDir);
                store = MacStoreDir;
            } catch (Exception e) {
                try {
                    if (!new File(userStore).mkdirs())
                        throw new IllegalStateException(userStore);
                    store = userStore;
                } catch (Exception e2) {
                    store = home;
                    new File(store, dataStoreSubdir).mkdirs();
                }
            }
        }

        log.write("mac storage dir: " + store);

        return store;
    }

    private synchronized String getWinStoreDir()
    {
        // Prefers the all-users documents folder when its subdirectory already exists and is
        // writable; otherwise it creates the subdirectory there. Only an exception moves the
        // choice to the current user's documents folder, and a second exception falls back to
        // user.home. The chosen base is hidden and returned without the subdirectory.
        String home = System.getProperty("user.home", "");
        String store = null;
        String storePop = null;

        String allUsers = WindowsDirs.getDocumentsDirectory("allUsers");
        if (allUsers != null) {
            File storeDir = new File(allUsers, dataStoreSubdir);
            if (storeDir.exists() && isDirWritable(storeDir)) {
                store = allUsers;
                hideFile(store);
            }
        }

        if (store == null) {
            // doesn't exist, so create it
            try {
                new File(allUsers, dataStoreSubdir).mkdirs();
                store = allUsers;
                hideFile(store);
            } catch (Exception e) {
                try {
                    String currentUser = WindowsDirs.getDocumentsDirectory("currentUser");
                    new File(currentUser, dataStoreSubdir).mkdirs();
                    store = currentUser;
                    hideFile(store);
                } catch (Exception e2) {
                    store = home;
                    new File(store, dataStoreSubdir).mkdirs();
                }
            }
        }

        log.write("win storage dir: " + store);

        return store;
    }

    private void hideFile(String file)
    {
        // Hiding applies only on Windows; failures are logged and ignored so that a completed
        // store still reports success.
        try {
            if (OS.isWindows())
                WindowsCommands.hideFile(file);
        } catch (Exception e) {
            log.write(e);
        }
    }

    private synchronized String getWindowsStoreParentKey()
    {
        // With the default subdir this gives HKEY_LOCAL_MACHINE\SOFTWARE\valbeza, and
        // getWindowsStoreKey("prefs") appends \prefs.
        return PrimaryWindowsKey + "\\" + dataStoreSubdir;
    }

    private synchronized String getWindowsStoreKey(String name)
    {
        return getWindowsStoreParentKey() + "\\" + name;
    }

    private synchronized boolean addWindowsStoreKey(String name)
    {
        // Creates the parent subdir key before the set key, because the set key is added beneath
        // it. The final exists check turns a failed creation into false.
        String propSetKey = getWindowsStoreKey(name);
        if (!WindowsRegistry.exists(propSetKey)) {
            if (!WindowsRegistry.exists(getWindowsStoreParentKey()))
                WindowsRegistry.addKey(PrimaryWindowsKey, dataStoreSubdir);
            WindowsRegistry.addKey(getWindowsStoreParentKey(), name);
        }
        return WindowsRegistry.exists(propSetKey);
    }

    /**
     * Determine whether the properties can be written to
     * the given directory.
     */
    private synchronized boolean isDirWritable(File dir)
    {
        // The probe writes this list's current contents to a temporary file using storeToFile,
        // which also creates dir if it is missing, then deletes the file when the write worked.
        String tempPropSetName = "__delete_me_test__.properties";
        boolean writable = storeToFile(dir, tempPropSetName);
        if (writable) {
            // delete the temp file if we were able to write it
            new File(dir, tempPropSetName).delete();
        }
        return writable;
    }
}
