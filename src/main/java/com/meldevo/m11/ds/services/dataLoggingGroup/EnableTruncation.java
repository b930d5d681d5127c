package com.meldevo.m11.ds.services.dataLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * The id is the data-logging Group id plus ".11".
 */
public class EnableTruncation 
	{
		/**  Use this ObjectId with an AttributeValue to activate Log File truncation.
             The value is of type logical. */	 
		
		private static final String kUniqueOid = "11";
		public  static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );	
	}
