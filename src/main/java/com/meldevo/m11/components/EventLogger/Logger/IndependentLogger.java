package com.meldevo.m11.components.EventLogger.Logger;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.Availability;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.eventlogger.ITriggerConsumer;
import com.meldevo.m11.components.eventlogger.logger.commands.ICommand;
import com.meldevo.m11.components.eventlogger.logger.commands.ilogger.GetCommand;
import com.meldevo.m11.components.eventlogger.logger.commands.ilogger.SetCommand;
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
 * Runs every get and set on one worker thread through a queue, so logger calls are never run
 * concurrently.
 */
public class IndependentLogger
  extends Thread
  implements ITriggerConsumer
{ /////////////////////////////start of Independent Logger class /////////////////////////////
  private static final String kClassName = "Independent Logger";

  private boolean theContinueLogger = true;

  /**
   * Uses the text logger; FileLogger is not used here.
   */
  private TextFileLogger theLogger;

  private final ApcQueue theQueue = new ApcQueue();

  //===========================================================================
  // Independent Logger()
	//   - Constructor
	//===========================================================================
  public IndependentLogger()
    throws IOException
	{
    // Construction reads the log file and folds in the old serialized log before the thread
    // starts.
    theLogger = new TextFileLogger();
	}
  //===========================================================================
  // Independent Logger()
	//   - Constructor with log file.
	//===========================================================================
  public IndependentLogger( String aFileName )
    throws IOException
	{
    theLogger = new TextFileLogger( aFileName );
	}

  //===========================================================================
  // run()
	//   - Runs the thread.
	//===========================================================================
  public void run()
	{
    // Stops after an interrupt or stop_logging. Commands still in the queue at that point are not
    // executed.
    while ( theContinueLogger )
    {
      // Get latest command and execute.
      try
      {
        // Blocks until a command arrives; an interrupt while waiting ends the loop.
        ICommand command = ( ICommand ) theQueue.get();
        execute_command( command );
      }
      catch ( InterruptedException e )
      {
        // Leaves the loop on interrupt so stop_logging can end the thread while it waits on an
        // empty queue.
        theContinueLogger = false;
      }
    }
	} /////////end of thread/////////////////////

  //===========================================================================
  // stop_logging()
	//   - Stops the log from adding any new items to its log.
	//===========================================================================
  public void stop_logging()
  {
    // Interrupt the queue.  
    theContinueLogger = false;
    // The flag alone would not wake a thread blocked in theQueue.get, so the thread is also
    // interrupted.
    interrupt();
  } ////////////end of stop logging //////////////

  //===========================================================================
  // triggerOccurred()
	//   - Called when a trigger occurs.
	//===========================================================================
  public synchronized void triggerOccurred( Event aTrigger, int aCanceled )
	{
    // Only queues the event. Failures inside the logger show up later in the SetResult, not as
    // exceptions here.
    try
    {
      set( LogEvent.kOid, aTrigger );

    }
    catch ( CommunicationException aCommunicationException )
    {
      //
      // Log the bad event
      //
      ParameterDebugModel model = new ParameterDebugModel(aTrigger.getObjectId());
      if ( M11Debug.Development )
        M11Debug.log( M11Debug.kSeverityDevelopment, kClassName 
                    , "CommunicationException triggerOccurred:  bad event (ObjectId)" );
      if ( M11Debug.Development )
        M11Debug.log( M11Debug.kSeverityDevelopment, model
                        , " ");
    }
    catch ( InvalidObjectIdException anInvalidIdException )
    {
      //
      // Log the bad event
      //
      ParameterDebugModel model = new ParameterDebugModel(aTrigger.getObjectId());
      if ( M11Debug.Development )
        M11Debug.log( M11Debug.kSeverityDevelopment, kClassName 
                    , "InvalidObjectIdException triggerOccurred:  bad event (ObjectId)" );
      if ( M11Debug.Development )
        M11Debug.log( M11Debug.kSeverityDevelopment, model
                        , " ");
    }
    catch ( InvalidValueException anInvalidValueException )
    {
      //
      // Log the bad event
      //
      ParameterDebugModel model = new ParameterDebugModel(aTrigger.getObjectId());
      if ( M11Debug.Development )
        M11Debug.log( M11Debug.kSeverityDevelopment, kClassName 
                    , "InvalidValueException triggerOccurred:  bad event (ObjectId)" );
      if ( M11Debug.Development )
        M11Debug.log( M11Debug.kSeverityDevelopment, model
                        , " ");
    }

    // We really don't care about triggers canceled
  } 
  /**
   * Canceled triggers are ignored; nothing is removed from the log.
   */
  public void triggerCanceled( Event event )
  {
  }

  //===========================================================================
  // get()
	//   - Public gets represent requests to data for which this is a source.
	//===========================================================================
  public GetResult get( ObjectId anObjectId )
    throws InvalidObjectIdException, CommunicationException
	{
    // Make a new result for what we are getting.
    GetResult result = new GetResult();

    // Create the command.
    GetCommand command = new GetCommand( anObjectId, result );

    // First, enqueue it.
    theQueue.append( command ); 

    // Return the result; it is filled in when our thread executes the command.
    return result;
  } //////// end of get //////////////


  //===========================================================================
  // get()
	//   - Public versions of generic get commands.
	//===========================================================================
  public GetResult get
  (
    ObjectId anObjectId,
    int aType
  )
    throws InvalidObjectIdException, CommunicationException
	{
    // Create the new result.
    GetResult result = new GetResult();

    // Get based on type.
    switch ( aType )
    {
      // Asynchronous like get(ObjectId): the returned result is filled in later by the worker
      // thread.
      case 0: // general get

        // Return the typical result from get().
        result = get( anObjectId );
        break;

      // Answered at once without going through the queue.
      case 1: // read availability

        // Create an Availability and tell caller that we are readable.
        result.setValue( new Availability( true ) );
        break;

      // Reports an error to say the data is not writable.
      case 2: // write availability

        // Set it as an error so the caller will understand that we are not
        // writable.
        result = new GetResult();
        result.setError();
        break;

      // Type 3 also reports an error.
      case 3:
        result = new GetResult();
        result.setError();
        break;

      // Only types 0 to 3 are accepted; any other value throws InvalidObjectIdException.
      default:
        // We don't know what that is.  The command is bad.
        ParameterDebugModel model = new ParameterDebugModel(anObjectId, new Integer(aType));
        if ( M11Debug.Development )
          M11Debug.log( M11Debug.kSeverityDevelopment, kClassName 
                      , "Get:  bad ID or type" );
        if ( M11Debug.Development )
          M11Debug.log( M11Debug.kSeverityDevelopment, model
                          , " ");
        // Thrown even if the object id itself is valid, because the type was not recognised.
        throw new InvalidObjectIdException();
    } // end switch

    return result;
  } ////////////end of get //////////////////////

  //===========================================================================
  // set()
	//   - Public sets represent commands for which this is a source.
	//===========================================================================
  public SetResult set( ObjectId anObjectId,
												Object   aValue )
    throws InvalidValueException, InvalidObjectIdException, CommunicationException
	{
		// Create a new result.
    SetResult result = new SetResult();

    // Create a new command.
    SetCommand command = new SetCommand( anObjectId, aValue, result );

    // Now, just enqueue the command.
    theQueue.append( command ); 

		// Return the set result.
		return result;						
	}

  //===========================================================================
  // execute_command()
	//   - Executes the command.
	//===========================================================================
  private void execute_command( ICommand aCommand )
  {

    // Execute the command (depending on which type it is).
    if ( aCommand instanceof GetCommand )
    {
      // Results are written from the worker thread, so callers reading them from another thread
      // depend on GetResult for visibility.
      GetCommand command = ( GetCommand ) aCommand;
      perform_get_command
      ( 
        command.getObjectId(), 
        command.getResult() 
      );
    }
    else if ( aCommand instanceof SetCommand )
    {
      SetCommand command = ( SetCommand ) aCommand;
      perform_set_command
      ( 
        command.getObjectId(), 
        command.getValue(), 
        command.getResult() 
      );
    }
    else
    {
      // Create a known error if this occurs.
      aCommand.setErrorResult( true );

    }
  } ////////////end of execute_command ///////////////

  //===========================================================================
  // perform_get_command()
	//   - Performs the get command based on what the id is.
	//===========================================================================
  private void perform_get_command
  (
    ObjectId anObjectId,
    GetResult aResult
  )
  {
    // Unknown ids and exceptions both end in setError, so callers cannot tell them apart.
    try
    {
      // what are we getting?
      if ( anObjectId.equals( LogFileMaximumSize.kOid ) ) 
      {
        // Nothing else to do but to put the maximum log size in the results.
        aResult.setValue( new Integer( theLogger.getLogMaximumSize() ) );
      }
      else if ( anObjectId.equals( LogFileLocation.kOid ) ) 
      {
        // Set up getting the file name.
        aResult.setValue( theLogger.getLocation() );
      }
      else if ( anObjectId.equals( LoggedEvents.kOid ) ) 
      {
        // Set up getting the logged events.
        aResult.setValue( theLogger.getLoggedData() );
      }   
      else 
      {
        // We don't know what that is.  The command is bad.
        aResult.setError();
      }
	  }  
    catch (Exception e) 
    {
      ParameterDebugModel model = new ParameterDebugModel(anObjectId);
      if ( M11Debug.Development )
        M11Debug.log( M11Debug.kSeverityDevelopment, kClassName 
                      , "perform_get_command:  bad get (ObjectId)" );
      if ( M11Debug.Development )
        M11Debug.log( M11Debug.kSeverityDevelopment, model
                        , " ");

      StackTraceDebugModel exceptionModel = new StackTraceDebugModel(e);
      if ( M11Debug.Development )
        M11Debug.log( M11Debug.kSeverityDevelopment, kClassName 
                    , "perform_get_command:  bad get (exception)" );
      if ( M11Debug.Development )
        M11Debug.log( M11Debug.kSeverityDevelopment, exceptionModel
                        , " ");
      // Set the failure to error.
      aResult.setError();
    }

  } //////////end of perform get command /////////

  //===========================================================================
  // perform_set_command()
	//   - Performs the set command based on what the id is.
	//===========================================================================
  private void perform_set_command
  (
    ObjectId anObjectId, 
    Object aValue,
    SetResult aResult
  )
  {
    try
    {
      //
      // what are we setting?
      //
      if ( anObjectId.equals( LogEvent.kOid ) )
      {
        //
        // Set up the new event.
        //
        theLogger.log( aValue );
        // Reported as successful even when the write failed, because TextFileLogger.log logs I/O
        // errors instead of throwing them.
        aResult.setSuccessful( true );
      }
      else if ( anObjectId.equals( LogFileMaximumSize.kOid ) )
      {
        //
        // Set up the new maximum log file size.
        //
        theLogger.setLogMaximumSize( ((Integer) aValue).intValue() );
        // A non-Integer value throws ClassCastException here, which the catch turns into a failed
        // result.
        aResult.setSuccessful( true );
      }
      else if ( anObjectId.equals( LogFileLocation.kOid ) )
      {
        //
        // Set up the new log file name
        //
        theLogger.setLogLocation( (String) aValue );
        // Only the name changes; existing entries stay in memory and are not moved to the new
        // file.
        aResult.setSuccessful( true );
      }
      else if ( anObjectId.equals( EraseLogFile.kOid ) )
      {
        //
        // Erase the file at the specified location
        //
        theLogger.eraseLog();
        // Clears both the file and the in-memory entries.
        aResult.setSuccessful( true );
      }
      else
      {
         // We don't know what that is.  The command is bad.
        aResult.setSuccessful( false );
      }
	  }  
    catch (Exception anException) 
    {
      // Any exception, including bad casts, turns into setSuccessful(false).
      ParameterDebugModel model = new ParameterDebugModel(anObjectId, aValue);
      if ( M11Debug.Development )
        M11Debug.log( M11Debug.kSeverityDevelopment, kClassName 
                      , "perform_set_command:  bad set (ObjectId,aValue)" );
      if ( M11Debug.Development )

        M11Debug.log( M11Debug.kSeverityDevelopment, model
                            , " ");
      StackTraceDebugModel exceptionModel = new StackTraceDebugModel(anException);
      if ( M11Debug.Development )

        M11Debug.log( M11Debug.kSeverityDevelopment, kClassName 
                        , "perform_set_command:  bad set (exception)" );
      if ( M11Debug.Development )
        M11Debug.log( M11Debug.kSeverityDevelopment, exceptionModel
                          , " ");
              
      // Set the failure to false.
      aResult.setSuccessful( false );
    }
  } ////////////end of perform set command/////////

} /////////////////////////////End of Independent Log class /////////////////////////////
