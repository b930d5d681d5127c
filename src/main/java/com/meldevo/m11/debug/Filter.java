package com.meldevo.m11.debug;

/**
 * This class represents a filter used to determine if a debug message will
 * be displayed or written to a file.
 *
 */
public class Filter {
	// comparison types
	static public final int kMatchSeverity          = 1;
	static public final int kMatchLogRecordType     = 2;
	static public final int kMatchStringField       = 3;
	static public final int kMatchNumericField      = 4;
	static public final int kMatchPartialStringField= 5;


	// field types
	static public final int kFieldSeverity			= 1;
	static public final int kFieldLogRecordType		= 2;
	static public final int kFieldLogMessage		= 3;
	static public final int kFieldStackTrace		= 4;
	static public final int kFieldSourceFile		= 5;
	static public final int kFieldSourceLine		= 6;
	static public final int kFieldAssociatedObject	= 7;
	static public final int kFieldMethod			= 8;
	static public final int kFieldClass				= 9;
	static public final int kFieldPackage			= 10;
	static public final int kFieldThread			= 11;
	static public final int kFieldTimestamp         = 13;
	static public final int kFieldDeltaTimestamp    = 14;
	static public final int kFieldTotalMemory       = 15;
	static public final int kFieldFreeMemory        = 16;
	static public final int kFieldExceptionClass	= 17;
	static public final int kFieldExceptionMessage	= 18;
	static public final int kFieldExceptionSourceFile= 19;
	static public final int kFieldExceptionSourceLine= 20;
	static public final int kFieldExceptionMethod	= 21;
	static public final int kFieldExceptionOriginClass = 22;
	static public final int kFieldExceptionPackage  = 23;
	static public final int kFieldEventOid          = 24;
	static public final int kFieldEventFormatterClass= 25;
	static public final int kFieldEventActive       = 26;
	static public final int kFieldEventVariableBindings              = 27;
	static public final int kFieldObjectId          = 28;
	static public final int kFieldValueClass        = 29;
	static public final int kFieldValue             = 30;
	static public final int kFieldGetType			= 31;

	private int theFieldId;
	private int theComparisonType;
	private Object theComparisonValue;
	private Object theComparisonRangeEndValue;
	private Filter theChainedFilter;		// the next filter in a filter chain (for ANDing)

	/**
	 * Constructs a <code>Filter</code> object.
	 *
	 * @param	type	<code>Filter</code> comparison type used in comparing fields
	 * @param	field	field name to use in comparison
	 * @param	value	value to compare against
	 */
	public Filter(int type, int field, Object value) {
		theComparisonType = type;
		theFieldId = field;
		theComparisonValue = value;
	}

	/**
	 * Constructs a <code>Filter</code> object.
	 *
	 * @param	type			<code>Filter</code> comparison type used in comparing fields
	 * @param	field			field name to use in comparison
	 * @param	valueLow		low range value to compare against
	 * @param	valueHigh		high range value to compare against
	 */
	public Filter(int type, int field, Object valueLow, Object valueHigh) {
		theComparisonType = type;
		theFieldId = field;
		theComparisonValue = valueLow;
		theComparisonRangeEndValue = valueHigh;
	}

	/**
	 * Adds a chained filter.  This allows multiple filters to be ANDed in the
	 * debugging filter logic.
	 *
	 * @param	filter	<code>Filter</code> object to chain
	 */
	public void addChainedFilter(Filter filter) {
		if ( theChainedFilter == null )
			theChainedFilter = filter;
		else {
			filter.theChainedFilter = theChainedFilter;  // insert filter directly after this one
			theChainedFilter = filter;
		}
	}

