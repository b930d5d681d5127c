package com.meldevo.m11.ds.services.Snmp;

import com.meldevo.m11.arch.ObjectId;

/**
 * This id is distinct from SnmpEnabled's, so the two flags are stored as separate parameters.
 */
public class SnmpTrapsEnabled 
	{
		/**  Used to enable or disable SNMP traps.  True to enable and false to disable. 			 
			 The value is of type BooleanObject. */
		
		private static final String kUniqueOid = "2";
		public  static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );	
	}
