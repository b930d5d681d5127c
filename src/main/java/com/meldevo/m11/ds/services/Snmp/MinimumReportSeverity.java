package com.meldevo.m11.ds.services.Snmp;

import com.meldevo.m11.arch.ObjectId;

/**
 * A message is reported when its severity is at least this value. For example, kWarning (1)
 * reports severities 1 and 2 but not 0.
 */
public class MinimumReportSeverity 
	{
		/**  This value is used to determine the lowest level of severity that
			 will be reported via an Snmp Trap.  The severity ranges from  0 to 2.
			 Informational (0) will result in ALL infomrational and higher severity error messages
			 being published.  Warning (1) will result in only warning and severre error messages being 
			 published. Severe (2) will result in only severe errors being published.
			 The value is of type NumberData. */
			 
		public static final int kInformational = 0;
		public static final int kWarning = 1;
		public static final int kSevere = 2;

			 
		private static final String kUniqueOid = "3";
		public  static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );	
	}
