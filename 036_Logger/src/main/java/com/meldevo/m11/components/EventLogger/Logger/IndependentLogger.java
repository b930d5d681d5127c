/*
 * Runs as a dedicated thread that owns one FileLogger and serializes every access to it through an
 * ApcQueue. Callers on other threads use get, set or triggerOccurred, which wrap the object id and
 * a new result object in a GetCommand or SetCommand, append it to the queue and hand the result
 * back. The run loop takes each command off the queue and passes it through execute_command to
 * perform_get_command or perform_set_command. Those map the object ids onto FileLogger calls and
 * report failures by marking the result and writing to the debug log in development mode. The loop
 * ends when stop_logging clears the flag and interrupts the thread.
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

/**
 * class IndependentLogger -- independent logger thread.
 *
 */

public class IndependentLogger extends Thread implements ITriggerConsumer
{

	/**
	 * Loop condition for run; cleared by stop_logging or when the queue wait is interrupted.
	 */
	private boolean theContinueLogger = true;

	private static final String kClassName = "Independent Logger";

	/**
	 * Used by the perform_ methods, which run on this thread after run takes a command off the
	 * queue.
	 */
	private FileLogger theLogger;

	/**
	 * Decouples callers from file I/O: get waits for a command and throws InterruptedException
	 * when the thread is interrupted.
	 */
	private final ApcQueue theQueue = new ApcQueue();

//*****************************************************************************
//*****************************************************************************
	public IndependentLogger() throws IOException
	{
		// Loads any existing default log and reopens the file; an IOException from either step
		// propagates out of this constructor.
		theLogger = new FileLogger();
	}

//*****************************************************************************
//*****************************************************************************
	public IndependentLogger(String theLogFileName) throws IOException
	{
		// A null file name makes FileLogger throw IOException, which propagates here.
		theLogger = new FileLogger(theLogFileName);
	}

//*****************************************************************************
//*****************************************************************************
	public void run()
	{
		while(theContinueLogger == true)
		{
			try
			{
				// The cast relies on only ICommand objects being appended, as get and set do.
				ICommand c = (ICommand)theQueue.get();
				execute_command( c );
			}
			catch(InterruptedException e)
			{
				// An interrupt, such as the one stop_logging sends, ends the loop, and any
				// commands still queued are not executed.
				theContinueLogger = false;
			}

		}
	}


//*****************************************************************************
//*****************************************************************************
	public void stop_logging()
	{
		theContinueLogger = false;
		// Wakes run if it is waiting in theQueue.get, so it rechecks the cleared flag and exits.
		this.interrupt();
	}


//*****************************************************************************
//*****************************************************************************
synchronized public void triggerOccurred(Event event, int hitLimit) {
    try {
        // The event goes through the same queue as a LogEvent set; the returned SetResult is
        // discarded, so the outcome of the write is not seen here.
        this.set( LogEvent.kOid, event);
		}
		catch (CommunicationException ce) {
            			  ParameterDebugModel debugModel = null;
            			  debugModel = new ParameterDebugModel(event.getObjectId());
                          if (M11Debug.Development)
                            M11Debug.log(M11Debug.kSeverityDevelopment ,
                                   kClassName, "CommunicationException triggerOccurred:  bad event (ObjectId)" );

                          if (M11Debug.Development)
                                  M11Debug.log(M11Debug.kSeverityDevelopment, debugModel , " " );						    }
        catch (InvalidObjectIdException ioie) {
            			  ParameterDebugModel debugModel = null;
            			  debugModel = new ParameterDebugModel(event.getObjectId());
                          if (M11Debug.Development)
                            M11Debug.log(M11Debug.kSeverityDevelopment ,
                                   kClassName, "InvalidObjectIdException triggerOccurred:  bad event (ObjectId)" );

                          if (M11Debug.Development)
                                  M11Debug.log(M11Debug.kSeverityDevelopment, debugModel , " " );						    }
        catch (InvalidValueException ive) {
            			  ParameterDebugModel debugModel = null;
            			  debugModel = new ParameterDebugModel(event.getObjectId());
                          if (M11Debug.Development)
                            M11Debug.log(M11Debug.kSeverityDevelopment,
                                   kClassName, "InvalidValueException triggerOccurred:  bad event (ObjectId)" );

                          if (M11Debug.Development)
                                  M11Debug.log(M11Debug.kSeverityDevelopment, debugModel , " " );						    }
    }

/** triggerCanceled
 *
 *
 * Trigger consumer interface.  Ignored.
 *  */

