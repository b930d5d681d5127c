package com.meldevo.m11.components.eventlogger.logger;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.eventlogger.ITriggerConsumer;
import com.meldevo.m11.components.eventlogger.logger.commands.ICommand;
import com.meldevo.m11.components.eventlogger.logger.commands.ilogger.GetCommand;
import com.meldevo.m11.components.eventlogger.logger.commands.ilogger.SetCommand;
import com.meldevo.m11.components.webserver.util.Utils;
import com.meldevo.m11.ds.events.flexevents.powersource.Communication;
import com.meldevo.m11.ds.services.eventlogginggroup.EventLoggingGroup;
import com.meldevo.pcns.ServiceManager;
import com.meldevo.pcns.snmp.PcnsTrapGenerator;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import lombok.NonNull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Event Logger queues event logging commands which will use this class's run()
 * method to write the event objects to a file.
 */
public class IndependentLogger extends Thread implements ITriggerConsumer {

	/**
	 * Worker thread that owns the text file logger; all reads and writes of the log go through its
	 * single queue, so file access happens on one thread.
	 */
	private static final Logger logger = LogManager.getLogger(IndependentLogger.class);

	/**
	 * Boolean flag that is set to true upon the creation of the class that signifies
	 * that the logger is running on a separate thread.
	 */
	private boolean theContinueLogger = true;

	/**
	 * The class that handles file reading and writing.
	 */
	private TextFileLogger theLogger;

	/**
	 * A queue that stores the command objects.
	 */
	private BlockingQueue<ICommand> theQueue;

	/** The the permanent storage. */
	private IPermanentStorage thePermanentStorage;

	private ServiceManager services;

	/**
	 * Instantiates a new independent logger.
	 * 
	 * @param ps the ps
	 * @param sm the sm
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public IndependentLogger(final IPermanentStorage ps, @NonNull final ServiceManager sm) throws IOException {
		super();
		services = sm;
		theLogger = new TextFileLogger(sm.getDateTimeFormatUtils());
		theQueue = new LinkedBlockingQueue<>();
		thePermanentStorage = ps;
	}

	/**
	 * Independent logger.
	 * 
	 * @param ps              the ps
	 * @param aLoggerFileName the a logger file name
	 * @param sm              the sm
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public IndependentLogger(final IPermanentStorage ps, final String aLoggerFileName, @NonNull final ServiceManager sm)
			throws IOException {
		super();
		services = sm;
		theLogger = new TextFileLogger(aLoggerFileName, sm.getDateTimeFormatUtils());
		theQueue = new LinkedBlockingQueue<>();
		thePermanentStorage = ps;
	}

	/**
	 * Runs the command queue to work on the command objects.
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Runs until stop_logging clears the flag and interrupts the blocking take.
		while (theContinueLogger) {
			try {
				// Process command objects
				execute_command(theQueue.take());
			} catch (final InterruptedException anException) {
				// An interrupt while waiting ends the loop even if the flag was not cleared.
				theContinueLogger = false;
			}
		}
	}

	/**
	 * Get method when passed an objectId, uses a get command.
	 * 
	 * @param anObjectId the an object id
	 * @return the get result
	 * @throws InvalidObjectIdException the invalid object id exception
	 * @throws CommunicationException   the communication exception
	 */
	public GetResult get(final ObjectId anObjectId) throws InvalidObjectIdException, CommunicationException {
		// The result is returned before the command runs, so it stays empty until the worker
		// thread fills it in.
		GetResult aGetResult = new GetResult();
		final ICommand aCommand = new GetCommand(anObjectId, aGetResult);

		try {
			theQueue.put(aCommand);
		} catch (final InterruptedException anException) {
			logger.error(anException);
		}
		return aGetResult;
	}

	/**
	 * Get method when passed an objectId and a type.
	 * 
	 * @param anObjectId the an object id
	 * @param aType      the a type
	 * @return the object
	 * @throws InvalidObjectIdException the invalid object id exception
	 * @throws CommunicationException   the communication exception
	 */
	public GetResult get(final ObjectId anObjectId, final int aType)
			throws InvalidObjectIdException, CommunicationException {
		GetResult aGetResult = new GetResult();

		// Type 0 queues a real get; type 1 answers availability at once; types 2 and 3 answer with
		// an error; anything else is rejected.
		switch (aType) {
		case 0:
			aGetResult = get(anObjectId);
			break;
		case 1:
			aGetResult.setValue(Availability.AVAILABLE);
			break;
		case 2:
			aGetResult.setError();
			break;
		case 3:
			aGetResult.setError();
			break;
		default:
			logger.trace("Get:  bad ID or type");
			throw (new InvalidObjectIdException());
		}

		return aGetResult;

	}

