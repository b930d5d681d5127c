package com.meldevo.m11.components.commandfilerunner;

import com.meldevo.m11.arch.FormatterException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.UnsupportedLocaleException;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.events.flexevents.ShutdownEvents;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;
import com.meldevo.pcns.oslogger.OperatingSystemEventLogger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds at most one command file per trigger id and starts a DelayedExecutor each time a trigger
 * fires.
 */
public class Executor implements ITriggerConsumer, IDataConsumer {

	private static final Logger                            logger           = LogManager.getLogger(Executor.class);
	private static final String                            kResourceBundle    = "com.meldevo.m11.components.shutdowner.i18n.ShutdownFormatters";
	private IDataSource                                    theDataSource;
	private OperatingSystemEventLogger                     osLogger;
	private Vector<DelayedExecutor>                        theDelayedExecutors;
	private Hashtable<String, Vector<CommandFile>>            theCommandFiles;

	/**
	 * Controller constructor
	 *
	 * @param aDatasource
	 */
	public Executor(final IDataSource aDatasource, final OperatingSystemEventLogger aOsLogger) {
		osLogger			= aOsLogger;
		theDelayedExecutors = new Vector<DelayedExecutor>();
		theCommandFiles     = new Hashtable<String, Vector<CommandFile>>();
		theDataSource       = aDatasource;
	}


	@Override
	public void setDataSource(final IDataSource aDataSource) {
		theDataSource = aDataSource;
		
	}

	/**
	 * Starts executing the command files registered for the triggering event
	 */
	public void triggerOccurred(final Event aEvent, final int anInt) {
		executeNow(aEvent, anInt);
	}

	/**
	 * Cancels trigger
	 */
	synchronized public void triggerCanceled(final Event aEvent) {
	  cancelExecution(aEvent.getObjectId());
	}

	/**
	 * Method adds Command File to Trigger Enterprise  Model
	 * @param aCmdFileToAdd
	 */
	public void addCommandFile(final CommandFile aCmdFileToAdd) {
		final ObjectId kTriggerObjId = aCmdFileToAdd.getEventToExecuteOn();
		final Vector<CommandFile> kCommandList = new Vector<CommandFile>();
		removeCommand(aCmdFileToAdd);
		kCommandList.addElement(aCmdFileToAdd);
		theCommandFiles.put(kTriggerObjId.toString(), kCommandList);
	}

	/**
	 * Method removes Command File from Trigger Enterprise Model
	 * @param aCmdFileToRemove
	 */
	public void removeCommand(final CommandFile aCmdFileToRemove) {
		final ObjectId kTriggerObjId = aCmdFileToRemove.getEventToExecuteOn();
		theCommandFiles.remove(kTriggerObjId.toString());
	}

	/**
	 * Method removes all Command Files (clears all) from Trigger Enterprise Model
	 */
	public void removeAllCommands() {
		theCommandFiles.clear();
	}

	/**
	 * Method returns the Command Files registered for the given trigger
	 *
	 * @return a vector with the command files of the trigger
	 * @param aValue the ObjectId of the trigger
	 */
	public Vector<CommandFile> getCommandFiles(final ObjectId aValue) {
		// Returns the stored vector itself, or null when the trigger has none.
		return theCommandFiles.get(aValue.toString());
	}

	/**
	 * Method returns all Command Files from Trigger Enterprise Model
	 *
	 * @return a copy of the table of command files, keyed by trigger id
	 */
	public Hashtable<String, Vector<CommandFile>> getAllCommandFiles() {
		// Shallow copy: the table is new but the command vectors are shared.
		final Hashtable<String, Vector<CommandFile>> _commandFiles = (Hashtable<String, Vector<CommandFile>>) theCommandFiles.clone();
		return _commandFiles;
	}

	/**
	 * Cancel execution by setting the flag to false
	 */
	public void cancelExecution(final ObjectId anEventId) {
		logger.debug("cancelExecution:" + anEventId);
		final Enumeration<DelayedExecutor> _delayedExecutors = new Vector<DelayedExecutor>(theDelayedExecutors).elements();
		while(_delayedExecutors.hasMoreElements()) {
			final DelayedExecutor _delayedExecutor = _delayedExecutors.nextElement();
			if (_delayedExecutor.getTriggerId().equals(anEventId)) {
				logger.info("Execution canceled by:" + anEventId);
				_delayedExecutor.stayExecution();
				_delayedExecutor.interrupt();
				// The enumeration runs over a copy, so removing from the Vector skips no entry.
				// Every matching executor is stopped.
				theDelayedExecutors.remove(_delayedExecutor);
			}
		}
	}

	/**
	 * Executes scripts corresponding to that trigger
	 * @param aEvent event of the trigger that was triggered
	 * @param aDelay_time delay before the scripts are run
	 */
	public void executeNow(final Event aEvent, final int aDelay_time) {

		// May be null when no command file is registered. The executor thread then fails when it
		// iterates.
		final Vector<CommandFile> _commands = theCommandFiles.get(aEvent.getObjectId().toString());

		logger.info("Execution triggered by:" + aEvent.getObjectId());

		// Builds the "command file starting" message. If formatting fails, the command path, or an
		// empty string, is used instead.
		final Event _event = Utils.formatRunCommandFile(aEvent, kResourceBundle, ShutdownEvents.CmdFileStarting.getObjectId(), 0);
		String _cmdMessage = "";
		if(_commands != null && !_commands.isEmpty()){
			_cmdMessage = _commands.get(0).getPath();
		}
		
		try {
			String _eventDescription = _event.getFormatter().format(_event);
			_cmdMessage = _eventDescription;
		} catch (final FormatterException e1) {
			logger.warn("Unable to format command file message");
		} catch (final UnsupportedLocaleException e1) {
			logger.warn("Unable to format command file message for Locale");
		}
		
		// Interval 0 makes this a one-shot execution.
		final DelayedExecutor delayedExecutor = new DelayedExecutor(osLogger, _commands, aEvent, aDelay_time, 0, _cmdMessage);
		delayedExecutor.setDataSource(theDataSource);
		theDelayedExecutors.addElement(delayedExecutor);
		delayedExecutor.start();

		// Finished executors are pruned here, only when another trigger fires.
		final Enumeration<DelayedExecutor> _delayedExecutors = theDelayedExecutors.elements();
		while(_delayedExecutors.hasMoreElements()){
			final DelayedExecutor runningDelayedExecutor = _delayedExecutors.nextElement();
			if(! runningDelayedExecutor.isAlive()){
				logger.trace("Cleaning out completed DelayedExecutor:" + runningDelayedExecutor.getTriggerId());
				theDelayedExecutors.remove(runningDelayedExecutor);
			}
		}

		logger.info("Pending Script count:" + theDelayedExecutors.size());
	}

	/**
	 * Method that cancels the pending executions of all configured triggers
	 */
	public void stop()  {
		final Enumeration<String> e = theCommandFiles.keys();
		while (e.hasMoreElements() ) {
			final ObjectId key = new ObjectId(e.nextElement());
			cancelExecution(key);
		}
	} // stop

} // class end
