package com.meldevo.pcns.configservice.configurationmanagers;

import com.meldevo.pcns.configservice.ConfigurationListener;
import com.meldevo.pcns.configservice.InvalidIniEntryException;
import com.meldevo.pcns.configservice.validation.ConfigurationEntryValidator;
import com.meldevo.pcns.errorservice.ApplicationErrorHandler;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.NonNull;

import org.apache.commons.configuration.AbstractConfiguration;
import org.apache.commons.configuration2.event.ConfigurationEvent;
import org.apache.commons.configuration2.event.Event;
import org.apache.commons.configuration2.event.EventListener;
import org.apache.commons.configuration2.event.EventType;
import org.apache.commons.configuration2.ex.ConversionException;

/**
 * Interface defining the methods required for different types of configuration managers.  Defines a common
 * way of dealing with different locations for configuration, such as reading properties directly from a registry file,
 * or using data in a .ini file.  The methods in this file enable easy retrieval of string, integer and boolean values
 * from configuration, as well as several other methods for configuration maintenance operations.
 */
public interface ConfigurationManager
{
	/**
	 * Constants shared by every implementation; file names are relative and resolved by each
	 * manager.
	 */
	public static final String INI_KEY = "iniFile";
	public static final String DEFAULT_INI_FILE = "pcnsconfig.ini";
	/**
	 * The default file for BackupConfigurationManager's no-argument constructor.
	 */
	public static final String BACKUP_INI_FILE = "pcnsconfig_backup.ini";
	public static final String DEFAULT_M11_FILE = "m11.cfg";
	public static final String BACKUP_M11_FILE = "m11.bak";
    public static final String JAVA_VERSION_FILE = "javaVersionFile.log";
    
    /**
     * Passed as the reloading trigger's data argument, so listeners can tell timer reloads from
     * access reloads.
     */
    public static final String PERIODIC_RELOAD_CHECK = "PeriodicReloadCheck";
    public static final String ACCESS_RELOAD_CHECK = "AccessReloadCheck";
	
    /**
     * Get all the properties known to this manager
     *
     * @return a map of the properties known to this manager
     */
    public Map<String, Object> getProperties();

    /**
     * Add a number of properties to this manager.
     * @param map a map containing the properties as map entries
     */
    public void addProperties(Map<String, Object> map);

    /**
     * Sets the manager implicitly backing this manager.  If this manager contains some feature that no other manager has,
     * this can be used to delegate that feature to another manager - for example if this manager were to store config in
     * the Reg store as well as masquerading as a file store, the delegate manager would be the File Manager so files are
     * stored as normal.
     * <p>
     * This is most important when a property would be expected across multiple managers - an example would be if a
     * property is considered set if it is in either file or registry, and the registry storage manager is being used en
     * masse.  In this case the {@code containsKey} method of the file manager would be used via the delegate.
     * @param implicitTarget the manager to delegate features of this manager to
     */
    public void setDelegate(ConfigurationManager implicitTarget);

    /**
     * Set whether the configuration sources should be auto-saved
     * @param val {@code true} for auto save, {@code false} otherwise
     */
    public void setAutoSave(boolean val);

    /** Get Current autoSave setting
     * @return {@code true} for auto save, {@code false} otherwise
     */
    public boolean isAutoSave();

    /** Saves the configuration to file. */
    public void save();

    /**
     * Get a string value from the configuration file, returning null if no such key/value pair exist within the section.
     * Lookups to this manager use the first section that matches the given section name, and the first key-value pair
     * in that section that matches the given key name.
     *
     * @param section The section of the configuration file.
     * @param key The key within the section.
     * @return the value retrieved, or null if the value was not found
     * @throws ConversionException if the value found cannot be converted to a String
     */
    public String getString(String section, String key) throws ConversionException;

    public String getString(String section, String key, String defaultValue);

    /**
     * Get a string value with a validation string from the configuration file, returning null if no such
     * key/value pair exist within the section. Lookups to this manager use the first section that matches the given
     * section name, and the first key-value pair in that section that matches the given key name.
     *
     * @param section The section of the configuration file.
     * @param key The key within the section.
     * @param validationString The regular expression that the string must match in order for it to be valid.  If this
     * language string is null then no check is performed.
     * @throws ConversionException if the value found cannot be converted to a String
     * @return The string found in the specified section, or 'null' if no such key-value pair exists.
     * @throws InvalidIniEntryException if {@code validationString} is provided, and the value found does not match the
     * regex in {@code validationString}.
     */
    public String getString(String section, String key, Pattern validationString) throws InvalidIniEntryException, ConversionException;

