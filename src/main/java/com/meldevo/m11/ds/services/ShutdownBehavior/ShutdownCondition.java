package com.meldevo.m11.ds.services.ShutdownBehavior;

import com.meldevo.m11.arch.ObjectId;

/**
 * The id is this package's Group id with ".1" appended, and it must differ from its siblings.
 */
public class ShutdownCondition 	{
		/**  Used to set and get the condition that will trigger a shutdown.  
			 This condition is actually a Logic.  The value is of
			 type Logic. */
		
		private static final String kUniqueOid = "1";
		public  static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );	
	}
