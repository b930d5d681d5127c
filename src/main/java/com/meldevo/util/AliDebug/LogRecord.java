package com.meldevo.util.AliDebug;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.event.Event;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Encapsulates the individual attributes of a logging event.
 *
 * There are several types of LogRecord objects:
 * 1. Those that contain only log messages
 * 2. Those that contain log messages and a stack trace and source location.
 * 3. Those that contain log messages and exception data
 * 4. Those that contain an event
 * 5. Those that contain an ObjectId
 *
 * Method group for LogRecord objects [#1]
 *
 * String getLogMessage();
 *
 * Method group for LogRecord objects [#2]
 *
 * long getSourceLine();
 * String getSourceLineAsString();
 *
 * Method groups for LogRecord objects [#2 or #3]
 *
 * String getStackTrace(String prefix, String separator);
 * String getSourceFile();
 * long getTimestamp();
 * long getDeltaTimestamp();
 * String getAssociatedObjectClass(); // Returns "<no associated object>" if there is none
 * String getAssociatedObject(); // Returns "<no associated object>" if there is none
 * String getMethodName();
 * String getClassName();
 * String getPackageName();
 * String getThreadName();
 * long getTotalMemory();
 * long getFreeMemory();
 * Severity getSeverity();
 *
 * Method group for LogRecord objects that contain an exception [#3]
 *
 * String getExceptionClass();
 * String getExceptionStackTrace(String prefix, String separator);
 * String getExceptionMethodName();
 * String getExceptionOriginClassName();
 * String getExceptionPackageName();
 * String getExceptionSourceFile();
 * long getExceptionSourceLine();
 * String getExceptionSourceLineAsString();
 *
 * Method group for all LogRecord objects
 *
 * LogRecordType getRecordType();
 * String getRecordTypeAsString();
 *
 * Method groups for LogRecord objects that contain an event [#4]
 *
 * ObjectId getEventOid();
 * String getEventOidAsText();
 * String getEventFormatterClass();
 * boolean getEventActive();
 * String getEventActiveAsText();
 * String getEventVariableBindings(String prefix, String separator);
 *     - for each one of the variable bindings, we get:
 *       - OID as text
 *       - Value Class for the value (if not null)
 *       - Value as text
 *
 * Method groups for LogRecord objects that contain an ObjectId [#5]
 *
 * ObjectId getObjectId();
 * String getObjectIdAsText();
 *
 * Method groups for LogRecord objects that contain an ObjectId and an object value [#5]
 *
 * String getValueClass(); // Note: May be <no value>
 * String getValueAsText(); // Note: May be <no value>
 *
 * Method groups for LogRecord objects that contain an ObjectId and are doing a GET [#5]
 *
 * int getGetType();
 * String getGetTypeAsText();
 *
 */
class LogRecord
{
    /**
     * Each attribute comes with a Valid flag. Getters test the flag, not the value, and return a
     * placeholder when it is false, so a field set to null through a setter is returned as null.
     */
    private LogRecordType theLogRecordType;

    // Message associated with the LogRecord

    private String theLogMessage;
    private boolean theLogMessageValid;

    // Stack trace for LogRecord

    private Vector theStackTrace;
    private boolean theStackTraceValid;

    // Source line for the LogMessage

    private String theSourceFile;
    private boolean theSourceFileValid;
    private int theSourceLine;
    private boolean theSourceLineValid;

    // Object associated with the LogMessage

    private String theObjectToString;
    private Object theObject;
    private boolean theObjectValid;

    // Method name from which the LogMessage was logged

    private String theMethodName;
    private boolean theMethodNameValid;

    // Class name from which the LogMessage was logged

    private String theClassName;
    private boolean theClassNameValid;

    // Package name from which the LogMessage was logged

    private String thePackageName;
    private boolean thePackageNameValid;

    // Thread name from which the LogMessage was logged

    private String theThreadName;
    private boolean theThreadNameValid;
    private Thread theThread;
    private boolean theThreadValid;
    private int theThreadInstanceId;
    private boolean theThreadInstanceIdValid;

    // Timestamp when the LogMessage was logged

    private long theTimestamp;
    private long theDeltaTimestamp;
    private boolean theTimestampValid;

    // Memory information for the host when the LogMessage was logged

    private long theTotalMemory;
    private long theFreeMemory;
    private boolean theMemoryValid;

    // Exception information associated with the LogRecord

    private LogRecord theExceptionLogRecord;
    private Exception theException;
    private boolean theExceptionValid;

    // Event information associated with the LogMessage (if it is an event log)

    private Event theEvent;
    private boolean theEventValid;
    private ObjectId theEventOid;
    private String theEventOidAsText;
    private String theEventFormatterClass;
    private boolean theEventIsActive;
    private Vector theVariableBindingsOidsAsText;
    private Vector theVariableBindingsValuesClass;
    private Vector theVariableBindingsValuesAsText;

    // Object id from a GET (if it is an object get log)

    private ObjectId theObjectId;
    private String theObjectIdAsText;
    private boolean theObjectIdValid;

    // Object class value from a GET or PUT (if it is an object get_put log)

    private String theValueClass;
    private String theValueAsText;
    private boolean theValueValid;

    // GET type from a GET (if it is an object get log)

    private int theGetType;
    private boolean theGetTypeValid;

    // Severity of the log message

    private Severity theSeverity;

    /**
     * Internal LogRecord constructor.  Records severity, timestamps, memory and
     * record type, then fills in the source location and thread information.
     */
    LogRecord(Severity severity, LogRecordType lrt, long timestamp, long deltaTimestamp, long totalMemory, long freeMemory)
    {
        // Record severity

        theSeverity = severity;

        // Record timestamps

        theTimestamp = timestamp;
        theDeltaTimestamp = deltaTimestamp;
        theTimestampValid = true;

        // Record memory availability

        theTotalMemory = totalMemory;
        theFreeMemory = freeMemory;
        theMemoryValid = true;

        // Record log type

        theLogRecordType = lrt;

        // Fill in the source location and thread information

        StackTraceParser.fillInLogRecord(this, 2);
        ThreadTracker.fillInLogRecord(this);
    }

    /**
     * Internal LogRecord constructor.  It is used when we write a log message
     * which has an exception.  The stack trace and source location are taken
     * from the exception.
     */
    LogRecord(Exception e)
    {
        // Get stack trace etc from the exception

        StackTraceParser.fillInLogRecord(this, e);

        // Set standard attributes for the exception

        theSeverity = AliDebug.kSeverityCritical;
        theLogRecordType = AliDebug.kExceptionSubRecord;
    }

    /**
     * Set stack trace for the LogRecord
     */
    void setStackTrace(Vector stackTrace)
    {
        theStackTrace = stackTrace;
        theStackTraceValid = true;
    }

    /**
     * Associate an object with the LogRecord
     */
    void associateObject(Object obj)
    {
        theObject = obj;

        // The toString() text is taken now, so later changes to the object do not show in the log.
        // An exception from toString() is replaced by a placeholder and does not reach the caller.
        if (obj != null)
        {
            try
            {
                theObjectToString = obj.toString();

                if (theObjectToString == null)
                    theObjectToString = "<null>";
            }
            catch (Exception e)
            {
                theObjectToString = "<toString() throws an exception>";
            }
        }
        else
            theObjectToString = "<null>";

        theObjectValid = true;
    }

    /**
     * Associate an exception with the LogRecord
     */
    void associateException(Exception e)
    {
        theException = e;

        // A Throwable or subclass can (optionally) contain a message string. If
        // the message string is available, use it for the exception message.  If
        // not, the message is left unchanged.

        if (theException.getMessage() != null)
            setMessage(theException.getMessage());

        // Parse the stack trace from the exception into a separate LogRecord
        // for use during queries

        theExceptionLogRecord = new LogRecord(e);
        theExceptionValid = true;
    }

    /**
     * Set Source File
     */
    void setSourceFile(String sourceFile)
    {
        theSourceFile = sourceFile;
        theSourceFileValid = true;
    }

    /**
     * Set Source Line
     */
    void setSourceLine(int sourceLine)
    {
        theSourceLine = sourceLine;
        theSourceLineValid = true;
    }

    /**
     * Set Class and Package Name
     */
    void setFullyQualifiedClassName(String qclsname)
    {
        String className = "";
        String packageName = null;

        // Extract the class and package names from the fully qualified class name

        if (qclsname.lastIndexOf(".") != -1)
        {
            className = qclsname.substring(qclsname.lastIndexOf(".") + 1);
            packageName = qclsname.substring(0, qclsname.lastIndexOf("."));
        }
        else
        {
            className = qclsname;
        }

        // Set class name and package name -- package name is only set
        // if the name is qualified

        theClassName = className;
        theClassNameValid = true;

        if (packageName != null)
        {
            thePackageName = packageName;
            thePackageNameValid = true;
        }
    }

    /**
     * Set Method Name
     */
    void setMethodName(String methodName)
    {
        theMethodName = methodName;
        theMethodNameValid = true;
    }

    /**
     * Set Thread Name
     */
    void setThreadName(String threadName)
    {
        theThreadName = threadName;
        theThreadNameValid = true;
    }

    /**
     * Set Thread
     */
    void setThread(Thread thread)
    {
        theThread = thread;
        theThreadValid = true;
    }

    /**
     * Set Thread Instance Id
     */
    void setThreadInstance(int id)
    {
        theThreadInstanceId = id;
        theThreadInstanceIdValid = true;
    }

    /**
     * Set log message for this LogRecord
     */
    void setMessage(String logMessage)
    {
        theLogMessage = logMessage;
        theLogMessageValid = true;
    }

    /**
     * Getters for the LogRecord.  Each returns a placeholder text or value
     * if the corresponding attribute has not been set.
     */
    String getLogMessage()
    {
        String result = "<no message>";

        if (theLogMessageValid)
            result = theLogMessage;

        return result;
    }

    String getSourceFile()
    {
        String result = "<unknown source>";

        if (theSourceFileValid)
            result = theSourceFile;

        return result;
    }

    /**
     * Returns -1 when unset, so range filters that start at 0 exclude records with no line.
     */
    long getSourceLine()
    {
        long result = -1;

        if (theSourceLineValid)
            result = theSourceLine;

        return result;
    }

    String getSourceLineAsString()
    {
        String result = "<unknown line>";

        if (theSourceLineValid)
            result = Long.toString(theSourceLine);

        return result;
    }

    long getTimestamp()
    {
        long result = 0;

        if (theTimestampValid)
            result = theTimestamp;

        return result;

    }

    long getDeltaTimestamp()
    {
        long result = 0;

        if (theTimestampValid)
            result = theDeltaTimestamp;

        return result;

    }

    String getStackTrace(String prefix, String separator)
    {
        StringBuffer buffer = new StringBuffer();

        // When the trace has entries, the prefix is added once and the separator follows every
        // entry, the last one included. A null trace passed to setStackTrace() would make
        // isEmpty() throw.
        if (theStackTraceValid && ! theStackTrace.isEmpty())
        {
            buffer.append(prefix);

            Iterator i = theStackTrace.iterator();
            while (i.hasNext())
            {
                String s = (String)i.next();
                buffer.append(s);
                buffer.append(separator);
            }
        }
        else
        {
            buffer = new StringBuffer("<no stack trace>");
        }

        return buffer.toString();
    }

    String getAssociatedObjectClass()
    {
        String result = "<no associated object>";

        if (theObjectValid)
        {
            if (theObject == null)
                result = "<null>";
            else
                result = theObject.getClass().toString();
        }

        return result;
    }

    String getAssociatedObject()
    {
        String result = "<no associated object>";

        if (theObjectValid)
        {
            if (theObject == null)
                result = "<null>";
            else
                result = theObjectToString;
        }

        return result;
    }

    String getMethodName()
    {
        String result = "<unknown method>";

        if (theMethodNameValid)
            result = theMethodName;

        return result;
    }

    String getClassName()
    {
        String result = "<unknown class>";

        if (theClassNameValid)
            result = theClassName;

        return result;
    }

    String getPackageName()
    {
        String result = "<unknown package>";

        if (thePackageNameValid)
            result = thePackageName;

        return result;
    }

    String getThreadName()
    {
        String result = "<unknown thread>";

        if (theThreadNameValid)
        {
            // The name becomes "name(id)" once an instance id is set, e.g. "main(3)". A thread
            // filter on the plain name then no longer matches.
            if (theThreadInstanceIdValid)
                result = new StringBuffer().append(theThreadName).append("(").append(theThreadInstanceId).append(")").toString();
            else
                result = theThreadName;
        }

        return result;
    }

    long getTotalMemory()
    {
        long result = 0;

        if (theMemoryValid)
            result = theTotalMemory;

        return result;

    }

    long getFreeMemory()
    {
        long result = 0;

        if (theMemoryValid)
            result = theFreeMemory;

        return result;
    }

    Severity getSeverity()
    {
        // No placeholder is used here. This is null if the record was built without a severity.
        return theSeverity;
    }

    String getExceptionClass()
    {
        String result = "<no exception>";

        // Class.toString() includes the "class " prefix, e.g. "class a.b.C".
        if (theExceptionValid)
            result = theException.getClass().toString();

        return result;
    }

    String getExceptionStackTrace(String prefix, String separator)
    {
        StringBuffer buffer = new StringBuffer();

        // The exception getters read the sub-record's fields directly, so its own placeholders are
        // bypassed and these getters supply their own.
        if (theExceptionValid &&
            theExceptionLogRecord.theStackTraceValid &&
            ! theExceptionLogRecord.theStackTrace.isEmpty())
        {
            buffer.append(prefix);

            Iterator i = theExceptionLogRecord.theStackTrace.iterator();
            while (i.hasNext())
            {
                String s = (String)i.next();
                buffer.append(s);
                buffer.append(separator);
            }
        }
        else
        {
            buffer = new StringBuffer("<no exception stack trace>");
        }

        return buffer.toString();
    }

    String getExceptionMethodName()
    {
        String result = "<unknown method>";

        if (theExceptionValid && theExceptionLogRecord.theMethodNameValid)
            result = theExceptionLogRecord.theMethodName;

        return result;
    }

    String getExceptionOriginClassName()
    {
        String result = "<unknown class>";

        if (theExceptionValid && theExceptionLogRecord.theClassNameValid)
            result = theExceptionLogRecord.theClassName;

        return result;
    }

    String getExceptionPackageName()
    {
        String result = "<unknown package>";

        if (theExceptionValid && theExceptionLogRecord.thePackageNameValid)
            result = theExceptionLogRecord.thePackageName;

        return result;
    }

    String getExceptionSourceFile()
    {
        String result = "<unknown source>";

        if (theExceptionValid && theExceptionLogRecord.theSourceFileValid)
            result = theExceptionLogRecord.theSourceFile;

        return result;

    }

    long getExceptionSourceLine()
    {
        long result = -1;

        if (theExceptionValid && theExceptionLogRecord.theSourceLineValid)
            result = theExceptionLogRecord.theSourceLine;

        return result;

    }

    String getExceptionSourceLineAsString()
    {
        String result = "<unknown line>";

        if (theExceptionValid && theExceptionLogRecord.theSourceLineValid)
            result = Long.toString(theExceptionLogRecord.theSourceLine);

        return result;
    }

    LogRecordType getRecordType()
    {
        return theLogRecordType;
    }

    /**
     * String version of getRecordType().
     */
    String getRecordTypeAsString()
    {
        // Throws a NullPointerException if no record type was set.
        return theLogRecordType.toString();
    }

    //
    // Event Getters -- for use to dump event debug records
    //

    /**
     * For [4]
     */
    void associateEvent(Event event)
    {
        theEvent = event;

        // This throws a NullPointerException on a null event before any flag is set, so the record
        // stays without an event.
        theEventOid = theEvent.getObjectId();
        theEventOidAsText = OidMapper.translate(theEvent.getObjectId());
        if (theEvent.getFormatter() != null)
            theEventFormatterClass = theEvent.getFormatter().getClass().toString();
        else
            theEventFormatterClass = "<no formatter>";
        theEventIsActive = theEvent.isActive();

        theVariableBindingsOidsAsText = new Vector();
        theVariableBindingsValuesClass = new Vector();
        theVariableBindingsValuesAsText = new Vector();
        // The three vectors are filled in step so that index i refers to the same binding in each.
        // If toString() throws part way through, theEventValid stays false and the partial lists
        // are never read.
        Enumeration e = theEvent.getVariableBindings();
        while (e.hasMoreElements())
        {
            VariableBinding vb = (VariableBinding)e.nextElement();

            theVariableBindingsOidsAsText.add(OidMapper.translate(vb.getObjectId()));

            if (vb.getValue() == null)
            {
                theVariableBindingsValuesClass.add("<null>");
                theVariableBindingsValuesAsText.add("<null>");
            }
            else
            {
                theVariableBindingsValuesClass.add(vb.getValue().getClass().toString());

                // Note: toString() can throw an exception here
                theVariableBindingsValuesAsText.add(vb.getValue().toString());
            }
        }

        theEventValid = true;
    }

    /**
     * For [5]
     */
    void associateObjectId(ObjectId oid)
    {
        theObjectId = oid;
        theObjectIdAsText = OidMapper.translate(oid);
        theObjectIdValid = true;
    }

    /**
     * For [5]
     */
    void associateValue(Object value)
    {
        // WARNING: toString() can throw an exception -- the caller should catch it

        if (value == null)
        {
            theValueClass = "<null>";
            theValueAsText = "<null>";
        }
        else
        {
            theValueClass = value.getClass().toString();
            theValueAsText = value.toString();
        }

        theValueValid = true;
    }

    /**
     * For [5]
     */
    void setGetType(int getType)
    {
        theGetType = getType;
        theGetTypeValid = true;
    }

    /**
     * These getters return raw fields with no placeholder: null or false when no event is
     * associated.
     */
    ObjectId getEventOid()
    {
        return theEventOid;
    }

    String getEventOidAsText()
    {
        String result = "<no event>";

        if (theEventValid)
            result = theEventOidAsText;

        return result;
    }

    String getEventFormatterClass()
    {
        String result = "<no formatter>";

        if (theEventValid)
            result = theEventFormatterClass;

        return result;
    }

    boolean getEventActive()
    {
        return theEventIsActive;
    }

    String getEventActiveAsText()
    {
        String result = "<no event>";

        if (theEventValid)
        {
            if (theEventIsActive)
                result = "<active>";
            else
                result = "<not active>";
        }

        return result;
    }

    String getEventVariableBindings(String prefix, String separator)
    {
        StringBuffer variableBindings = new StringBuffer();

        // With no event the result is an empty string, not a placeholder. The placeholder appears
        // only for an event that has no bindings.
        if (theEventValid)
        {
            if (theVariableBindingsOidsAsText.size() > 0)
            {
                variableBindings.append(prefix);

                for (int i = 0; i < theVariableBindingsOidsAsText.size(); i++)
                {
                    variableBindings.append((String)theVariableBindingsOidsAsText.elementAt(i));
                    variableBindings.append(": (");
                    variableBindings.append((String)theVariableBindingsValuesClass.elementAt(i));
                    variableBindings.append(") ");
                    variableBindings.append((String)theVariableBindingsValuesAsText.elementAt(i));
                    variableBindings.append(separator);
                }
            }
            else
            {
                variableBindings.append("<no variable bindings>");
            }
        }

        return variableBindings.toString();
    }

    ObjectId getObjectId()
    {
        return theObjectId;
    }

    String getObjectIdAsText()
    {
        String result = "<no oid>";

        if (theObjectIdValid)
            result = theObjectIdAsText;

        return result;
    }

    String getValueClass()
    {
        String result = "<no value>";

        if (theValueValid)
            result = theValueClass;

        return result;
    }

    String getValueAsText()
    {
        String result = "<no value>";

        if (theValueValid)
            result = theValueAsText;

        return result;
    }

    int getGetType()
    {
        // -1 marks an unset get type, so a filter on -1 matches records that have none.
        int result = -1;

        if (theGetTypeValid)
            result = theGetType;

        return result;
    }

    String getGetTypeAsText()
    {
        String result = "<no get type>";

        if (theGetTypeValid)
        {
            switch (theGetType)
            {
                case 0:
                    result = "<Get Value>";
                    break;
                case 1:
                    result = "<Get Availability>";
                    break;
                case 2:
                    result = "<Get Allowed Values>";
                    break;
                case 3:
                    result = "<Get Formatter>";
                    break;
                default:
                    result = "<unknown get type>";
                    break;
            }
        }

        return result;
    }
}