    /**
     * Get a string value from the ini/properties file with a validator.
     * If no value is present, then it will return null.
     *
     * @param section - section to look for the key in.
     * @param key     - key name to look for.
     * @param validator - validator to ensure only valid values are returned
     * @return The string value for the specified key, or 'null' if no such key is found.
     * @throws IllegalArgumentException if the value found does not pass validation
     * @throws ConversionException if the value found cannot be converted to a String
     */
    public String getString(String section, String key, ConfigurationEntryValidator<String> validator) throws IllegalArgumentException, ConversionException;

    /**
     * Get an Integer value from the ini/properties file with a validator.
     * Lookups to this manager use the first section that matches the given section name, and the first key-value pair
     * in that section that matches the given key name.
     *
     * @param section - section to look for the key in.
     * @param key     - key name to look for.
     * @param validator - validator to ensure only valid values are returned
     * @return The integer value for the specified key, or 'null' if no such key is found.
     * @throws IllegalArgumentException if the value found does not pass validation
     * @throws ConversionException if the value found cannot be converted to an Integer
     */
    public Integer getInt(String section, String key, ConfigurationEntryValidator<Integer> validator) throws IllegalArgumentException, ConversionException;

    /**
     * Store a value in the configuration file.
     *
     * @param section the section in which the value will be stored - section names are case-sensitive
     * @param key key name to set into the configuration - key names are case-sensitive
     * @param value what should be stored corresponding to the <code>key</code>.
     *                 This may be serialized and de-serialized at some point, so use something sane.
     */
    public void setProperty(String section, String key, Object value);

    /**
     * Store a series of keys within configuration.
     * <P>
     * The key value must be fully qualified, so '.' delineating section headers.
     *
     * @param values The list of key values to add.
     */
    public void setProperties(@NonNull Map<String, Object> values);

    /**
     * Get an Integer value from the ini/properties file.
     * Lookups to this manager use the first section that matches the given section name, and the first key-value pair
     * in that section that matches the given key name.
     *
     * @param section - section to look for the key in.
     * @param key     - key name to look for.
     * @return the integer found in the specified section. The method throws an exception if no Integer is found.
     * @throws ConversionException if the value found cannot be converted to an integer
     */
    public Integer getInt(String section, String key) throws ConversionException, NoSuchElementException;

    /**
     * Get an Integer value from the ini/properties file.
     * If no value is present, then it will return the Integer passed in
     * Lookups to this manager use the first section that matches the given section name, and the first key-value pair
     * in that section that matches the given key name.
     *
     * @param section - section to look for the key in.
     * @param key     - key name to look for.
     * @param defaultValue The default value to return if no value is found.
     * @return the integer found in the specified section or the default value if no value was found.
     */
    public Integer getInt(String section, String key, Integer defaultValue);

    /**
     * Get a boolean value from the ini/properties file.
     * Lookups to this manager use the first section that matches the given section name, and the first key-value pair
     * in that section that matches the given key name.
     *
     * @param section - section to look for the key in.
     * @param key     - key name to look for.
     * @return the Boolean found in the specified section. The method throws an exception if no Boolean is found.
     * @throws ConversionException if the value found cannot be converted to a Boolean
     */
    public Boolean getBoolean(String section, String key) throws ConversionException, NoSuchElementException;

    /**
     * Get a boolean value from the ini/properties file.
     * If no value is present, then it will return the boolean passed in
     * Lookups to this manager use the first section that matches the given section name, and the first key-value pair
     * in that section that matches the given key name.
     *
     * @param section - section to look for the key in.
     * @param key     - key name to look for.
     * @param defaultValue The default value to return if no value is found.
     * @return the boolean found in the specified section, or the default value if the key was not found.
     */
    public Boolean getBoolean(String section, String key, Boolean defaultValue);

    /**
     * Determine if the given key is enabled.
     * @param section - section to look for the key in.
     * @param key     - key name to look for.
     * @return {@code true} if enabled, otherwise {@code false} (disabled)
     */
    public Boolean isEnabled(String section, String key);

    /**
     * Check if key-value pairs exist under the requested section.
     *
     * @param section The section to look under.
     * @param key The key to look for within that section.
     * @return {@code true} if the element(s) is found, {@code false} otherwise.
     */
    public boolean containsKey(String section, String key);

