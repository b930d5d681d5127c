package com.meldevo.pcns.configservice.configurationmanagers;

import com.meldevo.pcns.errorservice.ApplicationErrorHandler;
import com.meldevo.pcns.oslogger.OperatingSystemEventLogger;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.Setter;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract base class for configuration managers.  This class provides logging and error handling services, plus
 * standard implementations for the methods required by {@link com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager}.
 *
 */
public abstract class AbstractConfigurationManager implements ConfigurationManager
{

    /**
     * Shared by every subclass; subclasses that declare their own logger write there instead.
     */
    private static final Logger logger = LogManager.getLogger(AbstractConfigurationManager.class);
    
    /**
     * Used together with RELOAD_REFRESH_UNIT as the period of a PeriodicReloadingTrigger, so a
     * file is polled for changes once per minute.
     */
    public static final Integer RELOAD_REFRESH_DELAY   = 1;
    public static final TimeUnit RELOAD_REFRESH_UNIT    = TimeUnit.MINUTES;

    /** Reference to a different configuration manager that calls are passed on to */
    protected ConfigurationManager delegate = null;

    /**
     * Off by default, so conversion failures are not reported to the error handler until
     * setAutoLog(true) is called.
     */
    protected boolean autoLog = false;
    /**
     * Not read by the default isAutoSave, which always returns false; only subclasses that
     * override isAutoSave use this field.
     */
    protected boolean autoSave;
    
    /**
     * Keys whose values are kept out of debug logging; filled once in the constructor and never
     * changed afterwards.
     */
    private Set<String> restrictedKeys;

    protected ApplicationErrorHandler errorHandler = null;
    
    @Setter
    protected OperatingSystemEventLogger osLogger;
    
    
    /**
     * Constructor to initialise the keys whose values must not be written to the logs.
     * 
     */
    public AbstractConfigurationManager()
    {
    	// Matching is exact and case-sensitive against either the whole key or the part after the
    	// last dot, so "Security.password" is restricted but "Password" is not.
    	restrictedKeys = new HashSet<>();
    	restrictedKeys.add("KeystorePassword");
    	restrictedKeys.add("password");
    	restrictedKeys.add("PowerChuteKeystorePassword");
    	restrictedKeys.add("ssh_keyfile_password");
    	// Kept spelled exactly as it stands; lookups are literal, so a differently spelled key
    	// would not match this entry.
    	restrictedKeys.add("ssh_pasword");
    	restrictedKeys.add("licensingActivationId");
    	restrictedKeys.add("licensingProxyUsername");
    	restrictedKeys.add("licensingProxyPassword");
    }
    
    /**
     * Returns true if the value of the specified key must not be written to the logs
     * 
     * @param key configuration key, either bare or in the form SECTION.NAME
     * @return true if this is a restricted key
     * 
     */
    protected boolean isRestrictedKey(String key) 
    {
    	// Key "Smtp.licensingProxyPassword" matches through the text after the last dot. The
    	// SNMPv3 checks match anywhere in the key and ignore case, so numbered profile keys need
    	// no listing. A key with no dot gives an empty suffix, which matches no entry.
    	return restrictedKeys.contains(key) ||
    			restrictedKeys.contains(StringUtils.substringAfterLast(key, ".")) ||
    			StringUtils.containsIgnoreCase(key, "SNMPv3_AUTH_PASSPHRASE_Profile_") ||
    			StringUtils.containsIgnoreCase(key, "SNMPv3_PRIV_PASSPHRASE_Profile_");
    }

    /**
     * Sets the delegate for this manager.  If this manager contains some feature that no other manager has, this can
     * be used to delegate that feature to another manager - for example if this manager were to store config in the
     * Reg store as well as masquerading as a file store, the delegate manager would be the File Manager so files are
     * stored as normal.
     */
    
    @Override
    public void setDelegate(ConfigurationManager delegate)
    {
        // May be null, which turns forwarding off; hasDelegate checks for this before each
        // forwarded call.
        this.delegate = delegate;
    }

    @Override
    public ApplicationErrorHandler getApplicationErrorHandler() 
    {
        return errorHandler;
    }

    @Override
    public void setApplicationErrorHandler(ApplicationErrorHandler errorHandler) 
    {
        this.errorHandler = errorHandler;
    }

