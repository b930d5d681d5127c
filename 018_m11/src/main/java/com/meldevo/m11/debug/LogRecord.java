/*
 * Builds and holds one debug log entry as a set of optional sub-records, each guarded by its own
 * VM11d flag, so getters return a placeholder string, -1 or 0 until the matching setter or
 * associate method has run. The main constructor stores severity, timestamps and memory figures,
 * then passes the half-built record to StackTraceParser and ThreadTracker, which fill in stack,
 * source, class and thread data through the package-private setters. The exception constructor
 * builds a second record from an exception's own trace. associateException keeps that record, and
 * the getException methods read its fields directly. The associate methods turn objects, events,
 * object ids and values into text when they are called, and the getters later return that captured
 * text.
 */
package com.meldevo.m11.debug;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.VariableBinding;
import com.meldevo.m11.arch.event.Event;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/**
 * Package-private and reachable only from this package. The getException methods read private
 * fields of a nested LogRecord, which Java allows because it is the same class.
 */
class LogRecord
{
  // ////////////////////////////////////////
  // LogRecord TYPES

  private LogRecordType theLogRecordType;

  // ////////////////////////////////////////
  // LOG MESSAGE sub-record

  private String  theLogMessage; // log message
  /**
   * Stays false until setMessage runs, either directly or through associateException when the
   * exception has a message. Until then getLogMessage returns "<no message>".
   */
  private boolean theLogMessageVM11d; // log message validity

  // ////////////////////////////////////////
  // STACK TRACE sub-record

  private Vector  theStackTrace; // stack trace
  private boolean theStackTraceVM11d; // stack trace validity

  // ////////////////////////////////////////
  // SOURCE FILE LINE NUMBER sub-record

  private String  theSourceFile; // source file name
  private boolean theSourceFileVM11d; // source file name validity
  /**
   * Held as an int, but getSourceLine and getExceptionSourceLine widen it to long and return -1
   * while the flag is unset.
   */
  private int     theSourceLine; // line where log was requested
  private boolean theSourceLineVM11d; // line where log was requested validity

  // ////////////////////////////////////////
  // ASSOCIATED OBJECT sub-record

  private String  theObjectToString; // associated object toString result
  /**
   * The reference is kept so getAssociatedObjectClass can report the class later. The text form is
   * captured once, in associateObject, and is not recomputed.
   */
  private Object  theObject;         // associated object
  private boolean theObjectVM11d;     // associated object validity

  // ////////////////////////////////////////
  // CLASS & METHOD NAME sub-record

  private String  theMethodName; // method name
  private boolean theMethodNameVM11d; // method name validity
  private String  theClassName; // class name
  private boolean theClassNameVM11d; // class name validity
  private String  thePackageName; // package name
  private boolean thePackageNameVM11d; // package name validity

  // ////////////////////////////////////////
  // THREAD sub-record

  private String  theThreadName; // thread name
  private boolean theThreadNameVM11d; // thread name validity
  private Thread  theThread;   // thread
  private boolean theThreadVM11d; // thread validity
  /**
   * getThreadName appends this in parentheses, but only when the thread name flag is also set.
   */
  private int     theThreadInstanceId; // thread instance ID
  private boolean theThreadInstanceIdVM11d; // thread instance ID validity

  // ////////////////////////////////////////
  // TIME STAMP sub-record

  private long    theTimestamp; // log message time stamp
  /**
   * Shares theTimestampVM11d with theTimestamp. Both are valid together or neither is.
   */
  private long    theDeltaTimestamp;
  private boolean theTimestampVM11d;  // log message time stamp validity

  // ////////////////////////////////////////
  // MEMORY USAGE sub-record

  private long    theTotalMemory;  // total and free memory when the log 
  private long    theFreeMemory;   // record was stored.
  /**
   * One flag covers both memory figures. getTotalMemory and getFreeMemory return 0 when it is
   * unset.
   */
  private boolean theMemoryVM11d;   // memory usage validity

  // ////////////////////////////////////////
  // EXCEPTION STACK TRACE sub-record

  private LogRecord theExceptionLogRecord; // idem but for exception
  /**
   * Set together with theExceptionLogRecord and theExceptionVM11d in associateException. So
   * whenever the flag is true, the nested record is non-null.
   */
  private Exception theException;          // exception associated to the LogRecord
  private boolean   theExceptionVM11d;      // exception validity

