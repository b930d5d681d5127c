package com.meldevo.m11.ds.services.Security.tcp;

import com.meldevo.m11.arch.ObjectId;

/**
 * The id is this package's Group id with ".2" appended. SessionID uses ".1", so the suffixes here
 * must stay distinct.
 */
public class GeneralSecurityError 
	{
		/**  Use this parameter in conjuction with the ErrorLogger object
			 to add a potential security error to the log.  The following
			 is the Error String that was sent by the client and the action
			 that was taken.*/
		
		private static final String kUniqueOid = "2";
		public  static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );	
	}
