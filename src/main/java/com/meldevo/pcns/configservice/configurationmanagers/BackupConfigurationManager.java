/*
 * Keeps a backup INI configuration in a reloading, file-based Apache Commons Configuration builder
 * and serves typed reads and writes over it. Each access goes through builder.getConfiguration()
 * with keys in SECTION.NAME form. Write methods lock on the builder, save when autoSave is on, and
 * then pass the same call to the delegate if one is set. A periodic trigger checks the file for
 * changes once a minute, and save() tells the reload detector that a reload was performed so that
 * the file just written is not reloaded as an outside change. ConfigurationException is passed to
 * logConfigException, which throws ConfigurationInitialisationException except in the constructor.
 */
package com.meldevo.pcns.configservice.configurationmanagers;

import com.meldevo.pcns.configservice.InvalidIniEntryException;
import com.meldevo.pcns.configservice.logging.ConfigurationBuilderEventListener;
import com.meldevo.pcns.configservice.logging.ConfigurationErrorEventListener;
import com.meldevo.pcns.configservice.logging.LoggingConfigurationListener;
import com.meldevo.pcns.configservice.logging.ReloadingEventListener;
import com.meldevo.pcns.configservice.validation.ConfigurationEntryValidator;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.NonNull;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.INIConfiguration;
import org.apache.commons.configuration2.builder.ConfigurationBuilderEvent;
import org.apache.commons.configuration2.builder.ReloadingFileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.builder.fluent.PropertiesBuilderParameters;
import org.apache.commons.configuration2.event.ConfigurationErrorEvent;
import org.apache.commons.configuration2.event.ConfigurationEvent;
import org.apache.commons.configuration2.event.Event;
import org.apache.commons.configuration2.event.EventListener;
import org.apache.commons.configuration2.event.EventType;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.configuration2.reloading.PeriodicReloadingTrigger;
import org.apache.commons.configuration2.reloading.ReloadingEvent;
import org.apache.commons.configuration2.sync.ReadWriteSynchronizer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class implementation of a {@link ConfigurationManager} for cloning Config Files.
 *
 */
public class BackupConfigurationManager extends AbstractConfigurationManager
{
    private static final Logger logger = LogManager.getLogger(BackupConfigurationManager.class);

    /** Builder instance for Configuration singleton */
    private ReloadingFileBasedConfigurationBuilder<INIConfiguration> builder;

    /**
     * Initialises the configuration manager using the default backup file
     */
    
    @SuppressWarnings("unused")
    public BackupConfigurationManager()
    {
        // BACKUP_INI_FILE comes from the ConfigurationManager interface and is passed as a bare
        // file name.
        this(BACKUP_INI_FILE);
    }

    /**
     * Initialises the configuration manager using the specified backup file.
     *
     * @param fileName Path to an ini file to load values from.
     */
    
    public BackupConfigurationManager(@NonNull String fileName)
    {
        logger.debug("Attempting to load config from file: " + fileName);
        // Missing keys give null instead of throwing, the ReadWriteSynchronizer lets reads run at
        // the same time, and a refresh delay of 0 makes the file's modification time be checked on
        // every reload check.
        PropertiesBuilderParameters params =
            new Parameters().properties()
                .setFileName(fileName)
                .setThrowExceptionOnMissing(false)
                .setSynchronizer(new ReadWriteSynchronizer(new ReentrantReadWriteLock()))
                .setReloadingRefreshDelay(0L);
        // With auto save off on the builder, changes stay in memory until save() writes them.
        builder = new ReloadingFileBasedConfigurationBuilder<>(INIConfiguration.class).configure(params);
        builder.setAutoSave(false);
        try
        {
            // This first getConfiguration call also loads the file, so a load failure surfaces
            // here; it is logged and construction continues.
            builder.getConfiguration().addEventListener(ConfigurationErrorEvent.ANY, new ConfigurationErrorEventListener(false));
        }
        catch (ConfigurationException e)
        {
            // Only logged, no runtime exception is thrown for the backup configuration.
            logConfigException(e,false);
        }
        // Every RELOAD_REFRESH_DELAY RELOAD_REFRESH_UNIT, which is 1 minute, the trigger asks the
        // reloading controller to check the file, passing PERIODIC_RELOAD_CHECK as the check data.
        PeriodicReloadingTrigger trigger = new PeriodicReloadingTrigger(builder.getReloadingController(), PERIODIC_RELOAD_CHECK, RELOAD_REFRESH_DELAY, RELOAD_REFRESH_UNIT);
        trigger.start();

        // Listens for each configuration request made to the builder and is given the builder's
        // reloading controller.
        builder.addEventListener(ConfigurationBuilderEvent.CONFIGURATION_REQUEST, new ConfigurationBuilderEventListener(builder.getReloadingController(), false));
        builder.getReloadingController().addEventListener(ReloadingEvent.ANY, new ReloadingEventListener(false));
        // This goes through this class's addEventListener, so the listener is registered on the
        // builder, which adds it to each configuration the builder creates.
        addEventListener(ConfigurationEvent.ANY, LoggingConfigurationListener.createBackupConfigurationListener());
    }

   

