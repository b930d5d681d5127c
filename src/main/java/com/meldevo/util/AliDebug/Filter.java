package com.meldevo.util.AliDebug;

/**
 * A filter is a generic query that compares a field in the log record against
 * a value or range of values.
 */
public class Filter
{
    /**
     * Comparison kinds for the first constructor argument. match() picks the matching routine from
     * this value, and an unknown value never matches.
     */
    public static final int kMatchSeverity                  = 1;
    public static final int kMatchLogRecordType             = 2;
    public static final int kMatchStringField               = 3;
    public static final int kMatchNumericField              = 4;
    public static final int kMatchPartialStringField        = 5;

    /**
     * Field ids for the second constructor argument. Each match routine handles only some ids; any
     * other id leaves the result false and does not throw.
     */
    public static final int kFieldSeverity                  = 1;
    public static final int kFieldLogRecordType             = 2;
    public static final int kFieldLogMessage                = 3;
    public static final int kFieldStackTrace                = 4;
    public static final int kFieldSourceFile                = 5;
    public static final int kFieldSourceLine                = 6;
    public static final int kFieldAssociatedObject          = 7;
    public static final int kFieldMethod                    = 8;
    public static final int kFieldClass                     = 9;
    public static final int kFieldPackage                   = 10;
    public static final int kFieldThread                    = 11;
    /**
     * 12 is not used as a field id, so ids are not continuous. Code that treats ids as a dense
     * range must skip it.
     */
    public static final int kFieldTimestamp                 = 13;
    public static final int kFieldDeltaTimestamp            = 14;
    public static final int kFieldTotalMemory               = 15;
    public static final int kFieldFreeMemory                = 16;
    public static final int kFieldExceptionClass            = 17;
    public static final int kFieldExceptionMessage          = 18;
    public static final int kFieldExceptionSourceFile       = 19;
    public static final int kFieldExceptionSourceLine       = 20;
    public static final int kFieldExceptionMethod           = 21;
    public static final int kFieldExceptionOriginClass      = 22;
    public static final int kFieldExceptionPackage          = 23;
    public static final int kFieldEventOid                  = 24;
    public static final int kFieldEventFormatterClass       = 25;
    public static final int kFieldEventActive               = 26;
    public static final int kFieldEventVariableBindings     = 27;
    public static final int kFieldObjectId                  = 28;
    public static final int kFieldValueClass                = 29;
    public static final int kFieldValue                     = 30;
    public static final int kFieldGetType                   = 31;

    /**
     * Construct a Filter containing a single value.
     * @param c the "type" of comparison to make
     * @param fldId the numeric field id of the field required (from Filter.kField*)
     * @param value the value to compare the field against
     */
    public Filter(int c, int fldId, Object value)
    {
        theComparisonType = c;
        theFieldId = fldId;
        theComparisonValue = value;
    }

    /**
     * Construct a Filter containing a range of values.  This is mostly useful
     * for filtering a range check on a numeric field.
     * @param c the "type" of comparison to make
     * @param fldId the numeric field id of the field required (from Filter.kField*)
     * @param value the start of the range to compare the field against
     * @param endValue the end of the range to compare the field against
     */
    public Filter(int c, int fldId, Object value, Object endValue)
    {
        theComparisonType = c;
        theFieldId = fldId;
        theComparisonValue = value;
        theComparisonRangeEndValue = endValue;
    }

    /**
     * Match the given LogRecord against the criteria encapsulated by this Filter
     * @param lr the log record to try a match against
     * @return true if the criteria matches the log record
     */
    public boolean match(LogRecord lr)
    {
        boolean matched = false;
        try
        {
            switch (theComparisonType)
            {
                case kMatchSeverity:
                    matched = matchSeverity(lr);
                    break;
                case kMatchLogRecordType:
                    matched = matchLogRecordType(lr);
                    break;
                case kMatchStringField:
                    matched = matchStringField(lr);
                    break;
                case kMatchNumericField:
                    matched = matchNumericField(lr);
                    break;
                case kMatchPartialStringField:
                    matched = matchPartialStringField(lr);
                    break;
                default:
                    break;
            }
        }
        catch (Exception e)
        {
            //
            // This exception shouldn't be propagated from here.  A type error
            // is simply treated as a non-match.
            //
        }

        return matched;
    }

