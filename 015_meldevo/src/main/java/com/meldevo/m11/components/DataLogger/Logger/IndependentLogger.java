/*
 * Runs a worker thread that carries out get and set requests on a DataLogFileLogger one at a time,
 * taken from a bounded queue of 100 commands. Callers of get and set receive an empty result
 * object at once, and the worker fills it in when it reaches that command. executeCommand
 * dispatches each command to performGetCommand or performSetCommand, which compare the object id
 * with known constants and forward the call to the file logger. Connection state and the data
 * source are passed straight to the file logger on the caller's thread, not through the queue. The
 * thread must be started before queued commands run, and stopLogging ends it.
 */
package com.meldevo.m11.components.DataLogger.Logger;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.IDataConsumer;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.components.DataLogger.Logger.Commands.ICommand;
import com.meldevo.m11.components.DataLogger.Logger.Commands.ILogger.GetCommand;
import com.meldevo.m11.components.DataLogger.Logger.Commands.ILogger.SetCommand;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.dataLoggingGroup.Count;
import com.meldevo.m11.ds.services.dataLoggingGroup.DataLogColumn;
import com.meldevo.m11.ds.services.dataLoggingGroup.EnableLogging;
import com.meldevo.m11.ds.services.dataLoggingGroup.EnableTruncation;
import com.meldevo.m11.ds.services.dataLoggingGroup.EraseLogFile;
import com.meldevo.m11.ds.services.dataLoggingGroup.ExplicitSample;
import com.meldevo.m11.ds.services.dataLoggingGroup.GetLoggedData;
import com.meldevo.m11.ds.services.dataLoggingGroup.GetRange;
import com.meldevo.m11.ds.services.dataLoggingGroup.ListOfDataObjectsToLog;
import com.meldevo.m11.ds.services.dataLoggingGroup.LogFileLocation;
import com.meldevo.m11.ds.services.dataLoggingGroup.RegisterDataObjectToLog;
import com.meldevo.m11.ds.services.dataLoggingGroup.SampleRate;
import com.meldevo.m11.ds.services.dataLoggingGroup.TruncateFileByDate;
import com.meldevo.m11.ds.services.dataLoggingGroup.TruncationPeriod;
import com.meldevo.m11.ds.services.dataLoggingGroup.UnRegisterDataObjectToLog;

