/*
 * Runs a FileLogger on its own thread so that callers never touch the log file directly. get and
 * set wrap their request and a new result object in a command, append it to the shared queue and
 * return that result at once. run takes commands off the queue one at a time, and execute_command
 * routes each to perform_get_command or perform_set_command, which fill in the result.
 * triggerOccurred feeds events into the same path as a LogEvent set. Only the run thread calls
 * theLogger after construction, so file work happens in queue order; stop_logging ends the loop.
 */
package com.meldevo.m11.components.EventLogger.Logger;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.EventLogger.ITriggerConsumer;
import com.meldevo.m11.components.EventLogger.Logger.Commands.ICommand;
import com.meldevo.m11.components.EventLogger.Logger.Commands.ILogger.GetCommand;
import com.meldevo.m11.components.EventLogger.Logger.Commands.ILogger.SetCommand;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.debug.util.ParameterDebugModel;
import com.meldevo.m11.debug.util.StackTraceDebugModel;
import com.meldevo.m11.ds.services.eventLoggingGroup.EraseLogFile;
import com.meldevo.m11.ds.services.eventLoggingGroup.LogEvent;
import com.meldevo.m11.ds.services.eventLoggingGroup.LogFileLocation;
import com.meldevo.m11.ds.services.eventLoggingGroup.LogFileMaximumSize;
import com.meldevo.m11.ds.services.eventLoggingGroup.LoggedEvents;
import com.meldevo.m11.util.ApcQueue;

import java.io.IOException;

/** IndependentLogger
  * Thread that queues get and set commands and runs them against a FileLogger.
  */
public class IndependentLogger extends Thread implements ITriggerConsumer

{
    private static final String kClassName = "Independent Logger";

    /**
     * Loop flag for run, cleared by stop_logging or when run catches an InterruptedException; it
     * is checked only between commands, so a command already started runs to the end.
     */
    private boolean theContinueLogger = true;
    private FileLogger theLogger;

    /**
     * Shared between caller threads, which append commands, and the run thread, which takes them
     * off.
     */
    private final ApcQueue theQueue = new ApcQueue();

    public IndependentLogger() throws IOException
    {
        theLogger = new FileLogger();

    }

    public IndependentLogger(String aPathName) throws IOException
    {
        theLogger = new FileLogger(aPathName);

    }

    /**
     * Dispatches on the command's runtime type; an unknown type is marked as an error instead of
     * throwing, so one bad command cannot end the run loop.
     */
    private void execute_command(ICommand aCommand)
    {
        if (aCommand instanceof GetCommand)
            {
                GetCommand command = (GetCommand)aCommand;
                perform_get_command(command.getObjectId(), command.getResult());

            }
        else if (aCommand instanceof SetCommand)
            {
                SetCommand command = (SetCommand)aCommand;
                perform_set_command(command.getObjectId(), command.getValue(), command.getResult());

            }
        else
            { aCommand.setErrorResult(true); // erroneous command

            }
    }

    /**
     * The result is returned before the command has run; the logger thread sets its value or error
     * later, when it reaches the command in the queue.
     */
    public GetResult get(ObjectId anOid) throws InvalidObjectIdException, CommunicationException
    {
		final GetResult result = new GetResult();
        GetCommand command = new GetCommand(anOid, result);
        theQueue.append(command);
        return result;
    }

    public GetResult get(ObjectId anOid, int aContext) throws InvalidObjectIdException, CommunicationException
    {
        GetResult createdResult = new GetResult();
        // Context 0 asks for the real value through the queue, 1 answers availability at once, 2
        // and 3 answer with an error, and any other context is rejected.
        switch (aContext) 
            {
                case 0:
                    createdResult = get(anOid);
                    break;

                case 1: // always available
                    createdResult.setValue(new Availability(true));
                    break;
                    
                case 2:
                case 3: // not ready, not programmed
                    createdResult.setError();
                    break;
                    
                default:
                {
                    ParameterDebugModel parameterModel = new ParameterDebugModel(anOid, new Integer(aContext));
					if (M11Debug.Development)
						M11Debug.log(M11Debug.kSeverityDevelopment, kClassName, "Get:  bad ID or type");
					if (M11Debug.Development)
						M11Debug.log(M11Debug.kSeverityDevelopment, parameterModel, " ");
                }
                // Sits inside the default case after the debug block, so it is reached only for
                // unknown contexts; the cases above all break before it.
                throw new InvalidObjectIdException(); // if bad ID or Type

            }
        return createdResult;

    }
    
    private void perform_get_command(ObjectId anOid, GetResult aResult)
    {
        try
            {
				// Only the maximum size, the location and the logged events can be read; any other
				// id gets an error result.
				if (anOid.equals(LogFileMaximumSize.kOid))
                    {
                        aResult.setValue(new Integer(theLogger.getLogMaximumSize()));
                    }
                else if (anOid.equals(LogFileLocation.kOid))
                    {
                        aResult.setValue(theLogger.getLocation());
                    }
                else if (anOid.equals(LoggedEvents.kOid))
                    {
                        // FileLogger builds the accessor over a copy of its in-memory list, so
                        // events logged after this get do not change what the caller reads.
                        aResult.setValue(theLogger.getLoggedData());
                    }
                else
                    {
                        aResult.setError();
                    }
            }
        catch (Exception e)
            {
                // Any failure during the get, including a runtime exception, is logged twice (id,
                // then stack trace) and turned into an error result rather than passed up the
                // thread.
                ParameterDebugModel parameterModel = new ParameterDebugModel(anOid);
				if (M11Debug.Development)
					M11Debug.log(M11Debug.kSeverityDevelopment, kClassName, "perform_get_command:  bad get (ObjectId)");
				if (M11Debug.Development)
					M11Debug.log(M11Debug.kSeverityDevelopment, parameterModel, " ");

                StackTraceDebugModel exceptionModel = new StackTraceDebugModel(e);
				if (M11Debug.Development)
					M11Debug.log(M11Debug.kSeverityDevelopment, kClassName, "perform_get_command:  bad get (exception)");
				if (M11Debug.Development)
					M11Debug.log(M11Debug.kSeverityDevelopment, exceptionModel, " ");
				aResult.setError();
            }
    }
    