    // Private instance variables

    private int theFieldId;
    private int theComparisonType;
    private Object theComparisonValue;
    private Object theComparisonRangeEndValue;

    /**
     * Match between a Severity Filter and a LogRecord
     */
    private boolean matchSeverity(LogRecord lr)
    {
        boolean result = false;

        switch (theFieldId)
        {
            case kFieldSeverity:
                // getSeverity() can return null on a record built without a severity. The
                // NullPointerException that follows is caught in match() and counts as a
                // non-match.
                result = lr.getSeverity().equals(theComparisonValue);
                break;
        }

        return result;
    }

    /**
     * Match between a LogRecordType Filter and a LogRecord
     */
    private boolean matchLogRecordType(LogRecord lr)
    {
        boolean result = false;

        switch (theFieldId)
        {
            case kFieldLogRecordType:
                result = lr.getRecordType().equals(theComparisonValue);
                break;
        }

        return result;
    }

    /**
     * Match between a String Filter and a LogRecord
     *
     * Note: For class and package matches -- if the class name/string contains no periods,
     *       then we only match the class name.  If the string contains periods, the part
     *       after the last period is matched against the class name and the part before
     *       it against the package name.
     */
    private boolean matchStringField(LogRecord lr)
    {
        boolean result = false;

        switch (theFieldId)
        {
            case kFieldLogMessage:
                // String equality here is case-sensitive except for source file, event active,
                // value class and value, which use equalsIgnoreCase.
                result = lr.getLogMessage().equals(theComparisonValue);
                break;
            case kFieldSourceFile:
                result = lr.getSourceFile().equalsIgnoreCase((String)theComparisonValue);
                break;
            case kFieldAssociatedObject:
                result = lr.getAssociatedObject().equals(theComparisonValue);
                break;
            case kFieldMethod:
                result = lr.getMethodName().equals(theComparisonValue);
                break;
            case kFieldClass:
                String clsWithPeriods = (String)theComparisonValue;
                // A dotted filter value such as "a.b.C" is split at the last period: "C" must
                // equal the class name and "a.b" must equal the package name. A record with no
                // package reports "<unknown package>", so a dotted filter never matches it.
                if (clsWithPeriods.lastIndexOf(".") == -1)
                {
                    result = lr.getClassName().equals(clsWithPeriods);
                }
                else
                {
                    String className = clsWithPeriods.substring(clsWithPeriods.lastIndexOf(".") + 1);
                    String packageName = clsWithPeriods.substring(0, clsWithPeriods.lastIndexOf("."));

                    result = (lr.getClassName().equals(className) &&
                              lr.getPackageName().equals(packageName));
                }
                break;
            case kFieldPackage:
                result = lr.getPackageName().equals(theComparisonValue);
                break;
            case kFieldThread:
                result = lr.getThreadName().equals(theComparisonValue);
                break;
            case kFieldExceptionClass:
                String exceptionClsWithPeriods = (String)theComparisonValue;
                if (exceptionClsWithPeriods.lastIndexOf(".") == -1)
                {
                    result = lr.getExceptionClass().equals(exceptionClsWithPeriods);
                }
                else
                {
                    // For "a.b.C" the class part is "C". It is compared against getExceptionClass(),
                    // which returns Class.toString() text, e.g. "class a.b.C".
                    String className = exceptionClsWithPeriods.substring(exceptionClsWithPeriods.lastIndexOf(".") + 1);
                    String packageName = exceptionClsWithPeriods.substring(0, exceptionClsWithPeriods.lastIndexOf("."));

                    result = (lr.getExceptionClass().equals(className) &&
                              lr.getExceptionPackageName().equals(packageName));
                }
                break;
            case kFieldExceptionMessage:
                // This compares the record's log message. associateException() copies a non-null
                // exception message into that field.
                result = lr.getLogMessage().equals(theComparisonValue);
                break;
            case kFieldExceptionSourceFile:
                result = lr.getExceptionSourceFile().equalsIgnoreCase((String)theComparisonValue);
                break;
            case kFieldExceptionMethod:
                result = lr.getExceptionMethodName().equals(theComparisonValue);
                break;
            case kFieldExceptionOriginClass:
                String originClsWithPeriods = (String)theComparisonValue;
                if (originClsWithPeriods.lastIndexOf(".") == -1)
                {
                    result = lr.getExceptionOriginClassName().equals(originClsWithPeriods);
                }
                else
                {
                    String className = originClsWithPeriods.substring(originClsWithPeriods.lastIndexOf(".") + 1);
                    String packageName = originClsWithPeriods.substring(0, originClsWithPeriods.lastIndexOf("."));

                    // The package side uses getExceptionPackageName(), which is taken from the
                    // same sub-record as the origin class name.
                    result = (lr.getExceptionOriginClassName().equals(className) &&
                              lr.getExceptionPackageName().equals(packageName));
                }
                break;
            case kFieldExceptionPackage:
                result = lr.getExceptionPackageName().equals(theComparisonValue);
                break;
            case kFieldEventFormatterClass:
                result = lr.getEventFormatterClass().equals(theComparisonValue);
                break;
            case kFieldEventActive:
                // The record side is "<active>", "<not active>" or "<no event>", so the filter
                // value must include the angle brackets to match.
                result = lr.getEventActiveAsText().equalsIgnoreCase((String)theComparisonValue);
                break;
            case kFieldValueClass:
                result = lr.getValueClass().equalsIgnoreCase((String)theComparisonValue);
                break;
            case kFieldValue:
                result = lr.getValueAsText().equalsIgnoreCase((String)theComparisonValue);
                break;
        }

        return result;
    }

