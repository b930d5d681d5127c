package com.meldevo.pcns.configservice;

import com.meldevo.m11.components.Notifier.DelayedBroadcaster;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.pcns.configservice.configurationmanagers.ConfigurationManager;
import com.meldevo.pcns.serviceaware.InitializationAdapter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The purpose of this class is to handle all the initialization which must
 * happen before the services get started. A good example is the logging of
 * version details.
 */
public final class ConfigurationStartupActions extends InitializationAdapter {
	/**
	 * Runs once before the services start; logs the product banner, adjusts the broadcast locale
	 * and records JVM details to a file.
	 */
	private static final Logger logger = LogManager.getLogger(ConfigurationStartupActions.class);

	private ProductVersion productVersion;

	public ConfigurationStartupActions(@NonNull final ProductVersion productVersion) {

		logger.trace("ConfigurationService Constructor");
		this.productVersion = productVersion;
	}

	/**
	 * This method performs initialization for the service.
	 */
	@Override
	public void start() {
		logApplicationStarting();
		// The JVM details go to javaVersionFile.log in the working directory.
		checkJavaVersionFile(ConfigurationManager.JAVA_VERSION_FILE);
	}

	private void logApplicationStarting() {
		// Logged at both error and info level so the banner appears whatever threshold the logger
		// is set to.
		logger.error("=== Starting PowerChute Network Shutdown {} Build: {} ===", productVersion.getVersion(), productVersion.getBuildTag());
		logger.info("=== Starting PowerChute Network Shutdown {} Build: {} ===", productVersion.getVersion(), productVersion.getBuildTag());
		final String os = System.getProperty("os.name");

		// Japanese broadcast messages are only supported on Windows and Mac
		if (Utils.isBroadcastSupported() &&
				Locale.getDefault().getDisplayLanguage().equals(Locale.JAPANESE.getDisplayLanguage())) {

			// if the operating system is not Windows or Mac, switch to English for
			// delayed broadcast messages
			if (!os.toLowerCase().startsWith("windows") && !os.toLowerCase().startsWith("mac")) {
				logger.error("Japanese Language Notifications not supported by this OS.  Notifications will be in English");
				// Only the delayed broadcast locale is switched to English; the JVM default locale
				// is left as it is.
				DelayedBroadcaster.setLocale(Locale.ENGLISH);
			}

		}
	}

	/**
	 * Overwrites the file on each start; a write failure is logged at info level and does not stop
	 * startup.
	 */
	private void checkJavaVersionFile(final String fileName) {
		final StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Java Virtual Machine Details \n");
		stringBuilder.append(("Version : " + System.getProperty("java.version") + "\n"));
		stringBuilder.append(("Location : " + System.getProperty("java.home") + "\n"));

		try {
			// Encoded with the platform default charset because getBytes is called without one.
			Files.write(Paths.get(fileName), stringBuilder.toString().getBytes());
		} catch (final IOException e) {
			logger.info(e);
		}

	}
}