    /**
     * Copies every key, in SECTION.NAME form, with its current value into a new map; a
     * configuration error is rethrown as ConfigurationInitialisationException, so the map is
     * returned only on success.
     */
    @Override
    public Map<String, Object> getProperties()
    {
        Map<String, Object> propsMap = new HashMap<>();
        try
        {
            Iterator<String> iter = builder.getConfiguration().getKeys();
            while(iter.hasNext())
            {
                String currKey = iter.next();
                propsMap.put(currKey, builder.getConfiguration().getProperty(currKey));
            }
        }
        catch (ConfigurationException e)
        {
            logConfigException(e);
        }
        return propsMap;
    }

    

    /**
     * A null map does nothing. Each entry goes through setProperty, so it is logged, saved and
     * forwarded to the delegate one entry at a time.
     */
    @Override
    public void addProperties(Map<String, Object> map)
    {
    	if(map != null)
    	{
	        for(Map.Entry<String, Object> entry : map.entrySet())
	        {
	        	// Expects at most one dot. A key without a dot names no section and is skipped,
	        	// and anything after a second dot is dropped.
	        	String[] splitKey = entry.getKey().split("\\.");
	        	if (splitKey.length < 2)
	        	{
	        	    continue;
	        	}
	            this.setProperty(splitKey[0], splitKey[1], entry.getValue());
	        }
	        // setProperty already saves after each entry when autoSave is on, so this adds one
	        // more save after the last entry.
	        if(isAutoSave())
	        {
	            save();
	        }
    	}
    }

    /**
     * The default value, when used, is trimmed and NFKC-normalised like a stored value, so a
     * default of fullwidth digits such as "１２" comes back as "12".
     */
    @Override
    public String getString(String section, String key, String defaultValue)
    {
        String value = null;
        String lookup = getKey(section, key);

        try
        {
            value = builder.getConfiguration().getString(lookup, defaultValue);
            if (value != null)
            {
                value = Normalizer.normalize(value.trim(), Normalizer.Form.NFKC);
            }
        }
        catch (ConfigurationException e)
        {
            logConfigException(e);
        }

        return value;
    }
    
    
    /**
     * A missing key returns defaultValue. An unconvertible value is caught, logged and returns
     * defaultValue as well.
     */
    @Override
    public Integer getInt(String section, String key, Integer defaultValue)
    {
        Integer value = null;
        String lookup = getKey(section, key);

        try {
            // On a conversion failure the default is returned.
            value = builder.getConfiguration().getInteger(lookup, defaultValue);
        }
        catch (ConversionException e) {
            // Could not convert string to integer
            logger.error("Unable to convert " + section + "." + key + " = " + lookup + " to an Integer");
            value = defaultValue;
            if (isAutoLog()) {
                // Records the failure under "conversion.failure" with the section and key only
                // when autoLog is on.
                getApplicationErrorHandler().put("conversion.failure", section, key);
            }
        }
        catch (ConfigurationException e) {
            logConfigException(e);
        }

        return value;
    }

