package com.meldevo.pcns.configservice;

import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.components.Notifier.DelayedBroadcaster;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.errorservice.ApplicationErrorHandler;
import com.meldevo.pcns.errorservice.ApplicationErrorHandlerImpl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * Singleton class for ConfigurationService
 */
public final class ConfigurationService
{
    private static final Logger logger = LogManager.getLogger(ConfigurationService.class);

    /**
     * The single instance of the Manager class
     */
    private static ConfigurationService instance;
    /**
     * The main configuration
     * For PCNS, this will be the ConfigurationManagerImpl which handles
     * switching/copying between writable/backup configurations.
     */
    private ConfigurationManager mainConfig;

    /**
     * Error handler shared by the main and backup configurations.
     */
    private ApplicationErrorHandlerImpl dispatcher;

    private static boolean doValidation = true;

    /**
     * Private constructor for ConfigurationService which initialises the underlying
     * configuration.
     */
    private ConfigurationService()
    {
        logger.trace("ConfigurationService Constructor");
        // The handler starts paused and the event log unpauses it when it starts; a service made later leaves it so.
        dispatcher = (ApplicationErrorHandlerImpl) ServiceManager.getInstance().getApplicationErrorHandler();
        
        String file = System.getProperty("iniFile", "pcnsconfig.ini");
        String versionFile = ConfigurationManager.JAVA_VERSION_FILE;
        // Must run before the manager is used: if the main file is unreadable it is restored from
        // the backup, and if both are unreadable construction fails with IllegalStateException.
        checkINIFile(file);
        checkJavaVersionFile(versionFile);
        // The main manager, with the backup manager as its delegate, is built by the Spring context
        // (spring-beans.xml); callers use mainConfig.
        mainConfig = ServiceManager.getInstance().getConfigurationManager();
        
        // The validation task is a service of the Spring context, which schedules it one minute
        // after startup.
    }
    
    public static void setDoValidation(boolean value)
    {
        // Changing the flag after creation still updates the field but does not cancel work
        // already scheduled.
        if (instance != null)
        {
            logger.error("Setting doValidation while instance already created. This will not prevent ConfigurationValidationTask from executing!");
        }
        doValidation = value;
    }

    /**
     * Method that returns the configuration service instance. If the instance is not created it will be initialised
     * @return the instance of the configuration service
     */
    public static synchronized ConfigurationService getInstance(ConfigurationManager config)
    {
        logger.debug("ConfigurationService.getInstance()");
        if (instance == null)
        {
            logger.error("=== Starting Application ===");
            // The standalone constructor sets only mainConfig; dispatcher stays null, so
            // getDataConsumer and getApplicationErrorHandler return null for this instance.
            instance = new ConfigurationService(config);
        }
        return instance;
    }
    
    private ConfigurationService(ConfigurationManager config) 
    {
        logger.debug("ConfigurationService Constructor for StandAlone Apps");
        this.mainConfig = config;
    }


    /**
     * Method that returns the configuration service instance. If the instance is not created it will be initialised
     * @return the instance of the configuration service
     */
    public static synchronized ConfigurationService getInstance()
    {
        logger.trace("ConfigurationService.getInstance()");
        if (instance == null)
        {
            // Whichever getInstance overload runs first decides how the singleton is built, and
            // later calls return it unchanged.
            logger.error("=== Starting PowerChute Network Shutdown {} Build: {} ===", "4.3.0", "7966");
            instance = new ConfigurationService();
            
            // Japanese Language Support for the Notifications
            // The Language from the OS Dictates the Automated Notification Strings
            final String os_name = System.getProperty("os.name");
            if (Utils.isBroadcastSupported())
            {
                // Japanese notifications are kept on Windows and Mac; on any other OS with
                // broadcast support the broadcaster falls back to English.
                if ( (Locale.getDefault().getDisplayLanguage().equals(Locale.JAPANESE.getDisplayLanguage())) &&
                     !(os_name.toLowerCase().startsWith("windows")))
                {
                    if(!(os_name.toLowerCase().startsWith("mac")))
                    {
                        logger.error("Japanese Language Notifications not supported by this OS."
                            + "  Notifications will be in English");
                        DelayedBroadcaster.setLocale(Locale.ENGLISH);
                    }
                }
            }
        }
        return instance;
    }

    /**
     * Returns the configuration service instance, creating it with the given
     * validation setting if it does not exist yet.
     *
     * Passing false prevents the creation from scheduling
     * ThreadService.schedule(new ConfigurationValidationTask(), 1, TimeUnit.MINUTES);
     * Note: DO NOT use in in the standalone tool like pcnsconfig.
     */
    public static synchronized ConfigurationService getInstance(boolean doValidation)
    {
        logger.debug("ConfigurationService.getInstance(doValidation)");
        if (instance == null)
        {
            logger.debug("disabling validation.");
            // The flag is set before construction because the constructor reads it; once an
            // instance exists the argument is ignored.
            setDoValidation(doValidation);
            instance = new ConfigurationService();
        }
        return instance;
    }

    /**
     * The main configuration manager for PCNS
     * @return The ConfigurationManagerImpl which handles
     * switching/copying between writable/backup configurations.
     */
    public ConfigurationManager getConfigurationManager()
    {   
        return mainConfig;
    }
    
    /**
     * @return The error handler as a data consumer.
     */
    public IDataConsumer getDataConsumer()
    {
        return dispatcher;
    }
    
    /**
     * @return The error handler shared by the configurations.
     */
    public ApplicationErrorHandler getApplicationErrorHandler()
    {
        return dispatcher;
    }

    /**
     * Only the readability of the files is checked, not their contents. A failed copy is logged
     * and startup continues.
     */
    private void checkINIFile(String filename)
    {
        File ini = new File(filename);
        File bak = new File("pcnsconfig_backup.ini");
        if(!ini.canRead())
        {
            if(!bak.canRead())
            {
                // This runs inside the constructor, so dispatcher must already be assigned before
                // this call.
                String message = getApplicationErrorHandler().formatMessage("ini.missing", new Object[]{ini.getAbsoluteFile(), bak.getAbsoluteFile()});
                logger.fatal(message);
                throw new IllegalStateException(message);
            }
            
            try
            {
                FileUtils.copyFile(bak, ini);
            }
            catch (IOException e)
            {
                logger.error( "checkINIFile. " ,e);
            }
        }
    }
    
    /**
     * Write failures are logged at info level and never stop startup; the file is truncated on
     * every start.
     */
    private void checkJavaVersionFile(String filename)
    {
        BufferedWriter out = null;
        FileWriter fwrite = null;
        try
        {
            File makefile = new File(filename);
            fwrite = new FileWriter(makefile);
            out = new BufferedWriter(fwrite);
            out.write("Java Virtual Machine Details \n");
            out.write("Version : " + System.getProperty("java.version") + "\n");
            out.write("Location : " + System.getProperty("java.home") + "\n");
            // The streams are closed again in finally; the second close is a no-op on already
            // closed writers.
            out.close();
            
        }
        catch (IOException e)
        {
            logger.info(e);
        }
        finally
        {
            try
            {
                if (out != null)
                {
                    out.close();
                    out = null;
                }
            }
            catch (IOException ex)
            {
                logger.info(ex);
            }
            try
            {
                if (fwrite != null)
                {
                    fwrite.close();
                    fwrite = null;
                }
            }
            catch (IOException exc)
            {
                logger.info(exc);
            }
        }
    }

}
