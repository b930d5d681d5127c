import com.valbeza.util.PropertyList;

import java.io.FileInputStream;
import java.util.Properties;

/**
 * The answers of a silent install: the file the installer was given with -s (its
 * silentConfigFilename), key=value lines such as applicationDirectory, UpsType, UpsSerialNo,
 * UpsPort, UserName, UserPassword, ContactPerson, ContactLocation, WebPort, AutoDetect and one
 * per component name (true or false). Each getter hands back the panel's own value when the file
 * has no answer for it.
 */
class PicardSilent
{
    /**
     * Set only by load and never cleared, so a failed load still leaves the install silent.
     */
    private boolean theSilentFlag = false;
    private Properties theAnswers = new Properties();

    public boolean isSilentInstall()
    {
        return theSilentFlag;
    }

    public String getFileName(PropertyList aPropertyList)
    {
        return aPropertyList.getProperty("silentConfigFilename", "");
    }

    /**
     * Makes the install silent and reads its answers; without a readable file the panels' own
     * values stand.
     */
    public void load(String aFileName)
    {
        theSilentFlag = true;
        // A second load starts from an empty set of answers, so nothing from an earlier file is
        // kept.
        theAnswers = new Properties();
        try
        {
            FileInputStream in = new FileInputStream(aFileName);
            theAnswers.load(in);
            in.close();
        }
        catch (Exception e)
        {
            // On failure the answers stay empty and every getter returns the default it is given.
            PicardInstallLogger.debug(PicardResources.SilentInstallFileError + " " + aFileName);
        }
    }

    private String get(String aKey, String aDefault)
    {
        String value = theAnswers.getProperty(aKey);
        // A key that is present but blank gives "" rather than the default.
        return (value == null) ? aDefault : value.trim();
    }

    public String getDirectory(String aDefault) { return get("applicationDirectory", aDefault); }
    public String getUpsType(String aDefault) { return get("UpsType", aDefault); }
    public String getUpsSerialNo(String aDefault) { return get("UpsSerialNo", aDefault); }
    public String getUpsPort(String aDefault) { return get("UpsPort", aDefault); }
    public String getUserName(String aDefault) { return get("UserName", aDefault); }
    public String getUserPassword(String aDefault) { return get("UserPassword", aDefault); }
    public String getContactPerson(String aDefault) { return get("ContactPerson", aDefault); }
    public String getContactLocation(String aDefault) { return get("ContactLocation", aDefault); }
    public String getWebPort(String aDefault) { return get("WebPort", aDefault); }

    public boolean getAutoDetect()
    {
        // Absent means true; any value but "true" (in any case) is false, so "yes" or "1" turns
        // detection off.
        return Boolean.valueOf(get("AutoDetect", "true")).booleanValue();
    }

    public boolean installComponent(String aComponentName, boolean aDefault)
    {
        // The component's name is the key as it stands, so it must match the file's spelling and
        // case.
        return Boolean.valueOf(get(aComponentName, String.valueOf(aDefault))).booleanValue();
    }
}
