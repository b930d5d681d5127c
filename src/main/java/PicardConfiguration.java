import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.arch.storage.XmlPermanentStorage;
import com.meldevo.util.SecurityProvider;

import java.io.File;
import java.util.Enumeration;

/**
 * The agent settings the installer's panels collect, saved into the agent's m11.cfg (xml, as the
 * agent's run folder has it) and read back from an earlier install's m11.cfg: the install folder
 * as host.ApplicationDirectory, the UPS contact and location where the UPS link reads them
 * (USBPowerSource), the user's password as the sealed hash the agent's login checks
 * (SecurityPasswords.<user>), and the rest under Installer. Values start at the panels' defaults.
 */
class PicardConfiguration
{
    private static final ComponentID kHost = new ComponentID("host");
    private static final ComponentID kInstaller = new ComponentID("Installer");
    /**
     * These ids name the sections: host holds the install folder, Installer the installer's own
     * entries, and USBPowerSource the contact and location.
     */
    private static final ComponentID kUps = new ComponentID("USBPowerSource");

    private String theDirectory = null;
    /**
     * These stay null until set or loaded; save leaves null values out rather than writing them.
     */
    private String theUpsType = null;
    private String theUpsSerialNo = null;
    private String theUpsPort = null;
    /**
     * A missing panel default becomes empty text, so these five start out never null.
     */
    private String theWebPort = orEmpty(PicardResources.WebPortFieldDefault);
    private String theUserName = orEmpty(PicardResources.UserInfoNameFieldDefault);
    private String theUserPassword = orEmpty(PicardResources.UserInfoPasswordFieldDefault);
    private String theContactPerson = orEmpty(PicardResources.ContactPersonFieldDefault);
    private String theContactLocation = orEmpty(PicardResources.ContactLocationFieldDefault);
    private java.util.Hashtable theVersions = new java.util.Hashtable();

    /**
     * Reads the settings of an earlier install; a file that is not there changes nothing. The
     * password is kept only as a hash there, so it is not read back.
     */
    public void load(String aFileName)
    {
        // An absent file leaves every value at its default.
        if (!new File(aFileName).isFile())
            return;
        XmlPermanentStorage store = open(aFileName);
        // Each read falls back to the current value, so an entry missing from the file keeps what
        // was there.
        theDirectory = read(store, kHost, "ApplicationDirectory", theDirectory);
        theUpsType = read(store, kInstaller, "UpsType", theUpsType);
        theUpsSerialNo = read(store, kInstaller, "UpsSerialNo", theUpsSerialNo);
        theUpsPort = read(store, kInstaller, "UpsPort", theUpsPort);
        theWebPort = read(store, kInstaller, "WebPort", theWebPort);
        theUserName = read(store, kInstaller, "UserName", theUserName);
        theContactPerson = read(store, kUps, "ContactPerson", theContactPerson);
        theContactLocation = read(store, kUps, "ContactLocation", theContactLocation);
        // Versions are looked up for every known component, selected or not, under "<name>Version"
        // in Installer.
        Enumeration e = PicardInstaller.componentManager.enumerateAllComponents();
        while (e.hasMoreElements())
        {
            String name = ((PicardInstallableComponent) e.nextElement()).getName();
            String version = read(store, kInstaller, name + "Version", null);
            // A component with no recorded version stays out of the table, and getVersion gives 0
            // for it.
            if (version != null)
                theVersions.put(name, version);
        }
    }

