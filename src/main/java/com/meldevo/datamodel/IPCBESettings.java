package com.meldevo.datamodel;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.snmp4j.smi.OctetString;

/**
 * Settings of the host computer and of this application as held in the data model, read under
 * PCBE_SETTINGS_KEY. Write timeouts must stay within MIN_WRITE_TIMEOUT..MAX_WRITE_TIMEOUT, from 2
 * to 30. OEM setups default to 10 and others to 2. Test-result constants are the short codes
 * compared against reported results, so their text must not change.
 */
public interface IPCBESettings
{
    /**
     * Key to be used to read pcbeSettings from dataModel
     */
    public static final String PCBE_SETTINGS_KEY = "pcbeSettings";

    /**
     * Format of calendar for scheduled shutdown 
     */
    public static final String SCHEDULED_SHUTDOWN_DATE_FORMAT = "EEE MMM dd HH:mm:ss z yyyy";
    
    /**
     * Minimum value accepted by Server and UPS
     */
    public static final int MIN_WRITE_TIMEOUT = 2;
    
    /**
     * Maximum value accepted by Server and UPS
     */
    public static final int MAX_WRITE_TIMEOUT = 30;
    
    /**
     * Default value of non OEM setups 
     */
    public static final int NON_OEM_DEFAULT_WRITE_TIMEOUT = 2;
    
    /**
     * Default value of OEM setups
     */
    public static final int OEM_DEFAULT_WRITE_TIMEOUT = 10;

    /**
     * Default value of OEM setups communication timeout
     */
    public static final int OEM_DEFAULT_COMMS_TIMEOUT = 30;

    /**
     * Last UPS Calibration Result: The Last Calibration results are not 
     * known/available.  This is the results for older UPSes that do not
     * report this information.
     */
    public static final int LAST_CALIBRATION_RESULT_UNKNOWN = 1;
    
    /**
     * Last UPS Calibration Result: The last calibration was the result of a
     * normal successful calibration.
     */
    public static final int LAST_CALIBRATION_RESULT_COMPLETED = 2;
    
    /**
     * Last UPS Calibration Result: The last calibration was cancelled or
     * aborted.
     */
    public static final int LAST_CALIBRATION_RESULT_CANCELLED = 3;
    
    /**
     * Test-Result Constant:  Battery is fine
     */
    public static final String GOOD_BATTERY = "OK";

    /**
     * Test-Result Constant:  Battery failed test
     */
    public static final String BATTERY_TEST_FAILED = "BT";

    /**
     * Test-Result Constant:  NG
     */
    public static final String INVALID_TEST_DUE_TO_OVERLOAD = "NG";

    /**
     * Test-Result Constant:  NO REPLY
     */
    public static final String NO_TEST_RESULT = "NO";

    /**
     * Test-Result Constant:  REFUSED TO TEST
     */
    public static final String REFUSED_TEST = "NA";

    /**
     * Test Result Constant:  Test is still in progress
     */
    public static final String TEST_IN_PROGRESS = "IN_PROGRESS"; 
    
    /**
     * Test-Result Constant:  ABORTED
     */
    public static final String ABORTED = "ABORTED";

    /**
     * server description max length
     */
    public static final int SERVER_DESC_MAX_LENGTH = 127;

    /**
     * enumeration for power failure condition settings
     */
    public enum PowerFailureCondition
    {
        /**
         * The string passed to each constant is the stored form that getByName matches against.
         * Renaming one breaks reading of values already saved. INVALID is the fallback and is
         * never written as a real choice.
         */
        IMMEDIATELY("immediately"),TIMED("timed"),RUNTIMELIMIT("run_limit"),NEVER("never"),INVALID("invalid");

        /**
         * The field is assigned once in the constructor. The empty default is only seen before
         * that assignment.
         */
        private String theName = "";

        /**
         * Each constant passes its lowercase name here, for example TIMED passes "timed".
         */
        private PowerFailureCondition(String aName)
        {
            theName = aName;
        }

        /**
         * This returns the stored name rather than the constant name, so TIMED prints "timed" and
         * not "TIMED". Code that persists a condition relies on this form.
         */
        public String toString()
        {
            return theName;
        }

        /**
         * This method returns the correct instance 
         * for a given String
         * 
         * @param aName
         * @return one of the enumeration fields
         */
        public static PowerFailureCondition getByName(String aName)
        {
            // The lookup starts at INVALID, so null, an empty string or any unknown name falls
            // through to INVALID and never to null.
            PowerFailureCondition condition = INVALID;

            // A null name returns before the loop, which would otherwise throw on aName.equals.
            if (aName == null)
            {
                return condition;
            }

            PowerFailureCondition pfcValue;
            // The match is exact and case-sensitive against the stored names. "timed" gives TIMED,
            // while "TIMED" gives INVALID. "invalid" also matches INVALID itself.
            for (final PowerFailureCondition pfc : PowerFailureCondition.values())
            {
                pfcValue = pfc;
                if (aName.equals(pfcValue.toString()))
                {
                    condition = pfcValue;
                    // Stored names are unique, so stopping at the first match loses nothing.
                    break;
                }
            }
            return condition;
        }

    }
    /**
     * Supported languages
     */
    public Locale[] supportedLanguages = new Locale[] { Locale.ENGLISH, Locale.CHINA, Locale.JAPANESE,
            Locale.FRENCH, Locale.GERMAN, Locale.ITALIAN, new Locale("es"), new Locale("pt", "BR") };

