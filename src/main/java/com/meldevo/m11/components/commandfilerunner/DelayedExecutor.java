/*
 * Runs a list of command files as operating system processes on its own thread, after an initial
 * delay, either once or repeatedly at a fixed interval. For each launch it builds an argument
 * array that describes the triggering event and copies the process output and error streams into a
 * shared log file through two ReadBufferThread instances. An enable flag, read and written only
 * through synchronized accessors, is shared between the running thread and callers. stayExecution
 * clears the flag, and Executor.cancelExecution also interrupts the thread so that a pending sleep
 * can end early.
 */
package com.meldevo.m11.components.commandfilerunner;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.psaggregator.rules.advanced.AdvancedGroupEvent;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.m11.ds.services.omaha.IFlexEventDescriptor;
import com.meldevo.m11.ds.services.omaha.Omaha;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.oslogger.OperatingSystemEventLogger;
import com.meldevo.pcns.util.CountdownTimer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Vector;

import lombok.NonNull;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DelayedExecutor extends Thread implements IDataConsumer {

	private static final Logger LOGGER = LogManager.getLogger(DelayedExecutor.class);
	private IDataSource theDataSource;
	private static final String kDefaultLogFile = "cmdfile.log";
	/**
	 * No setter exists, so every launch appends to the default log file.
	 */
	private String              theLogFile = kDefaultLogFile;
	private boolean				theExecutionIsEnabled = true;
	private Vector<CommandFile> theCommandList = null;
	private int 				theDelayTime = 0;
	private Event				theEvent;
	/**
	 * A value above zero repeats the whole batch after each wait of this length, and zero or below
	 * runs the batch at most once.
	 */
	private int					thePeriodicInterval = 0;
	/**
	 * When set and not blank, this text is posted to the application error handler before each
	 * launch.
	 */
	private String 				theEventText;
	@Setter
	@NonNull
	private OperatingSystemEventLogger osLogger;

	/**
	 * Constructor that populates rest of its local variables using its parameters.
	 * @param aOsLogger 
	 * @param aCmdList
	 * @param aEvent
	 * @param delay_time
	 * @param periodicInterval
	 */
	public DelayedExecutor(@NonNull final OperatingSystemEventLogger aOsLogger,
						   final Vector<CommandFile> aCmdList,
						   final Event aEvent,
						   final int delay_time, 
						   int periodicInterval) {
		// Passes a null event text, so no message is posted to the error handler.
		this(aOsLogger, aCmdList, aEvent, delay_time, periodicInterval, null);
	}

	public DelayedExecutor(@NonNull final OperatingSystemEventLogger aOsLogger,
						   final Vector<CommandFile> aCmdList,
						   final Event aEvent,
						   final int delay_time, 
						   int periodicInterval,
						   final String anEventText) {
		super();
		osLogger              = aOsLogger;
		theCommandList        = aCmdList;
		theEvent              = aEvent;
		theDelayTime          = delay_time;
		thePeriodicInterval   = periodicInterval;
		theEventText          = anEventText;
	}

	@Override
	public void setDataSource(final IDataSource aDataSource) {
		theDataSource = aDataSource;
	}

	/**
	 * Waits for the delay, then executes the command files once or periodically
	 */
	public void run()  {
		LOGGER.debug("run: {}", theEvent.getObjectId());
		new CountdownTimer(theDelayTime).sleep();
		LOGGER.debug("run now: {}", theEvent.getObjectId());

		// The flag is checked only before each batch, so a cancel that arrives mid-batch still
		// lets the rest of that batch launch.
		if (thePeriodicInterval > 0) {
			while (isExecutionEnabled()) {
				execute_command();
				new CountdownTimer(thePeriodicInterval).sleep();
			}
		} else {
			if (isExecutionEnabled()) {
				execute_command();
			}
		}
	}

	/**
	 * Stops thread from executing
	 */
	public void stayExecution() {
		disableExecution();
	}

	/**
	 * Gets the object id of the trigger
	 * @return ObjectId of trigger
	 */
	public ObjectId getTriggerId() {
		return theEvent.getObjectId() ;
	}

	/**
	 * Disables further execution
	 */
	private synchronized void disableExecution() {
		theExecutionIsEnabled = false;
	}

	/**
	 * Method checks whether the thread should execute or not
	 * @return true if it should execute, false if not
	 */
	private synchronized boolean isExecutionEnabled() {
		return theExecutionIsEnabled;
	}

	/**
	 * Each command in the list is launched in turn without waiting for the process to finish, so
	 * the processes can run at the same time.
	 */
	private void execute_command() {
		LOGGER.debug("execute_command");
		Runtime theRuntime = Runtime.getRuntime();
		Process theProcess;
		BufferedInputStream theBis;
		BufferedInputStream theBes;

		Enumeration<CommandFile> theElements = theCommandList.elements();
		// The log is cleared at the start of every batch, including every periodic repeat, unless
		// cmdfile.cfg exists.
		deleteLogFile(theLogFile);

		while (theElements.hasMoreElements()) {
			CommandFile theCommand = theElements.nextElement();
			String theArg = StringUtils.trim(theCommand.getPath());
			// Blank paths are skipped.
			if (theArg.length() > 0) {
				try {
					LOGGER.debug("preparing to run command file {}", theArg);

					IFlexEventDescriptor description = null;
					try {
					    // Looks for the flex event descriptor whose ObjectId matches the event.
					    // Any failure, such as an unset data source, only logs a warning and
					    // leaves description null.
					    Vector<IFlexEventDescriptor> descriptions = (Vector<IFlexEventDescriptor>) theDataSource.get(Omaha.FlexEventList.getObjectId()).getValue();
					    for (IFlexEventDescriptor _description : descriptions) {
							if (_description.getObjectId().equals(theEvent.getObjectId())) {
								description = _description;
								break;
							}
						}
					} catch (Exception e) {
						LOGGER.warn("Unable to get event Description");
					}

					String trigger = null;
					Locale locale = Locale.getDefault();

					String[] args;
					// Group events get two extra slots, for example [path, id, text, timestamp,
					// delay, group number, group name].
					if (theEvent instanceof AdvancedGroupEvent) {
						args = new String[7];
					} else {
						args = new String[5];
					}

					args[0] = theArg;
					IFormatter formatter = theEvent.getFormatter();
					if(description!=null) {
						args[1] = description.getHTMLId();
						args[2] = description.getDescriptionFormatter().format(theEvent);
					} else {
						formatter = theEvent.getFormatter();
						if(formatter!=null){
							try {
								args[1] = theEvent.getObjectId().toString();
								args[2] = formatter.format(theEvent, locale);
							} catch (Exception e) {
								LOGGER.warn("Unable to format event: {}", theEvent.getObjectId().toString(), e);
								args[2] = theEvent.toString();
							}
						} else {
							LOGGER.error("No event formatter for event: {}", theEvent.getObjectId().toString());
							args[1] = theEvent.getObjectId().toString();
							args[2] = theEvent.toString();
						}
					}

					// Whenever the event has a formatter, its output replaces the text chosen
					// above. A missing resource gives " UNKNOWN".
					try {
						formatter = theEvent.getFormatter();
						if (formatter != null) {
							args[2] = formatter.format(theEvent, locale);
						}
					} catch (MissingResourceException e) {
						args[2] = " UNKNOWN";
					}
					// The timestamp uses the JVM default locale, the same one used for the event
					// text.
					args[3] = theEvent.getTimestampFormatter().format(theEvent.getTimestamp(), locale);
					args[4] = String.valueOf(theDelayTime);

					LOGGER.debug("preparing to run command file: {}", args[0]);
					LOGGER.debug("arg1: {}", args[1]);
					LOGGER.debug("arg2: {}", args[2]);
					LOGGER.debug("arg3: {}", args[3]);
					LOGGER.debug("arg4: {}", args[4]);

					if (theEvent instanceof AdvancedGroupEvent) {
						final AdvancedGroupEvent advancedGroupEvent = (AdvancedGroupEvent) theEvent;
						args[5] = Integer.toString(advancedGroupEvent.getGroup());
						args[6] = advancedGroupEvent.getGroupName();

						LOGGER.debug("arg5: {}", args[5]);
						LOGGER.debug("arg6: {}", args[6]);
					}

					// The message is posted once for every command file launched.
					if (theEventText != null && !theEventText.trim().isEmpty()) {
						ServiceManager.getInstance().getApplicationErrorHandler().put(theEventText);
					}

					// Passing an array runs the program directly with these arguments. No shell
					// parses them.
					theProcess = theRuntime.exec(args);

					theBis = new BufferedInputStream(theProcess.getInputStream());
					theBes = new BufferedInputStream(theProcess.getErrorStream());
					// Both readers append to the same file, so stdout and stderr lines can
					// interleave.
					ReadBufferThread rbt = new ReadBufferThread(theBis, theLogFile);
					ReadBufferThread rbt2 = new ReadBufferThread(theBes, theLogFile);
					rbt.start();
					rbt2.start();
				} catch (FormatterException | UnsupportedLocaleException | IOException e) {
					LOGGER.warn("Could not launch command file {}", theCommand.getPath(), e);
					osLogger.warn("Oslogger.CommandFile.Error", "110", theCommand.getPath());
				}
			}
		}
	}

	/**
	 * If configuration file does not exist
	 * Delete log file
	 *
	 * @param path
	 */
	private synchronized void deleteLogFile(final String path) {
		// The relative name resolves against the process working directory. If the file is
		// present, the log is kept and grows across batches.
		final File _configFile = new File("cmdfile.cfg");
		if (_configFile.exists()) {
			return;
		}

		final File _file = new File(path);
		if (_file.exists()) {
			if (!_file.delete()) {
				LOGGER.info("Failed to delete: {}", _file.getName());
			}
		}
	}
}
