package com.meldevo.m11.ds.services.commandExecution;

import com.meldevo.m11.arch.ObjectId;

import java.util.Locale;

/**
 * The <code>Command</code> represents a command to be executed by
 * the operating system.
 *
 */
public class Command
{
   /** Locale for the <code>Command</code>. */
   private Locale theLocale;

   /** The name of the file to be executed. */
   private String theExecutable;

   /** The event to monitor for transitioning to issue this command. */
   private ObjectId theEventToNotifyOn;

   /** The time to wait after event occurance to issue the command. */
   private int theInitialDelay;

   /** The interval between which to re-issue the command. */
   private int thePeriodicInterval;

   /**
    * This constructor takes the command to execute, the event to 
    * wait for and execute the command on, the initial delay and 
    * a periodic interval for re-executing the command.
    * @param command The command to execute.
    * @param eventToTransitionTo The event to wait for prior to issuing 
    *                            the command.
    * @param initialDelay The time to delay from the event use before
    *                     the command should be issued.
    * @param periodicInterval The time between re-issuings of the command.
    */
   public Command( final String command, final ObjectId eventToTransitionTo,
                   final int initialDelay, final int periodicInterval )
   {
      // All four arguments are stored unchecked, so a null executable or event and negative delay
      // or interval values are kept exactly as passed.
      theExecutable       = command;
      theEventToNotifyOn  = eventToTransitionTo;
      theInitialDelay     = initialDelay;
      thePeriodicInterval = periodicInterval;
   }

   /**
    * This method returns the executable of this command.
    * @return The command to be executed.
    */
   public String getExecutable()
   {
      // Returns the stored reference, which may be null if null was passed to the constructor.
      return( theExecutable );
   }

   /**
    * This method returns the event to monitor on.
    * @return The object that identifies the event to monitor on.
    */
   public ObjectId getEventToNotifyOn()
   {
      // The returned event id is the same reference that was passed in, with no copy made.
      return( theEventToNotifyOn );
   }

   /**
    * This method returns the interval between which to re-execute the command.
    * @return The interval to re-execute the command.
    */
   public int getPeriodicInterval()
   {
      // Returned exactly as given, with no unit conversion or range check.
      return( thePeriodicInterval );
   }

   /**
    * This method returns the delay before the command can be executed.
    * @return The interval after the event for executing the command.
    */
   public int getInitialDelay()
   {
      // Returned exactly as given, with no unit conversion or range check.
      return( theInitialDelay );
   }
}