    /**
     * Unlike getInt with a default, a ConversionException is not caught here, so a value that is
     * not a boolean reaches the caller as a runtime exception.
     */
    @Override
    public Boolean getBoolean(String section, String key, Boolean defaultValue)
    {
        Boolean value = null;
        String lookup = getKey(section, key);

        try {
            value = builder.getConfiguration().getBoolean(lookup, defaultValue);
        }
        catch (ConfigurationException e) {
            logConfigException(e);
        }

        return value;
    }

    /**
     * A missing key makes getBoolean(section, key) throw NoSuchElementException, and a value that
     * is not a boolean throws ConversionException; both give FALSE. A conversion failure is still
     * recorded when autoLog is on.
     */
    @Override
    public Boolean isEnabled(String section, String key)
    {
        Boolean value = null;

        try
        {
            value = getBoolean(section, key);
        }
        catch (ConversionException | NoSuchElementException e)
        {
            value = Boolean.FALSE;
        }

        return value;
    }

    /**
     * Returns null for a missing key because the builder was set not to throw on missing keys; a
     * found value is trimmed and NFKC-normalised.
     */
    @Override
    public String getString(String section, String key) throws ConversionException {
        String value = null;
        String lookup = getKey(section, key);

        try
        {
            value = builder.getConfiguration().getString(lookup);
        }
        catch (ConfigurationException e)
        {
            logConfigException(e);
        }

        if (value != null)
        {
            value = Normalizer.normalize(value.trim(), Normalizer.Form.NFKC);
        }

        return value;
    }

    /**
     * The pattern is applied to the trimmed, normalised value with matches(), so it must match the
     * whole string: for example \d+ rejects "12a". A null value or null pattern skips the check.
     */
    @Override
    public String getString(String section, String key, Pattern validationString) throws InvalidIniEntryException, ConversionException  {
        String value = getString(section, key);
        
        if (validationString != null && value != null)
        {
            Matcher validationMatcher = validationString.matcher(value);
            if (!validationMatcher.matches()) {
                 String message = getApplicationErrorHandler().formatMessage("regex.failure", section, key);
                 throw new InvalidIniEntryException(message);
             }
        }

        return value;
    }

    
        

    /**
     * The primitive getInt throws NoSuchElementException for a missing key, and that is not caught
     * here. A conversion failure is logged, recorded when autoLog is on, and rethrown.
     */
    @Override
    public Integer getInt(String section, String key) throws ConversionException
    {
        Integer value = null;
        String lookup = getKey(section, key);

        try
        {
            value = builder.getConfiguration().getInt(lookup);
        }
        catch (ConversionException e)
        {
            // Could not convert string to integer
            logger.error("Unable to convert " + section + "." + key + " = " + lookup + " to an Integer");
            if (isAutoLog())
            {
                getApplicationErrorHandler().put("conversion.failure", section, key);
            }
            throw e;
        }
        catch (ConfigurationException e)
        {
            logConfigException(e);
        }

        return value;
    }

    /**
     * Like getInt without a default: a missing key throws NoSuchElementException, and a conversion
     * failure is recorded when autoLog is on and then rethrown.
     */
    @Override
    public Boolean getBoolean(String section, String key) throws ConversionException
    {
        Boolean value = null;
        String lookup = getKey(section, key);
        try
        {
            value = builder.getConfiguration().getBoolean(lookup);
        }
        catch (ConversionException e)
        {
            if (isAutoLog())
            {
                getApplicationErrorHandler().put("conversion.failure", section, key);
            }
            throw e;
        }
        catch (ConfigurationException e)
        {
            logConfigException(e);
        }

        return value;
    }

