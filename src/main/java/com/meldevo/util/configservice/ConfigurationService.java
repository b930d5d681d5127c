package com.meldevo.util.configservice;

import com.meldevo.pcns.configservice.logging.LoggingConfigurationListener;
import com.meldevo.util.FileUtils;
import com.meldevo.pcns.configservice.configurationmanagers.BackupConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManagerImpl;
import com.meldevo.util.configservice.validation.ConfigurationValidationTask;
import com.meldevo.util.errorservice.ApplicationErrorHandler;
import com.meldevo.util.errorservice.ApplicationErrorHandlerImpl;
import com.meldevo.util.threadpool.ThreadService;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration2.event.ConfigurationEvent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ConfigurationService {
	private static final Logger logger = LogManager.getLogger(ConfigurationService.class);

	/**
	 * Single process-wide instance, created lazily under the class lock.
	 */
	private static ConfigurationService instance;
	/**
	 * Read only while the constructor runs; changing it after the instance exists has no effect.
	 */
	private static boolean doValidation = true;
	private ConfigurationManager mainConfig;
	private BackupConfigurationManager backupConfig;
	private ApplicationErrorHandlerImpl dispatcher;

	/**
	 * Gets an instance of the ConfigurationService.
	 *
	 * @return The ConfigurationService instance.
	 */
	public static synchronized ConfigurationService getInstance() {
		logger.traceEntry();
		if (instance == null) {
			instance = new ConfigurationService();
		}
		return instance;
	}

	/**
	 * Gets an instance of the ConfigurationService.
	 *
	 * @param doValidation
	 *            - If the configuration should be validated on first use.
	 * 
	 * @return The ConfigurationService instance.
	 */
	public static synchronized ConfigurationService getInstance(boolean doValidation) {
		logger.debug("ConfigurationService.getInstance(doValidation)");
		// The flag is applied only when this call creates the instance; later calls ignore the
		// argument.
		if (instance == null) {
			logger.debug("disabling validation.");
			setDoValidation(doValidation);
			instance = new ConfigurationService();
		}
		return instance;
	}

	/**
	 * Sets whether the configuration should be validated on first use.
	 *
	 * @param doValidationIn
	 *            - Should validation be run.
	 */
	public static void setDoValidation(boolean doValidationIn) {
		// Logged as an error because validation has already been scheduled by the constructor by
		// the time an instance exists.
		if (instance != null) {
			logger.error(
			        "Setting doValidation while instance already created. This will not prevent ConfigurationValidationTask from executing!");
		}
		doValidation = doValidationIn;
	}

	/**
	 * Accessor for the ConfigurationManager.
	 *
	 * @return ConfigurationManager.
	 */
	public ConfigurationManager getConfigurationManager() {
		return mainConfig;
	}

	/**
	 * Accessor for the ApplicationErrorHandler.
	 *
	 * @return ApplicationErrorHandler.
	 */
	public ApplicationErrorHandler getApplicationErrorHandler() {
		return dispatcher;
	}

	/**
	 * Default constructor. Initialises the Configuration Manager as well as starting the Error Dispatcher and triggering
	 * the Configuration Validation task.
	 */
	private ConfigurationService() {
		logger.trace("ConfigurationService Constructor");

		// Create the error dispatcher and pause it.
		dispatcher = new ApplicationErrorHandlerImpl();
		// Kept paused so errors raised while loading the configuration are held rather than
		// dispatched straight away.
		dispatcher.setPaused(true);

		String iniFileName = System.getProperty("iniFile", "pcssconfig.ini");
		// Must run before the managers are built so each INI file exists; throws
		// IllegalStateException if neither file is readable.
		checkINIFile(iniFileName);

		// Configure the main INI file WITHOUT validation
		mainConfig = new ConfigurationManagerImpl(iniFileName);
		mainConfig.setAutoSave(true);
		mainConfig.setAutoLog(true);

		mainConfig.setApplicationErrorHandler(dispatcher);
		mainConfig.addEventListener(ConfigurationEvent.ANY, LoggingConfigurationListener.createMainConfigurationListener());

		// Configure the backup INI file
		backupConfig = new BackupConfigurationManager("pcssconfig_backup.ini");
		backupConfig.setAutoSave(true);
		backupConfig.setAutoLog(true);

		backupConfig.setApplicationErrorHandler(dispatcher);

		// The main configuration delegates to the backup configuration
		mainConfig.setDelegate(backupConfig);

		// Always clear the errors.
		mainConfig.clearSection(ConfigurationKeys.ERRORS);
		// The Errors section is cleared in both files on every start, so errors from an earlier
		// run never carry over.
		backupConfig.clearSection(ConfigurationKeys.ERRORS);

		// With validation off, the dispatcher is never scheduled and remains paused.
		if (doValidation) {

			// Starts the ApplicationErrorHandler.
			ThreadService.schedule(dispatcher, 0, TimeUnit.SECONDS);

			// Schedule the initial Configuration Validation after a delay.
			ThreadService.schedule(new ConfigurationValidationTask(), 10, TimeUnit.SECONDS);
		} else {
			logger.debug("Configuration Validation not required");
		}
	}

	/**
	 * Perform a check on the INI file to ensure it isn't missing, restoring it from the backup (or the backup from it)
	 * where needed.
	 *
	 * @param iniFileName
	 *            - the name of the main INI file
	 */
	private void checkINIFile(String iniFileName) {
		File iniFile = new File(iniFileName);
		File backupIniFile = new File("pcssconfig_backup.ini");
		if (!iniFile.canRead()) {
			if (backupIniFile.canRead()) {
				try {
					logger.info("ini file missing, replacing with backup");
					FileUtils.copyFile(backupIniFile, iniFile);
				} catch (IOException error) {
					// A failed copy is only logged; the manager is then built on a file that may
					// still be missing.
					logger.error("checkINIFile. ", error);
				}
			} else {
				// Uses the dispatcher's message formatting, so the dispatcher must be created
				// before this check runs.
				String msg = getApplicationErrorHandler().formatMessage("ini.missing",
				        new Object[] { iniFile.getAbsoluteFile(), backupIniFile.getAbsoluteFile() });
				logger.fatal(msg);
				throw new IllegalStateException(msg);
			}
		} else {
			// Main INI is available, take a copy for the backup.
			if (!backupIniFile.canRead()) {
				try {
					logger.info("backup ini file missing, replacing with main ini file");
					FileUtils.copyFile(iniFile, backupIniFile);
				} catch (IOException error) {
					logger.error("checkINIFile. ", error);
				}
			}
		}
	}
}
