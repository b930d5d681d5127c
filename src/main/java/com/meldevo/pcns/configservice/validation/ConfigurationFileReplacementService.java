/*
 * Checks, when the service is constructed, that each configuration file and its backup can be
 * read, and copies whichever one is readable over the one that is not. The constructor runs the
 * check for two pairs in turn: first the INI pair (the name comes from the iniFile system
 * property, defaulting to pcnsconfig.ini), then m11.cfg with m11.bak. Each restore is logged and
 * passed to the error handler. If neither file of a pair can be read, the process exits.
 */
package com.meldevo.pcns.configservice.validation;

import com.meldevo.pcns.errorservice.ApplicationErrorHandler;
import com.meldevo.pcns.oslogger.OperatingSystemEventLogger;
import com.meldevo.pcns.util.FileUtils;

import java.io.File;
import java.io.IOException;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Replaces deleted configuration file from their respective backup
 *
 */
public class ConfigurationFileReplacementService {

    private static final Logger logger = LogManager.getLogger(ConfigurationFileReplacementService.class);

    private static final int EXIT_CONFIG_MISSING = 25;

    private ApplicationErrorHandler eventLogger;
    private OperatingSystemEventLogger osLogger;

    /**
     * Constructs an instance of ConfigurationFileReplacementService
     *
     * @param eventLogger to write error events to
     * @param osLogger    to write Operating System events to
     */
    public ConfigurationFileReplacementService(@NonNull ApplicationErrorHandler eventLogger, @NonNull OperatingSystemEventLogger osLogger) {
        this.eventLogger = eventLogger;
        this.osLogger = osLogger;
        // The INI pair is checked first, so if neither INI file is readable the process exits
        // before the m11 pair is looked at.
        verifyConfigurationFiles(System.getProperty("iniFile", "pcnsconfig.ini"), "pcnsconfig_backup.ini");
        verifyConfigurationFiles("m11.cfg", "m11.bak");
    }

    private void restoreConfigFile(@NonNull File absentFile, @NonNull File presentFile) {
        try {
            new FileUtils().copyFile(presentFile, absentFile);

        } catch (IOException err) {
            logger.error("restoreConfigFile() - ", err);
        }
        String msg = eventLogger.formatMessage("ini.replaced",
                new Object[]{absentFile.getAbsoluteFile(), presentFile.getAbsoluteFile()});

        logger.warn(msg);
        eventLogger.put(msg);
    }

    private void verifyConfigurationFiles(@NonNull String config, @NonNull String backupConfig) {

        // Relative names resolve against the process working directory.
        File configFile = new File(config);
        File backupFile = new File(backupConfig);

        boolean configFileCanRead = configFile.canRead();
        boolean backupFileCanRead = backupFile.canRead();

        // Ensure the files are readable
        // NOTE: Both may be present
        if (configFileCanRead) {
            if (!backupFileCanRead) {
                restoreConfigFile(backupFile, configFile);
            }
        } else if (backupFileCanRead) {
            restoreConfigFile(configFile, backupFile);
        } else {
            // The message goes to the error handler, log4j and the operating system log before the
            // exit with code 25.
            String msg = eventLogger.formatMessage("ini.missing",
                    new Object[]{configFile.getAbsoluteFile(), backupFile.getAbsoluteFile()});

            eventLogger.put(msg);
            logger.fatal(msg);
            osLogger.fatal(msg, "102");
            System.exit(EXIT_CONFIG_MISSING);
        }
    }
}
