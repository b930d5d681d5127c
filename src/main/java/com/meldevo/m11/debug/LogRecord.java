package com.meldevo.m11.debug;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.event.Event;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Used to represent a single log entry.
 */
public class LogRecord {
  /** Type of this log entry. */
	private LogRecordType theLogRecordType;
  /** The message part of this log entry. This is usually a user defined
   *  string.
   */
	private String theLogMessage;
  /** Flag indicating whether theLogMessage variable has been set. */
  private boolean theLogMessageSet;
  /** The stack trace at the time this log record was created. */
  private Vector theStackTrace;
  /** Flag indicating whether theStackTrace variable has been set. */
  private boolean theStackTraceSet;
  /** The source file corresponding to the creation point of this log record. */
	private String theSourceFile;
  /** Flag indicating whether theSourceFile variable has been set. */
  private boolean theSourceFileSet;
  /** The line in the source file corresponding to the creation point of this
   *  log record.
   */
  private int theSourceLine;
  /** Flag indicating whether theSourceLine variable has been set. */
  private boolean theSourceLineSet;
  
  /*-------------------------------------------------------------------------*/
  
  /** A cached string representation of theObject. */
  private String theObjectToString;
  /** Used to support methods which are passed an object. */
  private Object theObject;
  /** Flag indicating whether theObject variable has been set. */
  private boolean theObjectSet;

  /*-------------------------------------------------------------------------*/
  
  /** The method that created this log record. */
  private String theMethodName;
  /** Flag indicating whether theMethodName variable has been set. */
  private boolean theMethodNameSet;
  /** The class that created this log record. */
  private String theClassName;
  /** Flag indicating whether theClassName variable has been set. */
  private boolean theClassNameSet;
  /** The package name of the class that created this log record. */
  private String thePackageName;
  /** Flag indicating whether thePackageName variable has been set. */
  private boolean thePackageNameSet;

  /*-------------------------------------------------------------------------*/
  
  /** The name of the thread that created this log record. */
  private String theThreadName;
  /** Flag indicating whether theThreadName variable has been set. */
  private boolean theThreadNameSet;
  /** The thread that created this log record. */
  private Thread theThread;
  /** Flag indicating whether theThread variable has been set. */
  private boolean theThreadSet;
  /** The "instance id" of theThread. */
  private int theThreadInstanceId;
  /** Flag indicating whether theThreadInstanceId variable has been set. */
  private boolean theThreadInstanceIdSet;

  /*-------------------------------------------------------------------------*/
  
  /** Used to represent the time at which this log record was created. */
  private long theTimestamp;
  /** The time difference between the creation of this log record and the
   *  immediately preceding log record.
   */
  private long theDeltaTimestamp;
  /** Flag indicating whether the timestamp variables have been set. */
  private boolean theTimestampSet;

  /** The total memory used by the Java virtual machine at the time this log
   *  record was created. 
   */
  private long theTotalMemory;
  /** The free memory available to Java a the time this log record was
   *  created.
   */
  private long theFreeMemory;
  /** Flag indicating whether the memory variables have been set. */
  private boolean theMemorySet;

  /*-------------------------------------------------------------------------*/
  
  /** A LogRecord used to store exception information. */
  private LogRecord theExceptionLogRecord;
  /** The exception associated with this log record. */
  private Exception theException;
  /** Flag indicating whether the exception variables have been set. */
  private boolean theExceptionSet;

  /*-------------------------------------------------------------------------*/
  
  /** The event associated with this log record. */
  private Event theEvent;
  /** Flag indicating whether the event variables have been set. */
  private boolean theEventSet;
  /** The oid of the associated event. */
  private ObjectId theEventOid;
  /** A string representation of the oid of the associated event. */
  private String theEventOidAsText;
  /** The class of the formatter of the associated event. */
  private String theEventFormatterClass; //only name, not actual class
  /** The active state of the associated event. */
  private boolean theEventIsActive;
  /** A list of string representations of the oids of the variable bindings
   *  of the associated event.
   */
  private Vector theVariableBindingsOidsAsText;
  /** A list of the classes of the values of the variable bindings of the
   *  associated event.
   */
  private Vector theVariableBindingsValuesClass;
  /** A list of string representations of the values of the variable bindings
   *  of the associated event.
   */
  private Vector theVariableBindingsValuesAsText;

