package com.meldevo.m11.ds.Consolidator.PowerProfile;

import java.io.Serializable;
import java.util.Vector;

public class ConfigurationProfile implements Serializable {

	/* The default contructor for a Configuration Profile - creates a Condition Vector
	and a Statement Vector.
	*/  
	
	public ConfigurationProfile() {
		// Both vectors start empty rather than null, so callers can add to them without checking
		// first.
		theConditions		= new Vector ();
		theStatements		= new Vector ();
	}
	
	/* The profile version number, used primarily for upgrading old ones.
	*/
	public int													aVersionNumber;
	
	/* The Power Management Add-On Configuration Profile object contains a list
	of checks that must be made on the consolidator against the results it receives 
	from ds_pick agents passed in to ds_forward_profile.  The results of these checks 
	results in a statement execution - an operation to affect the configuration of 
	the consolidator or alter the configuration devices sending results through the 
	consolidator to the server. 
	*/
	public Vector												theConditions;
	
	/* A vector of statements (SetStatement or ConfigureStatement) to execute
	when the checks pass.
	*/ 
	public Vector 												theStatements;
	
	
	/* The types of the elements in the value_info pair have been enumerated:
	kTypeObjectId	
	kTypeInteger 	
	kTypeVariableInteger - this type of variable comes with a specified size to retrieve
	kTypeBoolean	
	kTypeString	
	kTypeChooseHighest - used when the result of two reads should be compared and the
							highest valued is retuned as the value
	kTypeFloat
	kTypeChooseNonzero - used when the result of two reads will result in only one valid
            				result and it returns it without reporting an error
	*/
	public static final int kTypeObjectId				= 0;
	/**
	 * These codes tag the Object held in theValue, so the reader has to cast that value to the
	 * type the code names.
	 */
	public static final int kTypeInteger					= 1;
	public static final int kTypeVariableInteger			= 2;
	public static final int kTypeBoolean					= 3;
	public static final int kTypeString					= 4;
	public static final int kTypeChooseHighest			= 5;
	/**
	 * kTypeChooseLowest is not in the list above; by its name it would be the counterpart of
	 * kTypeChooseHighest.
	 */
	public static final int kTypeChooseLowest			= 6;
	public static final int kTypeFloat					= 7;
	public static final int kTypeChooseNonzero			= 8;
	
	/* The Consolidator Variables to be checked are enumerated below:
	UPS SHUTDOWN GUIDELINE	0 (#)
	UPS SIGNALLING		 	1
	UPS FIRMWARE REV VERSION 2
	UPS MEASURE-UPS			3	
	UPS COMM STATE			4
	AGENT FIRMWARE VER		5
	LEGACY FIRMWARE VER		6
	*/
	public static final int kConditionShutdownGuide				= 0;
	/**
	 * These values are stored in Condition.theConditionVariable to pick which consolidator reading
	 * is checked.
	 */
	public static final int kConditionSignalling					= 1;
	public static final int kConditionFirmwareRevVersion			= 2;
	public static final int kConditionMeasureUPS					= 3;
	public static final int kConditionCommState					= 4;
	public static final int kConditionFirmwareRev				= 5;
	public static final int kConditionLegacyFirmwareRev			= 6;
	
	/* The comparisons between the result and the interface variable are:
		0 - equality
		1 - less than
		2 - less than or equal
		3 - greater than
		4 - greater than or equal
		5 - not equal
	*/ 
	public static final int kComparisonEqual					 = 0;
	/**
	 * Stored in Condition.theComparison. The result is compared against theValue using the
	 * operator this number names.
	 */
	public static final int kComparisonLessThan				 = 1;
	public static final int kComparisonLessThanOrEqual		 = 2;
	public static final int kComparisonGreaterThan			 = 3;
	public static final int kComparisonGreaterThanOrEqual	 = 4;
	public static final int kComparisonNotEqual				 = 5;
	
	/* Condition Variables used as storage and replacement in statements.
	0 - current shutdown time
	*/
	public static final int kVariableShutdownTime       = 0;
	
	
	/**
	 * Factories let callers outside this package build statements, because the statement
	 * constructors are package-private.
	 */
	public static Condition newCondition ()				{		return new Condition (); }
	public static SetStatement newSetStatement ()		{		return new SetStatement (); }
	public static ConfigureStatement newConfigureStatement ()	{ return new ConfigureStatement (); }
	
	/* A Condition object holding a comparison value.
	 */
	static public class Condition implements Serializable {
		
		/* Condition type;
		*/
		public int												theType;
		
		/* Condition comparison;
		 */
		public int												theComparison;
		
		/* Condition variable;
		 */
		public int												theConditionVariable;
		
		/* Condition value;
		*/
		public Object 											theValue;
	}
	
	
	/* The Statement is the generic superclass of the different types of statements.
	*/
	static public class Statement implements Serializable {
	
		/*statementType;
		*/
		public int												theStatementType;

	}
	
	/* 
	 * SetStatement extends Statement
	 */

	static public class SetStatement extends Statement implements Serializable {

		/**
		 * The constructor fixes the statement type, so code reading theStatementType can tell
		 * which subclass a Statement is without needing instanceof.
		 */
		SetStatement () {
			theStatementType = kSet;
		}
	
		/* SetStatement target ;
			 */
		public int												theTarget;
		
		/* SetStatement type;
			 */
		public int												theType;
		
		/* SetStatement OID;
			 */
		public String											theOid;
		
		/* SetStatement value;
			 */
		public Object											theValue;

	}
	
	/*
	 * ConfigureStatement extends Statement
	 */
	static public class ConfigureStatement extends Statement implements Serializable {

	
		/**
		 * Package-private like SetStatement's constructor; use newConfigureStatement from outside
		 * the package.
		 */
		ConfigureStatement ()	{
			theStatementType = kConfigure;
			// Starts as an empty list rather than null, so it can be added to or serialized at
			// once.
			theOidVector	 = new Vector ();
		}

		/* configureStatement type - Unchanged,
		 * Enabled, or Disabled
		 */
		public int												theConfigureType;

		/* Email enabled - true to enable all email alarming features,
		 * false to disable.
		 */
		public int												theEmailFlag;

		/* Notification enabled - true to enable all notifications,
		 * false to disable.
		 */
		public int												theNotificationFlag;
		
		/* Logging enabled - true to enable all event logging,
	 	* false to disable.
	 	*/
		public int												theLoggingFlag;
		
		/* Shutdown enabled - true to enable all automatic shutdowns,
		 * initiated by the server, false to disable.
		 */
		public int												theShutdownFlag;
		
		/* The Oid list
		*/
		public Vector											theOidVector;
		
	}

	/**
	 * Possible values for SetStatement.theTarget.
	 */
	public static final int kAgent = 0;  
	public static final int kServer = 1;
	
	/**
	 * Tri-state used by theConfigureType and by the int flag fields: 0 leaves a setting as it is,
	 * and 1 or 2 forces it on or off.
	 */
	public static final int kUnchanged = 0;
	public static final int kEnabled = 1;
	public static final int kDisabled = 2;

	/**
	 * Values for theStatementType, which the subclass constructors set.
	 */
	public static final int kSet = 0;
	public static final int kConfigure = 1;

}