    /**
     * Match between a Numeric Filter and a LogRecord
     */
    private boolean matchNumericField(LogRecord lr)
    {
        boolean result = false;

        switch (theFieldId)
        {
            case kFieldSourceLine:
                // Inclusive range. With a start of 10 and an end of 20, lines 10 through 20 match.
                // A record with no source line reports -1, which falls outside any range that
                // starts at 0 or above.
                if (lr.getSourceLine() >= ((Integer)theComparisonValue).intValue() &&
                    lr.getSourceLine() <= ((Integer)theComparisonRangeEndValue).intValue())
                    result = true;
                break;
            case kFieldTimestamp:
                // A record with no timestamp reports 0, so a range that starts at 0 includes it.
                if (lr.getTimestamp() >= ((Long)theComparisonValue).longValue() &&
                    lr.getTimestamp() <= ((Long)theComparisonRangeEndValue).longValue())
                    result = true;
                break;
            case kFieldDeltaTimestamp:
                if (lr.getDeltaTimestamp() >= ((Long)theComparisonValue).longValue() &&
                    lr.getDeltaTimestamp() <= ((Long)theComparisonRangeEndValue).longValue())
                    result = true;
                break;
            case kFieldTotalMemory:
                if (lr.getTotalMemory() >= ((Long)theComparisonValue).longValue() &&
                    lr.getTotalMemory() <= ((Long)theComparisonRangeEndValue).longValue())
                    result = true;
                break;
            case kFieldFreeMemory:
                if (lr.getFreeMemory() >= ((Long)theComparisonValue).longValue() &&
                    lr.getFreeMemory() <= ((Long)theComparisonRangeEndValue).longValue())
                    result = true;
                break;
            case kFieldGetType:
                // Exact match only; the range end is ignored. A record with no get type reports
                // -1.
                result = lr.getGetType() == ((Integer)theComparisonValue).intValue();
                break;
        }

        return result;
    }

    /**
     * Match between a String Filter and a LogRecord by using a prefix function.
     * This matches the filter for String fields that contain names based on a prefix.
     */
    private boolean matchPartialStringField(LogRecord lr)
    {
        boolean result = false;

        switch (theFieldId)
        {
            case kFieldLogMessage:
                // Prefix match with startsWith, so it is case-sensitive. An empty prefix matches
                // every record, including the placeholder texts.
                result = lr.getLogMessage().startsWith((String)theComparisonValue);
                break;
            case kFieldAssociatedObject:
                result = lr.getAssociatedObject().startsWith((String)theComparisonValue);
                break;
            case kFieldPackage:
                result = lr.getPackageName().startsWith((String)theComparisonValue);
                break;
            case kFieldExceptionPackage:
                result = lr.getExceptionPackageName().startsWith((String)theComparisonValue);
                break;
        }

        return result;
    }
}