    @Override
    public void setAutoLog(boolean autoLog) 
    {
        this.autoLog = autoLog;
    }

    @Override
    public boolean isAutoLog() 
    {
        return this.autoLog;
    }

    /**
     * Default setAutoSave that does nothing.
     * @param autoSave whether to perform a save after updating any configuration values
     */
    @Override
    public void setAutoSave(boolean autoSave) {}

    /**
     * Default isAutoSave that returns false
     * @return false
     */
    @Override
    public boolean isAutoSave() { return false; }

    /**
     * Default save method that does not save anything.
     */
    @Override
    public void save(){}

    /**
     * Default method to set a property value that does nothing.  This is just a null implementation so that the
     * {@link ConfigurationManager} interface does not have to be implemented in its entirety for simple configuration
     * managers with non-user accessible data.
     * @param section the section to update
     * @param key the key in the section to update
     * @param value the value to set
     */
    @Override
    public void setProperty(String section, String key, Object value){}

    /**
     * Default containsKey check that reports the property as not present.
     *
     * @return {@code false}
     */
    @Override
    public boolean containsKey(String section, String key){ return false;}

    /**
     * Default containsSection check that reports the section as not present.
     *
     * @return {@code false}
     */
    @Override
    public boolean containsSection(String section) { return false;}

    /**
     * Default empty key clear as the underlying manager does not manage anything that can be cleared
     * @param section the section to clear the property from
     * @param key the key of the property to clear
     */
    @Override
    public void clearProperty(String section, String key){}

    /**
     * Default empty reload()
     */
    @Override
    public void reload(){}

    /**
     * Default for managers that cannot have duplicate keys: every key is reported as absent.
     */
    @Override
    public int keyCount(String section, String key) { return 0; }



    /**
     * Default empty set to return
     * @return an empty Set
     */
    @Override
    public Set<String> getSections(){ return new HashSet<>(); }

    /**
     * Check whether a delegate is configured
     * @return boolean
     */
    public boolean hasDelegate()
    {
        // Every forwarding method checks this first, so a manager without a delegate acts only on
        // its own store.
        return (delegate != null);
    }

    /**
     * Simple method to generate the lookup key for configuration.
     *
     * @param section The configuration section
     * @param name The configuration key
     * @return A string in the form SECTION.NAME
     */
    public static String getKey(String section, String name)
    {
        // Does not check for null or for dots: getKey("A", "b.c") gives "A.b.c", which a later
        // split on "." reads as section "A", key "b".
        return section + "." + name;
    }

    /**
     * Generates simple debug string for configuration value.
     *
     * @param section The configuration section
     * @param name The configuration key
     * @return A string in the form "Section: " + SECTION + ", Key: " + NAME
     */
    public static String getDebugString(String section, String name)
    {
        return "Section: " + section + ", Key: " + name;
    }

    /**
     * Gets a simple debug string for the value retrieved from configuration.
     *
     * @param value The value
     * @return The toString for the value if not null, "null" if null.
     */
    public static String getDebugValue(Object value)
    {
        // A null value is shown as the text "null" rather than causing an exception.
        String debug = "null";
        if (value != null)
        {
            debug = value.toString();
        }

        return ", Value: " + debug;
    }

    /**
     * Configuration exception logging and handling.
     *
     * @param e The caught exception
     * @param throwRuntimeException Whether to throw a runtime exception or not.
     */
    protected void logConfigException(ConfigurationException e, boolean throwRuntimeException)
    {
        // Always logged at fatal level, even when the caller chooses not to throw.
        logger.fatal("Error initialising configuration file: ", e);
        if(throwRuntimeException)
        {
        	// The OS event log entry is written only on the throwing path, and only when a logger
        	// has been injected.
        	if(osLogger != null)
        		osLogger.fatal("OsLogger.ConfigurationFailure", "103", e.getLocalizedMessage());
            // Unchecked, so callers of getters and setters do not have to declare it, but an
            // unreadable file stops the call here.
            throw new ConfigurationInitialisationException(e);
        }
    }

    /**
     * Wrapper for common exception handling method that throws a runtime exception on encountering an exception
     * @param e The caught exception
     */
    protected void logConfigException(ConfigurationException e)
    {
        // The single-argument form always throws; the backup manager constructor calls the
        // two-argument form with false so startup goes on.
        logConfigException(e, true);
    }
}