	/**
	 * Determines whether this filter and any chained filters match a given
	 * <code>LogRecord</code>.
	 *
	 * @param	record		<code>LogRecord</code> to check
	 *
	 * @return	Returns a value of true if all filters match, false otherwise
	 */
	public boolean match(LogRecord record)
	{
		boolean match;

		try {
			match = false;
			switch( theComparisonType ) {
				case kMatchSeverity:
					match = matchSeverity(record);
					break;
				case kMatchLogRecordType:
					match = matchLogRecordType(record);
					break;
				case kMatchStringField:
					match = matchStringField(record);
					break;
				case kMatchNumericField:
					match = matchNumericField(record);
					break;
				case kMatchPartialStringField:
					match = matchPartialStringField(record);
					break;
				default:
					break;
			}
		} catch ( Exception ex ) {
			match = false; // assume that an error creates a bad match
		}

		// if we matched and we have a chained filter then process that
		if ( match == true && theChainedFilter != null ) {
			match = theChainedFilter.match(record);
		}

		return match;
	}

	/**
	 * Determines whether a <code>LogRecord</code> matches the log record 
	 * type specified by this filter.
	 *
	 * @param	record	<code>LogRecord</code> to check
	 *
	 * @return Returns a value of true if the comparison match, false otherwise
	 */
	private boolean matchLogRecordType(LogRecord record) {
		boolean result = false;

		if ( theFieldId == kFieldLogRecordType ) {
			result = record.getRecordType().equals(theComparisonValue);
		}

		return(result);
	}

	/**
	 * Determines whether a <code>LogRecord</code> matches the field value specified
	 * by this filter (for fields of integer and long types).
	 *
	 * @param	record	<code>LogRecord</code> to check
	 *
	 * @return Returns a value of true if the comparison match, false otherwise
	 */
	private boolean matchNumericField(LogRecord record) {
		boolean result = false;

		switch(theFieldId) {
			case kFieldSourceLine:
				result = (record.getSourceLine() >= ((Integer)theComparisonValue).intValue()) && (record.getSourceLine() <= ((Integer)theComparisonRangeEndValue).intValue());
				break;
			case kFieldTimestamp:
				result = (record.getTimestamp() >= ((Long)theComparisonValue).longValue()) && (record.getTimestamp() <= ((Long)theComparisonRangeEndValue).longValue());
				break;
			case kFieldDeltaTimestamp:
				result = (record.getDeltaTimestamp() >= ((Long)theComparisonValue).longValue()) && (record.getDeltaTimestamp() <= ((Long)theComparisonRangeEndValue).longValue());
				break;
			case kFieldTotalMemory:
				result = (record.getTotalMemory() >= ((Long)theComparisonValue).longValue()) && (record.getTotalMemory() <= ((Long)theComparisonRangeEndValue).longValue());
				break;
			case kFieldFreeMemory:
				result = (record.getFreeMemory() >= ((Long)theComparisonValue).longValue()) && (record.getFreeMemory() <= ((Long)theComparisonRangeEndValue).longValue());
				break;
			case kFieldGetType:
				result = record.getGetType() == ((Integer)theComparisonValue).intValue();
				break;
			default:
				result = false;
				break;
		}

		return(result);
	}

	/**
	 * The implementation of partial string match searching 
	 *
	 * @param	record	<code>LogRecord</code> to check
	 *
	 * @return	Returns	a value of <code>true</code> if the comparison match, 
	 *			otherwise <code>false</code>
	 */
	private boolean matchPartialStringField(LogRecord record) {
		boolean result = false;

		switch(theFieldId) {
			case kFieldLogMessage:
				result = record.getLogMessage().startsWith((String)theComparisonValue);
				break;
			case kFieldPackage:
				result = record.getPackageName().startsWith((String)theComparisonValue);
				break;
			case kFieldAssociatedObject:
				result = record.getAssociatedObject().startsWith((String)theComparisonValue);
				break;
			case kFieldExceptionPackage:
				result = record.getExceptionPackageName().startsWith((String)theComparisonValue);
				break;
			default:
				result = false;
				break;
		}

		return(result);
	}

