package com.meldevo.datamodel;

import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.arch.storage.StorageEntryException;
import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;

import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import org.snmp4j.smi.OctetString;

/**
 * The interface that has the PCBE system configuration
 *
 */
public interface IPCBESettings {

    /**
     * Each constant carries the text form used for storage; INVALID is returned by getByName when
     * no name matches.
     */
    public enum PowerFailureCondition {
        IMMEDIATELY ("immediately"), 
        TIMED ("timed"),
        RUNTIMELIMIT ("run_limit"),
        /**
         * INVALID is a lookup result for unmatched names, not one of the four power-failure
         * responses.
         */
        NEVER ("never"), INVALID("invalid");

        /**
         * Holds the text form of the constant; it is set only in the constructor.
         */
        private String theName = "";

        PowerFailureCondition(String aName) {
            theName = aName;
        }

        /**
         * Returns the text form of the constant rather than the constant name, so TIMED gives
         * "timed" and RUNTIMELIMIT gives "run_limit".
         */
        @Override
        public String toString() {
            return theName;
        }

        /**
         * Parses a stored text form back into a constant by matching toString, for example
         * "run_limit" gives RUNTIMELIMIT.
         */
        public static PowerFailureCondition getByName(String aName) {
            PowerFailureCondition theRetVal = PowerFailureCondition.INVALID;

            // A null name returns INVALID instead of throwing, so a missing value still gives a
            // usable result.
            if (aName == null) {
                return theRetVal;
            }

            // Matching is exact and case-sensitive against the text form, so "Timed" or
            // "RUNTIMELIMIT" gives INVALID.
            for (PowerFailureCondition pfc : PowerFailureCondition.values()) {
                if (aName.equals(pfc.toString())) {
                    theRetVal = pfc;
                    // Stops at the first match; the text forms are all distinct.
                    break;
                }
            }
            // Never returns null: an unmatched name gives INVALID.
            return theRetVal;
        }
    }

    /**
     * The name used to identify this component in the data model.
     */
    public static final String PCBE_SETTINGS_KEY = "pcbeSettings";
    /**
     * The SimpleDateFormat pattern used for scheduled shutdown dates; any code that parses these
     * dates must use the same pattern.
     */
    public static final String SCHEDULED_SHUTDOWN_DATE_FORMAT = "EEE MMM dd HH:mm:ss z yyyy";
    /**
     * Lower bound, in seconds, for getWriteTimeout.
     */
    public static final int MIN_WRITE_TIMEOUT = 2;
    /**
     * Upper bound, in seconds, for getWriteTimeout.
     */
    public static final int MAX_WRITE_TIMEOUT = 30;
    /**
     * The default write timeout in seconds when the device is not an OEM device; it equals
     * MIN_WRITE_TIMEOUT.
     */
    public static final int NON_OEM_DEFAULT_WRITE_TIMEOUT = 2;
    /**
     * The default write timeout in seconds when isOEM is true; it lies within the 2 to 30 range.
     */
    public static final int OEM_DEFAULT_WRITE_TIMEOUT = 10;
    
      /**
     * A list of all the languages supported by PowerChute application
     */
    public static final Locale[] supportedLanguages = new Locale[] {
        Locale.ENGLISH,
        Locale.CHINA,
        Locale.JAPANESE,
        Locale.FRENCH,
        Locale.GERMAN,
        Locale.ITALIAN,
        new Locale("es"), // Spanish
        new Locale("pt", "BR")  // Brazilian Portuguese
    };

    /**
     * PowerChute Business Edition's response to a power failure condition is defined in one of 4 well defined conditions. They are:<br><br>
     *
     * Immediate: PCBE's immediate response.<br><br>
     *
     * Timed: PCBE delays the start of its response to a power failure by a specified amount of time.<br><br>
     *
     * Run Limit: PCBE delays the start of its response to a power failure until the runtime of the UPS reaches a specified level.<br><br>
     *
     * Never: PCBE does not initiate a response to power failure.<br><br>
     *
     * @param aPowerFailureCondition set the given condition.
     * @return true once the given condition has been updated successfully in the IPermanentStorage system
     */
    public boolean setPowerFailureCondition(PowerFailureCondition aPowerFailureCondition);