    /**
     * Writes the settings into the m11.cfg (kept, with its other entries, when it is there),
     * with the versions of the selected components.
     */
    public void save(String aFileName)
    {
        XmlPermanentStorage store = open(aFileName);
        try
        {
            // ApplicationDirectory is written only when set, so a save without a folder leaves any
            // existing entry alone.
            if (theDirectory != null)
                store.writeData(kHost, "ApplicationDirectory", theDirectory);
            write(store, kInstaller, "UpsType", theUpsType);
            write(store, kInstaller, "UpsSerialNo", theUpsSerialNo);
            write(store, kInstaller, "UpsPort", theUpsPort);
            write(store, kInstaller, "WebPort", theWebPort);
            write(store, kInstaller, "UserName", theUserName);
            write(store, kUps, "ContactPerson", theContactPerson);
            write(store, kUps, "ContactLocation", theContactLocation);
            Enumeration e = PicardInstaller.componentManager.enumerateSelectedComponents();
            while (e.hasMoreElements())
            {
                PicardInstallableComponent c = (PicardInstallableComponent) e.nextElement();
                // The version goes in as decimal text, such as "63", which getVersion parses back.
                store.writeData(kInstaller, c.getName() + "Version", String.valueOf(c.getVersion()));
            }
            // The store is handed to SecurityProvider.init before the sealed password is written
            // into it.
            SecurityProvider.init(store);
            // Only the hash of the password is stored, sealed under SecurityPasswords with the
            // user name as its key, so load cannot recover the password.
            SecurityProvider.setSealedString(store, "SecurityPasswords", theUserName, SecurityProvider.getHashString(theUserPassword));
        }
        catch (Exception e)
        {
            // A failure is only logged; save does not throw, so the caller cannot tell that it
            // failed.
            PicardInstallLogger.debug("Unable to save " + aFileName + ": " + e);
        }
    }

    /** The version of the named component the earlier install recorded, 0 if none. */
    public int getVersion(String aComponentName)
    {
        String version = (String) theVersions.get(aComponentName);
        // A recorded value that is not a whole number throws NumberFormatException.
        return (version == null) ? 0 : Integer.parseInt(version);
    }

    private static XmlPermanentStorage open(String aFileName)
    {
        // The absolute path gives a parent even for a bare file name. For example, "m11.cfg" run
        // in /opt/pcns gives /opt/pcns/m11.bak.
        File parent = new File(aFileName).getAbsoluteFile().getParentFile();
        return new XmlPermanentStorage(aFileName, new File(parent, "m11.bak").getPath());
    }

    private static String read(XmlPermanentStorage aStore, ComponentID anId, String aName, String aDefault)
    {
        try
        {
            // A missing entry, whether null or a StorageEntryException, gives the default. Other
            // values are turned to text with toString.
            Object value = aStore.readData(anId, aName);
            return (value == null) ? aDefault : value.toString();
        }
        catch (StorageEntryException e)
        {
            return aDefault;
        }
    }

    private static void write(XmlPermanentStorage aStore, ComponentID anId, String aName, String aValue)
        throws StorageEntryException
    {
        // Null values are skipped, so an unset field never replaces an existing entry.
        if (aValue != null)
            aStore.writeData(anId, aName, aValue);
    }

    private static String orEmpty(String aValue)
    {
        return (aValue == null) ? "" : aValue;
    }

    public String getDirectory() { return theDirectory; }
    public void setDirectory(String aValue) { theDirectory = aValue; }
    public String getUpsType() { return theUpsType; }
    public void setUpsType(String aValue) { theUpsType = aValue; }
    public String getUpsSerialNo() { return theUpsSerialNo; }
    public void setUpsSerialNo(String aValue) { theUpsSerialNo = aValue; }
    public String getUpsPort() { return theUpsPort; }
    public void setUpsPort(String aValue) { theUpsPort = aValue; }
    public String getWebPort() { return theWebPort; }
    public void setWebPort(String aValue) { theWebPort = aValue; }
    public String getUserName() { return theUserName; }
    public void setUserName(String aValue) { theUserName = aValue; }
    public String getUserPassword() { return theUserPassword; }
    public void setUserPassword(String aValue) { theUserPassword = aValue; }
    public String getContactPerson() { return theContactPerson; }
    public void setContactPerson(String aValue) { theContactPerson = aValue; }
    public String getContactLocation() { return theContactLocation; }
    public void setContactLocation(String aValue) { theContactLocation = aValue; }
}
