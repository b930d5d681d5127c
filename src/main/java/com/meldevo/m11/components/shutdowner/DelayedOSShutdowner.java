/*
 * Runs the operating-system shutdown script on a separate thread. run waits the configured delay
 * in seconds, takes the script path from getShutdownFileName, launches it with the shutdown
 * duration as its only argument, then sleeps that many minutes. The path comes from the Shutdown
 * section of the configuration, or else from a default under the application's bin directory.
 */
package com.meldevo.m11.components.shutdowner;

import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.pcns.ServiceManager;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import lombok.NonNull;

import org.apache.commons.configuration2.ex.ConversionException;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thread that runs the OS shutdown script after the configured shutdown delay.
 */
public class DelayedOSShutdowner extends Thread
{
	private IPermanentStorage m11Config;

	private static final Logger logger = LogManager.getLogger(DelayedOSShutdowner.class);

    private ServiceManager services;

	/**
	 * Constructor.
	 * 
	 * @param 	m11Config
	 * @param 	sm
	 */
	public DelayedOSShutdowner(IPermanentStorage m11Config, @NonNull ServiceManager sm)
	{
		this.m11Config = m11Config;
		this.services = sm;
	}

	/**
	 * Waits for the shutdown delay, then runs the shutdown script.
	 */
	@Override
	public void run()
	{
		// Delay the OS shutdown in case there are any dependant devices to shutdown
		try
		{
			// A delay of 0 skips the wait; an interrupt here lands in the catch below and nothing
			// is launched.
			TimeUnit.SECONDS.sleep(services.getVirtualConfigurationManager().getShutdownDelay());
			String[] command = new String[2];
			command[0] = getShutdownFileName();
			long duration = services.getVirtualConfigurationManager().getShutdownDuration();
			// The duration reaches the script as text, so 5 becomes "5", and is also the number of
			// minutes this thread waits after launch.
			command[1] = Long.toString(duration);
			logger.info("Shutdowner command: {}", Arrays.toString(command));
			// exec starts the process without waiting for it; an IOException from a missing script
			// is only logged.
			Runtime.getRuntime().exec(command);
			
			// Wait for the shutdown duration before returning
			TimeUnit.MINUTES.sleep(duration);
		} catch (Exception e)
		{
			logger.error("Could not execute shutdown script", e);
		}
	}

	public String getShutdownFileName() 
	{
		String shutdownCommand = "";
		try {
			shutdownCommand = services.getConfigurationManager().getString("Shutdown", "shutdownCommand");
		} catch (ConversionException e) {
			logger.error(e);
		}
		
		logger.debug("Reading shutdown command from INI, got: {}", shutdownCommand);
		// Null or empty means nothing is configured, which includes the case where a
		// ConversionException left the value at "".
		if (shutdownCommand == null || shutdownCommand.isEmpty()) {
			String applicationDirectory = services.getApplicationSettings().getApplicationDirectory();
			// Default location
			String shutdownPath = StringUtils.joinWith(File.separator, applicationDirectory, "bin", "shutdown" );
			String shutdownCmdPath = StringUtils.joinWith(File.separator, applicationDirectory, "bin", "shutdown.cmd" );
			if (new File(shutdownCmdPath).exists())
				shutdownCommand = shutdownCmdPath;
			else
				shutdownCommand = shutdownPath;
			logger.debug("Setting shutdown command to: {}", shutdownCommand);
			// Saving the chosen default means later calls read it from the configuration instead
			// of probing the file system again.
			services.getConfigurationManager().setProperty("Shutdown", "shutdownCommand", shutdownCommand);					
		}
		return shutdownCommand;
	}
}
