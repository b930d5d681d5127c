package com.meldevo.m11.ds.services.Snmp;

import com.meldevo.m11.arch.ObjectId;

/**
 * Suffix "1" sits under the Snmp Group, where traps use "2" and the severity threshold uses "3".
 */
public class SnmpEnabled 
	{
		/**  Used to enable or disable SNMP support.  True to enable and false to disable. 			 
			 The value is of type BooleanObject. */
		
		private static final String kUniqueOid = "1";
		public  static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );	
	}