    /**
     * Check if there is a saved section matching the requested name.
     *
     * @param section The section to search for.
     * @return {@code true} if the section is found, {@code false} otherwise.
     */
    public boolean containsSection(String section);

    /**
     * Add a listener for events generated by this configuration.
     * @param eventType The type of the listener to add
     * @param listener The listener to add for that type
     * @param <T> The type of event
     */
    public <T extends Event> void addEventListener(EventType<T> eventType, EventListener<? super T> listener);

    /**
     * Tells the listener of each property change made, in the event form of its callers
     * (commons-configuration 1).
     */
    public default void addConfigurationListener(ConfigurationListener listener)
    {
        addEventListener(ConfigurationEvent.ANY, event -> {
            EventType<? extends Event> type = event.getEventType();
            int kind = type == ConfigurationEvent.ADD_PROPERTY ? AbstractConfiguration.EVENT_ADD_PROPERTY
                     : type == ConfigurationEvent.SET_PROPERTY ? AbstractConfiguration.EVENT_SET_PROPERTY
                     : type == ConfigurationEvent.CLEAR_PROPERTY ? AbstractConfiguration.EVENT_CLEAR_PROPERTY
                     : type == ConfigurationEvent.CLEAR ? AbstractConfiguration.EVENT_CLEAR
                     : -1;
            // Changes of the node tree, such as a reload, are no property change.
            if (kind >= 0 && !event.isBeforeUpdate())
            {
                listener.update(new org.apache.commons.configuration.event.ConfigurationEvent(
                        this, kind, event.getPropertyName(), event.getPropertyValue(), false));
            }
        });
    }

    /**
     * Remove a listener from this configuration
     * @param eventType The type of event to remove the listener from
     * @param listener The listener to remove
     * @param <T> The type of event
     * @return true if the listener was successfully removed
     */
    public <T extends Event> boolean removeEventListener(EventType<T> eventType, EventListener<? super T> listener);

    /**
     * Add a listener for reloading events generated by this configuration
     * @param eventType The type of the listener to add
     * @param listener The listener to add for that type
     * @param <T> The type of event
     */
    public <T extends Event> void addReloadingEventListener(EventType<T> eventType, EventListener<? super T> listener);

    /**
     * Remove a listener for reloading events from this configuration
     * @param eventType The type of event to remove the listener from
     * @param listener The listener to remove
     * @param <T> The type of event
     * @return true if the listener was successfully removed
     */
    public <T extends Event> boolean removeReloadingEventListener(EventType<T> eventType, EventListener<? super T> listener);

    /**
     * Removes the property specified, along with its value, if any. Does nothing
     * if that property does not exist.
     * @param section the section to clear the property from - section names are case-sensitive
     * @param key the key of the property to clear - key names are case-sensitive
     */
    public void clearProperty(String section, String key);

    /**
     * Removes all properties in the section specified. Same action as clearProperty on each individual section key
     * @param section the section to clear the properties from
     */
    public void clearSection(String section);

    /**
     * Get the {@link ApplicationErrorHandler} associated with this manager
     * @return the error handler for this manager
     */
    public ApplicationErrorHandler getApplicationErrorHandler();

    /**
     * Set the error handler to associate with this configuration manager
     * @param errorHandler the error handler to set
     */
    public void setApplicationErrorHandler(ApplicationErrorHandler errorHandler);

    /**
     * Enable or disable error logging
     * @param autoLog whether or not to enable error logging
     */
    public void setAutoLog(boolean autoLog);

    /**
     * Query whether error logging is enabled
     * @return true if error logging is enabled, false if it is not
     */
    public boolean isAutoLog();

    /**
     * Forces the reload of configuration sources
     */
    public void reload();

    /**
     * Get a collection of the names of all sections in the underlying file.
     * @return Set of section names.
     */
    public Set<String> getSections();

    /**
     * Return a count of the number of times this section+key appears within the underlying config.
     * @param section the configuration section to look for
     * @param key the key to look for within the section
     * @return the number of times a specific section+key is found within the config
     */
    public int keyCount(String section, String key);
    
    /**
     * Returns all of the keys for the section specified.
     *
     * @param sectionName The ini file section to find key(s) under.
     * @return A set of keys of the ini file section. Will be empty if no keys are present.
     */
    public Set<String> getSectionKeys(String sectionName);
}
