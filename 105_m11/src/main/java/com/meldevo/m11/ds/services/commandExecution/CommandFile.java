package com.meldevo.m11.ds.services.commandExecution;

import com.meldevo.m11.arch.ObjectId;

import java.io.Serializable;

/**
 * The <code>CommandFile</code> represents a file to be executed by
 * the operating system.
 *
 */
public class CommandFile implements Serializable
{
   /**
    * The full path to the file could include the drive for 
    * Windows based systems.
    */
   private String theFullPath;

   /** The event to monitor for transitioning to issue this command. */
   private ObjectId theEventToExecuteOn;

   /** The time to wait after event occurance to issue the command. */
   private int theInitialDelay;

   /** The interval between which to re-issue the command. */
   private int thePeriodicInterval;

   /**
    * This constructor takes the command to execute, the event to 
    * wait for and execute the command on, the initial delay and 
    * a periodic interval for re-executing the command.
    * @param fullPath The full path to the file to execute.
    * @param eventToExecuteOn The event to wait for prior to issuing 
    *                            the command.
    * @param initialDelay The time to delay from the event use before
    *                     the command should be issued.
    * @param periodicInterval The time between re-issuings of the command.
    */
   public CommandFile( final String fullPath,
                       final ObjectId eventToExecuteOn,
                       final int initialDelay,
                       final int periodicInterval )
   {
      // Values are kept as given, with no check on the path, event or timings; because this class
      // is Serializable, these fields are also what gets serialized.
      theFullPath          = fullPath;
      theEventToExecuteOn  = eventToExecuteOn;
      theInitialDelay      = initialDelay;
      thePeriodicInterval  = periodicInterval;
   }

   /**
    * This method returns the path of this file.
    * @return The full path of this file.
    */
   public String getPath()
   {
      // Returns the path string exactly as supplied, with nothing normalised.
      return( theFullPath );
   }

   /**
    * This method returns the event to monitor on.
    * @return The object that identifies the event to monitor on.
    */
   public ObjectId getEventToExecuteOn()
   {
      // Returns the stored event id reference, which may be null.
      return( theEventToExecuteOn );
   }

   /**
    * This method returns the interval between which to re-execute the file.
    * @return The interval to re-execute the file.
    */
   public int getPeriodicInterval()
   {
      // Returned exactly as given, so a zero or negative value passes through to the caller.
      return( thePeriodicInterval );
   }

   /**
    * This method returns the delay before the file can be executed.
    * @return The interval after the event for executing the file.
    */
   public int getInitialDelay()
   {
      // Returned exactly as given, so a zero or negative value passes through to the caller.
      return( theInitialDelay );
   }
}
