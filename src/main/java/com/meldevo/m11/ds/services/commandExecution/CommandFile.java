/*
 * Serializable holder for a path, a triggering event's ObjectId, an initial delay and a periodic
 * interval. All four are set once in the constructor and only read afterwards.
 */
package com.meldevo.m11.ds.services.commandExecution;

import com.meldevo.m11.arch.ObjectId;

import java.io.Serializable;

public class CommandFile implements Serializable
{
   /**
    * Changing this value makes instances serialized earlier fail to deserialize with
    * InvalidClassException.
    */
   private static final long serialVersionUID = 3865059930439181983L;
   
   private String theFullPath;
   private ObjectId theEventToExecuteOn;
   private int theInitialDelay;
   private int thePeriodicInterval;
   
   /**
    * Stores the arguments exactly as given, with no checks. A null path or event, or a zero or
    * negative delay or interval, passes straight through to the getters.
    */
   public CommandFile (
      String aPath, 
      ObjectId anEventToExecuteOn, 
      int anInitialDelay, 
      int aPeriodicInterval)
   {
      theFullPath = aPath;
      theEventToExecuteOn = anEventToExecuteOn;
      theInitialDelay = anInitialDelay;
      thePeriodicInterval = aPeriodicInterval;
   }
   
   public String getPath ()
   {
      return theFullPath;
   }
   
   public ObjectId getEventToExecuteOn ()
   {
      return theEventToExecuteOn;
   }
   
   public int getPeriodicInterval ()
   {
      return thePeriodicInterval;
   }
   
   public int getInitialDelay ()
   {
      return theInitialDelay;
   }
}