    /**
     * method to check if supplied locale is supported
     *
     * @param aLocale to check for
     * @return true if supported
     */
    public default boolean isLocaleSupported(Locale aLocale)
    {
        // Locale.equals compares language, country and variant. Locale.FRENCH matches only a bare
        // "fr", so "fr_CA" is not supported, and Locale.CHINA needs country CN. Likewise "pt"
        // without "BR" is rejected.
        return Arrays.asList(supportedLanguages).contains(aLocale);
    }

    /**
     * This method sets the power failure condition value into the datamodel.
     * 
     * @param aValue
     *            PowerFailureCondition instance
     * @return true if succeeded
     */
    public boolean setPowerFailureCondition(
        final PowerFailureCondition aValue);

    /**
     * This method returns the name of power failure condition
     * 
     * @return PowerFailureCondition PowerFailureCondition settings enumerator
     */
    public PowerFailureCondition getPowerFailureCondition();

    /**
     * This method returns the string name of power failure condition
     * 
     * @return String power condition string
     */
    public String getPowerFailureConditionString();

    /**
     * Gets the computers name
     * 
     * @return computer name
     */
    public String getServerName();

    /**
     * Get OS info of computer
     * 
     * @return OS info
     */
    public String getOSInfo();

    /**
     * Gets the public version of the appliaction
     * 
     * @return public version
     */
    public String getProductVersion();

    /**
     * Gets the application build number
     * 
     * @return build number
     */
    public String getBuildNumber();

    /**
     * Get Application dir of pcbe application
     * 
     * @return dir 
     */
    public String getApplicationDirectory();

    /**
     * @param dataSource External source which implements the backend
     */
    public void setDataSource(IDataSource dataSource);

    /**
     * @return UPS port(COM1,...) used for UPS Communications with 
     *         the Server
     */
    public String getUPSCommunicationPort();

    /**
     * @return true if shutdown wizard was run atleast once before
     */
    public boolean isShowShutdownWizard();

    /**
     * marks the showShutdownWizard as true
     */
    public void setShowShutdownWizard();

    /**
     * @return 0 =simplesignaling, 1 = smartsignaling
     */
    public int getCommunicationType();

    /**
     * @return true if the communication type is smart signaling
     */
    public boolean isSmartSignaling();

    /**
     * @return true if shareups is installed on the machine
     */
    public boolean isShareUPSPresent();

    /**
     * @return contact name of administrator of this PC
     */
    public String getContactName();

    /**
     * @return location of this PC
     */
    public String getSystemLocation();

    /**
     * @return the ProtocolID for snmp traps
     */
    public Integer getProtocolId();

    /**
     * @param value sets protocol id
     */
    public void setProtocolId(
        final int value);

    /**
     * @param aScheduleShutdown ScheduleShutdown instance
     * @return true if succeeded
     */
    public boolean setScheduleShutdown(ScheduleShutdown aScheduleShutdown);

    /**
     * get the schedule shutdown from the system
     *
     * @return ScheduleShutdown
     * @throws StorageEntryException
     */
    public ScheduleShutdown getScheduleShutdown() throws StorageEntryException;

    /**
     * @return list of available JRE versions to update
     */
    public List<String> getAvailableJREUpdates();

    /**
     * @param jre string name of the version JRE to update to
     */
    public void applyJREUpdates(String jre);

    /**
     * @return locale
     */
    public Locale getLocale();

    /**
     * @param aLocale
     */
    public void setLocale(Locale aLocale);

    /**
     * @return true if build is OEM
     * @throws DataModelException 
     */
    public boolean isOEM() throws DataModelException;
    
    /**
     * @return true if build is APCClub
     * @throws DataModelException 
     */
    public boolean isClubAPC() throws DataModelException;
    
    /**
     * @return true if build is JPBack-UPS
     * @throws DataModelException 
     */
    public boolean isJPBackUPS() throws DataModelException;

    /**
     * @return true if build is WW
     * @throws DataModelException 
     */
    public boolean isWW() throws DataModelException;

    /**
     * scheduleShutdown upgrade for existing users
     * getting schedule shutdown values from UPS
     * and adding NonMigratedSchedulesToDevice to 
     * secure storage
     * @throws StorageEntryException 
     */
    public void upgradeScheduleShutdown() throws StorageEntryException;