  // ////////////////////////////////////////
  // ASSOCIATED EVENT sub-record

  private Event    theEvent;                     // associated event
  private boolean  theEventVM11d;                 // associated event validity
  private ObjectId theEventOid;                   // Event ObjectId
  private String   theEventOidAsText;             // Event ObjectId as Text
  private String   theEventFormatterClass;        // Event formatter class name
  private boolean  theEventIsActive;              // Event active state
  /**
   * This vector and the two below are filled in step, one entry per binding. Index i in each
   * refers to the same binding, which getEventVariableBindings relies on.
   */
  private Vector   theVariableBindingsOidsAsText; // MIB variable bindings ObjectIds as text vector
  private Vector   theVariableBindingsValuesClass; //MIB variable bindings values class vector
  private Vector   theVariableBindingsValuesAsText; //MIB variable bindings values as text vector

  // ////////////////////////////////////////
  // ASSOCIATED OBJECT IDENTIFIER sub-record

  private ObjectId theObjectId;               // object identifier
  private String   theObjectIdAsText;         // object identifier as text
  private boolean  theObjectIdVM11d;          // object identifier validity

  // ////////////////////////////////////////
  // MIB VALUE sub-record

  private String  theValueClass;       // value class
  private String  theValueAsText;      // value as text
  private boolean theValueVM11d;       // validity of theValueXXX

  // ////////////////////////////////////////
  // GET TYPE sub-record

  private int     theGetType;          // MIB get type
  /**
   * getGetTypeAsText maps codes 0 to 3 to names and every other code to "<unknown get type>".
   */
  private boolean theGetTypeVM11d;     // value of theGetType validity

  // ////////////////////////////////////////
  // SEVERITY sub-record

  private Severity theSeverity;

  // ////////////////////////////////////////
  // LogRecord Constructors

  LogRecord(Severity aSeverity, LogRecordType aLogRecordType,
            long aTimeStamp, long aDeltaTimestamp,
            long aTotalMemory, long aFreeMemory)
  {
    theSeverity = aSeverity;

    theTimestamp      = aTimeStamp;     // Time Stamp
    theDeltaTimestamp = aDeltaTimestamp;// Delta Time Stamp
    // Timestamps and memory are only marked valid here. The exception constructor never sets them,
    // so a nested exception record reports 0 for both.
    theTimestampVM11d = true;

    theTotalMemory = aTotalMemory;  // Total memory
    theFreeMemory  = aFreeMemory;   // Free memory
    theMemoryVM11d  = true;

    // These fields are set before the record is handed to StackTraceParser and ThreadTracker
    // below. Those helpers fill in stack, source and thread sub-records through the setters, and
    // anything the caller sets afterwards can overwrite their values.
    theLogRecordType = aLogRecordType;

    // --- Retrieve the stack trace
    StackTraceParser.fillInLogRecord(this,2);

    // --- Retrieve the thread that just logged the record
    ThreadTracker.fillInLogRecord(this);
  }

  // ////////////////////////////////////////
  // Exception LogRecord Constructor

  LogRecord(Exception e)
  {
    // --- Retrieve the stack trace
    StackTraceParser.fillInLogRecord(this,e);
    // Set after the parser has filled in the record from e's trace. No thread lookup is done for
    // this kind of record.
    theSeverity  = M11Debug.kSeverityCritical;
    theLogRecordType = M11Debug.kExceptionSubRecord;
  }

  // ////////////////////////////////////////
  // SETTERS

  void setStackTrace(Vector aStackTrace)
  {
    // Stores the caller's vector by reference. Later changes to that vector appear in
    // getStackTrace output.
    theStackTrace    = aStackTrace;
    theStackTraceVM11d = true;
  }

  void associateObject(Object aObject)
  {
    // Keep reference to object
    theObject = aObject;

    // A null object is still marked as associated. The getters then report "<null>" rather than
    // "<no associated object>".
    if ( theObject != null )
    {
      try
      {
        theObjectToString = aObject.toString();

        // A toString that returns null is stored as "<null>", so theObjectToString is never null
        // once the flag is set.
        if ( theObjectToString == null ) theObjectToString = "<null>";

      }
      catch ( Exception e )
      {
        // A toString that throws is caught here, so associating an object cannot stop the log
        // call.
        theObjectToString = "<toString() throws an exception>";
      }
    }
    else
    {
      theObjectToString = "<null>";
    }

    theObjectVM11d = true;
  }

