/*
 * Wraps an INI file in a thread-safe, periodically reloaded Apache Commons configuration and
 * serves typed reads and writes addressed by section and key. A reload trigger and the reload
 * controller keep the in-memory view in step with the file, and save() writes changes back. Each
 * read that finds nothing usable in the main file falls back to an optional delegate manager. A
 * value taken from the delegate or from a default is written back into the main file through
 * setProperty, so later reads find it there. Writes, saves and clears are applied here first and
 * then passed on to the delegate, so a chain of managers stays aligned.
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
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import lombok.NonNull;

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
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * All state sits in the builder; every read calls builder.getConfiguration() afresh, so after a
 * reload callers see the newly built configuration rather than a cached one.
 */
public class ConfigurationManagerImpl extends AbstractConfigurationManager {

    private static final Logger logger = LogManager.getLogger(ConfigurationManagerImpl.class);
    /**
     * Owns the file, its synchronizer, its reload controller and all listeners; save, setProperty
     * and setProperties also lock on this object's monitor.
     */
    private ReloadingFileBasedConfigurationBuilder<INIConfiguration> builder;

    /**
     * Takes the file name from the JVM system property iniFile, falling back to pcnsconfig.ini in
     * the working directory.
     */
    public ConfigurationManagerImpl() {
        this(System.getProperty("iniFile", "pcnsconfig.ini"));
    }

    /**
     * Builds and wires the reloading builder: file parameters first, then error, request and
     * reload listeners, then the logging listener on configuration events.
     */
    public ConfigurationManagerImpl(@NonNull String fileName) {
        // setup properties
        logger.debug("Attempting to load config from file: " + fileName);
        // The read/write synchronizer lets many readers share the configuration while a writer has
        // it alone; throw-on-missing is off, so a missing key makes getString return null instead
        // of throwing.
        Parameters params = new Parameters();
        PropertiesBuilderParameters propertiesParams = params.properties()
            .setFileName(fileName)
            .setThrowExceptionOnMissing(false)
            .setSynchronizer(new ReadWriteSynchronizer(new ReentrantReadWriteLock()))
            .setReloadingRefreshDelay(0L)
            .setPrefixLookups(null);

        // setup builder
        builder = new ReloadingFileBasedConfigurationBuilder<>(INIConfiguration.class)
            .configure(propertiesParams);
        // Builder-level auto-save stays off, so the file is written only when save() is called;
        // the class keeps its own autoSave flag to decide when to call it.
        builder.setAutoSave(false);
        builder.addEventListener(ConfigurationErrorEvent.ANY, new ConfigurationErrorEventListener(true));
        // Starts a background task that asks the reload controller at the inherited interval
        // whether the file changed, so edits made outside the process are picked up without a call
        // to reload().
        new PeriodicReloadingTrigger(
            builder.getReloadingController(),
            "PeriodicReloadCheck",
            RELOAD_REFRESH_DELAY.intValue(),
            RELOAD_REFRESH_UNIT)
            .start();
        // Request listener fires each time getConfiguration() is called on the builder, and is
        // handed the same reload controller the trigger uses.
        builder.addEventListener(
            ConfigurationBuilderEvent.CONFIGURATION_REQUEST,
            new ConfigurationBuilderEventListener(builder.getReloadingController(), true));
        builder.getReloadingController().addEventListener(
            ReloadingEvent.ANY,
            new ReloadingEventListener(true));
        // Registered through this class's addEventListener, so it lands on the builder and is
        // carried over to every configuration the builder creates, including those built after a
        // reload.
        this.addEventListener(ConfigurationEvent.ANY, LoggingConfigurationListener.createMainConfigurationListener());
    }

    /**
     * Listeners go on the reload controller, so they hear reload checks and reloads rather than
     * property changes.
     */
    @Override
    public <T extends Event> void addReloadingEventListener(EventType<T> eventType, EventListener<? super T> listener) {
        builder.getReloadingController().addEventListener(eventType, listener);
        logger.debug("addReloadingEventListener {} {}", eventType, listener);
    }

    @Override
    public <T extends Event> boolean removeReloadingEventListener(EventType<T> eventType, EventListener<? super T> listener) {
        logger.debug("removeReloadingEventListener {} {}", eventType, listener);
        return builder.getReloadingController().removeEventListener(eventType, listener);
    }

