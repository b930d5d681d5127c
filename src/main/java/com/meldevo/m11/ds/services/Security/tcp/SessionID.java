package com.meldevo.m11.ds.services.Security.tcp;

import com.meldevo.m11.arch.ObjectId;

/**
 * The id is this package's Group id plus ".1", so changing the suffix moves the parameter to
 * another id.
 */
public class SessionID 
	{
		/**  Use this parameter to fetch the Security Session ID.  This ID is set during
			 user logon.  The value is of type TextObject. */	 
		
		private static final String kUniqueOid = "1";
		public  static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );	
	}
