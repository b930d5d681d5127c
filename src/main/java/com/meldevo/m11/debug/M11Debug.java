/*
 * Collects debug records from any thread into one shared FIFO queue, and a daemon thread started
 * by setupM11Debug drains that queue and passes each record to the registered targets.
 * setupM11Debug must run first because it sets the base timestamp, the filter level, the targets
 * and the draining thread. Callers are gated in two ways: the overloads that take a Severity
 * compare it with theFilterSeverity, while the other methods read boolean flags that
 * setFilterSeverity computes from that level. Gets and sets are also reported to ResultMonitor,
 * and thread starts are reported to ThreadTracker on the caller's thread before anything is
 * queued.
 */
package com.meldevo.m11.debug;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;

import java.util.Iterator;
import java.util.Vector;

/**
 * M11Debug class.
 * 
 * Every log call that passes the current filter severity creates a LogRecord
 * with the current system time, the time since setup and the memory figures.
 * The record is added to a static queue of LogRecords, and the queue is
 * notified.
 * 
 * A daemon "logging" thread waits on this queue and hands every record to the
 * registered DebugTargets.
 * 
 */
public class M11Debug
{
    /**
     * Levels rise from 1 to 6, and a filter logs every level whose number is at or below its own.
     * So an Invocations (6) filter passes all six levels, while a Development (2) filter passes
     * only Critical and Development.
     */
    public static final Severity kSeverityCritical = new Severity(1, "Critical");
    public static final Severity kSeverityDevelopment = new Severity(2, "Development");
    public static final Severity kSeverityVerbose = new Severity(3, "Verbose");
    public static final Severity kSeverityIO = new Severity(4, "IO");
    public static final Severity kSeverityM11 = new Severity(5, "M11");
    public static final Severity kSeverityInvocations = new Severity(6, "Invocations");
    
    /**
     * Level 0 is below all six public levels. A filter set to it makes every flag false and fails
     * every severity check made with those levels.
     */
    private static final Severity kSeverityNoDebug = new Severity(0, "NoDebug");
    
    /**
     * Record types tag each LogRecord. setupM11Debug gives each of the Log, Exception, Enter, Exit
     * and ThreadStart types its own format string through a Filter.
     */
    public static final LogRecordType kLog = new LogRecordType(1, "Log");
    public static final LogRecordType kException = new LogRecordType(2, "Exception");
    public static final LogRecordType kExceptionSubRecord = new LogRecordType(3, "ExceptionSubRecord");
    public static final LogRecordType kEnter = new LogRecordType(4, "Enter");
    public static final LogRecordType kExit = new LogRecordType(5, "Exit");
    public static final LogRecordType kUpdate = new LogRecordType(6, "Update");
    public static final LogRecordType kGet = new LogRecordType(6, "Get");
    public static final LogRecordType kSet = new LogRecordType(7, "Set");
    public static final LogRecordType kThreadStart = new LogRecordType(8, "ThreadStart");
    public static final LogRecordType kGetResult = new LogRecordType(9, "GetResult");
    
    /**
     * These hold the cached answers of theFilterSeverity.log for each public level, and
     * setFilterSeverity rewrites all six together. Most logging methods test one of these flags at
     * the top instead of comparing levels.
     */
    public static boolean Critical = false;
    public static boolean Development = false;
    public static boolean Verbose = false;
    public static boolean IO = false;
    public static boolean M11 = false;
    public static boolean Invocations = false;

    /**
     * Stays null until setFilterSeverity runs, which setupM11Debug does first. The log overloads
     * that take a Severity dereference it, so that call must have happened before they are used.
     */
    private static Severity theFilterSeverity;
    /**
     * Set by setupM11Debug. Each record's delta is its timestamp minus this value, so a call made
     * 1500 ms after setup gets a delta of 1500.
     */
    private static long theBaseTimestamp;

    /**
     * Hands records from logging callers to the logging thread. Every add, remove and emptiness
     * check happens inside synchronized(theDebugQueue), and the same monitor carries the
     * wait/notify signal.
     */
    private static Vector<LogRecord> theDebugQueue = new Vector<LogRecord>();