    /**
     * Keys must already be in SECTION.NAME form. All entries are written and saved at most once
     * while holding the builder lock.
     */
    @Override
    public void setProperties(@NonNull Map<String, Object> values)
    {
        synchronized (builder)
        {
            logger.debug("setProperties(Map<String,Object>)");
            for(Map.Entry<String, Object> entry : values.entrySet())
            {
                Object value = entry.getValue();
                if(value == null)
                {
                    // A null value is stored as an empty string.
                    value = "";
                }
                // Values are left out of the log when the full key, or the part after its last
                // dot, is a restricted key or an SNMPv3 passphrase key.
                if (!isRestrictedKey(entry.getKey())) {
                	logger.debug("setProperties(Map<String,Object>) - " + entry.getKey() + getDebugValue(value));
                }

                try
                {
                    // Clearing first makes the new value replace the old one; addProperty alone
                    // would add a second value to an existing key.
                    if(builder.getConfiguration().containsKey(entry.getKey()))
                    {
                        builder.getConfiguration().clearProperty(entry.getKey());
                    }
                    builder.getConfiguration().addProperty(entry.getKey(), value);
                }
                catch (ConfigurationException e)
                {
                    logConfigException(e);
                }
            }

            if(isAutoSave()) {
                save();
            }
        }

        // The delegate is called outside the builder lock and gets the original map, so it still
        // sees null values rather than empty strings.
        if(hasDelegate())
        {
            delegate.setProperties(values);
        }
    }

    /**
     * Replaces the value at SECTION.NAME under the builder lock, saves when autoSave is on, then
     * forwards the call to the delegate.
     */
    @Override
    public void setProperty(String section, String key, Object value)
    {
        synchronized (builder)
        {
            // The restricted-key check uses the bare key name here, not SECTION.NAME.
            if (!isRestrictedKey(key)) {
            	logger.debug("setProperty(String,String,Object) - " + getDebugString(section, key) + getDebugValue(value));
            }
            String lookup = getKey(section, key);
            try
            {
                if(builder.getConfiguration().containsKey(lookup))
                {
                    builder.getConfiguration().clearProperty(lookup);
                }
                builder.getConfiguration().addProperty(lookup, value);
            }
            catch (ConfigurationException e)
            {
                logConfigException(e);
            }

            if(isAutoSave()) {
                save();
            }
        }

        if(hasDelegate())
        {
            delegate.setProperty(section, key, value);
        }
    }

    /**
     * The delegate is asked only when the key is not found here, so the result is true if either
     * manager has the key.
     */
    @Override
    public boolean containsKey(String section, String key)
    {
        boolean result = false;
        try
        {
            result = builder.getConfiguration().containsKey(getKey(section,key));
        }
        catch (ConfigurationException e)
        {
            logConfigException(e);
        }

        if(!result && hasDelegate())
        {
            result = delegate.containsKey(section, key);
        }

        if (!isRestrictedKey(key)) {
        	logger.debug("containsKey(String,String) - " + getDebugString(section, key) + getDebugValue(result));
        }
        return result;
    }

    /**
     * Checks the INI section names, and falls back to the delegate when the section is not found
     * here.
     */
    @Override
    public boolean containsSection(String section)
    {
        boolean result = false;
        try
        {
            result = builder.getConfiguration().getSections().contains(section);
        }
        catch (ConfigurationException e)
        {
            logConfigException(e);
        }

        if(!result && hasDelegate())
        {
            result = delegate.containsSection(section);
        }

        logger.debug("containsSection - " + getDebugString(section, "") + getDebugValue(result));
        return result;
    }

    /**
     * Removes the value at SECTION.NAME, saves when autoSave is on, and then clears the same key
     * in the delegate.
     */
    @Override
    public void clearProperty(String section, String key)
    {
        String lookup = getKey(section, key);
        logger.debug("Clearing property for: "+ lookup);
        try
        {
            builder.getConfiguration().clearProperty(lookup);
        }
        catch (ConfigurationException e)
        {
            logConfigException(e);
        }

        if(isAutoSave())
        {
            save();
        }

        if(hasDelegate())
        {
            delegate.clearProperty(section, key);
        }
    }

    @Override
    public void clearSection(String section)
    {
        logger.debug("Clearing section: "+ section);
        try
        {
            // clearTree removes the section node together with every key under it.
            builder.getConfiguration().clearTree(section);
        }
        catch (ConfigurationException e)
        {
            logConfigException(e);
        }

        if(isAutoSave())
        {
            save();
        }

        if(hasDelegate())
        {
            delegate.clearSection(section);
        }
    }

