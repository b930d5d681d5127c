/*
 * Builds and hands out one shared configuration service, created on first request under a
 * class-wide lock, that owns the main configuration manager, a backup manager set as its delegate,
 * and an error dispatcher passed to both. The full constructor first makes the dispatcher, then
 * makes sure the ini file can be read, restoring it from the backup file if needed, writes JVM
 * details to a file, and only then builds and links the two managers. The static validation flag
 * is read only by that constructor, so it must be set before the first getInstance call. The
 * standalone variant wraps a supplied manager and builds no dispatcher or backup.
 */
package com.meldevo.pcns.configservice;

import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.components.Notifier.DelayedBroadcaster;
import com.meldevo.m11.components.Omaha.ProductVersion;
import com.meldevo.m11.components.WebServer.util.Utils;
import com.meldevo.pcns.configservice.configurationmanagers.BackupConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManagerImpl;
import com.meldevo.pcns.configservice.logging.LoggingConfigurationErrorListener;
import com.meldevo.pcns.configservice.logging.LoggingConfigurationListener;
import com.meldevo.pcns.configservice.validation.ConfigurationValidationTask;
import com.meldevo.pcns.errorservice.ApplicationErrorHandler;
import com.meldevo.pcns.errorservice.ApplicationErrorHandlerImpl;
import com.meldevo.pcns.threadpool.ThreadService;
import com.meldevo.pcns.util.FileUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ConfigurationService
{
    private static final Logger logger = LogManager.getLogger(ConfigurationService.class);
    private static ConfigurationService instance = null;
    private ConfigurationManager mainConfig;
    private BackupConfigurationManager backupConfig;
    private ApplicationErrorHandlerImpl dispatcher;
    /**
     * Static and read only in the full constructor: when true, construction schedules the
     * dispatcher to run at once and a validation task one minute later.
     */
    private static boolean doValidation = true;
    /**
     * Creates the main and backup configurations, each with logging listeners, and schedules validation when
     * enabled.
     */
    private ConfigurationService()
    {
        logger.trace("ConfigurationService Constructor");
        // The error dispatcher starts paused.
        dispatcher = new ApplicationErrorHandlerImpl();
        dispatcher.setPaused(true);

        // The main file name can be overridden with the iniFile system property, while the backup
        // name is fixed and matches the name checkINIFile restores from; relative names resolve
        // against the working directory.
        String iniFileName = System.getProperty("iniFile", "pcnsconfig.ini");
        String fileName = "javaVersionFile.log";
        checkINIFile(iniFileName);
        checkJavaVersionFile(fileName);

        // Both managers get the same settings, the same dispatcher and their own logging
        // listeners; the backup is fully set up before it becomes the main manager's delegate.
        mainConfig = new ConfigurationManagerImpl(iniFileName);
        mainConfig.setAutoSave(true);
        mainConfig.setAutoLog(true);
        mainConfig.setReloadingStrategy(new SaveSafeFileChangedReloadingStrategy());
        mainConfig.setApplicationErrorHandler(dispatcher);
        mainConfig.addConfigurationListener(new LoggingConfigurationListener());
        mainConfig.addErrorListener(new LoggingConfigurationErrorListener());

        backupConfig = new BackupConfigurationManager("pcnsconfig_backup.ini");
        backupConfig.setAutoSave(true);
        backupConfig.setAutoLog(true);
        backupConfig.setReloadingStrategy(new SaveSafeFileChangedReloadingStrategy());
        backupConfig.setApplicationErrorHandler(dispatcher);
        backupConfig.addConfigurationListener(new LoggingConfigurationListener());
        backupConfig.addErrorListener(new LoggingConfigurationErrorListener());

        mainConfig.setDelegate(backupConfig);
        if (doValidation)
        {
            // kick off threads to process any errors seen during start up.
            ThreadService.schedule(dispatcher, 0, TimeUnit.SECONDS);
            // audit the Configuration one minute after start up.
            ThreadService.schedule(new ConfigurationValidationTask(), 1, TimeUnit.MINUTES);
        }
        else
        {
            logger.debug("Configuration Validation not required");
        }
    }

    /**
     * Enables or disables the Configuration Validation Task.
     * <p>
     * Only takes effect if called before the instance is created.
     */
    public static void setDoValidation(boolean doValidation)
    {
        // Only a warning: the flag is still stored, but an instance that already exists has
        // scheduled its validation task or not already.
        if (instance != null)
        {
            logger
                    .error("Setting doValidation while instance already created. This will not prevent ConfigurationValidationTask from executing!");
        }
        ConfigurationService.doValidation = doValidation;
    }

    /**
     * Standalone Apps Only
     * <p>
     * Lazily creates the instance with the given configuration.
     */
    public static synchronized ConfigurationService getInstance(ConfigurationManager config)
    {
        logger.debug("ConfigurationService.getInstance()");
        // If any instance already exists, the given manager is ignored and the existing instance
        // is returned.
        if (instance == null)
        {
            // Don't start with the normal message - this is a stand alone app.
            logger.error("=== Starting Application ===");
            // This instance has no dispatcher and no backup manager, so getDataConsumer and
            // getApplicationErrorHandler return null for it and nothing is scheduled.
            instance = new ConfigurationService(config);
        }
        return instance;
    }

    /**
     * Standalone Apps Only
     * <p>
     * This allows Stand Alone apps to provide their own config.
     */
    private ConfigurationService(ConfigurationManager config)
    {
        logger.debug("ConfigurationService Constructor for StandAlone Apps");
        // The supplied manager is used as given; no auto-save, reload strategy or listeners are
        // added here.
        mainConfig = config;
    }

    /**
     * Lazily creates the instance.
     */
    public static synchronized ConfigurationService getInstance()
    {
        logger.trace("ConfigurationService.getInstance()");
        if (instance == null)
        {
            logger.error("=== Starting PowerChute Network Shutdown {} Build: {} ===",
                    ProductVersion.kProductVersionNumber, ProductVersion.kProductBuildNumber);

            // If the constructor throws, for example because neither ini file can be read,
            // instance stays null and the next call tries again.
            instance = new ConfigurationService();

            // start custom check
            String OSName = System.getProperty("os.name");
            // The language test compares display names in the default locale; with a Japanese
            // default locale and broadcast support, an os.name such as Linux starts with neither
            // windows nor mac, so notifications fall back to English.
            if (Utils.isBroadcastSupported()
                    && (Locale.getDefault().getDisplayLanguage().equals(Locale.JAPANESE.getDisplayLanguage())))
            {
                if (!OSName.toLowerCase().startsWith("windows") && !OSName.toLowerCase().startsWith("mac"))
                {
                    logger
                            .error("Japanese Language Notifications not supported by this OS.  Notifications will be in English");
                    DelayedBroadcaster.setLocale(Locale.ENGLISH);
                }
            }
            // end custom check
        }
        return instance;
    }

    /**
     * The flag is changed only when this call creates the instance; later calls ignore the
     * argument. This path skips the startup banner and the Japanese notification check done by
     * getInstance().
     */
    public static synchronized ConfigurationService getInstance(boolean doValidation)
    {
        logger.debug("ConfigurationService.getInstance(doValidation)");
        if (instance == null)
        {
            logger.debug("disabling validation.");
            setDoValidation(doValidation);
            instance = new ConfigurationService();
        }
        return instance;
    }

    public ConfigurationManager getConfigurationManager()
    {
        return mainConfig;
    }

    /**
     * The same dispatcher object is returned here and by getApplicationErrorHandler, seen through
     * two interfaces.
     */
    public IDataConsumer getDataConsumer()
    {
        return dispatcher;
    }

    public ApplicationErrorHandler getApplicationErrorHandler()
    {
        return dispatcher;
    }

    /**
     * A readable main file is left alone. Otherwise a readable backup is copied over it, and if
     * neither can be read, both absolute paths go into the ini.missing message, which is logged as
     * fatal and thrown, aborting construction. A failed copy is only logged, and startup goes on
     * with the main file still unreadable.
     */
    private void checkINIFile(String ini)
    {
        File iniFile = new File(ini);
        File iniFileBackup = new File("pcnsconfig_backup.ini");
        if (!iniFile.canRead())
        {
            if (!iniFileBackup.canRead())
            {
                String iniError = getApplicationErrorHandler().formatMessage("ini.missing",
                        new Object[] {iniFile.getAbsoluteFile(), iniFileBackup.getAbsoluteFile()});
                logger.fatal(iniError);
                throw new IllegalStateException(iniError);
            }
            try
            {
                FileUtils.copyFile(iniFileBackup, iniFile);
            }
            catch (IOException ioe)
            {
                logger.error("checkINIFile. ", ioe);
            }
        }
    }

    /**
     * Writes the JVM version and location to the given file for diagnostics.
     */
    private void checkJavaVersionFile(String javaVersionFile)
    {
        // The file is rewritten from scratch on each construction, since FileWriter here truncates
        // it; any I/O failure is logged at info level and never stops startup.
        BufferedWriter bufferedWriter = null;
        FileWriter fileWriter = null;
        try
        {
            File file = new File(javaVersionFile);
            fileWriter = new FileWriter(file);
            bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write("Java Virtual Machine Details " + "\n");
            bufferedWriter.write("Version : " + System.getProperty("java.version") + "\n");
            bufferedWriter.write("Location : " + System.getProperty("java.home") + "\n");
            // Closing here flushes the buffered text and also closes the underlying FileWriter;
            // the second close in the finally block then has no further effect on the writers.
            bufferedWriter.close();
        }
        catch (IOException ioe)
        {
            logger.info(ioe);
        }
        finally
        {
            try
            {
                if (bufferedWriter != null)
                {
                    bufferedWriter.close();
                    bufferedWriter = null;
                }
            }
            catch (IOException ioe)
            {
                logger.info(ioe);
            }
            try
            {
                if (fileWriter != null)
                {
                    fileWriter.close();
                    fileWriter = null;
                }
            }
            catch (IOException ioe)
            {
                logger.info(ioe);
            }
        }
    }
}