  /**
   * e must be non-null, since getMessage is called on it at once.
   */
  void associateException(Exception e)
  {
    // --- Keep track of exception
    theException = e;

    // --- If the exception has a message, store it in the log message
    if ( theException.getMessage() != null )
    {
      // Overwrites any message set earlier, but only when the exception carries one. Otherwise the
      // earlier message is kept.
      setMessage(theException.getMessage());
    }

    // This nested record takes its stack, class, method and source data from e's own trace, not
    // from the point where the log call was made.
    theExceptionLogRecord = new LogRecord(e);

    theExceptionVM11d = true;
  }

  void setSourceFile(String aSourceFile)
  {
    theSourceFile    = aSourceFile;
    theSourceFileVM11d = true;
  }

  void setSourceLine(int aSourceLine)
  {
    theSourceLine      = aSourceLine;
    theSourceLineVM11d = true;
  }

  /**
   * Splits at the last dot. For example, "com.meldevo.m11.debug.DEBUG" gives the class "DEBUG" and
   * the package "com.meldevo.m11.debug". A name with no dot becomes the class name as a whole, and
   * the package is left unchanged.
   */
  void setFullyQualifiedClassName(String aFullyQualifiedClassName)
  {
    String aClassName   = "";
    String aPackageName = null;

    if ( aFullyQualifiedClassName.lastIndexOf(".") != -1 )
    {
      aClassName = aFullyQualifiedClassName.substring(
                                          aFullyQualifiedClassName.lastIndexOf(".")+1);
      aPackageName = aFullyQualifiedClassName.substring(0,
                                          aFullyQualifiedClassName.lastIndexOf("."));
    }
    else
    {
      aClassName = aFullyQualifiedClassName;
    }

    theClassName = aClassName;
    theClassNameVM11d = true;

    // The package flag is only ever set here, never cleared. A later call with an undotted name
    // keeps the package from an earlier call.
    if (aPackageName != null )
    {
      thePackageName = aPackageName;
      thePackageNameVM11d = true;
    }
  }

  void setMethodName(String aMethodName)
  {
    theMethodName = aMethodName;
    theMethodNameVM11d = true;
  }

  void setThreadName(String aThreadName)
  {
    theThreadName    = aThreadName;
    theThreadNameVM11d = true;
  }

  void setThread(Thread aThread)
  {
    theThread    = aThread;
    theThreadVM11d = true;
  }

  void setThreadInstance(int anInstanceId)
  {
    theThreadInstanceId      = anInstanceId;
    theThreadInstanceIdVM11d = true;
  }

  void setMessage(String aMessage)
  {
    theLogMessage    = aMessage;
    theLogMessageVM11d = true;
  }


  // ////////////////////////////////////////
  // GETTERS

  String getLogMessage()
  {
    // Every getter in this class follows the same pattern. It starts from a placeholder and
    // replaces it only when the matching flag is set.
    String returnString = "<no message>";

    if ( theLogMessageVM11d )
    {
      returnString = theLogMessage;
    }

    return returnString;
  }

  String getSourceFile()
  {
    String returnString = "<unknown source>";

    if ( theSourceFileVM11d )
    {
      returnString = theSourceFile;
    }

    return returnString;
  }

  long getSourceLine()
  {
    long returnLong = -1;

    if ( theSourceLineVM11d )
    {
      returnLong = theSourceLine;
    }

    return returnLong;
  }

  String getSourceLineAsString()
  {
    String returnString = "<unknown line>";

    if ( theSourceLineVM11d )
    {
      returnString = Long.toString(theSourceLine);
    }

    return returnString;
  }

  long getTimestamp()
  {
    // Returns 0 when unset, which cannot be told apart from a stored timestamp of 0.
    long returnLong = 0;

    if ( theTimestampVM11d )
    {
      returnLong = theTimestamp;
    }

    return returnLong;
  }

  long getDeltaTimestamp()
  {
    long returnLong = 0;

    if ( theTimestampVM11d )
    {
      returnLong = theDeltaTimestamp;
    }

    return returnLong;
  }

