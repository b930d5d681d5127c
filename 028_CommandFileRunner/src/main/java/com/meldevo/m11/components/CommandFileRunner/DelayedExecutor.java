package com.meldevo.m11.components.CommandFileRunner;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

//----------------------------------------------------------------------------
// CLASS DelayedExecutor
//
// This executes the command list after the appropriate delay time from the
// recipt of the trigger.  If the stayExecution method should be invoked
// on this class, the pending command will be disabled.
//
public class DelayedExecutor extends Thread
//----------------------------------------------------------------------------
{
  /** A constant that is used to convert seconds into milliseconds. */
  private static final int kSecondsToMilliSecondsConversion = 1000;

  /** The name of this component. */
  private static final String kComponentName = "CommandFileRunner";

  /**
    *  Constructor for DelayedExecutor.
    */
  public DelayedExecutor(
      Vector theCommandList,
      Event theEvent,
      int theDelayTime,
      int aPeriodicInterval)
  {
    // INITIALIZE ATTRIBUTES
    this.theCommandList = theCommandList;
    this.theEvent = theEvent;
    this.theDelayTime = theDelayTime;
    thePeriodicInterval = aPeriodicInterval;
  } // DelayedExecutor

  /**
   * RUN THE THREAD.
   */
  public void run()
  {
    try
    {
      // SLEEP UNTIL TIME TO RUN
      Thread.sleep(theDelayTime * kSecondsToMilliSecondsConversion);

      // A positive interval repeats the commands until stayExecution is called, and the enabled
      // flag is checked before each run.
      if (thePeriodicInterval > 0 )
      {
          int actualPeriodicInterval = thePeriodicInterval * kSecondsToMilliSecondsConversion;
          // A stay that arrives during a sleep does not wake the thread; it only stops the next
          // run.
          while (isExecutionEnabled())
          {
            execute_command();
            // then sleep
            Thread.sleep(actualPeriodicInterval); 
          }
      }
      // JUST EXECUTE ONCE IF THE PERIODIC INTEVAL = 0
      else
      {
          // RUN THE COMMAND IF IT IS ENABLED
          if (isExecutionEnabled())
              execute_command();
      }
    }
    catch (InterruptedException theException) {}
  } // run

  /**
   * STOP THE PROCESS FROM EXECUTING.
   */
  public void stayExecution()
  {
    // This clears a flag that the run loop reads while holding the same lock, so the change is
    // seen by the executing thread.
    disableExecution();
  } // stayExecution

  /**
   * RETURNS THE OID OF THE EVENT (TRIGGER) THAT RAISED THIS OID.
   */
  public ObjectId getTriggerId()
  {
    return theEvent.getObjectId();
  } // getTriggerId

  /**
   * SET THE EXECUTION TO NO LONGER BE ENABLED.
   */
  private synchronized void disableExecution()
  {
    // SET EXECUTION FLAG TO DISABLED
    theExecutionIsEnabled = false;
  } // disableExecution

  /**
   * RETURNS TRUE IF THIS OID IS ENABLED.
   */
  private synchronized boolean isExecutionEnabled()
  {
    // RETURN THE ENABLED STATUS
    return theExecutionIsEnabled;
  } // isExecutionEnabled

  /**
   * EXECUTES THE LIST OF COMMANDS IN THE LIST OF COMMANDS.
   */
  private void execute_command()
  {
    // GET THE CREATED RUNTIME
    Runtime theRuntime = Runtime.getRuntime();

    // RUN EACH COMMAND IN THE LIST
    Enumeration theWhoToExecute = theCommandList.elements();
    while (theWhoToExecute.hasMoreElements())
    {
      // GET THE COMMAND FILE
      CommandFile theCommandFile =
            (CommandFile) theWhoToExecute.nextElement();

      // TRY TO RUN THE COMMAND (THE PATH IS PASSED AS A SINGLE ARGUMENT)
      try
      {
        String aCommand = theCommandFile.getPath();
        String[] theCommandArray = new String[1];
        theCommandArray[0] = aCommand;
        // The path is passed as the whole command array, so the runtime does not split it on
        // spaces. The process is started but not waited for; its output and error are drained and
        // its streams closed in the background.
        Process theProcess = theRuntime.exec(theCommandArray);
        theProcess.getOutputStream().close();
        drainStream(theProcess.getInputStream());
        drainStream(theProcess.getErrorStream());
      }
      catch (Exception theException)
      {
        // A failed command is logged only in development builds, and the remaining commands in the
        // list still run.
        if (M11Debug.Development)
          M11Debug.log(M11Debug.kSeverityDevelopment, theException);
      }
    }
  } // execute_command

  /**
   * READS THE GIVEN STREAM TO ITS END ON A BACKGROUND THREAD, THEN CLOSES IT.
   */
  private static void drainStream(final InputStream theStream)
  {
    Thread theDrainer = new Thread()
    {
      public void run()
      {
        try
        {
          while (theStream.read() != -1) {}
        }
        catch (IOException theException) {}
        finally
        {
          try { theStream.close(); } catch (IOException theException) {}
        }
      }
    };
    theDrainer.setDaemon(true);
    theDrainer.start();
  } // drainStream

  // ATTRIBUTES

  /** If TRUE, then execution is enabled (otherwise, it is disabled. the
    * default is TRUE. */
  private boolean theExecutionIsEnabled = true;

  /** The list of commands to execute after seeing the trigger event. */
  private Vector theCommandList = null;

  /** The delay time. */
  private int theDelayTime = 0;

  /** The event that causes this execution to be scheduled. */
  private Event theEvent;
  
  /** If greater than 0, the  amount of time before subsequent executions of
    * the runner files take place 
    */
  private int thePeriodicInterval = 0;
  
} //@endclass DelayedExecutor