  /*-------------------------------------------------------------------------*/
  
  /** The oid associated with this log record. */
  private ObjectId theObjectId;
  /** A string representation of the oid associated with this log record. */
  private String theObjectIdAsText;
  /** Flag indicating whether the object id variables have been set. */
  private boolean theObjectIdSet;

  /*-------------------------------------------------------------------------*/
  
  /** The class of the value associated with this log record. */
  private String theValueClass;
  /** The string representation of the value associated with this log record. */
  private String theValueAsText;
  /** Flag indicating whether the value variables have been set. */
  private boolean theValueSet;

  /*-------------------------------------------------------------------------*/
  
  /** The type of get request associated with this log record. */
  private int theGetType;
  /** This flag is set to true if the theGetType variable has been set. */
  private boolean theGetTypeSet;

  /*-------------------------------------------------------------------------*/
  
  /** The severity of this log record. */
  private Severity theSeverity;

  /*-------------------------------------------------------------------------*/
  /*-------------------------------------------------------------------------*/
  
  /**
   * Instantiate this log record.
   */
  public LogRecord(Severity aSeverity,
            LogRecordType aLogRecordType,
            long aTimestamp,
            long aDeltaTimestamp,
            long aTotalMemory,
            long aFreeMemory) {
    theSeverity          = aSeverity;   
    theTimestamp         = aTimestamp;
    theDeltaTimestamp    = aDeltaTimestamp;
    theTimestampSet      = true;
    theTotalMemory       = aTotalMemory;
    theFreeMemory        = aFreeMemory;
    theMemorySet         = true;
    theLogRecordType     = aLogRecordType;
    // The depth argument skips frames so the recorded caller is the code that asked for logging,
    // not this constructor; it relies on the fields above already being set.
    StackTraceParser.fillInLogRecord(this, 2);
    ThreadTracker.fillInLogRecord(this);
  }
  
  /** Instantiate this log record. */
  LogRecord(Exception anException) {
    // Exception sub-records take their stack, class, method and source from the exception itself,
    // not from the current call stack, and carry no timestamp, memory or thread data, so those
    // getters return their defaults.
    StackTraceParser.fillInLogRecord(this, anException);
    // Every exception sub-record is critical regardless of the severity of the record that owns
    // it.
    theSeverity      = M11Debug.kSeverityCritical;
    theLogRecordType = M11Debug.kExceptionSubRecord;
  }

  /*-------------------------------------------------------------------------*/
  
  /** Associate the supplied event with this log record. */
  public void associateEvent(Event anEvent) {
    theEvent        = anEvent;
    theEventOid     = anEvent.getObjectId();
    // The oid is kept both raw and translated, so later output does not need to translate it
    // again.
    theEventOidAsText = OidMapper.translate(anEvent.getObjectId());
    if (anEvent.getFormatter() != null) {
      // Only the formatter's class name is stored, as the text from Class.toString(), for example
      // "class com.x.Fmt".
      theEventFormatterClass = anEvent.getFormatter().getClass().toString();
    } else {
      theEventFormatterClass = "<no formatter>";
    }
    theEventIsActive = anEvent.isActive();
    // New vectors are created on every call, so associating a second event replaces the first
    // event's bindings instead of appending to them.
    theVariableBindingsOidsAsText   = new Vector();
    theVariableBindingsValuesClass  = new Vector();
    theVariableBindingsValuesAsText = new Vector();
    Enumeration vbce = anEvent.getVariableBindings();
    VariableBinding curVB;
    while (vbce.hasMoreElements()) {
      curVB = (VariableBinding)vbce.nextElement();
      theVariableBindingsOidsAsText.add(OidMapper.translate(curVB.getObjectId()));
      // A binding with a null value is recorded as "<null>" in both lists so the three vectors
      // stay the same length and aligned by index.
      if (curVB.getValue() == null) {
        theVariableBindingsValuesClass.add("<null>");
        theVariableBindingsValuesAsText.add("<null>");
      } else {
        theVariableBindingsValuesClass.add(curVB.getValue().getClass().toString());
        // Values are turned into text at association time, so later changes to the event's
        // bindings do not change this record.
        theVariableBindingsValuesAsText.add(curVB.getValue().toString());
      }
    }
    theEventSet = true;
  }

