package com.meldevo.m11.ds.services.ShutdownBehavior;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "3" follows ShutdownCondition "1" and ScheduleShutdown "2" under the same Group.
 */
public class ShutdownCommandFile 	{
		/**  Used to set and get the name of a shutdown command file.  When set, this
			 informs the file for the child ENS to use when shutting down.
			 The value is of type TextObject. */
		
		private static final String kUniqueOid = "3";
		public  static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );	
	}
