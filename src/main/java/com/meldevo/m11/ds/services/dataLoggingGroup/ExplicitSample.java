package com.meldevo.m11.ds.services.dataLoggingGroup;

import com.meldevo.m11.arch.ObjectId;

/**
 * The id is the data-logging Group id plus ".9", and suffixes in this package must not collide.
 */
public class ExplicitSample 
	{
		/**  Retrieving this ObjectIds AttributeValue will cause a read, and store of 
			 all Object values that are registered on the ObjectIds ObjectList and 
			 take a sample.
			 The value is of type LogicalData. */	
		
		private static final String kUniqueOid = "9";
		public  static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );	
	}