    private void perform_set_command(ObjectId anOid, Object aValue, SetResult aResult)
    {
        try
			{
				if (anOid.equals(LogEvent.kOid))
					{
						theLogger.log(aValue);
						aResult.setSuccessful(true);
					}
				else if (anOid.equals(LogFileMaximumSize.kOid))
					{
						// A value that is not an Integer throws ClassCastException here, which the
						// catch below turns into an unsuccessful result; the new size takes effect
						// at once because FileLogger prunes inside setLogMaximumSize.
						theLogger.setLogMaximumSize(((Integer)aValue).intValue());
						aResult.setSuccessful(true);
					}
				else if (anOid.equals(LogFileLocation.kOid))
					{
						// FileLogger rewrites its in-memory data to the new path; a path it cannot
						// open surfaces as InvalidValueException and ends as an unsuccessful
						// result.
						theLogger.setLogLocation((String)aValue);
						aResult.setSuccessful(true);
					}
				else if (anOid.equals(EraseLogFile.kOid))
					{
						theLogger.eraseLog();
						aResult.setSuccessful(true);
					}
				else
					{
						// Unknown ids are reported as unsuccessful without logging anything.
						aResult.setSuccessful(false);
					}
			}
        catch (Exception e)
            {
                ParameterDebugModel parameterModel = new ParameterDebugModel(anOid, aValue);
				if (M11Debug.Development)
					M11Debug.log(M11Debug.kSeverityDevelopment, kClassName, "perform_set_command:  bad set (ObjectId,aValue)");
				if (M11Debug.Development)
					M11Debug.log(M11Debug.kSeverityDevelopment, parameterModel, " ");

                StackTraceDebugModel exceptionModel = new StackTraceDebugModel(e);
					if (M11Debug.Development)
						M11Debug.log(M11Debug.kSeverityDevelopment, kClassName, "perform_set_command:  bad set (exception)");
					if (M11Debug.Development)
						M11Debug.log(M11Debug.kSeverityDevelopment, exceptionModel, " ");
                aResult.setSuccessful(false);

            }
    }

    public void run()
    {
        while (theContinueLogger)
            {
                try
                    {
                        // The queue hands back plain objects, so every entry is cast to ICommand;
                        // an InterruptedException from this call is how stop_logging breaks the
                        // loop.
                        execute_command((ICommand)theQueue.get());
                    }
                catch (InterruptedException e)
                    {
                        theContinueLogger = false; // just stop running
                        
                    }
           }
    }		
    
    public SetResult set(ObjectId anOid, Object aValue) throws InvalidValueException, InvalidObjectIdException,
        CommunicationException
    {
        SetResult result = new SetResult();
        SetCommand command = new SetCommand(anOid, aValue, result);
        theQueue.append(command);
        return result;

    }

    /**
     * Clearing the flag alone would only take effect before the next command, while the interrupt
     * makes theQueue.get raise InterruptedException so that run can leave.
     */
    public void stop_logging()
    {
        theContinueLogger = false;
        this.interrupt();

	}

    /**
     * Cancelled triggers need no logging, so nothing is queued.
     */
    public void triggerCanceled(Event anEvent)
	{

    }

    /**
     * Queues exactly one LogEvent set per call whatever aNumberOfOccurences is, and ignores the
     * returned result; declared exceptions are only written to the debug log with the event's id.
     */
    public synchronized void triggerOccurred(Event anEvent, int aNumberOfOccurences)
    {
        try 
            {
                set(LogEvent.kOid, anEvent);
            } 
        catch (CommunicationException e) 
            {
                ParameterDebugModel parameterModel = new ParameterDebugModel(anEvent.getObjectId());
				if (M11Debug.Development)
					M11Debug.log(M11Debug.kSeverityDevelopment, kClassName, "CommunicationException triggerOccurred:  bad event (ObjectId)");
				if (M11Debug.Development)
					M11Debug.log(M11Debug.kSeverityDevelopment, parameterModel, " ");
				
            } 
        catch (InvalidObjectIdException e) 
            {
                ParameterDebugModel parameterModel = new ParameterDebugModel(anEvent.getObjectId());
				if (M11Debug.Development)
					M11Debug.log(M11Debug.kSeverityDevelopment, kClassName, "InvalidObjectIdException triggerOccurred:  bad event (ObjectId)");
				if (M11Debug.Development)
					M11Debug.log(M11Debug.kSeverityDevelopment, parameterModel, " ");
            } 
        catch (InvalidValueException e) 
            {
                ParameterDebugModel parameterModel = new ParameterDebugModel(anEvent.getObjectId());
				if (M11Debug.Development)
					M11Debug.log(M11Debug.kSeverityDevelopment, kClassName, "InvalidValueException triggerOccurred:  bad event (ObjectId)");
				if (M11Debug.Development)
					M11Debug.log(M11Debug.kSeverityDevelopment, parameterModel, " ");
            }
    }
}