    /**
     * Filled through addDebugTarget. The logging thread walks this list, in insertion order, for
     * each record it dequeues.
     */
    private static Vector<DebugTarget> theDebugTargets = new Vector<DebugTarget>();


    /**
     * The class is used only through its static members, so no instance is ever created.
     */
    private M11Debug()
    {
    }
    
    /**
     * A target added here receives every record dequeued afterwards. That includes records that
     * were queued before it was added but not yet drained, because the target list is read at
     * dispatch time.
     */
    static void addDebugTarget(DebugTarget debugTarget)
    {
        theDebugTargets.add(debugTarget);
    }

    /**
     * Gated only on the Invocations flag, so when the flag is false the method returns before
     * reading the clock or memory. The record carries only the fixed message and no source object.
     */
    public static void enter()
    {
        if ( !Invocations ) return;
        
        // Clock and memory are read on the calling thread at the moment of the call, not later
        // when the logging thread dispatches the record.
        long timestamp = System.currentTimeMillis();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        
        LogRecord rec = new LogRecord(kSeverityInvocations,
                                        kEnter, 
                                        timestamp,
                                        timestamp - theBaseTimestamp,
                                        totalMemory,
                                        freeMemory);
        rec.setMessage("Entered");

        // The add and the notify must both happen under the queue's monitor. Calling notify
        // outside it throws IllegalMonitorStateException, and holding it means the logging thread
        // cannot miss the signal between its isEmpty check and its wait.
        synchronized (theDebugQueue)
        {
            theDebugQueue.add(rec);
            theDebugQueue.notify();
        }
    }

    /**
     * Variant of enter() whose record also carries aSourceObject; the gate and the queueing are
     * identical.
     */
    public static void enter(Object aSourceObject)
    {
        if ( !Invocations ) return;

        long timestamp = System.currentTimeMillis();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        
        LogRecord rec = new LogRecord(kSeverityInvocations,
                                        kEnter, 
                                        timestamp,
                                        timestamp - theBaseTimestamp,
                                        totalMemory,
                                        freeMemory);
        rec.setMessage("Entered");
        rec.associateObject(aSourceObject);
        synchronized (theDebugQueue)
        {
            theDebugQueue.add(rec);
            theDebugQueue.notify();
        }
    }

    /**
     * Counterpart of enter(), tagged kExit under the same Invocations gate. The "everything" setup
     * prints these records with a leading minus sign and without memory figures.
     */
    public static void exit()
    {
        if ( !Invocations ) return;

        long timestamp = System.currentTimeMillis();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        
        LogRecord rec = new LogRecord(kSeverityInvocations,
                                        kExit, 
                                        timestamp,
                                        timestamp - theBaseTimestamp,
                                        totalMemory,
                                        freeMemory);
        rec.setMessage("Exited");

        synchronized (theDebugQueue)
        {
            theDebugQueue.add(rec);
            theDebugQueue.notify();
        }
    }

    /**
     * Variant of exit() that also attaches aSourceObject to the record.
     */
    public static void exit(Object aSourceObject)
    {
        if ( !Invocations ) return;

        long timestamp = System.currentTimeMillis();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        
        LogRecord rec = new LogRecord(kSeverityInvocations,
                                        kExit, 
                                        timestamp,
                                        timestamp - theBaseTimestamp,
                                        totalMemory,
                                        freeMemory);
        rec.setMessage("Exited");
        rec.associateObject(aSourceObject);

        synchronized (theDebugQueue)
        {
            theDebugQueue.add(rec);
            theDebugQueue.notify();
        }
    }

    /**
     * Compares the caller's level directly with theFilterSeverity. For example, with a Verbose (3)
     * filter, a Development (2) call is queued and an IO (4) call is dropped.
     */
    public static void log(Severity aSeverity, Exception anException)
    {
        if ( !theFilterSeverity.log(aSeverity)) return;

        long timestamp = System.currentTimeMillis();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        
        // The record keeps the caller's severity, not the filter's.
        LogRecord rec = new LogRecord(aSeverity, 
                                        kException,
                                        timestamp,
                                        timestamp - theBaseTimestamp,
                                        totalMemory,
                                        freeMemory);
        // Typed kException with no message set, so the exception itself is the record's content.
        rec.associateException(anException);

        synchronized (theDebugQueue)
        {
            theDebugQueue.add(rec);
            theDebugQueue.notify();
        }
    }

