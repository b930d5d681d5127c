package com.meldevo.m11.ds.services.dataLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "7" sits under the data-logging Group, distinct from the sample's "9" and the enable
 * flags' "10" and "11".
 */
public class EraseLogFile 
	{
		/**  Use this ObjectId to clear out all entries in the log file and replace it 
			 with the format information for the existing ObjectList.
			 The value is of type logical. */	 
		
		private static final String kUniqueOid = "7";
		public  static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );	
	}