  /**
   * The prefix is added once, before the first entry, and every entry is followed by aNewLine. For
   * example, entries "a" and "b" with prefix "  " and newline "\n" give "  a\nb\n".
   */
  String getStackTrace(String preFix, String aNewLine)
  {
    StringBuffer returnText = new StringBuffer();

    if ( theStackTraceVM11d && !theStackTrace.isEmpty() )
    {
      Iterator it = theStackTrace.iterator();

      returnText.append(preFix);

      while ( it.hasNext() )
      {
        String aStackTraceEntry = (String)(it.next());
        returnText.append(aStackTraceEntry).append(aNewLine);
      }
    }
    else
    {
      // Covers both an unset trace and an empty one, and in either case no prefix is added.
      returnText = new StringBuffer("<no stack trace>");
    }

    return returnText.toString();
  }


  String getAssociatedObjectClass()
  {
    String returnString = "<no associated object>";

    if ( theObjectVM11d )
    {
      if ( theObject == null )
      {
        returnString = "<null>";
      }
      else
      {
        // Class.toString gives "class " or "interface " followed by the full name, not the bare
        // class name.
        returnString = theObject.getClass().toString();
      }
    }

    return returnString;
  }


  String getAssociatedObject()
  {
    String returnString = "<no associated object>";

    if ( theObjectVM11d )
    {
      if ( theObject == null )
      {
        returnString = "<null>";
      }
      else
      {
        // Returns the text captured at association time, even if the object has changed since.
        returnString = theObjectToString;
      }
    }

    return returnString;
  }


  String getMethodName()
  {
    String returnString = "<unknown method>";

    if ( theMethodNameVM11d )
    {
      returnString = theMethodName;
    }

    return returnString;
  }

  String getClassName()
  {
    String returnString = "<unknown class>";

    if ( theClassNameVM11d )
    {
      returnString = theClassName;
    }

    return returnString;
  }

  String getPackageName()
  {
    String returnString = "<unknown package>";

    if ( thePackageNameVM11d )
    {
      returnString = thePackageName;
    }

    return returnString;
  }

  String getThreadName()
  {
    String returnString = "<unknown thread>";

    if ( theThreadNameVM11d )
    {
      // For example, the thread name "worker" with instance id 3 gives "worker(3)". Without a
      // valid name the id is not shown at all.
      if ( theThreadInstanceIdVM11d )
      {
        returnString = theThreadName + "(" + theThreadInstanceId + ")";
      }
      else
      {
        returnString = theThreadName;
      }
    }

    return returnString;
  }

  long getTotalMemory()
  {
    long returnLong = 0;

    if ( theMemoryVM11d )
    {
      returnLong = theTotalMemory;
    }

    return returnLong;
  }

  long getFreeMemory()
  {
    long returnLong = 0;

    if ( theMemoryVM11d )
    {
      returnLong = theFreeMemory;
    }

    return returnLong;
  }

  Severity getSeverity()
  {
    // Both constructors set the severity, so there is no placeholder case here.
    return theSeverity;
  }

  String getExceptionClass()
  {
    String returnString = "<no exception>";

    if ( theExceptionVM11d )
    {
      returnString = theException.getClass().toString();
    }

    return returnString;
  }

  // ////////////////////////////////////////

  String getExceptionStackTrace(String preFix, String aNewLine)
  {
    StringBuffer returnText = new StringBuffer();

    // The nested record is only read when theExceptionVM11d is true, which guarantees it exists.
    // Its output uses the same prefix and newline rules as getStackTrace.
    if (theExceptionVM11d &&
        theExceptionLogRecord.theStackTraceVM11d &&
        !theExceptionLogRecord.theStackTrace.isEmpty() )
    {
      Iterator it = theExceptionLogRecord.theStackTrace.iterator();

      returnText.append(preFix);

      while ( it.hasNext() )
      {
        String aStackTraceEntry = (String)(it.next());
        returnText.append(aStackTraceEntry).append(aNewLine);
      }
    }
    else
    {
      returnText = new StringBuffer("<no exception stack trace>");
    }

    return returnText.toString();
  }

  String getExceptionMethodName()
  {
    String returnString = "<unknown method>";

    // The same two-flag check guards each getException getter: the exception must be associated
    // and the nested record's own field must be valid.
    if ( theExceptionVM11d && theExceptionLogRecord.theMethodNameVM11d )
    {
      returnString = theExceptionLogRecord.theMethodName;
    }

    return returnString;
  }