    /**
     * Typed kLog but sets no message; only the source object is attached.
     */
    public static void log(Severity aSeverity, Object aSourceObject)
    {
        if ( !theFilterSeverity.log(aSeverity)) return;

        long timestamp = System.currentTimeMillis();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        
        LogRecord rec = new LogRecord(aSeverity, 
                                        kLog,
                                        timestamp,
                                        timestamp - theBaseTimestamp,
                                        totalMemory,
                                        freeMemory);
        rec.associateObject(aSourceObject);

        synchronized (theDebugQueue)
        {
            theDebugQueue.add(rec);
            theDebugQueue.notify();
        }
    }

    /**
     * Typed kException like log(Severity, Exception), with the source object attached as well.
     */
    public static void log(Severity aSeverity, Object aSourceObject, Exception anException)
    {
        if ( !theFilterSeverity.log(aSeverity)) return;

        long timestamp = System.currentTimeMillis();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        
        LogRecord rec = new LogRecord(aSeverity, 
                                        kException,
                                        timestamp,
                                        timestamp - theBaseTimestamp,
                                        totalMemory,
                                        freeMemory);
        rec.associateException(anException);
        rec.associateObject(aSourceObject);

        synchronized (theDebugQueue)
        {
            theDebugQueue.add(rec);
            theDebugQueue.notify();
        }
    }

    /**
     * Same as log(Severity, String) with a source object added to the record.
     */
    public static void log(Severity aSeverity, Object aSourceObject, String aMessage)
    {
        if ( !theFilterSeverity.log(aSeverity)) return;

        long timestamp = System.currentTimeMillis();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        
        LogRecord rec = new LogRecord(aSeverity, 
                                        kLog,
                                        timestamp,
                                        timestamp - theBaseTimestamp,
                                        totalMemory,
                                        freeMemory);
        rec.setMessage(aMessage);
        rec.associateObject(aSourceObject);

        synchronized (theDebugQueue)
        {
            theDebugQueue.add(rec);
            theDebugQueue.notify();
        }
    }

    /**
     * Message-only form under the Severity check; no object is attached.
     */
    public static void log(Severity aSeverity, String aMessage)
    {
        if ( !theFilterSeverity.log(aSeverity)) return;

        long timestamp = System.currentTimeMillis();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        
        LogRecord rec = new LogRecord(aSeverity, 
                                        kLog,
                                        timestamp,
                                        timestamp - theBaseTimestamp,
                                        totalMemory,
                                        freeMemory);
        rec.setMessage(aMessage);

        synchronized (theDebugQueue)
        {
            theDebugQueue.add(rec);
            theDebugQueue.notify();
        }
    }

    /**
     * Always records at Critical. It checks the Critical flag, which is true for any filter level
     * of 1 or more, instead of consulting theFilterSeverity.
     */
    public static void log(Exception anException)
    {
        if ( !Critical ) return;
        
        long timestamp = System.currentTimeMillis();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        
        LogRecord rec = new LogRecord(kSeverityCritical,
                                        kException, 
                                        timestamp,
                                        timestamp - theBaseTimestamp,
                                        totalMemory,
                                        freeMemory);
        rec.associateException(anException);

        synchronized (theDebugQueue)
        {
            theDebugQueue.add(rec);
            theDebugQueue.notify();
        }
    }

    /**
     * Message counterpart of log(Exception), with the same Critical gate and severity.
     */
    public static void log(String aMessage)
    {
        if ( !Critical ) return;

        long timestamp = System.currentTimeMillis();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        
        LogRecord rec = new LogRecord(kSeverityCritical,
                                        kLog, 
                                        timestamp,
                                        timestamp - theBaseTimestamp,
                                        totalMemory,
                                        freeMemory);
        rec.setMessage(aMessage);

        synchronized (theDebugQueue)
        {
            theDebugQueue.add(rec);
            theDebugQueue.notify();
        }
    }

