/*
 * Holds one command to run: an executable string, the event id to notify on, an initial delay and
 * a periodic interval. The constructor sets each of these once, there are no setters, and the
 * getters return them as stored. Nothing is validated, so null strings or ids and negative timings
 * pass through unchanged.
 */
package com.meldevo.m11.ds.services.commandExecution;

import com.meldevo.m11.arch.ObjectId;

import java.util.Locale;

/**
 * A command to execute
 */
public class Command {
  private String		theExecutable;
  private ObjectId		theEventToNotifyOn;
  private int			theInitialDelay;
  private int			thePeriodicInterval;
  private Locale		theLocale;

  public Command( String executable, ObjectId eventToNotifyOn, int initialDelay, int periodicInterval )
  {
    theExecutable = executable;
    theEventToNotifyOn = eventToNotifyOn;
    theInitialDelay = initialDelay;
    thePeriodicInterval = periodicInterval;
  }

  public ObjectId getEventToNotifyOn()
  {
    return(theEventToNotifyOn);
  }

  public String getExecutable()
  {
    return(theExecutable);
  }

  public int getInitialDelay()
  {
    return(theInitialDelay);
  }

  public int getPeriodicInterval()
  {
    return(thePeriodicInterval);
  }
}
