/*
 * Maps event logging operations and settings to ObjectIds under one prefix, each built once when
 * the enum loads.
 */
package com.meldevo.m11.ds.services.eventlogginggroup;

import com.meldevo.m11.arch.ObjectId;

public enum EventLoggingGroup
{
   EraseLogFile               ("1"),
   ListOfEventsToLog          ("2"),
   LogFileLocation            ("3"),
   LogFileMaximumSize         ("4"),
   LoggedEvents               ("5"),
   RegisterEventToLog         ("6"),
   UnRegisterEventToLog       ("7"),
   LogEvent                   ("8"),
   LogApplicationError        ("9");
	
   private static final String GROUP = "3.4.9";

   private final ObjectId objectId;

   public static ObjectId getGroup ()
   {
      return new ObjectId (GROUP);
   }
   
   private EventLoggingGroup (String suffix)
   {
      objectId = new ObjectId (GROUP + "." + suffix); 
   }
   
   public ObjectId getObjectId ()
   {
      return objectId;
   }
}