  /** Associate the supplied exception with this log record. */
  public void associateException(Exception anException) {
    theException = anException;
    if (theException.getMessage() != null) {
      // A null exception message leaves any message already set on this record in place.
      setMessage(theException.getMessage());
    }
    // The exception gets its own sub-record so the place where it was thrown can be reported apart
    // from the place where it was logged.
    theExceptionLogRecord = new LogRecord(anException);

    theExceptionSet = true;
  }

  /** Associate an object with this log record. */
  public void associateObject(Object anObject) {
    theObject = anObject;
    if (anObject != null) {
      // toString() is run once, when the object is associated, and any exception it throws is
      // caught so that logging itself cannot fail.
      try {
        theObjectToString = anObject.toString();
        // A toString() that returns null is stored as "<null>", so getAssociatedObject never
        // returns null for a non-null object.
        if (theObjectToString == null) {
          theObjectToString = "<null>";
        }
      } catch (Exception e) {
        theObjectToString = "<toString() throws an exception>";
      }
    } else {
      theObjectToString = "<null>";
    }
    theObjectSet = true;
  }

  /** Associate an oid with this log record. */
  public void associateObjectId(ObjectId anObjectId) {
    theObjectId           = anObjectId;
    theObjectIdAsText     = OidMapper.translate(anObjectId);
    theObjectIdSet        = true;
  }

  /** Associate a value with this log record. */
  public void associateValue(Object aValue) {
    if (aValue == null) {
      theValueClass         = "<null>";
      theValueAsText        = "<null>";
    } else {
      theValueClass         = aValue.getClass().toString();
      // Unlike associateObject, an exception thrown from the value's toString() is not caught here
      // and reaches the caller.
      theValueAsText        = aValue.toString();
    }
    theValueSet           = true;
  }

  /** Return a string representation of theObject. */
  public String getAssociatedObject() {
    String results = "<no associated object>";
    if (theObjectSet) {
      if (theObject == null) {
        results = "<null>";
      } else {
        results = theObjectToString;
      }
    }
    return results;
  }

  /** Return the class name of theObject. */
  public String getAssociatedObjectClass() {
    String results = "<no associated object>";
    if (theObjectSet) {
      if (theObject == null) {
        results = "<null>";
      } else {
        results = theObject.getClass().toString();
      }
    }
    return results;
  }

  /** Return the class associated with this log record. */
  public String getClassName() {
    String results = "<unknown class>";
    if (theClassNameSet) {
      results = theClassName;
    }
    return results;
  }

  /** Return the time difference between the creation of this log record and
   *  the previous log record.
   */
  public long getDeltaTimestamp() { 
    // Unset numeric fields report 0, and unset source lines report -1, so callers can tell them
    // from real values.
    long results = 0;
    if (theTimestampSet) {
      results = theDeltaTimestamp;
    }
    return results;
  }

  /**
   * Returns false both when no event is set and when the event is inactive; use
   * getEventActiveAsText to tell these apart.
   */
  boolean getEventActive() {
    return theEventIsActive;
  }

  public String getEventActiveAsText() {
    String results = "<no event>";
    if (theEventSet) {
      if (theEventIsActive) {
        results = "<active>";
      } else {
        results = "<not active>";
      }
    }
    return results;
  }