	/**
	 * Same parameters as the get, except with a Set method. Implicitly calls for a
	 * Command object to be created by the set and added to the queue.
	 * 
	 * @param anObjectId the an object id
	 * @param aValue     the a value
	 * @return the sets the result
	 * @throws InvalidValueException    the invalid value exception
	 * @throws InvalidObjectIdException the invalid object id exception
	 * @throws CommunicationException   the communication exception
	 */
	public SetResult set(final ObjectId anObjectId, final Object aValue)
			throws InvalidValueException, InvalidObjectIdException, CommunicationException {
		// Like get, the returned result is filled in later by the worker thread.
		SetResult aSetResult = new SetResult();
		final SetCommand aCommand = new SetCommand(anObjectId, aValue, aSetResult);
		try {
			theQueue.put(aCommand);
		} catch (final InterruptedException anException) {
			logger.error(anException);
		}
		return aSetResult;
	}

	/**
	 * Queues the given event for logging.
	 * 
	 * @param aEvent  the event
	 * @param anIndex the an index
	 */
	@Override
	public synchronized void triggerOccurred(Event aEvent, int anIndex)
	{
		logger.debug("triggerOccurred");

		// Each trigger is turned into a LogEvent set, so logging and any trap start happen on the
		// worker thread.
		try {
			set(EventLoggingGroup.LogEvent.getObjectId(), aEvent);
		} catch (CommunicationException aException) {
			logger.error("CommunicationException triggerOccurred:  bad event (ObjectId)", aException);
		} catch (InvalidObjectIdException anInvalidId) {
			logger.error("InvalidObjectIdException triggerOccurred:  bad event (ObjectId)", anInvalidId);
		} catch (InvalidValueException aInvalidValue) {
			logger.error("InvalidValueException triggerOccurred:  bad event (ObjectId)", aInvalidValue);
		}

	}
	
	@Override
	public void triggerCanceled(Event aEvent) {
		logger.debug("TriggerCanceled");
		// Clears the trap that perform_set_command starts for the same communication-lost events;
		// the two lists of event ids must stay in step.
		if (aEvent.getObjectId().equals(Communication.NetCommunicationLost.getObjectId())  
				|| aEvent.getObjectId().equals(Communication.CommunicationLostOnBattery.getObjectId())) {
			String theSnmpTrapText;
			logger.debug("NetComsLost SNMP");
			theSnmpTrapText = Utils.getResourceString(Utils.getWebServerResourceBundle(Locale.getDefault()), "SNMPTRAP.NetCommsLostClear");
			PcnsTrapGenerator.getInstance(thePermanentStorage, services)
						.clearTrap( PcnsTrapGenerator.pcnsNetworkComsLost,  theSnmpTrapText);
		}
		else if (aEvent.getObjectId().equals(Communication.CommunicationLost.getObjectId())) {
			String theSnmpTrapText;
			logger.debug("ComsLost SNMP");
			theSnmpTrapText = Utils.getResourceString(Utils.getWebServerResourceBundle(Locale.getDefault()), "SNMPTRAP.UPSCommsLostClear");
			PcnsTrapGenerator.getInstance(thePermanentStorage, services)
						.clearTrap( PcnsTrapGenerator.pcnsNMCComsLost,  theSnmpTrapText);
		}
	}

	/**
	 * Stops the logger and logging process from running.
	 */
	public void stop_logging() {
		// The interrupt is needed to wake the thread if it is blocked on an empty queue.
		theContinueLogger = false;
		interrupt();
	}

	/**
	 * Executes the command object, performing a get or set based on instanceof of
	 * this command object. If neither of these two cases the boolean setErrorResult
	 * is set to true.
	 * 
	 * @param aCommand the a command
	 */
	private void execute_command(final ICommand aCommand) {
		if (aCommand instanceof GetCommand) {
			final GetCommand aGetCommand = (GetCommand) aCommand;
			perform_get_command(aGetCommand.getObjectId(), aGetCommand.getResult());
		} else if (aCommand instanceof SetCommand) {
			final SetCommand aSetCommand = (SetCommand) aCommand;
			perform_set_command(aSetCommand.getObjectId(), aSetCommand.getValue(), aSetCommand.getResult());
		} else {
			// Unknown command types are answered with an error instead of being dropped.
			aCommand.setErrorResult(true);
		}
	}