 public void triggerCanceled(Event e) {}


//*****************************************************************************
//*****************************************************************************
	public GetResult get(ObjectId co) throws InvalidObjectIdException, CommunicationException
	{
		// The command and the caller share this one result object, which perform_get_command fills
		// in on the logger thread.
		GetResult result   = new GetResult();
		GetCommand aGetCommand = new GetCommand(co, result);
		theQueue.append(aGetCommand);
		return result;
	}


//*****************************************************************************
//*****************************************************************************
	public GetResult get(ObjectId co , int validationLevel) throws InvalidObjectIdException, CommunicationException
	{
		GetResult result = new GetResult();
		// Level 0 does a real queued get, and level 1 answers Availability(true) at once without
		// touching the queue. Levels 2 and 3 return an error result. Any other level is logged and
		// raises InvalidObjectIdException; for example, level 1 reports available even for an id
		// this logger would reject.
		switch (validationLevel) {
			case 0:
				result = get(co);
				break;
			case 1:
				result.setValue(new Availability(true));
				break;
			case 2:
				result = new GetResult();
				result.setError();
				break;
			case 3:
				result = new GetResult();
				result.setError();
				break;
			default:
		        ParameterDebugModel debugModel = null;
		        debugModel = new ParameterDebugModel(co, new Integer(validationLevel) );
		        if (M11Debug.Development)
			  	   M11Debug.log(M11Debug.kSeverityDevelopment,
		             kClassName, "Get:  bad ID or type" );
		        if (M11Debug.Development)
		               M11Debug.log(M11Debug.kSeverityDevelopment,
		             debugModel , " " );
				throw new InvalidObjectIdException();
		}
		return result;
	}

//*****************************************************************************
//*****************************************************************************
	public SetResult set(ObjectId co, Object aValue) throws InvalidValueException, InvalidObjectIdException, CommunicationException
	{
	 	SetResult result = new SetResult();
		SetCommand aSetCommand = new SetCommand(co, aValue, result);
		theQueue.append(aSetCommand);
		return result;

	}

//*****************************************************************************
//*****************************************************************************
	private void execute_command(ICommand command)
	{
		// Commands that are neither gets nor sets are not executed; they only get
		// setErrorResult(true).
		if(command instanceof GetCommand)
		{
			GetCommand get = (GetCommand)command;
			perform_get_command(get.getObjectId(), get.getResult());
		}
		else
			if(command instanceof SetCommand)
			{
				SetCommand set = (SetCommand)command;
				perform_set_command(set.getObjectId(), set.getValue(), set.getResult());
			}
		else
			command.setErrorResult(true);
	}

//*****************************************************************************
//*****************************************************************************
	private void perform_get_command(ObjectId co, GetResult result)
	{
	 try
     {
	    // Ids are compared with equals, and an unknown id marks the result as an error. For
	    // LoggedEvents the accessor wraps a clone of the in-memory vector, so later logging does
	    // not change what the caller holds.
	    if( co.equals(LogFileMaximumSize.kOid ))
	        result.setValue(new Integer(theLogger.getLogMaximumSize()));

	    else if(co.equals(LogFileLocation.kOid ))
	    	result.setValue(theLogger.getLocation());

	     else if(co.equals(LoggedEvents.kOid ))
	     {
	     	result.setValue(theLogger.getLoggedData());
	     }
	     else
	     	result.setError();
	 }
	catch (Exception e)
	{
			  // Any exception from the logger calls, such as an IOException from getLoggedData, is
			  // logged with the id and its stack trace before the result is marked as an error.
			  ParameterDebugModel debugModel = null;
			  debugModel = new ParameterDebugModel(co);
              if (M11Debug.Development)
                M11Debug.log(M11Debug.kSeverityDevelopment,
                       kClassName, "perform_get_command:  bad get (ObjectId)" );

              if (M11Debug.Development)
                      M11Debug.log(M11Debug.kSeverityDevelopment, debugModel, " " );


			  	  StackTraceDebugModel debugModel2 = null;
			  	  debugModel2 = new StackTraceDebugModel(e);
                  if (M11Debug.Development)
                    M11Debug.log(M11Debug.kSeverityDevelopment, kClassName,
                           "perform_get_command:  bad get (exception)" );

                  if (M11Debug.Development)
                          M11Debug.log(M11Debug.kSeverityDevelopment, debugModel2 , " " );
				result.setError(); }
		int first = 0;
		int second = 2;

		 } // End of Performget

//*****************************************************************************
//*****************************************************************************
	private void perform_set_command(ObjectId co, Object aValue, SetResult result)
	{
	  try
	  {
	    // FileLogger.log prunes and then writes, and it catches write errors itself instead of
	    // throwing them, so success is set whenever log returns.
	    if(co.equals(LogEvent.kOid ))
	    {
			theLogger.log(aValue);
	    	result.setSuccessful(true);
	     }

	    else if(co.equals(LogFileMaximumSize.kOid ))
	    {
	    	// A value that is not an Integer throws ClassCastException, which the catch below
	    	// reports as unsuccessful. The new maximum prunes at once: with 12 stored entries and
	    	// a maximum of 9, prune starts at index 12-9+9/3 = 6 and rewrites entries 6 to 11,
	    	// keeping 6.
	    	theLogger.setLogMaximumSize (((Integer)aValue).intValue() );
	    	result.setSuccessful(true);
	     }

	    else if(co.equals(LogFileLocation.kOid ))
	    {
	    	// Closes the old streams, then recreates the file at the new location and writes the
	    	// in-memory entries into it. A bad name surfaces as InvalidValueException and so as
	    	// failure.
	    	theLogger.setLogLocation((String)aValue);
	    	result.setSuccessful(true);
	    }

        else if(co.equals(EraseLogFile.kOid ))
	    {
	    	// Deletes the file, clears the in-memory entries and reopens an empty log for new
	    	// output.
	    	theLogger.eraseLog();
	    	result.setSuccessful(true);
	    }
		 else
		 	result.setSuccessful(false);
	}
 	catch (Exception e)
 	{
 			  // Logs both the id and the value, then the stack trace, before marking the set as
 			  // unsuccessful.
 			  ParameterDebugModel debugModel = null;
 			  debugModel = new ParameterDebugModel(co, aValue);
               if (M11Debug.Development)
                 M11Debug.log(M11Debug.kSeverityDevelopment,
                        kClassName, "perform_set_command:  bad set (ObjectId,aValue)" );

               if (M11Debug.Development)
                       M11Debug.log(M11Debug.kSeverityDevelopment, debugModel, " " );


 			  	  StackTraceDebugModel debugModel2 = null;
 			  	  debugModel2 = new StackTraceDebugModel(e);
                   if (M11Debug.Development)
                     M11Debug.log(M11Debug.kSeverityDevelopment, kClassName,
                            "perform_set_command:  bad set (exception)" );

                   if (M11Debug.Development)
                           M11Debug.log(M11Debug.kSeverityDevelopment, debugModel2 , " " );
 				result.setSuccessful(false); }

	} // End of performSet


} // End of Independent Logger