    /**
     * Logs a data-source get at M11 level and reports the same call to ResultMonitor. The get type
     * is stored on the record and passed on as well, while the value passed to ResultMonitor is
     * null.
     */
    public static void logGet(Object aSource, ObjectId anOid, int aGetType, GetResult aResult)
    {
        if ( !M11 ) return;

        long timestamp = System.currentTimeMillis();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        
        LogRecord rec = new LogRecord(kSeverityM11,
                                        kGet, 
                                        timestamp,
                                        timestamp - theBaseTimestamp,
                                        totalMemory,
                                        freeMemory);
        rec.associateObject(aSource);
        rec.associateObjectId(anOid);
        rec.setGetType(aGetType);
        
        // ResultMonitor is called on the caller's thread before the record is queued, so whatever
        // it does runs synchronously with the logging call.
        ResultMonitor.registerGetResult(aSource, anOid, aGetType, null, aResult);
        
        synchronized (theDebugQueue)
        {
            theDebugQueue.add(rec);
            theDebugQueue.notify();
        }
    }

    /**
     * Overload without a get type: ResultMonitor receives 0 for the type and null for the value,
     * and the record gets no get type.
     */
    public static void logGet(Object aSource, ObjectId anOid, GetResult aResult)
    {
        if ( !M11 ) return;
        long timestamp = System.currentTimeMillis();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        
        LogRecord rec = new LogRecord(kSeverityM11,
                                        kGet, 
                                        timestamp,
                                        timestamp - theBaseTimestamp,
                                        totalMemory,
                                        freeMemory);
        rec.associateObject(aSource);
        rec.associateObjectId(anOid);
        
        ResultMonitor.registerGetResult(aSource, anOid, 0, null, aResult);
        synchronized (theDebugQueue)
        {
            theDebugQueue.add(rec);
            theDebugQueue.notify();
        }
    }

    /**
     * Overload for a get that produced a value. The value goes onto the record and to
     * ResultMonitor, and the type is passed as 0.
     */
    public static void logGet(Object aSource, ObjectId anOid, Object aValue, 
            GetResult aResult)
    {
        if ( !M11 ) return;

        long timestamp = System.currentTimeMillis();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        
        LogRecord rec = new LogRecord(kSeverityM11,
                                        kGet, 
                                        timestamp,
                                        timestamp - theBaseTimestamp,
                                        totalMemory,
                                        freeMemory);
        rec.associateObject(aSource);
        rec.associateObjectId(anOid);
        rec.associateValue(aValue);
        
        ResultMonitor.registerGetResult(aSource, anOid, 0, aValue, aResult);
        
        synchronized (theDebugQueue)
        {
            theDebugQueue.add(rec);
            theDebugQueue.notify();
        }
    }

    /**
     * Set counterpart of logGet, typed kSet. It reports the written value and its SetResult to
     * ResultMonitor.registerSetResult.
     */
    public static void logSet(Object aSource, ObjectId anOid, Object aValue,
            SetResult aResult)
    {
        if ( !M11 ) return;

        long timestamp = System.currentTimeMillis();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        
        LogRecord rec = new LogRecord(kSeverityM11,
                                        kSet, 
                                        timestamp,
                                        timestamp - theBaseTimestamp,
                                        totalMemory,
                                        freeMemory);
        rec.associateObject(aSource);
        rec.associateObjectId(anOid);
        rec.associateValue(aValue);

        ResultMonitor.registerSetResult(aSource, anOid, aValue, aResult);
        
        synchronized (theDebugQueue)
        {
            theDebugQueue.add(rec);
            theDebugQueue.notify();
        }
    }
    
    /**
     * There are two gates. Critical (filter level 1 or more) decides whether ThreadTracker hears
     * about the thread, and Verbose (level 3 or more) decides whether a record is also queued.
     * With a Development filter, for example, the thread is registered but nothing is logged.
     */
    public static void logThreadStart(Object aSource, String aThreadGroupName)
    {
        if ( !Critical ) return;
        
        long timestamp = System.currentTimeMillis();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();

        // Registration comes before the Verbose check so that threads are tracked even at levels
        // where no record is written. The timestamps above are read first so that a record, if one
        // is written, reflects the call time.
        ThreadTracker.registerThread(aSource, aThreadGroupName);
        
        if ( !Verbose ) return;
        
        // The severity is fixed at Verbose to match the second gate, not Critical as the first
        // gate might suggest.
        LogRecord rec = new LogRecord(kSeverityVerbose,
                                        kThreadStart,
                                        timestamp,
                                        timestamp - theBaseTimestamp,
                                        totalMemory,
                                        freeMemory);
        rec.associateObject(aSource);

        synchronized (theDebugQueue)
        {
            theDebugQueue.add(rec);
            theDebugQueue.notify();
        }
    }
    