  String getExceptionOriginClassName()
  {
    String returnString = "<unknown class>";

    if ( theExceptionVM11d && theExceptionLogRecord.theClassNameVM11d )
    {
      returnString = theExceptionLogRecord.theClassName;
    }

    return returnString;
  }

  String getExceptionPackageName()
  {
    String returnString = "<unknown package>";

    if ( theExceptionVM11d && theExceptionLogRecord.thePackageNameVM11d )
    {
      returnString = theExceptionLogRecord.thePackageName;
    }

    return returnString;
  }

  String getExceptionSourceFile()
  {
    String returnString = "<unknown source>";

    if ( theExceptionVM11d && theExceptionLogRecord.theSourceFileVM11d )
    {
      returnString = theExceptionLogRecord.theSourceFile;
    }

    return returnString;
  }

  long getExceptionSourceLine()
  {
    long returnLong = -1;

    if ( theExceptionVM11d && theExceptionLogRecord.theSourceLineVM11d )
    {
      returnLong = theExceptionLogRecord.theSourceLine;
    }

    return returnLong;
  }

  String getExceptionSourceLineAsString()
  {
    String returnString = "<unknown line>";

    if ( theExceptionVM11d && theExceptionLogRecord.theSourceLineVM11d )
    {
      returnString = Long.toString(theExceptionLogRecord.theSourceLine);
    }

    return returnString;
  }

  LogRecordType getRecordType()
  {
    return theLogRecordType;
  }

  String getRecordTypeAsString()
  {
    // Delegates to LogRecordType.toString, which returns the name the type was built with.
    return theLogRecordType.toString();
  }

  // ////////////////////////////////////////
  // ASSOCIATED EVENT sub-record

  void associateEvent(Event aEvent)
  {
    // Keep Event Information
    theEvent               = aEvent;
    // aEvent must be non-null. The object id is read twice, once to store it and once for the
    // translated text.
    theEventOid            = theEvent.getObjectId();
    theEventOidAsText      = OidMapper.translate(theEvent.getObjectId());
    if (theEvent.getFormatter() != null) {
      theEventFormatterClass = (theEvent.getFormatter()).getClass().toString();
    }
    else {
      // A missing formatter is stored as a placeholder, so getEventFormatterClass never returns
      // null once an event is associated.
      theEventFormatterClass = "<no formatter>";    
    }
    // The active state is captured now. Later changes to the event do not show in getEventActive
    // or getEventActiveAsText.
    theEventIsActive       = theEvent.isActive();

    // Initialise Vectors
    theVariableBindingsOidsAsText    = new Vector();
    theVariableBindingsValuesClass   = new Vector();
    theVariableBindingsValuesAsText  = new Vector();
    
    // Fill Variable Bindings Vectors
    Enumeration anEnumeration = theEvent.getVariableBindings();
    VariableBinding aVariableBinding;

    while (anEnumeration.hasMoreElements()) {
      aVariableBinding  = (VariableBinding)(anEnumeration.nextElement());
      theVariableBindingsOidsAsText.add(
          OidMapper.translate(aVariableBinding.getObjectId()));
          
      // A null value adds "<null>" to both the class and the text vectors, so all three vectors
      // keep the same length.
      if (aVariableBinding.getValue() == null) {
        theVariableBindingsValuesClass.add("<null>");
        theVariableBindingsValuesAsText.add("<null>");
      }
      else {
        theVariableBindingsValuesClass.add(
            (aVariableBinding.getValue()).getClass().toString());
        theVariableBindingsValuesAsText.add(
            aVariableBinding.getValue().toString());
      }
    }

    // Set validity flag
    theEventVM11d = true;
  }

  // ////////////////////////////////////////

  ObjectId getEventOid()
  {
    // Returns null before any event is associated, with no placeholder.
    return theEventOid;
  }

  String getEventOidAsText()
  {
    String result = "<no event>";
    
    if ( theEventVM11d )
    {
      result = theEventOidAsText;
    }
    
    return result;    
  }

  String getEventFormatterClass()
  {
    String result = "<no formatter>";
    
    if ( theEventVM11d )
    {
      result = theEventFormatterClass;
    }
    
    return result;
  }