  public String getEventFormatterClass() {
    String results = "<no formatter>";
    if (theEventSet) {
      results = theEventFormatterClass;
    }
    return results;
  }

  /**
   * Returns null when no event has been associated.
   */
  ObjectId getEventOid() {
    return theEventOid;
  }

  public String getEventOidAsText() {
    String results = "<no event>";
    if (theEventSet) {
      results = theEventOidAsText;
    }
    return results;
  }

  /**
   * The output has one binding separator at the start and an oid/value separator after each
   * binding, for example "SEP oid: (class X) v; oid2: (class Y) w; ". With no event the result is
   * an empty string.
   */
  public String getEventVariableBindings(String aBindingSeparator,
                                  String anOidValueSeparator) {
    int i;
    StringBuffer results = new StringBuffer();

    if (theEventSet) {
      // All three binding vectors were filled in the same loop, so index i refers to the same
      // binding in each of them.
      if (theVariableBindingsOidsAsText.size() > 0) {
        results.append(aBindingSeparator);
        for (i = 0; i < theVariableBindingsOidsAsText.size(); ++i) {
          results.append((String)theVariableBindingsOidsAsText.elementAt(i));
          results.append(": (");
          results.append((String)theVariableBindingsValuesClass.elementAt(i));
          results.append(") ");
          results.append((String)theVariableBindingsValuesAsText.elementAt(i));
          results.append(anOidValueSeparator);
        }
      } else {
        results.append("<no variable bindings>");
      }
    }
    return results.toString();
  }

  /** Return the class of the exception associated with this log record. */
  public String getExceptionClass() {
    String results = "<no exception>";
    if (theExceptionSet) {
      results = theException.getClass().toString();
    }
    return results;
  }

  /** Return the name of the method where the exception occurred. */
  public String getExceptionMethodName() {
    String results = "<unknown method>";
    // The sub-record is checked for each field on its own, because parsing the exception's stack
    // may fill in only some of them.
    if (theExceptionSet && theExceptionLogRecord.theMethodNameSet) {
      results = theExceptionLogRecord.theMethodName;
    }
    return results;
  }

  /** Return the name of the class where the exception occurred. */
  public String getExceptionOriginClassName() {
    String results = "<unknown class>";
    if (theExceptionSet && theExceptionLogRecord.theClassNameSet) {
      results = theExceptionLogRecord.theClassName;
    }
    return results;
  }

  /** Return the package name of the class where theException was thrown. */
  public String getExceptionPackageName() {
    String results = "<unknown package>";
    if (theExceptionSet && theExceptionLogRecord.thePackageNameSet) {
      results = theExceptionLogRecord.thePackageName;
    }
    return results;
  }

  /** Return the name of the source file where the exception was thrown. */
  public String getExceptionSourceFile() {
    String results = "<unknown source>";
    if (theExceptionSet && theExceptionLogRecord.theSourceFileSet) {
      results = theExceptionLogRecord.theSourceFile;
    }
    return results;
  }

  /** Return the source line where theException was thrown as a long. */
  long getExceptionSourceLine() {
    long results = -1;
    if (theExceptionSet && theExceptionLogRecord.theSourceLineSet) {
      results = theExceptionLogRecord.theSourceLine;
    }
    return results;
  }

  /** Return the source line where theException was thrown as a String. */
  public String getExceptionSourceLineAsString() {
    String results = "<unknown line>";
    if (theExceptionSet && theExceptionLogRecord.theSourceLineSet) {
      results = Long.toString(theExceptionLogRecord.theSourceLine);
    }
    return results;
  }