    /**
     * This method returns the value for value name specified from windows registry path
     * 
     * @param asshKey registry key
     * @param valueName value name in registry
     * @return String value
     */
    public String readWindowsRegistry(String asshKey, String valueName);

    /**
     * @return integer value for the write timeout for UPS communications.
     * @throws StorageEntryException 
     */
    public int getWriteTimeout() throws StorageEntryException;
    
    /**
     * @return String returns credential from secure storage
     */
    public String getKSCredentialFromSecureStorage();

    /**
     * @return String returns credential from INI file and removes it from INI after
     * reading
     */
    public String getKSCredentialFromINI();

    /**
     * @param aCredential credential to set in secure storage
     * @return boolean returns true if set to secure storage, false if not
     */
    public boolean setKSCredentialToSecureStorage(String aCredential);

    /** 
     * Deletes KS credentials in the INI file on Windows and no-op on Posix
     */
    public void deleteKSCredentialFromINI();

    /**
     * @return unique snmp engine ID 
     */
    public OctetString getSNMPEngineId();

    /**
     * Sets unique snmp engine ID in applets datamodel
     *
     * @return true if engine id successfully set
     * @param engineId unique snmp engine ID
     */
    public boolean setSNMPEngineId(
        final OctetString engineId);
    /**
     * @return permanent storage instance
     */
    public IPermanentStorage getPermanentStorage();

    /**
     * Determines if the key exists in the permanentStorage
     * @param componentID component object id in permanent storage
     * @param section of properties for which key is being searched 
     * @param key to be searched
     * @return true if key exists storage 
     */
    public boolean containsKey(ComponentID componentID, String section, String key);
    
    /**
     * Overloaded method to check in permanent store if value exist
     * @param componentName Component name
     * @param section section name
     * @param key key for which value has to be checked
     * @return true if value exists
     */
    public boolean containsKeyUsingString(String componentName, String section, String key);

    /**
     * Removes property from permanent storage
     * @param componentName updated to remove
     * @param section data belongs to in storage
     * @param key data has to be removed from property
     */
    public void clearProperty(ComponentID componentName, String section, String key);
    
    /**
     * Overloaded method to remove value from permanent store
     * @param componentName updated to remove
     * @param section data belongs to in storage
     * @param key data has to be removed from property
     */
    public void clearPropertyUsingString(String componentName, String section, String key);

    /**
     * @return String serverID of server component
     */

    public String getServerID();

    /** Gets the flag indicating if the Customer Experience Improvement product survey dialog should
     * be shown.
     * @return Boolean flag indicating if the CEIP dialog should be shown.
     */
    public boolean isShowCEIPPage();
    
    
    /** Gets the flag indicating if the Customer Experience Improvement Program is enabled.
     * @return  Boolean flag indicating if the CEIP is enabled.
     */
    public boolean isCEIPEnabled();

    /** Sets the flag indicating if the Customer Experience Improvement Program is enabled.
     * @param enabled is the flag indicating the CEIP is enabled. 
     */
    public void setCEIPEnabled(boolean enabled);

    /** Gets a flag indicating if the applet has been configured for auto-update from any URI.
     * This would be true if either the ssh installer is used or if the prop.ini file contains a values.
     */
    public boolean isAutoUpdateConfigured();
    
    /** Gets a flag indicating if the auto-update works with the configuration.
     * This would be true if the user has configured Log-In credentials for the auto-update site.
     */
    public boolean isAutoUpdateEnabled();
    
    /** Sets the flag indicating if the auto-update works with the configuration.
     * This would be true if the user has configured Log-In credentials for the auto-update site.
     * @param enabled is the flag indicating the auto-update is enabled. 
     */
    public void setAutoUpdateEnabled(boolean enabled);

    /* Returns whether the auto-update is supported, ie agent is an auto-update server.
     */
    public boolean isAutoUpdateSupported();

    /**
     * @return true if machine language is japanese
     * @throws DataModelException 
     */
    public boolean isJapaneseBuild() throws DataModelException;

    /**
     * @return true if user is anonymous
     */
    public boolean isAnonymousUser();

    /** 
     * Returns the description of the server
     * @return description of the server
     */
    public String getServerDescription();

    /** 
     * Sets description of the server
     * @param description of the server
     */
    public void setServerDescription(String description);

    /**
     * Gets the SNMP Passphrase for a username, then removes it from the INI
     * @param userName User to get the passphrase for.
     * @return The passphrase for that user, empty string if none.
     */
    public String getSNMPPassphraseAndMoveFromINI(String userName);
    
    /**
     * Sets the SNMP Passphrase for a user in Secure Store.  
     * @param userName username to associate this phrase with
     * @param passphrase passphrase to use for SNMP encryption 
     */
    public void setSNMPPassphrase(String userName, String passphrase);

    /**
     * Gets the URL to the Product Center (the web UI's menu links to it; 013's copy holds it too)
     * @return String: A URL
     */
    public String getProductCenterUrl();
}
