/*
 * Describes a command file: its full path, the event id it runs on, an initial delay and a
 * periodic interval. All four are set by the public constructor and only read through getters
 * afterwards, and the class is Serializable.
 */
package com.meldevo.m11.ds.services.commandExecution;

import com.meldevo.m11.arch.ObjectId;

import java.io.Serializable;

public class CommandFile implements Serializable
{
  private String theFullPath;
  private ObjectId theEventToExecuteOn;
  private int theInitialDelay;
  private int thePeriodicInterval;

  /**
   * Reachable only inside this class, it leaves the path and event null and both timings 0.
   */
  private CommandFile()
  {
  }

  public CommandFile( String fullPath, ObjectId executeEvent, int initialDelay, int periodicInterval )
  {
    theFullPath = fullPath;
    theEventToExecuteOn = executeEvent;
    theInitialDelay = initialDelay;
    thePeriodicInterval = periodicInterval;
  }

  public ObjectId getEventToExecuteOn()
  {
    return(theEventToExecuteOn);
  }

  public int getInitialDelay()
  {
    return(theInitialDelay);
  }

  public String getPath()
  {
    return(theFullPath);
  }

  public int getPeriodicInterval()
  {
    return(thePeriodicInterval);
  }
}