    /**
     * PowerChute Business Edition's response to a power failure condition is defined in one of 4 well defined conditions. They are:<br><br>
     *
     * Immediate: PCBE's immediate response.<br><br>
     *
     * Timed: PCBE delays the start of its response to a power failure by a specified amount of time.<br><br>
     *
     * Run Limit: PCBE delays the start of its response to a power failure until the runtime of the UPS reaches a specified level.<br><br>
     *
     * Never: PCBE does not initiate a response to power failure.<br><br>
     *
     * @return the {@link PowerFailureCondition} which indicates what PCBE's intended response to a power failure condition.
     */
    public PowerFailureCondition getPowerFailureCondition();


    /**
     * Method returns the string representing the PowerFailure state returned by 
     * {@link #getPowerFailureCondition()}.
    */
    public String getPowerFailureConditionString();

    /**
     * Retrieves the host name of the computer running PCBE
     *
     * @return the host name of the computer running PCBE
     */
    public String getServerName();

    /**
     * Retrieves the OS information of the computer running PCBE
     *
     * @return OS information of the computer running PCBE
     */
    public String getOSInfo();

    /**
     * Retrieves the version of PowerChute Business Edition (XX. YY) at the current time
     *
     * @return The product version of PowerChute Business Edition (XX. YY)
     */
    public String getProductVersion();

    /**
     * Returns the directory in which PowerChute Business Edition is installed on this computer.
     *
     * @return the directory in which PowerChute Business Edition is installed on this computer
     */
    public String getApplicationDirectory();


    /**
     * Binds the data source used by these settings.
     */
    public void setDataSource(IDataSource aDataSource);


    /**
     * @return the communication port of the UPS
     */
    public String getUPSCommunicationPort();

    /**
     * Returns whether the shutdown wizard should be shown on startup
     * @return true if the dialog should be shown and false if not
     */
    public boolean isShowShutdownWizard();

    /**
     * Sets the Show Shutdown Wizard on startup property
     */
    public void setShowShutdownWizard();

    /**
     * 
     * @return the communication type of the ups
     */
    public int getCommunicationType();

    /**
     * Is signalling smart?
     *
     * @return True if smart false if simple
     */
    public boolean isSmartSignaling();

    /**
     * 
     * @return is shareUPS present ?
     */
    public boolean isShareUPSPresent();

    /**
     * @return the contact name
     */
    public String getContactName();

    /**
     * 
     * @return the string value of the location
     */
    public String getSystemLocation();

    /**
     * Gets the URL to the Product Center
     * @return String: A URL
     */
    public String getProductCenterUrl();
    /**
     * Gets the Protocol Id for the UPS
     */
    public Integer getProtocolId();

    /**
     * Takes a primitive int, while getProtocolId returns a boxed Integer that may be null.
     */
    public void setProtocolId(int aProtocolId);

    /**
     * Sets the scheduled shutdown info
     * @param aScheduleShutdown
     */
    public boolean setScheduleShutdown(ScheduleShutdown aScheduleShutdown);

    /**
     * Gets the scheduled shutdown info
     * @throws StorageEntryException
     */
    public ScheduleShutdown getScheduleShutdown() throws StorageEntryException;

    /**
     * @return the available JRE updates
     */
    public Vector<String> getAvailableJREUpdates();

    /**
     * Applies the JRE update of the given version
     */
    public void applyJREUpdates(String aVersion);

    /**
     * Checks if the given locale is supported by PowerChute
     * @param aLocale the locale to check
     * @return true if supported, false otherwise
     */

    public default boolean isLocaleSupported(Locale aLocale) {
    	// Uses Locale.equals, so the match is exact: Locale.CHINA matches only zh_CN, and a locale
    	// such as en_US does not match Locale.ENGLISH.
    	return Arrays.asList(supportedLanguages).contains(aLocale);
    }
    /**
     * Returns the locale that PowerChute sets for itself on startup
     * @return PowerChute's locale on startup
     */
    public Locale getLocale();
    