    /**
     * Asks the controller to check the file now; it reloads only if the detector sees a change.
     * The null check data differs from the PERIODIC_RELOAD_CHECK data that the trigger passes.
     */
    @Override
    public void reload()
    {
        builder.getReloadingController().checkForReloading(null);

        if(hasDelegate())
        {
            delegate.reload();
        }
    }

    /**
     * Returns the section names here combined with the delegate's; after a configuration error the
     * call throws rather than returning the empty set.
     */
    @Override
    public Set<String> getSections()
    {
        Set<String> result = new HashSet<>();
        try
        {
            result = builder.getConfiguration().getSections();
        }
        catch (ConfigurationException e)
        {
            logConfigException(e);
        }

        if(hasDelegate())
        {
            result.addAll(delegate.getSections());
        }

        return result;
    }

    /**
     * The write and the detector reset happen under the builder lock; a save failure is only
     * logged, never thrown, and the delegate is still saved.
     */
    @Override
    public void save()
    {
        synchronized (builder)
        {
            logger.debug("Attempting save of config");
            try
            {
                builder.save();
                // Records the file's new modification time, so the next reload check does not
                // treat this write as an outside change and reload it.
                builder.getReloadingController().getDetector().reloadingPerformed();
            }
            catch (ConfigurationException e)
            {
                logger.error(e);
            }
        }

        if(hasDelegate())
        {
            delegate.save();
        }
    }
    
    /**
     * The flag is copied to the delegate, so both managers save under the same rule.
     */
    @Override
    public void setAutoSave(boolean autoSave)
    {
        logger.debug("Setting AutoSave to "+ autoSave);
        this.autoSave = autoSave;
        if(hasDelegate())
        {
            delegate.setAutoSave(autoSave);
        }
    }

    @Override
    public boolean isAutoSave()
    {
        return this.autoSave;
    }

    /**
     * subset strips the section prefix, so "Network.Port" is returned as "Port". The delegate's
     * keys are added even when this file lacks the section.
     */
    @Override
    public Set<String> getSectionKeys(String sectionName)
    {
        Set<String> keySet = new HashSet<>();
        if(containsSection(sectionName))
        {
            try {
                Configuration section = builder.getConfiguration().subset(sectionName);
                Iterator<String> iterator = section.getKeys();
                while (iterator.hasNext()) {
                    keySet.add(iterator.next());
                }
            }
            catch (ConfigurationException e)
            {
                logConfigException(e);
            }
        }
        if(hasDelegate())
        {
            keySet.addAll(delegate.getSectionKeys(sectionName));
        }

        return keySet;
    }

    @Override
    public String getString(String section, String key, ConfigurationEntryValidator<String> validator) throws IllegalArgumentException {
        return null;
    }

    @Override
    public Integer getInt(String section, String key, ConfigurationEntryValidator<Integer> validator) throws IllegalArgumentException {
        return null;
    }

    /**
     * Listeners registered on the builder are added to every configuration it creates, including
     * ones created after a reload.
     */
    @Override
    public <T extends Event> void addEventListener(EventType<T> eventType, EventListener<? super T> listener) {
        builder.addEventListener(eventType, listener);
    }

    @Override
    public <T extends Event> boolean removeEventListener(EventType<T> eventType, EventListener<? super T> listener) {
        return builder.removeEventListener(eventType, listener);
    }

    /**
     * Reloading listeners go on the builder's reloading controller, which both the periodic
     * trigger and reload() use.
     */
    @Override
    public <T extends Event> void addReloadingEventListener(EventType<T> eventType, EventListener<? super T> listener) {
        builder.getReloadingController().addEventListener(eventType, listener);
    }

    @Override
    public <T extends Event> boolean removeReloadingEventListener(EventType<T> eventType, EventListener<? super T> listener) {
        return builder.getReloadingController().removeEventListener(eventType, listener);
    }
}