    /**
     * Logs an update event for aSource at M11 level with the event attached. Unlike the get and
     * set methods, it calls neither ResultMonitor nor a tracker.
     */
    public static void logUpdate(Object aSource, Event anEvent)
    {
        if ( !M11 ) return;

        long timestamp = System.currentTimeMillis();
        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();
        
        LogRecord rec = new LogRecord(kSeverityM11,
                                        kUpdate,
                                        timestamp,
                                        timestamp - theBaseTimestamp,
                                        totalMemory,
                                        freeMemory);
        rec.associateObject(aSource);
        rec.associateEvent(anEvent);
        synchronized (theDebugQueue)
        {
            theDebugQueue.add(rec);
            theDebugQueue.notify();
        }
    }

    /**
     * Consumer loop for the queue. It returns at once unless it runs on a daemon thread; on a
     * daemon thread it loops forever and never returns.
     */
    static void runLoggingThread()
    {
        if ( !Thread.currentThread().isDaemon() ) return;
        
        while ( true )
        {
            LogRecord rec = null;
            
            synchronized (theDebugQueue)
            {
                // Waits only when the queue is empty. A record queued before this check is taken
                // without waiting, because the producer added it under the same lock.
                if ( theDebugQueue.isEmpty() )
                {
                    try
                    {
                        theDebugQueue.wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
                // Checked again after waking because wait can end through an interrupt or
                // spuriously with nothing added. In that case rec stays null and the loop simply
                // goes round again.
                if ( !theDebugQueue.isEmpty())
                {
                    // Taking index 0 delivers records in the order they were queued.
                    rec = theDebugQueue.remove(0);
                }
            }
            
            // Targets are called after the lock is released, so a slow target does not block
            // threads that are trying to queue new records.
            if (rec != null)
            {
                Iterator<DebugTarget> iter = theDebugTargets.iterator();
                while ( iter.hasNext() )
                {
                    DebugTarget target = iter.next();
                    // Every target is offered every record; choosing what to print is left to each
                    // target and its formats.
                    target.processLogRecord(rec);
                }
            }
        }
    }

    /**
     * Replaces the filter and recomputes all six flags from it, so the flags and theFilterSeverity
     * agree afterwards. The argument must not be null, since log is called on it at once. For
     * example, a Verbose (3) filter sets Critical, Development and Verbose true and IO, M11 and
     * Invocations false.
     */
    public static void setFilterSeverity(Severity aFilterSeverity)
    {
        theFilterSeverity = aFilterSeverity;
        
        if ( theFilterSeverity.log(kSeverityCritical))
        {        
            Critical = true;
        }
        else
        {
            Critical = false;
        }
        
        if ( theFilterSeverity.log(kSeverityDevelopment))
        {        
            Development = true;
        }
        else
        {
            Development = false;
        }

        if ( theFilterSeverity.log(kSeverityVerbose))
        {        
            Verbose = true;
        }
        else
        {
            Verbose = false;
        }
        
        if ( theFilterSeverity.log(kSeverityIO))
        {
            IO = true;
        }
        else
        {
            IO = false;
        }
        
        if ( theFilterSeverity.log(kSeverityM11))
        {
            M11 = true;
        }
        else
        {
            M11 = false;
        }
        
        if ( theFilterSeverity.log(kSeverityInvocations))
        {
            Invocations = true;
        }
        else
        {
            Invocations = false;
        }
    }
    
    /**
     * Records the base timestamp, starts from the NoDebug level, then applies each argument in
     * order. An argument beginning with @ names a config file to parse. The keywords everything,
     * verbose and development, in any case, each set a level and add a record.txt target plus a
     * target built with no file name. Any other argument is skipped. A later keyword replaces an
     * earlier keyword's level, while every keyword adds its own pair of targets.
     */
    public static void setupM11Debug(String[] anArgs)
    {
        theBaseTimestamp = System.currentTimeMillis();
        // Arguments that are no debug keyword (such as the storage type) leave this level.
        setFilterSeverity(kSeverityNoDebug);
        
        // The logging thread is started only when there are arguments, even if none of them is a
        // keyword. With no arguments nothing drains the queue, but the NoDebug level stops all six
        // public levels from queueing records.
        if ( anArgs.length > 0)
        {
            for ( int i = 0; i < anArgs.length; i++ )
            {
                // The text after @ is passed on as the file name, so @debug.cfg parses debug.cfg.
                if ( anArgs[i].startsWith("@") )
                {
                    // Parse a config file with this name
                    DebugConfigParser.parseConfigFile(anArgs[i].substring(1));
                }
                else if ( anArgs[i].equalsIgnoreCase("everything"))
                {
                    // Invocations is the highest level, so all six flags become true and enter and
                    // exit records are produced.
                    setFilterSeverity(kSeverityInvocations);
                    
                    // Both targets receive exactly the same formats, one after the other, for each
                    // record type.
                    DebugTarget target = new DebugTarget("record.txt");
                    DebugTarget consoleTarget = new DebugTarget();
                    
                    String fmtSpec = "";
                    
                    // Enter records print with a leading plus sign and the free/total memory
                    // figures; exit records below use a leading minus sign and omit the memory.
                    fmtSpec = "+{DeltaTimestamp} {ClassName}.{MethodName}() [{SourceFile}:{SourceLine}] on {ThreadName} Mem: {FreeMemory}/{TotalMemory}\n";
                    Filter enterFilter = new Filter(2, 2, kEnter);
                    // A new filter vector is built for each format, and the same vector object is
                    // handed to both targets.
                    Vector<Filter> filterVector = new Vector<Filter>();
                    filterVector.add(enterFilter);

                    target.addFormat(filterVector, null, fmtSpec);
                    consoleTarget.addFormat(filterVector, null, fmtSpec);

                    fmtSpec = "-{DeltaTimestamp} {ClassName}.{MethodName}() [{SourceFile}:{SourceLine}] on {ThreadName}\n";
                    Filter exitFilter = new Filter(2, 2, kExit);
                    filterVector = new Vector<Filter>();
                    filterVector.add(exitFilter);
                    
                    target.addFormat(filterVector, null, fmtSpec);
                    consoleTarget.addFormat(filterVector, null, fmtSpec);
                    
                    // The exception format spans three lines: severity and exception text, the
                    // thread name, then the stack trace.
                    fmtSpec = "{Severity} Exception {ExceptionClass} : {ExceptionMessage}\n" +
                    "   On thread {ThreadName}\n" +
                    "{ExceptionStackTrace}\n";
                    Filter exceptionFilter = new Filter(2, 2, kException);
                    filterVector = new Vector<Filter>();
                    filterVector.add(exceptionFilter);
                    
                    target.addFormat(filterVector, null, fmtSpec);
                    consoleTarget.addFormat(filterVector, null, fmtSpec);

                    // ThreadStart records are queued only when Verbose is true, which both the
                    // everything and verbose levels satisfy.
                    fmtSpec = "[{SourceFile}:{SourceLine}]- {ThreadName} started ({AssociatedObject})\n";
                    Filter threadStartFilter = new Filter(2, 2, kThreadStart);
                    filterVector = new Vector<Filter>();
                    filterVector.add(threadStartFilter);
                    
                    target.addFormat(filterVector, null, fmtSpec);
                    consoleTarget.addFormat(filterVector, null, fmtSpec);

                    // Plain log records show the severity, call site, message and associated
                    // object.
                    fmtSpec = "{Severity} [{SourceFile}:{SourceLine}]- {LogMessage} ({AssociatedObject})\n";
                    Filter logFilter = new Filter(2, 2, kLog);
                    filterVector = new Vector<Filter>();
                    filterVector.add(logFilter);
                    
                    target.addFormat(filterVector, null, fmtSpec);
                    consoleTarget.addFormat(filterVector, null, fmtSpec);
                    
                    addDebugTarget(target);
                    addDebugTarget(consoleTarget);
                }
                else if ( anArgs[i].equalsIgnoreCase("verbose"))
                {
                    // No Enter or Exit format is added here. The Verbose level keeps Invocations
                    // false, so enter and exit return early anyway.
                    setFilterSeverity(kSeverityVerbose);
                    
                    DebugTarget target = new DebugTarget("record.txt");
                    DebugTarget consoleTarget = new DebugTarget();
                    
                    String fmtSpec = "";
                    
                    fmtSpec = "{Severity} Exception {ExceptionClass} : {ExceptionMessage}\n" +
                    "   On thread {ThreadName}\n" +
                    "{ExceptionStackTrace}\n";
                    Filter exceptionFilter = new Filter(2, 2, kException);
                    Vector<Filter> filterVector = new Vector<Filter>();
                    filterVector.add(exceptionFilter);
                    
                    target.addFormat(filterVector, null, fmtSpec);
                    consoleTarget.addFormat(filterVector, null, fmtSpec);

                    fmtSpec = "[{SourceFile}:{SourceLine}]- {ThreadName} started ({AssociatedObject})\n";
                    Filter threadStartFilter = new Filter(2, 2, kThreadStart);
                    filterVector = new Vector<Filter>();
                    filterVector.add(threadStartFilter);
                    
                    target.addFormat(filterVector, null, fmtSpec);
                    consoleTarget.addFormat(filterVector, null, fmtSpec);

                    fmtSpec = "{Severity} [{SourceFile}:{SourceLine}]- {LogMessage} ({AssociatedObject})\n";
                    Filter logFilter = new Filter(2, 2, kLog);
                    filterVector = new Vector<Filter>();
                    filterVector.add(logFilter);
                    
                    target.addFormat(filterVector, null, fmtSpec);
                    consoleTarget.addFormat(filterVector, null, fmtSpec);
                    
                    addDebugTarget(target);
                    addDebugTarget(consoleTarget);
                }
                else if ( anArgs[i].equalsIgnoreCase("development"))
                {
                    // The ThreadStart format is also omitted. At this level logThreadStart still
                    // registers threads but queues no record, because Verbose is false.
                    setFilterSeverity(kSeverityDevelopment);
                    
                    DebugTarget target = new DebugTarget("record.txt");
                    DebugTarget consoleTarget = new DebugTarget();
                    
                    String fmtSpec = "";
                    
                    fmtSpec = "{Severity} Exception {ExceptionClass} : {ExceptionMessage}\n" +
                    "   On thread {ThreadName}\n" +
                    "{ExceptionStackTrace}\n";
                    Filter exceptionFilter = new Filter(2, 2, kException);
                    Vector<Filter> filterVector = new Vector<Filter>();
                    filterVector.add(exceptionFilter);
                    
                    target.addFormat(filterVector, null, fmtSpec);
                    consoleTarget.addFormat(filterVector, null, fmtSpec);

                    fmtSpec = "{Severity} [{SourceFile}:{SourceLine}]- {LogMessage} ({AssociatedObject})\n";
                    Filter logFilter = new Filter(2, 2, kLog);
                    filterVector = new Vector<Filter>();
                    filterVector.add(logFilter);
                    
                    target.addFormat(filterVector, null, fmtSpec);
                    consoleTarget.addFormat(filterVector, null, fmtSpec);
                    
                    addDebugTarget(target);
                    addDebugTarget(consoleTarget);
                }
            }
            // Create a Daemon thread to handle the logging queue.
            
            Thread loggingThread = new Thread(new RunAdapter(), "M11Debug Logging Thread");
            // setDaemon must precede start. runLoggingThread returns at once on a non-daemon
            // thread, so without this line the queue would never drain. As a daemon, the waiting
            // thread also does not keep the JVM alive.
            loggingThread.setDaemon(true);
            loggingThread.start();
            
        }
        else
        {
            setFilterSeverity(kSeverityNoDebug);
        }
    }
    
    /**
     * Private inner class to provide the Daemon thread with a Runnable interface.
     */
    private static class RunAdapter implements Runnable
    {
        RunAdapter()
        {
        }
        
        /**
         * Runs the consumer loop on the thread created in setupM11Debug. The call does not return,
         * because that thread is a daemon.
         */
        public void run()
        {
            M11Debug.runLoggingThread();
        }
    }
}