  /** Return the exception stack trace, with aTracePrefix placed before the
    * trace and anEntrySeparator after each stack trace line.
    */
  public String getExceptionStackTrace(String aTracePrefix,
                                String anEntrySeparator) {
    StringBuffer results = new StringBuffer();

    // An empty trace is reported the same way as a missing one, and the prefix is written only
    // when at least one entry follows.
    if (theExceptionSet && theExceptionLogRecord.theStackTraceSet &&
        !theExceptionLogRecord.theStackTrace.isEmpty()) {
      results.append(aTracePrefix);
      Iterator eie = theExceptionLogRecord.theStackTrace.
                          iterator();
      while (eie.hasNext()) {
        results.append((String)eie.next());
        results.append(anEntrySeparator);
      }
    } else {
      // The buffer is replaced, not appended to, so nothing written before this point appears in
      // the output.
      results = new StringBuffer("<no exception stack trace>"); 
    }
    return results.toString();
  }

  /** Return the free memory as a long. */
  public long getFreeMemory() {
    long results = 0;
    if (theMemorySet) {
      results = theFreeMemory;
    }
    return results;
  }

  int getGetType() {
    int results = -1;
    if (theGetTypeSet) {
      results = theGetType;
    }
    return results;
  }

  public String getGetTypeAsText() {
    String results = "<no get type>";
    if (theGetTypeSet) {
      // Codes 0 to 3 map to the four get request kinds; any other code set through setGetType
      // reads as unknown.
      switch (theGetType) {
        case 0:
          results = "<Get Value>";
          break;
        case 1:
          results = "<Get Availability>";
          break;
        case 2:
          results = "<Get Allowed Values>";
          break;
        case 3:
          results = "<Get Formatter>";
          break;
        default:
          results = "<unknown get type>";
          break;
      }
    }
    return results;
  }

  /** Return the message associated with this log record. */
  public String getLogMessage() {
    String result = "<no message>";
    if (theLogMessageSet) {
      result = theLogMessage;
    } 
    return result;
  }

  /** Return the name of the method where this log record was created. */ 
  public String getMethodName() {
    String results = "<unknown method>";
    if (theMethodNameSet) {
      results = theMethodName;
    }
    return results;
  }

  /**
   * Returns null when no oid has been associated.
   */
  ObjectId getObjectId() {
    return theObjectId;
  }

  public String getObjectIdAsText() {
    String results = "<no oid>";
    if (theObjectIdSet) {
      results = theObjectIdAsText;
    }
    return results;
  }

  /** Return the name of the package to which the class that created this log
    * record belongs. 
    */  
  public String getPackageName() {
    String results = "<unknown package>";
    if (thePackageNameSet) {
      results = thePackageName;
    }
    return results;
  }

  LogRecordType getRecordType() {
    return theLogRecordType;
  }

  /** Return the record type as a string. */
  public String getRecordTypeAsString() {
    // Throws a NullPointerException if the record type was never set.
    return theLogRecordType.toString();
  }

  public Severity getSeverity() {
    return theSeverity;
  }

  /** Return the source file of the class that created this log record. */
  public String getSourceFile() {
    String results = "<unknown source>";
    if (theSourceFileSet) {
      results = theSourceFile;
    }
    return results;
  }

  /** Return the source line of the class that created this log record as a
    * long.
    */
  long getSourceLine() {
    long results = -1;
    if (theSourceLineSet) {
      results = theSourceLine;
    }
    return results;
  }

  /** Return the source line of the class that created this log record as a
    * string.
    */
  public String getSourceLineAsString() {
    String results = "<unknown line>";
    if (theSourceLineSet) {
      results = Long.toString(theSourceLine);
    }
    return results;
  }

  /** Return the stack trace at the time of creation,
    * with aTracePrefix placed before the trace and anEntrySeparator after
    * each stack trace line.
    */
  public String getStackTrace(String aTracePrefix,
                       String anEntrySeparator) {
    StringBuffer results = new StringBuffer();

    if (theStackTraceSet && !theStackTrace.isEmpty()) {
      results.append(aTracePrefix);
      Iterator eie = theStackTrace.iterator();
      while (eie.hasNext()) {
        results.append((String)eie.next());
        results.append(anEntrySeparator);
      }
    } else {
      results = new StringBuffer("<no stack trace>"); 
    }
    return results.toString();
  }