  boolean getEventActive()
  {
    // Returns false both for an inactive event and when no event has been associated.
    // getEventActiveAsText tells these two cases apart.
    return theEventIsActive;
  }

  String getEventActiveAsText()
  {
    String result = "<no event>";
    
    if ( theEventVM11d )
    {
      if (theEventIsActive) {
        result = "<active>";
      }
      else {
        result = "<not active>";
      }
    }
    
    return result;
  }

  String getEventVariableBindings(String pvtTabulation, String aNewLine)
  {
    // With no event associated this stays empty, so the method returns "" rather than a
    // placeholder.
    StringBuffer result = new StringBuffer();
    
    if ( theEventVM11d )
    {
      if (theVariableBindingsOidsAsText.size() > 0) {
        // The tabulation comes only before the first binding. Each binding is written as oid text,
        // then the value class in parentheses, then the value text and a newline, for example "x:
        // (class java.lang.Integer) 5".
        result.append(pvtTabulation);
        for (int i=0; i<theVariableBindingsOidsAsText.size(); i++) {
          result.append((String)theVariableBindingsOidsAsText.elementAt(i));
          result.append(": (");
          result.append((String)theVariableBindingsValuesClass.elementAt(i));
          result.append(") ");
          result.append((String)theVariableBindingsValuesAsText.elementAt(i));
          result.append(aNewLine);
        }
      }
      else {
        // No tabulation is added before this placeholder.
        result.append("<no variable bindings>");
      }
    }
    
    return result.toString();
  }

  // ////////////////////////////////////////
  // ASSOCIATED OID

  void associateObjectId(ObjectId anObjectId)
  {
    theObjectId   = anObjectId;
    // The translated text is computed once, here, and getObjectIdAsText returns that stored text.
    theObjectIdAsText   = OidMapper.translate(theObjectId);
    theObjectIdVM11d    = true;
  }

  // ////////////////////////////////////////

  ObjectId getObjectId()
  {
    // Returns null before associateObjectId has run.
    return theObjectId;
  }

  String getObjectIdAsText()
  {
    String result = "<no oid>";
    
    if ( theObjectIdVM11d )
    {
      result =  theObjectIdAsText;
    }
    
    return result;
  }

  // ////////////////////////////////////////
  // VALUE STRINGS

  void associateValue(Object aValue)
  {
    // Keep track of value
    if ( aValue == null )
    {
      // A null value is stored as "<null>" for both the class and the text, and is still marked
      // valid.
      theValueClass = theValueAsText = "<null>";
    }
    else
    {
      theValueClass = aValue.getClass().toString();
      // The text form is taken now, so later changes to the value do not show in getValueAsText.
      theValueAsText = aValue.toString();
    }
    theValueVM11d = true;
  }

  // ////////////////////////////////////////

  String getValueClass()
  {
    String result = "<no value>";
    
    if ( theValueVM11d )
    {
      result = theValueClass;
    }

    return result;
  }

  String getValueAsText()
  {
    String result = "<no value>";
    
    if ( theValueVM11d )
    {
      result =  theValueAsText;
    }
    
    return result;
  }

  // ////////////////////////////////////////
  // GET TYPE

  void setGetType(int aGetType)
  {
    // set get type
    theGetType = aGetType;

    theGetTypeVM11d = true;
  }

  // ////////////////////////////////////////

  int getGetType()
  {
    // Returns -1 when unset, which cannot be told apart from a stored get type of -1.
    int result = -1;
    
    if ( theGetTypeVM11d )
    {
      result = theGetType;
    }
    
    return result;
  }

  String getGetTypeAsText()
  {
    String result = "<no get type>";
    
    if ( theGetTypeVM11d )
    {
      // 0: value, 1: availability, 2: allowed values, 3: formatter
      switch(theGetType)
      {
        case 0 :
          result =  "<Get Value>";
        break;
        
        case 1 :
          result =  "<Get Availability>";
        break;
        
        case 2 :
          result =  "<Get Allowed Values>";
        break;
        
        case 3 :
          result =  "<Get Formatter>";    
        break;
        
        // Any code outside 0 to 3, such as 4 or -1, falls through to this placeholder.
        default:
          result =  "<unknown get type>";         
        break;
      }
    }
    
    return result;
  }
}