	/**
	 * Determines whether a <code>LogRecord</code> matches the severity level
	 * specified by this filter.
	 *
	 * @param	record	<code>LogRecord</code> to check
	 *
	 * @return	Returns a value of <code>true</code> if the comparison match, 
	 *			otherwise <code>false</code>
	 */
	private boolean matchSeverity(LogRecord record) {
		boolean result = false;

		if ( theFieldId == kFieldSeverity ) {
			result = record.getSeverity().equals(theComparisonValue);
		}

		return(result);
	}

	/**
	 * Determines whether a <code>LogRecord</code> matches the field value specified
	 * by this filter (for String fields other than integer or long types).
	 *
	 * @param	record	<code>LogRecord</code> to check
	 *
	 * @return Returns a value of true if the comparison match, false otherwise
	 */
	private boolean matchStringField(LogRecord record) {
		boolean result = false;

		switch(theFieldId) {
			case kFieldLogMessage:
				result = record.getLogMessage().equals(theComparisonValue);
				break;
			case kFieldExceptionMessage:				
				result = record.getLogMessage().equals(theComparisonValue);
				break;
			case kFieldSourceFile:
				result = record.getSourceFile().equalsIgnoreCase((String)theComparisonValue);
				break;
			case kFieldExceptionSourceFile:
				result = record.getExceptionSourceFile().equalsIgnoreCase((String)theComparisonValue);
				break;
			case kFieldAssociatedObject:
				result = record.getAssociatedObject().equals(theComparisonValue);
				break;
			case kFieldMethod:
				result = record.getMethodName().equals(theComparisonValue);
				break;
			case kFieldClass:
				String theClassName = (String)theComparisonValue;
				if( theClassName.lastIndexOf(".") == -1) {						
					result = record.getClassName().equals(theClassName);
				}
				else {
					String pkgName = theClassName.substring(0, theClassName.lastIndexOf("."));
					theClassName = theClassName.substring(theClassName.lastIndexOf(".") + 1);
					result = record.getClassName().equals(theClassName) && 
						record.getPackageName().equals(pkgName);
				}
				break;
			case kFieldPackage:
				result = record.getPackageName().equals(theComparisonValue);
				break;
			case kFieldThread:
				result = record.getThreadName().equals(theComparisonValue);
				break;
			case kFieldExceptionMethod:
				result = record.getExceptionMethodName().equals(theComparisonValue);
				break;
			case kFieldExceptionOriginClass:
				theClassName = (String)theComparisonValue;
				if( theClassName.lastIndexOf(".") == -1) {
					result = record.getExceptionOriginClassName().equals(theClassName);
				}
				else {
					String pkgName = theClassName.substring(0, theClassName.lastIndexOf("."));
					theClassName = theClassName.substring(theClassName.lastIndexOf(".") + 1);
					result = record.getExceptionOriginClassName().equals(theClassName) && 
						record.getExceptionPackageName().equals(pkgName);
				}
				break;
			case kFieldExceptionClass:
				String className = (String)theComparisonValue;
				if( className.lastIndexOf(".") == -1) {						
					result = record.getExceptionClass().equals(className);
				}
				else {
					String pkgName = className.substring(0, className.lastIndexOf("."));
					className = className.substring(className.lastIndexOf(".") + 1);
					result = record.getExceptionClass().equals(className) && 
						record.getExceptionPackageName().equals(pkgName);
				}
				break;
			case kFieldExceptionPackage:
				result = record.getExceptionPackageName().equals(theComparisonValue);
				break;
			case kFieldEventFormatterClass:
				result = record.getEventFormatterClass().equals(theComparisonValue);
				break;
			case kFieldEventActive:
				result = record.getEventActiveAsText().equalsIgnoreCase((String)theComparisonValue);
				break;
			case kFieldValueClass:
				result = record.getValueClass().equalsIgnoreCase((String)theComparisonValue);
				break;
			case kFieldValue:
				result = record.getValueAsText().equalsIgnoreCase((String)theComparisonValue);
				break;				
			default:
				result = false;
				break;
		}

		return(result);
	}
}