import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class IndependentLogger extends Thread implements IDataConsumer
{

	private static final Logger theLog4jLogger=Logger.getLogger(IndependentLogger.class);

	/**
	 * Target of every queued command; setCommEstablished, setCommLost and setDataSource also reach
	 * it directly from the caller's thread.
	 */
	private DataLogFileLogger theLogger;

	// Command queue that stores the commands targeted at the DataLog object
	private ArrayBlockingQueue<ICommand> theQueue = new ArrayBlockingQueue<ICommand>(100);

	// Indicates if the IndependentLogger thread is running
	private boolean theContinueLogger = true;

	/**
	 * Does not start the thread, so commands queued before start() wait in the queue, up to its
	 * capacity of 100.
	 */
	public IndependentLogger() throws IOException {
		super();
		setName("IndependentLoggerThread");
		theLogger = new DataLogFileLogger();
	}

	//This is the main loop of this thread. It gets the next command from the
	//queue and executes it.
	public void run() {
		// The loop ends when stopLogging clears the flag, or when an interrupt arrives while the
		// thread is blocked in poll.
		while (theContinueLogger) {
			try {
				// Retrieve the next command from the queue, will block
				// up to 4000 seconds if there are no commands.
				ICommand next_command = ((ICommand)theQueue.poll(4000, TimeUnit.SECONDS));

				// A null command only means the poll timed out with an empty queue, so the loop
				// polls again.
				if (next_command == null) {
					theLog4jLogger.debug("IndependentLogger, Queue poll timed out(4000 secs). This is expected behaviour if data logging is disabled.");
				} else {
					executeCommand(next_command);
				}
			} catch (InterruptedException ex) {
				theLog4jLogger.info("IndependentLogger Interrupted, terminating thread");
				// Commands still in the queue at this point are never executed, and their results
				// stay unfilled.
				theContinueLogger = false;
			}
		}
	}

	/**
	 * Runs on the caller's thread, so it is not ordered with commands still waiting in the queue.
	 */
	public void setCommEstablished() {
		theLogger.setCommEstablished();
    }
    
    public void setCommLost() {
    	theLogger.setCommLost();
    }
	
	/**
	 * Disabling logging goes through set, so it is only queued as a command and not carried out
	 * here; the flag is then cleared and the thread interrupted.
	 */
	public void stopLogging() {
		// First set the logging as disabled
		ObjectId null_oid = EnableLogging.kOid;
		try {
			set(null_oid,new Boolean(false)).wasSuccessful();
		} catch (Exception e) {
			// Failures from queuing the disable command are printed to standard output, and
			// shutdown continues anyway.
			System.out.println(e);
		}
		// Then stop the independentLogger thread.
		theContinueLogger = false;

		// The thread most likely will be blocked on the queue
		// so interrupting is necessary for it to terminate.
		interrupt();
	}

  /**
   * Queues a plain get; ArrayBlockingQueue.add throws when all 100 slots are taken, and in that
   * case the error is logged and the result is returned without being filled.
   */
  public GetResult get(ObjectId aObjectId)
    throws InvalidObjectIdException, CommunicationException
  {
    GetResult get_result = new GetResult();
    GetCommand get_command = new GetCommand(aObjectId,get_result);
    try
    {
      theQueue.add(get_command);
    }
    catch (Exception e)
    {
      theLog4jLogger.error("Problem adding command to the Queue: ", e);
    }
    return get_result;
  }

  /**
   * Type 0 goes through the queue; type 1 answers Availability(true) at once; types 2 and 3 answer
   * an error at once; any other type throws InvalidObjectIdException.
   */
  public GetResult get(ObjectId aObjectId, int aType)
    throws InvalidObjectIdException, CommunicationException
  {
    GetResult l_get_result=new GetResult();
    switch (aType)
    {
      case 0:
        l_get_result = get(aObjectId);
        break;
      case 1:
        l_get_result.setValue(new Availability(true));
        break;
      case 2:
        l_get_result.setError();
        break;
      case 3:
        l_get_result.setError();
        break;
      default:
        if (M11Debug.Development) M11Debug.log("Get:  bad ID or type");
        throw new InvalidObjectIdException();
    }
    return l_get_result;
  }

	/**
	 * Same as the plain get, but carries an argument with the command; performGetCommand uses this
	 * argument only for GetRange.
	 */
	public GetResult get(ObjectId aObjectId, Object aArg)
	throws InvalidObjectIdException, CommunicationException
	{
		GetResult get_result = new GetResult();
		GetCommand get_command = new GetCommand(aObjectId, get_result, aArg);
		try
		{
			theQueue.add(get_command);
		}
		catch (Exception e)
		{
      		theLog4jLogger.error("Problem adding command to the Queue: ", e);
		}
		return get_result;
	}

  //This put the set command onto the queue, which will be executed at
  //some later time
  public SetResult set(ObjectId aObjectId, Object aValue)
    throws InvalidValueException, InvalidObjectIdException, CommunicationException
  {
    // The result is returned before the command runs; setSuccessful is called on it later by
    // performSetCommand.
    SetResult set_result = new SetResult();
    SetCommand set_command = new SetCommand(aObjectId, aValue, set_result);

    try
    {
      theQueue.add(set_command);
    }
    catch (Exception e)
    {
      theLog4jLogger.error("Problem adding command to the Queue: ", e);
    }
    return set_result;
  }

  // Executes a command in this thread using information in the
  // default implementation of the ICommand interface.
  private void executeCommand(ICommand aCommand)
  {
  	// Pulls the id, result and argument or value out of the command and hands them to the matching
  	// perform method on this worker thread.
  	if (aCommand instanceof GetCommand) {
		GetCommand get = (GetCommand) aCommand;
		performGetCommand(get.getObjectId(), get.getResult(), get.getObject());
	} else if (aCommand instanceof SetCommand) {
		SetCommand set = (SetCommand) aCommand;
		performSetCommand(set.getObjectId(), set.getValue(), set.getResult());
	} else {
		// A command that is neither a get nor a set gets an error result without reaching the file
		// logger.
		aCommand.setErrorResult();
	}
}

/**
 * Checks the id against each known constant in turn; the first match sets the value, an id with no
 * match sets an error, and any exception from the file logger also sets an error.
 */
private void performGetCommand(ObjectId aObjectId, GetResult aGetResult,
								 Object theArg)
{
	try
	{
		if (aObjectId.equals(ListOfDataObjectsToLog.kOid)) {
			aGetResult.setValue(theLogger.getListOfDataObjectsToLog());
		} else if (aObjectId.equals(SampleRate.kOid)) {
			aGetResult.setValue(theLogger.getSampleRate());
		} else if (aObjectId.equals(LogFileLocation.kOid)) {
			aGetResult.setValue(theLogger.getLogFileLocation());
		} else if (aObjectId.equals(GetLoggedData.kOid)) {
			aGetResult.setValue(theLogger.getLoggedData());
		} else if (aObjectId.equals(EnableLogging.kOid)) {
			aGetResult.setValue(theLogger.getEnableLogging());
		} else if (aObjectId.equals(EnableTruncation.kOid)) {
			aGetResult.setValue(theLogger.getEnableTruncation());
		} else if (aObjectId.equals(TruncationPeriod.kOid)) {
			aGetResult.setValue(theLogger.getTruncationPeriod());
		} else if (aObjectId.equals(Count.kOid)) {
			aGetResult.setValue(theLogger.getCount());
		} else if (aObjectId.equals(GetRange.kOid) ) {

			// The argument is read as "start,end" or "start,end,order"; for example, "10, 20"
			// calls getRange(10, 20, "ASC"). With a null argument, neither a value nor an error is
			// set on the result.
			if (theArg != null) {
				Object theArgument1=null;
				Object theArgument2=null;
				String theOrder="ASC";
				StringTokenizer lExtractedArgument = new StringTokenizer(theArg.toString(),",");

				// With two tokens the order keeps its default of "ASC"; the tokens are trimmed
				// before being parsed as Integer.
				if( lExtractedArgument.countTokens() == 2 ) {
					try {
						Integer theArgument1Integer = new Integer( lExtractedArgument.nextToken().trim() );
						Integer theArgument2Integer = new Integer( lExtractedArgument.nextToken().trim() );
						aGetResult.setValue( theLogger.getRange( theArgument1Integer, theArgument2Integer, theOrder ) );
					} catch (NumberFormatException e) {
						if (M11Debug.Critical) M11Debug.log("Datalog GetRange invalid values: " + theArg.toString());
					    aGetResult.setError();
					}					    
				} else if( lExtractedArgument.countTokens() == 3 ) {
					try {
						Integer theArgument1Integer = new Integer( lExtractedArgument.nextToken().trim() );
						Integer theArgument2Integer = new Integer( lExtractedArgument.nextToken().trim() );
						// The third token is passed to getRange as it is, for example "DESC" from
						// "10,20,DESC"; its value is not checked here.
						theOrder = lExtractedArgument.nextToken().trim();
						aGetResult.setValue( theLogger.getRange( theArgument1Integer, theArgument2Integer, theOrder ));
					} catch (NumberFormatException e) {
						if (M11Debug.Critical) M11Debug.log("Datalog GetRange invalid values: " + theArg.toString());
					    aGetResult.setError();
					}					    
				} else {
					// One token, or four or more, gives an error result.
					aGetResult.setError();
				}

			}

		} else {
			aGetResult.setError();
		}
	}
	catch (Exception e)
	{
		if (M11Debug.Development)
			M11Debug.log(
				"perform_get_command:  bad get (ObjectId:"
					+ aObjectId.toString()
					+ ")");
		aGetResult.setError();
	}
}

/**
 * Casts the value to the type expected for each id, so a value of the wrong type raises
 * ClassCastException and ends in setSuccessful(false). An id with no match also gives false.
 */
private void performSetCommand(
	ObjectId aObjectId,
	Object aValue,
	SetResult aSetResult)
{
	try
	{
		if (aObjectId.equals(RegisterDataObjectToLog.kOid)) {
			// Registering and unregistering both expect a DataLogColumn as the value.
			theLogger.registerDataObjectToLog((DataLogColumn)aValue);
			aSetResult.setSuccessful(true);
		} else if (aObjectId.equals(UnRegisterDataObjectToLog.kOid)) {
			theLogger.unregisterDataObjectToLog((DataLogColumn)aValue);
			aSetResult.setSuccessful(true);
		} else if (aObjectId.equals(ListOfDataObjectsToLog.kOid)) {
			theLogger.setListOfDataObjectsToLog((Vector)aValue);
			aSetResult.setSuccessful(true);
		} else if (aObjectId.equals(SampleRate.kOid)) {
			theLogger.setSampleRate((Integer)aValue);
			aSetResult.setSuccessful(true);
		} else if (aObjectId.equals(TruncateFileByDate.kOid)) {
			// The value must be a Date; the cast in the debug message would already fail for any
			// other type.
			theLog4jLogger.debug("Calling truncateFileByDate(), Date = "+(Date)aValue);
			theLogger.truncateFileByDate((Date)aValue);
			aSetResult.setSuccessful(true);
		} else if (aObjectId.equals(LogFileLocation.kOid)) {
			theLogger.setLogFileLocation((String)aValue);
			aSetResult.setSuccessful(true);
		} else if (aObjectId.equals(EraseLogFile.kOid)) {
			// EraseLogFile and ExplicitSample ignore the value they are given.
			theLogger.eraseLogFile();
			aSetResult.setSuccessful(true);
		} else if (aObjectId.equals(ExplicitSample.kOid)) {
			theLogger.explicitSample();
			aSetResult.setSuccessful(true);
		} else if (aObjectId.equals(EnableLogging.kOid)) {
			theLogger.setEnableLogging((Boolean)aValue);
			aSetResult.setSuccessful(true);
		} else if (aObjectId.equals(EnableTruncation.kOid)) {
			theLogger.setEnableTruncation((Boolean)aValue);
			aSetResult.setSuccessful(true);
		} else if (aObjectId.equals(TruncationPeriod.kOid)) {
			theLogger.setTruncationPeriod((Integer)aValue);
			aSetResult.setSuccessful(true);
		} else {
			aSetResult.setSuccessful(false);
		}

	}
	catch (Exception e)
	{
		if (M11Debug.Development)
			M11Debug.log(
				"perform_set_command:  bad set (ObjectId:"
					+ aObjectId.toString()
					+ ",aValue:"
					+ aValue
					+ ")");
                    	
		// Log any set exceptions to log4j
		theLog4jLogger.info(String.format("performSetCommand(oid:%s) => exception %s",aObjectId.toString(),e));
		// Any exception from a cast or from the file logger is reported to the caller only as an
		// unsuccessful set.
		aSetResult.setSuccessful(false);
	}
}

  /**
   * Bypasses the queue, so this runs at once on the caller's thread, even when set commands are
   * still waiting in the queue.
   */
  public void setDataSource(IDataSource aDataSource)
  {
    theLogger.setDataSource(aDataSource);
  }

}