    /**
     * Copies every key of the main file only, not the delegate, into a fresh map; keys come in the
     * configuration's dotted section.key form, and a key listed more than once yields a List
     * value.
     */
    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> props = new HashMap<>();
        try {
            Iterator<String> keys = builder.getConfiguration().getKeys();
            while (keys.hasNext()) {
                String key = keys.next();
                props.put(key, builder.getConfiguration().getProperty(key));
            }
        } catch (ConfigurationException e) {
            // On failure the map holds whatever was collected before the error, which may be
            // empty; no exception reaches the caller.
            logConfigException(e);
        }
        return props;
    }

    /**
     * Each key is split on its dots into section and key and written through setProperty, which
     * also updates the delegate; for example db.port=5432 becomes section db, key port. A null map
     * is ignored.
     */
    @Override
    public void addProperties(Map<String, Object> info) {
        if (info != null) {
            for (Map.Entry<String, Object> entry : info.entrySet()) {
                String[] split = entry.getKey().split("\\.");
                if (split.length < 2) {
                    // a key without a dot names no section
                    continue;
                }
                // INI files can't have extra levels, so this needs to be 2 only
                setProperty(split[0], split[1], entry.getValue());
            }
            // setProperty may already have saved after each change when auto-save is on, so this
            // final save writes the file again even when nothing changed.
            if (isAutoSave()) {
                save();
            }
        }
    }

    /**
     * The flag is pushed down the delegate chain so every manager in it saves, or holds back,
     * together.
     */
    @Override
    public void setAutoSave(boolean autoSave) {
        logger.debug("Setting AutoSave to " + autoSave);
        this.autoSave = autoSave;

        if (hasDelegate()) {
            this.delegate.setAutoSave(autoSave);
        }
    }

    @Override
    public boolean isAutoSave() {
        return this.autoSave;
    }

    /**
     * save() is called from inside setProperty and setProperties while they already hold the
     * builder monitor; Java monitors are reentrant, so that nesting does not block.
     */
    @Override
    public void save() {
        // if there is a reload, wait until it's complete.
        synchronized (builder) {
            logger.debug("Attempting save of config");

            try {
                builder.save();
                // Marks the just-written file state as known to the reload detector, so the file
                // this process wrote is not then treated as an outside change and reloaded.
                builder.getReloadingController().getDetector().reloadingPerformed();
            } catch (ConfigurationException e) {
                logger.error(e);
            }
        }
        // The delegate is saved outside the lock, so a slow delegate save does not hold up readers
        // and writers of the main file.
        if (hasDelegate()) {
            this.delegate.save();
        }
    }

    /**
     * Reads the main value; only a null or missing value triggers the delegate, while an empty
     * string is returned as it is. A configuration error leaves result null without consulting the
     * delegate.
     */
    @Override
    public String getString(String section, String key) throws ConversionException {
        boolean useDefault = false;
        String result = null;

        try {
            String fullKey = getKey(section, key);
            result = builder.getConfiguration().getString(fullKey);
            if (!isRestrictedKey(key))
                logger.debug("getString(String,String) - " + getDebugString(section, key) + getDebugValue(result));
            // With throw-on-missing off, a missing key arrives here as null rather than through
            // the NoSuchElementException branch, so this line covers both cases.
            useDefault = (result == null);
        } catch (NoSuchElementException e) {
            useDefault = true;
        } catch (ConfigurationException e) {
            logConfigException(e);
        }
        if (useDefault) {
            // A non-null delegate value is copied into the main file, which can save the file when
            // auto-save is on; a null from the delegate writes nothing and null is returned.
            if (hasDelegate()) {
                result = this.delegate.getString(section, key);
                if (result != null) {
                    if (isAutoLog())
                        this.getApplicationErrorHandler().put("invalid.usingother", new Object[] {
                            section,
                            key,
                            result });
                    // write to main so it's cached
                    setProperty(section, key, result);
                }
            }
        }
        // wrapped this here so that it catches any changes we made here
        if (result != null) {
            // NFKC folds compatibility characters after trimming, so for example a full-width " １２
            // " comes back as "12"; this applies to delegate values too.
            result = Normalizer.normalize(result.trim(), Normalizer.Form.NFKC);
        }
        return result;
    }

    /**
     * Unlike the two-argument form, a blank main value such as "   " counts as missing. The order
     * of fallback is main, then delegate, then defaultValue.
     */
    @Override
    public String getString(String section, String key, String defaultValue) {
        String result = null;
        boolean isNull = false;
        boolean useDefault = false;
        boolean notify = false;

        try {
            result = builder.getConfiguration().getString(getKey(section, key));
            // A configuration error leaves isNull false and result null, so neither the delegate
            // nor defaultValue is used and null is returned with nothing written.
            isNull = StringUtils.isBlank(result);
        } catch (NoSuchElementException e) {
            isNull = true;
        } catch (ConfigurationException e) {
            logConfigException(e);
        }
        // A conversion error or a blank answer from the delegate both end in defaultValue; only a
        // non-blank delegate value is kept.
        if (isNull) {
            if (hasDelegate()) {
                try {
                    result = this.delegate.getString(section, key);
                } catch (ConversionException c) {
                    useDefault = true;
                }
                if (StringUtils.isBlank(result)) {
                    useDefault = true;
                } else {
                    notify = true;
                }
            } else {
                useDefault = true;
            }
        }
        // Taking the default also flags a write, so defaultValue becomes the stored value; a null
        // default is stored as an empty string by setProperty.
        if (useDefault) {
            result = defaultValue;
            notify = true;
        }
        if (result != null) {
            result = Normalizer.normalize(result.trim(), Normalizer.Form.NFKC);
        }
        // The trimmed, normalised value is what gets written back, so the stored copy can differ
        // from the raw delegate or default text.
        if (notify) {
            if (isAutoLog())
                this.getApplicationErrorHandler().put("invalid.usingother", new Object[] {
                    section,
                    key,
                    result });
            // write to main so it's cached
            setProperty(section, key, result);
        }
        if (!isRestrictedKey(key))
            logger.debug("getString(String,String,String) - " + getDebugString(section, key) + getDebugValue(result));
        return result;
    }

    /**
     * Keys here are used as full configuration keys without passing through getKey, so callers
     * must supply them in the configuration's own form, such as section.key.
     */
    @Override
    public void setProperties(@NonNull Map<String, Object> values) {
        logger.debug("setProperties(Map<String,Object>)");
        Object value;
        boolean changeMade = false;
        synchronized (builder) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                value = e.getValue();
                // A null value is stored as an empty string, and comparisons use toString, so a
                // null value and an existing "" count as unchanged.
                if (value == null) {
                    value = "";
                }
                if (!isRestrictedKey(e.getKey())) {
                    logger.debug("setProperties(Map<String,Object>) - " + e.getKey() + getDebugValue(value));
                }

                try {
                    // A key that exists is rewritten only when its string form differs, for
                    // example stored 8080 against new "8080" is no change; a missing key is added.
                    if (builder.getConfiguration().containsKey(e.getKey())) {
                        if ( !builder.getConfiguration().getProperty(e.getKey()).toString().equals(value.toString()))
                        {
                            builder.getConfiguration().setProperty(e.getKey(), value);
                            changeMade = true;
                        }
                    } else {
                        builder.getConfiguration().addProperty(e.getKey(), value);
                        changeMade = true;
                    }
                } catch (ConfigurationException ce) {
                    logConfigException(ce);
                }
            }
            // A single save covers the whole batch, and only when at least one entry changed.
            if (changeMade && isAutoSave()) {
                save();
            }
        }
        // The delegate receives the caller's original map, with nulls intact, and runs outside
        // this lock.
        if (hasDelegate()) {
            delegate.setProperties(values);
        }
    }

    /**
     * Writes to the main file under the builder monitor, saves if the value changed and auto-save
     * is on, then repeats the write on the delegate.
     */
    @Override
    public void setProperty(String section, String key, Object value) {
        synchronized (builder) {
            if (!isRestrictedKey(key))
                logger.debug(
                    "setProperty(String,String,Object) - {}{}",
                    getDebugString(section, key),
                    getDebugValue(value));
            String fullKey = getKey(section, key);
            boolean changeMade = false;

            // Null becomes "", so both stored values and the compare below never see null; the
            // delegate is later given this "" as well.
            if (value == null) {
                value = "";
            }
            try {
                if (builder.getConfiguration().containsKey(fullKey)) {
                    Object existingValue = builder.getConfiguration().getProperty(fullKey);
                    if (existingValue == null) {
                        existingValue = "";
                    }
                    // The compare is on string form, so setting Integer 5 over stored "5" leaves
                    // the file untouched and skips the save.
                    if (!StringUtils.equals(existingValue.toString(), value.toString())) {
                        logger.debug("setProperty() - change ");
                        builder.getConfiguration().setProperty(fullKey, value);
                        changeMade = true;
                    } else {
                        logger.debug("setProperty() - unchanged ");
                    }
                } else {
                    logger.debug("setProperty() - add ");
                    builder.getConfiguration().addProperty(fullKey, value);
                    changeMade = true;
                }
            } catch (ConfigurationException ce) {
                logConfigException(ce);
            } catch (Exception ex) {
                logger.error("setProperty() - exception ", ex);
                throw ex;
            }

            if (changeMade && isAutoSave()) {
                save();
            }
        }
        if (hasDelegate()) {
            logger.debug("setProperty() - delegate {}", value);
            delegate.setProperty(section, key, value);
        }
    }

    /**
     * Without a delegate, a missing or unconvertible value is reported and its exception rethrown;
     * with one, the delegate's answer is used and any exception it throws passes through
     * unchanged.
     */
    @Override
    public Integer getInt(String section, String key) throws ConversionException {
        Integer result = null;
        boolean useDefault = false;
        String fullKey = null;

        try {
            // getInt on the configuration throws NoSuchElementException for a missing key even
            // with throw-on-missing off, which is why that branch matters here, unlike in
            // getString.
            fullKey = getKey(section, key);
            result = builder.getConfiguration().getInt(fullKey);
            logger.debug("getInt(String,String) - " + getDebugString(section, key) + getDebugValue(result));
        } catch (ConversionException ce) {
            if (!hasDelegate()) {
                logger.error("Unable to convert " + section + "." + key + " = " + fullKey + " to an Integer");
                if (isAutoLog())
                    this.getApplicationErrorHandler().put("conversion.failure", new Object[] {
                        section,
                        key });
                throw ce;
            }
            useDefault = true;
        } catch (NoSuchElementException nse) {
            if (!hasDelegate()) {
                if (isAutoLog())
                    this.getApplicationErrorHandler().put("key.missing", new Object[] {
                        section,
                        key });
                throw nse;
            }
            useDefault = true;
        } catch (ConfigurationException e) {
            // A configuration error leaves result null and useDefault false, so null is returned
            // without asking the delegate.
            logConfigException(e);
        }
        // A non-null delegate value is copied into the main file; for example main "abc" and
        // delegate 30 returns 30 and replaces "abc" with 30.
        if (useDefault) {
            if (hasDelegate()) {
                result = this.delegate.getInt(section, key);
                if (result != null) {
                    if (isAutoLog())
                        this.getApplicationErrorHandler().put("invalid.usingother", new Object[] {
                            section,
                            key,
                            result });
                    // this should update the main one
                    setProperty(section, key, result);
                }
            }
        }
        return result;
    }

    /**
     * Never throws conversion or missing-key errors; main, then delegate, then defaultValue, with
     * differing write-back rules for each path.
     */
    @Override
    public Integer getInt(String section, String key, Integer defaultValue) {
        Integer result = null;
        boolean useDefault = false;
        String fullKey = null;

        try {
            fullKey = getKey(section, key);
            result = builder.getConfiguration().getInt(fullKey);
        } catch (ConversionException ce) {
            useDefault = true;
            logger.error("Unable to convert " + section + "." + key + " = " + fullKey + " to an Integer");
            if (isAutoLog())
                this.getApplicationErrorHandler().put("conversion.failure", new Object[] {
                    section,
                    key });
        } catch (NoSuchElementException nse) {
            // A missing key without a delegate returns defaultValue but does not write it, unlike
            // the conversion-failure path.
            if (hasDelegate()) {
                useDefault = true;
            } else {
                if (isAutoLog())
                    this.getApplicationErrorHandler().put("key.missing", new Object[] {
                        section,
                        key });
                result = defaultValue;
            }
        } catch (ConfigurationException e) {
            logConfigException(e);
        }
        // With a delegate, its value is stored when non-null; a failure or null gives
        // defaultValue, which is not stored.
        if (useDefault) {
            if (hasDelegate()) {
                try {
                    result = this.delegate.getInt(section, key);
                } catch (ConversionException | NoSuchElementException c) {
                    result = defaultValue;
                }
                if (result != null) {
                    setProperty(section, key, result);
                } else {
                    result = defaultValue;
                }
            } else {
                // Reached only after a conversion failure with no delegate: main "abc" with
                // default 5 returns 5 and stores 5 over "abc"; a null default is stored as "".
                result = defaultValue;
                setProperty(section, key, result);
            }
        }
        logger.debug(
            "getInt(String,String,Integer) - " + getDebugString(section, key) + getDebugValue(result));
        return result;
    }

    /**
     * True when either the main file or the delegate chain holds the key; nothing is copied
     * between them.
     */
    @Override
    public boolean containsKey(String section, String key) {
        boolean result = false;
        try {
            result = builder.getConfiguration().containsKey(getKey(section, key));
        } catch (ConfigurationException e) {
            logConfigException(e);
        }
        if (!result && hasDelegate()) {
            result = this.delegate.containsKey(section, key);
        }
        if (!isRestrictedKey(key))
            logger.debug("containsKey(String,String) - " + getDebugString(section, key) + getDebugValue(result));
        return result;
    }

    /**
     * Checks for a [section].
     */
    @Override
    public boolean containsSection(String section) {
        // INIConfiguration lists the bracketed section names found in the file; the delegate is
        // asked only when the main file lacks the section.
        boolean result = false;
        try {
            result = builder.getConfiguration().getSections().contains(section);
        } catch (ConfigurationException e) {
            logConfigException(e);
        }
        if (!result && hasDelegate()) {
            result = this.delegate.containsSection(section);
        }
        logger.debug("containsSection - " + getDebugString(section, "") + getDebugValue(result));
        return result;
    }

    /**
     * Same flow as getInt(String, String): exceptions are rethrown only when there is no delegate,
     * and a delegate value is copied into the main file, though without an invalid.usingother
     * report.
     */
    @Override
    public Boolean getBoolean(String section, String key) throws ConversionException, NoSuchElementException {
        Boolean result = null;
        boolean useDefault = false;
        try {
            String fullKey = getKey(section, key);
            result = builder.getConfiguration().getBoolean(fullKey);
            logger.debug("getBoolean(String,String) - " + getDebugString(section, key) + getDebugValue(result));
        } catch (ConversionException ce) {
            if (!hasDelegate()) {
                if (isAutoLog())
                    this.getApplicationErrorHandler().put("conversion.failure", new Object[] {
                        section,
                        key });
                throw ce;
            }
            useDefault = true;
        } catch (NoSuchElementException nse) {
            if (!hasDelegate()) {
                if (isAutoLog())
                    this.getApplicationErrorHandler().put("key.missing", new Object[] {
                        section,
                        key });
                throw nse;
            }
            useDefault = true;
        } catch (ConfigurationException e) {
            logConfigException(e);
        }
        // Exceptions from the delegate's getBoolean are not caught here and reach the caller.
        if (useDefault) {
            if (hasDelegate()) {
                result = this.delegate.getBoolean(section, key);
                if (result != null) {
                    setProperty(section, key, result);
                }
            }
        }
        return result;
    }

    /**
     * Returns the boolean value, or false if it is missing or cannot be converted.
     */
    @Override
    public Boolean isEnabled(String section, String key) {
        // Catches the exceptions getBoolean rethrows when there is no delegate, and those the
        // delegate throws.
        try {
            return getBoolean(section, key);
        } catch (ConversionException | NoSuchElementException e) {
            return Boolean.FALSE;
        }
    }

    /**
     * Passing defaultValue to the library means a missing key returns the default instead of
     * throwing, so presence is checked separately below.
     */
    @Override
    public Boolean getBoolean(String section, String key, Boolean defaultValue) {
        Boolean result = null;
        boolean useDefault = false;
        try {
            String fullKey = getKey(section, key);
            result = builder.getConfiguration().getBoolean(fullKey, defaultValue);
            // if this value was not present, this should be true
            useDefault = !builder.getConfiguration().containsKey(fullKey);
        } catch (ConversionException ce) {
            if (isAutoLog())
                this.getApplicationErrorHandler().put("conversion.failure", new Object[] {
                    section,
                    key });
            useDefault = true;
        } catch (NoSuchElementException nse) {
            if (hasDelegate()) {
                useDefault = true;
            } else {
                if (isAutoLog())
                    this.getApplicationErrorHandler().put("key.missing", new Object[] {
                        section,
                        key });
                result = defaultValue;
            }
        } catch (ConfigurationException e) {
            logConfigException(e);
        }
        // With a delegate, its converted value is stored when non-null; otherwise defaultValue is
        // returned. Without a delegate the default is returned but not written, unlike getInt with
        // a default.
        if (useDefault) {
            if (hasDelegate()) {
                try {
                    result = this.delegate.getBoolean(section, key);
                } catch (ConversionException ce) {
                    result = defaultValue;
                } catch (NoSuchElementException nse) {
                    result = defaultValue;
                }

                if (result != null) {
                    setProperty(section, key, result);
                } else {
                    result = defaultValue;
                }
            } else {
                result = defaultValue;
            }
        }
        logger.debug(
            "getBoolean(String,String,boolean) - " + getDebugString(section, key) + getDebugValue(result));
        return result;
    }

    /**
     * Removes the key from the main file, then from the delegate; with auto-save on, the file is
     * saved even if the key was absent.
     */
    @Override
    public void clearProperty(String section, String key) {
        String fullKey = getKey(section, key);
        logger.debug("Clearing property for: " + fullKey);
        try {
            builder.getConfiguration().clearProperty(fullKey);
        } catch (ConfigurationException e) {
            logConfigException(e);
        }
        if (isAutoSave()) {
            save();
        }
        if (hasDelegate()) {
            delegate.clearProperty(section, key);
        }
    }

    @Override
    public void clearSection(String section) {
        logger.debug("Clearing section: " + section);
        try {
            // clearTree removes the named node and everything beneath it, so every key of the
            // section goes along with the section itself.
            builder.getConfiguration().clearTree(section);
        } catch (ConfigurationException e) {
            logConfigException(e);
        }
        if (isAutoSave()) {
            save();
        }
        if (hasDelegate()) {
            delegate.clearSection(section);
        }
    }

    /**
     * Reads through getString(section, key), so delegate fallback, write-back and normalisation
     * all occur before the check. The pattern must match the whole value, for example ^\d+$
     * accepts "42" but rejects "42a". A null value or null pattern skips the check.
     */
    @Override
    public String getString(String section, String key, Pattern pattern)
        throws InvalidIniEntryException, ConversionException {

        String temp = getString(section, key);
        if (pattern != null && temp != null && !pattern.matcher(temp).matches()) {
            throw new InvalidIniEntryException(
                this.getApplicationErrorHandler().formatMessage("regex.failure", new Object[] {
                    section,
                    key }));
        }
        if (temp != null)
            temp = temp.trim();
        return temp;
    }

    @Override
    public void reload() {
        // Asks the controller to check the detector now instead of waiting for the periodic
        // trigger; when the file changed, the next getConfiguration() call builds the
        // configuration afresh.
        builder.getReloadingController().checkForReloading(null);
        if (hasDelegate()) {
            this.delegate.reload();
        }
    }

    /**
     * The delegate's sections are added into the set built from the main file, so names present in
     * both appear once. On a configuration error only the delegate's sections are returned.
     */
    @Override
    public @NonNull Set<String> getSections() {
        Set<String> result = new HashSet<>();
        try {
            result = builder.getConfiguration().getSections();
        } catch (ConfigurationException e) {
            logConfigException(e);
        }
        if (hasDelegate()) {
            result.addAll(this.delegate.getSections());
        }
        return result;
    }

    /**
     * Counts how often a key is stored in the main file only: absent gives 0, a single value 1,
     * and a key repeated three times in its section is held as a List and gives 3.
     */
    @Override
    public int keyCount(String section, String key) {
        int result = 0;
        try {
            Object tmp = builder.getConfiguration().getProperty(getKey(section, key));
            if (tmp == null) {
                result = 0;
            } else if (tmp instanceof List) {
                result = ((List<?>) tmp).size();
            } else {
                result = 1;
            }
        } catch (ConfigurationException e) {
            logConfigException(e);
        }
        return result;
    }

    /**
     * subset strips the section prefix, so keys come back bare, such as port rather than db.port.
     * containsSection also consults the delegate, so a section found only there yields an empty
     * subset here plus the delegate's keys.
     */
    @Override
    public @NonNull Set<String> getSectionKeys(String section) {
        Set<String> result = new HashSet<>();
        if (containsSection(section)) {
            try {
                Iterator<String> it = builder.getConfiguration().subset(section).getKeys();
                while (it.hasNext()) {
                    result.add(it.next());
                }
            } catch (ConfigurationException e) {
                logConfigException(e);
            }
        }
        if (hasDelegate()) {
            result.addAll(this.delegate.getSectionKeys(section));
        }
        return result;
    }

    /**
     * Runs the value through the validator in two stages, main then delegate, and ends with the
     * validator's default or null; any replacement is stored back.
     */
    @Override
    public String getString(String section, String key, ConfigurationEntryValidator<String> validator)
        throws IllegalArgumentException, ConversionException {

        if (section == null || key == null || validator == null) {
            logger.warn("Invalid argument passed.");
            throw new IllegalArgumentException("Invalid value passed.");
        }
        String result = null;
        boolean isNull = false;
        boolean useDefault = false;
        boolean notify = false;

        // This read already falls back to the delegate when the main value is null, so the
        // explicit delegate check below only runs after the validator rejects the main or copied
        // value.
        result = getString(section, key);
        logger.debug("INI contains (" + result + ") for " + section + ", " + key);
        // A rejected main value always leads to a write at the end, whichever source wins, so the
        // file ends up holding the value returned; a null result is stored as "".
        if (!validator.isValid(result)) {
            isNull = true;
            notify = true;
        }
        if (isNull) {
            if (!hasDelegate()) {
                useDefault = true;
                notify = true;
            } else {
                logger.debug("Main INI value is invalid.  Checking Backup.");
                result = this.delegate.getString(section, key);
                logger.debug(
                    "Backup INI contains (" + result + ") for " + section + ", " + key);
                // Example: main "" rejected, delegate "abc" rejected, default "x" gives "x",
                // stored in the main file; with no default, null is returned and "" is stored.
                if (!validator.isValid(result)) {
                    if (validator.hasDefault()) {
                        result = validator.getDefault();
                        logger.debug("Backup INI value is invalid.  Using default of " + result);
                        if (isAutoLog())
                            this.getApplicationErrorHandler().put("invalid.usingother", new Object[] {
                                section,
                                key,
                                result });
                        notify = true;
                    } else {
                        result = null;
                        logger.debug("Backup INI value is invalid. No default set. Using null");
                        if (isAutoLog())
                            this.getApplicationErrorHandler().put("invalid.value", new Object[] {
                                section,
                                key });
                        notify = true;
                    }
                } else {
                    logger.debug("Backup value is valid.  Using value of " + result);
                    if (isAutoLog())
                        this.getApplicationErrorHandler().put("invalid.usingother", new Object[] {
                            section,
                            key,
                            result });
                    notify = true;
                }
            }
        }
        // Reached only without a delegate; behaves like the delegate-rejected branch above,
        // reporting and storing the default or null.
        if (useDefault) {
            if (validator.hasDefault()) {
                result = validator.getDefault();
                logger.debug("Backup INI value is invalid.  Using default of " + result);
                if (isAutoLog())
                    this.getApplicationErrorHandler().put("invalid.usingother", new Object[] {
                        section,
                        key,
                        result });
                notify = true;
            } else {
                result = null;
                logger.debug("Backup INI value is invalid. No default set. Using null");
                if (isAutoLog())
                    this.getApplicationErrorHandler().put("invalid.value", new Object[] {
                        section,
                        key });
                notify = true;
            }
        }
        if (result != null)
            result = result.trim();
        // No write happens when the main value passes the validator, so a valid read costs no
        // save.
        if (notify) {
            setProperty(section, key, result);
        }
        return result;
    }

    /**
     * Mirrors the string validator form, but when no default exists the result is null and nothing
     * is written back, leaving the rejected value in the file.
     */
    @Override
    public Integer getInt(String section, String key, ConfigurationEntryValidator<Integer> validator) {
        if (section == null || key == null || validator == null) {
            logger.warn("Invalid argument passed.");
            throw new IllegalArgumentException("Invalid value passed.");
        }
        Integer result = null;
        boolean isNull = false;
        boolean useDefault = false;
        boolean notify = false;

        // The main read may itself fall back to the delegate and throw on its failure; such
        // exceptions are treated the same as a rejected value.
        try {
            result = getInt(section, key);
        } catch (ConversionException | NoSuchElementException e) {
            isNull = true;
            notify = true;
        }
        logger.debug("INI contains (" + result + ") for " + section + ", " + key);
        // The validator also sees null here, after a caught exception; whether null passes is the
        // validator's decision.
        if (!validator.isValid(result)) {
            isNull = true;
            notify = true;
        }
        if (isNull) {
            if (!hasDelegate()) {
                useDefault = true;
                notify = true;
            } else {
                logger.debug("Main INI value is invalid.  Checking Backup.");
                try {
                    result = this.delegate.getInt(section, key);
                } catch (ConversionException | NoSuchElementException e) {
                    result = null;
                }
                logger.debug(
                    "Backup INI contains (" + result + ") for " + section + ", " + key);
                if (!validator.isValid(result)) {
                    if (validator.hasDefault()) {
                        result = validator.getDefault();
                        logger.debug("Backup INI value is invalid.  Using default of " + result);
                        if (isAutoLog())
                            this.getApplicationErrorHandler().put("invalid.usingother", new Object[] {
                                section,
                                key,
                                result });
                        notify = true;
                    } else {
                        // With no default, notify is reset to false even if set earlier, so a
                        // stored value the validator rejected is left as it is.
                        result = null;
                        logger.debug("Backup INI value is invalid. No default set. Using null");
                        if (isAutoLog())
                            this.getApplicationErrorHandler().put("invalid.value", new Object[] {
                                section,
                                key });
                        notify = false;
                    }
                } else {
                    logger.debug("Backup value is valid.  Using value of " + result);
                    if (isAutoLog())
                        this.getApplicationErrorHandler().put("invalid.usingother", new Object[] {
                            section,
                            key,
                            result });
                    notify = true;
                }
            }
        }
        if (useDefault) {
            if (validator.hasDefault()) {
                result = validator.getDefault();
                logger.debug("Backup INI value is invalid.  Using default of " + result);
                if (isAutoLog())
                    this.getApplicationErrorHandler().put("invalid.usingother", new Object[] {
                        section,
                        key,
                        result });
                notify = true;
            } else {
                result = null;
                logger.debug("Backup INI value is invalid. No default set. Using null");
                if (isAutoLog())
                    this.getApplicationErrorHandler().put("invalid.value", new Object[] {
                        section,
                        key });
                notify = false;
            }
        }
        // Example: main "abc", no delegate, default 10 gives 10 and stores 10; with no default,
        // null is returned and "abc" stays.
        if (notify) {
            setProperty(section, key, result);
        }
        return result;
    }

    /**
     * Registering on the builder, not on the current configuration, means the builder carries the
     * listener over to each configuration it creates after a reload.
     */
    @Override
    public <T extends Event> void addEventListener(EventType<T> eventType, EventListener<? super T> listener) {
        builder.addEventListener(eventType, listener);
        logger.info("addEventListener {} {}", eventType, listener);
    }

    /**
     * Removal is applied to the configuration the builder currently holds; the result reports
     * whether that object had the listener, and is false after a configuration error.
     */
    @Override
    public <T extends Event> boolean removeEventListener(EventType<T> eventType, EventListener<? super T> listener) {
        boolean result = false;
        try {
            result = builder.getConfiguration().removeEventListener(eventType, listener);
        } catch (ConfigurationException e) {
            logConfigException(e);
        }
        logger.info("removeEventListener {} {}", eventType, listener);
        return result;
    }
}