    /**
     * Set the locale for PowerChute
     * 
     * @param aLocale the locale set by PowerChute
     */
    void setLocale(Locale aLocale);
    /**
     * @return true when the device is an OEM device
     */
    public boolean isOEM() throws DataModelException;

    /**
     * Checks the Oids for the Type of Club APC
     *
     * @return true when contains
     *         false when not contains
     */
    public boolean isClubAPC() throws DataModelException;

    /**
     * Checks the Oids for the Japan Specific BackUPS.
     *
     * @return true when it's a JP BackUPS
     *         false when the UPS is not
     */
    public boolean isJPBackUPS() throws DataModelException;

    /**
     * Checks the country of install for the UPS
     * 
     * @return true if UPS installed at WW country
     */
    public boolean isWW() throws DataModelException;


    /**
     * Performs upgrade to the ScheduleShutdown props.
     */
     public void upgradeScheduleShutdown()
         throws StorageEntryException;

    /**
     * Read a string attribute value for the given parameter in the given Registry (sub) section.
     * @return the string attribute value found in Registry for the given parameter in the given Registry (sub) section,
     *         null when no attribute values in the (sub) section can be found for the given parameter.
     */
    public String readWindowsRegistry(String PathInReg, String Param);
    
    /**
     * Returns the timeout value in seconds for writing the configuration file
     * @return write timeout value
     * @throws StorageEntryException if there is an issue reading the configuration file
     */
    public int getWriteTimeout() throws StorageEntryException;
    /**
     * 
     * @return the credential from the secure storage
     */
    public String getKSCredentialFromSecureStorage();
    
    /**
     * 
     * @return the credential from the INI file
     */
    public String getKSCredentialFromINI();

    /**
     * Sets the credential to the secure storage
     * @param newCreds
     * 
     */
    public boolean setKSCredentialToSecureStorage(String newCreds);
    
    
    /**
     * Deletes the credential from the INI file
     */
    public void deleteKSCredentialFromINI();
    /**
     * @return The Engine ID of the PowerChute service in an <code>OctetString</code>. Returns <code>null</code> if unable to retrieve the Engine ID
     */
    
    public OctetString getSNMPEngineId();

    /**
     * @return permanent storage instance
     */
    public IPermanentStorage getPermanentStorage();
    
    /**
     * Test whether the key exists in the data model and the corresponding config file
     * return true when key exists, else return false
     */
    public boolean containsKey( ComponentID aComponentID, String aSectionName, String aKeyName );
    
    /**
     * Removes the given property from the data model
     * @param componentIdContainingSection
     * @param sectionName
     * @param propertyName
     */
    public void clearProperty(ComponentID componentIdContainingSection, String sectionName, String propertyName);

    /**
     * Returns the server identifier as a String; it is distinct from the host name given by
     * getServerName.
     */
    public String getServerID();

    /**
     * 
     * @return true if CEIP page should be shown
     */
    boolean isShowCEIPPage();

    /**
     * 
     * @return true if customer experience improvement program is enabled
     */
    boolean isCEIPEnabled();

    /**
     * Sets whether the customer experience improvement program is enabled
     * @param Enabled
     */
    void setCEIPEnabled(boolean Enabled);

    /**
     * @return true if auto update is configured
     */
    boolean isAutoUpdateConfigured();

    /**
     * @return true if auto update is enabled
     */
    boolean isAutoUpdateEnabled();

    /**
     * Sets whether auto update is enabled
     */
    void setAutoUpdateEnabled(boolean Enabled);

    /**
     * 
     * @return true if auto updates are supported
     */
    boolean isAutoUpdateSupported();
    
    /**
     * Checks the build is for Japan production
     * 
     * @return true if the build is for Japan production
     * @throws DataModelException
     */
    public boolean isJapaneseBuild() throws DataModelException;
}