  /** Return the name of the thread where this log record was created. */
  public String getThreadName() {
    String results = "<unknown thread>";
    if (theThreadNameSet) {
      // The instance id is appended in parentheses, for example "main(2)", to tell apart threads
      // that share a name.
      if (theThreadInstanceIdSet) {
        // String.valueOf turns a null thread name into "null" instead of throwing.
        results = new StringBuffer(String.valueOf(theThreadName)).append("(").
                                                  append(theThreadInstanceId).
                                                  append(")").toString();
      } else {
        results = theThreadName;
      }
    }
    return results;
  }

  /** Return the time at which this log record was created. */
  public long getTimestamp() {
    long results = 0;
    if (theTimestampSet) {
      results = theTimestamp;
    }
    return results;
  }

  /** Return the total memory in use by the Java virtual machine. */
  public long getTotalMemory() {
    long results = 0;
    if (theMemorySet) {
      results = theTotalMemory;
    }
    return results;
  }

  /** Return the value associated with this log record. */
  public String getValueAsText() {
    String results = "<no value>";
    if (theValueSet) {
      results = theValueAsText;
    }
    return results;
  }

  public String getValueClass() {
    String results = "<no value>";
    if (theValueSet) {
      results = theValueClass;
    }
    return results;
  }

  /** A utility method used to split a fully qualified class name into package
    * and class names, which are then used to set the corresponding variables
    * of this record. For example, a name such as "com.meldevo.m11.Severity" is
    * split into a package name of "com.meldevo.m11" and a class name of
    * "Severity".
    */  
  void setFullyQualifiedClassName(String aFQCN) {
    String className   = "";
    String packageName = null;
    // Splits at the last dot, so a nested name such as "a.b.C$D" gives class "C$D" and package
    // "a.b". A name without a dot sets only the class and leaves any earlier package untouched. A
    // null name throws.
    if (aFQCN.lastIndexOf(".") != -1) {
      className   = aFQCN.substring(aFQCN.lastIndexOf(".") + 1);
      packageName = aFQCN.substring(0, aFQCN.lastIndexOf("."));
    } else {
      className   = aFQCN;
    }
    theClassName    = className;
    theClassNameSet = true;
    if (packageName != null) {
      thePackageName    = packageName;
      thePackageNameSet = true;
    }
  }

  public void setGetType(int aGetType) {
    theGetType    = aGetType;
    theGetTypeSet = true;
  }

  /** Set the message associated with this log record. */
  public void setMessage(String aLogMessage) {
    theLogMessage    = aLogMessage;
    theLogMessageSet = true;
  }

  /** Set the method where this log record was created. */
  void setMethodName(String aMethodName) {
    theMethodName    = aMethodName;
    theMethodNameSet = true;
  }

  /** Set the source file of the class that created this log record. */
  void setSourceFile(String aSourceFileName) {
    theSourceFile    = aSourceFileName;
    theSourceFileSet = true;
  }

  /** Set the source line of the class that created this log record. */
  void setSourceLine(int aSourceLine) {
    theSourceLine    = aSourceLine;
    theSourceLineSet = true;
  }

  /** Set this stack trace of this log record. */
  void setStackTrace(Vector aStackTrace) {
    // The vector is stored by reference, so later changes made by the caller show up in this
    // record's output.
    theStackTrace    = aStackTrace;
    theStackTraceSet = true;
  }

  /** Set the the thread that created this log record. */
  public void setThread(Thread aThread) {
    theThread    = aThread;
    theThreadSet = true;
  }

  /** Set this log record as being the nth thread instance. */
  public void setThreadInstance(int anInstanceId) {
    theThreadInstanceId    = anInstanceId;
    theThreadInstanceIdSet = true;
  }

  /** Set the name of the thread where this log record was created. */
  public void setThreadName(String aThreadName) {
    theThreadName    = aThreadName;
    theThreadNameSet = true;
  }
}