	/**
	 * Called by the logger thread in response to performing a get command. Uses the
	 * getCommand.result() to perform the get based on a specified ID. This method
	 * works with any of the ObjectId information retrieval tags, and stores it in
	 * result.
	 * 
	 * @param anObjectId the an object id
	 * @param aResult    the a result
	 */
	private void perform_get_command(final ObjectId anObjectId, final GetResult aResult) {
		try {
			// Only these three ids can be read; any other id yields an error result.
			if (anObjectId.equals(EventLoggingGroup.LogFileMaximumSize.getObjectId())) {
				aResult.setValue(theLogger.getLogMaximumSize());
			} else if (anObjectId.equals(EventLoggingGroup.LogFileLocation.getObjectId())) {
				aResult.setValue(theLogger.getLocation());
			} else if (anObjectId.equals(EventLoggingGroup.LoggedEvents.getObjectId())) {
				aResult.setValue(theLogger.getLoggedData());
			} else {
				aResult.setError();
			}
		} catch (Exception aException) // catch any RunTimeException derivatives from getters
		{
			logger.trace("perform_get_command:  bad get (ObjectId)", aException);
			aResult.setError();
		}
	}

	/**
	 * Called by the logger thread in response to performing a set command. Uses the
	 * setCommand's result to perform a set on a particular objectID. This method
	 * works with any of the ObjectIDs related to information setting functions. The
	 * result is stored in SetResult, and checks if the set operation was successful
	 * or not.
	 * 
	 * @param anObjectId the an object id
	 * @param aValue     the a value
	 * @param aResult    the a result
	 */
	private void perform_set_command(final ObjectId anObjectId, final Object aValue, final SetResult aResult) {
		try {
			if (anObjectId.equals(EventLoggingGroup.LogEvent.getObjectId())) {
				// The value is written to the log before any trap is raised, whether it is an
				// event or a plain string.
				theLogger.log(aValue);
				// Sometimes the aValue is not an Event(event) it is a String(command)

				if (aValue instanceof Event) {
					Event event = (Event) aValue;
					// Start an SNMP trap if the event is a communication-lost event.
					String theSnmpTrapText;
					if (event.getObjectId().equals(Communication.NetCommunicationLost.getObjectId())
							|| event.getObjectId().equals(Communication.CommunicationLostOnBattery.getObjectId())) {
						theSnmpTrapText = Utils.getResourceString(Utils.getWebServerResourceBundle(Locale.getDefault()), "SNMPTRAP.NetCommsLost");
						PcnsTrapGenerator.getInstance(thePermanentStorage, services)
									.startTrap(PcnsTrapGenerator.pcnsNetworkComsLost,  theSnmpTrapText);
					} else if (event.getObjectId().equals(Communication.CommunicationLost.getObjectId())) {
						theSnmpTrapText = Utils.getResourceString(Utils.getWebServerResourceBundle(Locale.getDefault()), "SNMPTRAP.UPSCommsLost");

						PcnsTrapGenerator.getInstance(thePermanentStorage, services)
									.startTrap(PcnsTrapGenerator.pcnsNMCComsLost,   theSnmpTrapText);
					}
				}
				aResult.setSuccessful(true);
			} else if (anObjectId.equals(EventLoggingGroup.LogFileMaximumSize.getObjectId())) {
				// A value that is not an Integer throws here and the set is reported as
				// unsuccessful.
				theLogger.setLogMaximumSize(((Integer) aValue).intValue());
				aResult.setSuccessful(true);
			} else if (anObjectId.equals(EventLoggingGroup.LogFileLocation.getObjectId())) {
				theLogger.setLogLocation((String) aValue);
				aResult.setSuccessful(true);
			} else if (anObjectId.equals(EventLoggingGroup.EraseLogFile.getObjectId())) {
				theLogger.eraseLog();

				aResult.setSuccessful(true);
			} else {
				aResult.setSuccessful(false);
			}
		} catch (Exception aException) // runtime exception trapping
		{
			logger.debug("perform_set_command:  bad set (ObjectId,aValue)", aException);
			aResult.setSuccessful(false);
		}
	}
}
