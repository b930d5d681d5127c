/*
 * Collects debug records from any thread and writes them from one background thread. Each public
 * logging method first checks a gate, either one of the static flags or theFilterSeverity.log for
 * the caller's severity. It then takes the time and heap figures on the caller's thread, builds a
 * LogRecord, appends it to theDebugQueue under that queue's monitor, and notifies. setupOEMDebug
 * must run first. It fixes the base for delta timestamps, then either parses the config file and
 * starts the single consumer thread, or switches every flag off. The consumer takes records in
 * arrival order and passes each one to every registered DebugTarget, which applies its own formats
 * and filters.
 */
package com.meldevo.util.OEMDebug;

import com.meldevo.m11.debug.LogRecord;
import com.meldevo.m11.debug.LogRecordType;
import com.meldevo.m11.debug.ResultMonitor;
import com.meldevo.m11.debug.Severity;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

/**
 * Static front end for debug logging. Callers build a LogRecord on their own thread and queue it;
 * one daemon thread drains the queue and hands each record to every registered target.
 */
public class OEMDebug {
    
    /**
     * No instances are made; all state and behaviour are static and shared by the whole JVM.
     */
    private OEMDebug() {
    }
    
    /**
     * Codes 1 to 7 go with the names shown. setFilterSeverity tests each of these constants
     * against the current filter to set the matching public flag of the same name.
     */
    public static final Severity	kSeverityOEM			= new Severity(1, "OEM");
    public static final Severity	kSeverityCritical		= new Severity(2, "Critical");
    public static final Severity	kSeverityDevelopment	= new Severity(3, "Development");
    public static final Severity	kSeverityVerbose		= new Severity(4, "Verbose");
    public static final Severity	kSeverityIO				= new Severity(5, "IO");
    public static final Severity	kSeverityM11			= new Severity(6, "M11");
    public static final Severity	kSeverityInvocations	= new Severity(7, "Invocations");
    /**
     * Private so callers cannot select it; setupOEMDebug uses it to turn every flag off when no
     * config file exists.
     */
    private static final Severity	kSeverityNoDebug		= new Severity(0, "NoDebug");
    
    /**
     * The record type travels with each LogRecord and tells a formatter what kind of event the
     * record describes, separately from its severity.
     */
    public static final LogRecordType kLog              = new LogRecordType(1, "Log");
    public static final LogRecordType kException        = new LogRecordType(2, "Exception");
    public static final LogRecordType kExceptionSubRecord = new LogRecordType(3, "ExceptionSubRecord");
    public static final LogRecordType kEnter            = new LogRecordType(4, "Enter");
    public static final LogRecordType kExit             = new LogRecordType(5, "Exit");
    /**
     * kUpdate and kGet share the code 6, so any comparison by code alone cannot tell them apart.
     */
    public static final LogRecordType kUpdate           = new LogRecordType(6, "Update");
    /**
     * Every logGet overload tags its records with this type.
     */
    public static final LogRecordType kGet				= new LogRecordType(6, "Get");
    public static final LogRecordType kSet				= new LogRecordType(7, "Set");
    public static final LogRecordType kThreadStart      = new LogRecordType(8, "ThreadStart");
    public static final LogRecordType kGetResult        = new LogRecordType(9, "GetResult");
    
    // Flags mirroring the current filter severity, for quick checks.
    public static boolean	OEM				= false;
    public static boolean	Critical		= false;
    public static boolean	Development		= false;
    public static boolean	Verbose			= false;
    public static boolean	IO				= false;
    /**
     * Gates logUpdate, logGet and logSet; when it is false those methods return before
     * ResultMonitor is called.
     */
    public static boolean	M11				= false;
    /**
     * Gates both enter and exit overloads, so entry and exit records appear or vanish together.
     */
    public static boolean	Invocations		= false;
    
    /**
     * Null until setupOEMDebug runs. The log overloads that take a Severity dereference it, so
     * calling them before setup throws NullPointerException, while the flag-checked methods simply
     * return.
     */
    private static Severity 	theFilterSeverity;
    /**
     * Zero until setupOEMDebug runs, so earlier records get a delta equal to the absolute time.
     */
    private static long			theBaseTimestamp;
    /**
     * Unbounded FIFO shared between callers and the logging thread; the monitor guards both access
     * and wait/notify.
     */
    private static Vector		theDebugQueue       = new Vector();
    /**
     * Filled through addDebugTarget. The logging thread walks it in insertion order, so every
     * record reaches every target in the order the targets were added.
     */
    private static Vector		theDebugTargets     = new Vector();
    
    /**
     * A relative name, so it resolves against the process working directory. It serves both as the
     * existence test that turns logging on and as the input handed to the parser.
     */
    private static final String theOEMDebugFile = "pcbeproxy.dbg";
    
    /**
     * Gated by the OEM flag rather than the filter severity, so it follows whatever
     * setFilterSeverity last computed.
     */
    public static void log(String aMessage) {
        if ( !OEM)
            return;
        
        // Time and memory are sampled here on the calling thread, so the record reflects the
        // moment of the call rather than the later moment the logging thread writes it.
        long aCurrentTimestamp      = System.currentTimeMillis();
        long aTotalMemory           = Runtime.getRuntime().totalMemory();
        long aFreeMemory            = Runtime.getRuntime().freeMemory();
        // The delta is the current time minus theBaseTimestamp. For example, with a base of 1000
        // and a current time of 1250 the record carries 250, meaning milliseconds since setup.
        LogRecord aLogRecord        = new LogRecord(kSeverityOEM, kLog, aCurrentTimestamp, (aCurrentTimestamp - theBaseTimestamp),
														aTotalMemory, aFreeMemory);
        aLogRecord.setMessage(aMessage);
        
        // The add and the notify must share one synchronized block. Object.notify throws
        // IllegalMonitorStateException unless the monitor is held, and adding under the lock keeps
        // the consumer's empty check consistent with the queue contents.
        synchronized ( theDebugQueue ) {
            theDebugQueue.add(aLogRecord);
            // notify is enough because only one thread ever waits on this queue.
            theDebugQueue.notify();
        }
    }
    
    public static void log(Severity aSeverity, String aMessage) {
        // The caller's own severity is judged by the filter object rather than by a flag, so any
        // Severity can be passed, not just the constants above.
        if ( !theFilterSeverity.log(aSeverity) )
            return;
        
        long aCurrentTimestamp      = System.currentTimeMillis();
        long aTotalMemory           = Runtime.getRuntime().totalMemory();
        long aFreeMemory            = Runtime.getRuntime().freeMemory();
        LogRecord aLogRecord        = new LogRecord(aSeverity, kLog, aCurrentTimestamp, (aCurrentTimestamp - theBaseTimestamp),
														aTotalMemory, aFreeMemory);
        aLogRecord.setMessage(aMessage);
        
        synchronized ( theDebugQueue ) {
            theDebugQueue.add(aLogRecord);
            theDebugQueue.notify();
        }
    }
    
    /**
     * Same as the severity and message overload, but an object is also attached to the record.
     */
    public static void log(Severity aSeverity, Object anObject, String aMessage) {
        if ( !theFilterSeverity.log(aSeverity) )
            return;
        
        long aCurrentTimestamp      = System.currentTimeMillis();
        long aTotalMemory           = Runtime.getRuntime().totalMemory();
        long aFreeMemory            = Runtime.getRuntime().freeMemory();
        LogRecord aLogRecord        = new LogRecord(aSeverity, kLog, aCurrentTimestamp, (aCurrentTimestamp - theBaseTimestamp),
														aTotalMemory, aFreeMemory);
        aLogRecord.setMessage(aMessage);
        aLogRecord.associateObject(anObject);
        
        synchronized ( theDebugQueue ) {
            theDebugQueue.add(aLogRecord);
            theDebugQueue.notify();
        }
    }
    
    /**
     * Carries no message of its own; the record is typed kException and holds the exception. It is
     * gated by the OEM flag like log(String).
     */
    public static void log(Exception anException) {
        if ( !OEM )
            return;
        
        long aCurrentTimestamp      = System.currentTimeMillis();
        long aTotalMemory           = Runtime.getRuntime().totalMemory();
        long aFreeMemory            = Runtime.getRuntime().freeMemory();
        LogRecord aLogRecord        = new LogRecord(kSeverityOEM, kException, aCurrentTimestamp, (aCurrentTimestamp - theBaseTimestamp),
														aTotalMemory, aFreeMemory);
        aLogRecord.associateException(anException);
        
        synchronized ( theDebugQueue ) {
            theDebugQueue.add(aLogRecord);
            theDebugQueue.notify();
        }
    }
    
    /**
     * Filtered on the caller's severity rather than the OEM flag; otherwise it builds the same
     * kException record.
     */
    public static void log(Severity aSeverity, Exception anException) {
        if ( !theFilterSeverity.log(aSeverity) )
            return;

        long aCurrentTimestamp      = System.currentTimeMillis();
        long aTotalMemory           = Runtime.getRuntime().totalMemory();
        long aFreeMemory            = Runtime.getRuntime().freeMemory();
        LogRecord aLogRecord        = new LogRecord(aSeverity, kException, aCurrentTimestamp, (aCurrentTimestamp - theBaseTimestamp),
														aTotalMemory, aFreeMemory);
        aLogRecord.associateException(anException);
        
        synchronized ( theDebugQueue ) {
            theDebugQueue.add(aLogRecord);
            theDebugQueue.notify();
        }
    }
    
    /**
     * Attaches both the exception and the object to a single kException record.
     */
    public static void log(Severity aSeverity, Object anObject, Exception anException) {
        if ( !theFilterSeverity.log(aSeverity) )
            return;
        
        long aCurrentTimestamp      = System.currentTimeMillis();
        long aTotalMemory           = Runtime.getRuntime().totalMemory();
        long aFreeMemory            = Runtime.getRuntime().freeMemory();
        LogRecord aLogRecord        = new LogRecord(aSeverity, kException, aCurrentTimestamp, (aCurrentTimestamp - theBaseTimestamp),
														aTotalMemory, aFreeMemory);
        aLogRecord.associateException(anException);
        aLogRecord.associateObject(anObject);
        
        synchronized ( theDebugQueue ) {
            theDebugQueue.add(aLogRecord);
            theDebugQueue.notify();
        }
    }
    
    /**
     * Typed kLog but no message is set; the attached object is the only payload besides the common
     * time and memory fields.
     */
    public static void log(Severity aSeverity, Object anObject) {
        if ( !theFilterSeverity.log(aSeverity) )
            return;
        
        long aCurrentTimestamp      = System.currentTimeMillis();
        long aTotalMemory           = Runtime.getRuntime().totalMemory();
        long aFreeMemory            = Runtime.getRuntime().freeMemory();
        LogRecord aLogRecord        = new LogRecord(aSeverity, kLog, aCurrentTimestamp, (aCurrentTimestamp - theBaseTimestamp),
														aTotalMemory, aFreeMemory);
        aLogRecord.associateObject(anObject);
        
        synchronized ( theDebugQueue ) {
            theDebugQueue.add(aLogRecord);
            theDebugQueue.notify();
        }
    }
    
    /**
     * Writes the fixed message "Entered" and pairs with exit(). To see these records, the filter
     * must enable kSeverityInvocations so that the Invocations flag is true.
     */
    public static void enter() {
        if ( !Invocations )
            return;
        
        long aCurrentTimestamp      = System.currentTimeMillis();
        long aTotalMemory           = Runtime.getRuntime().totalMemory();
        long aFreeMemory            = Runtime.getRuntime().freeMemory();
        LogRecord aLogRecord        = new LogRecord(kSeverityInvocations, kEnter, aCurrentTimestamp, (aCurrentTimestamp - theBaseTimestamp),
                                                    aTotalMemory, aFreeMemory);
        aLogRecord.setMessage("Entered");
        
        synchronized ( theDebugQueue ) {
            theDebugQueue.add(aLogRecord);
            theDebugQueue.notify();
        }
    }
    
    /**
     * Writes the fixed message "Exited"; like enter, it is gated only by the Invocations flag.
     */
    public static void exit() {
        if ( !Invocations )
            return;
        
        long aCurrentTimestamp      = System.currentTimeMillis();
        long aTotalMemory           = Runtime.getRuntime().totalMemory();
        long aFreeMemory            = Runtime.getRuntime().freeMemory();
        LogRecord aLogRecord        = new LogRecord(kSeverityInvocations, kExit, aCurrentTimestamp, (aCurrentTimestamp - theBaseTimestamp),
                                                    aTotalMemory, aFreeMemory);
        aLogRecord.setMessage("Exited");
        
        synchronized ( theDebugQueue ) {
            theDebugQueue.add(aLogRecord);
            theDebugQueue.notify();
        }
    }
    
    /**
     * Same as enter(), but the object is attached so that entries for different instances can be
     * told apart.
     */
    public static void enter(Object anObject) {
        if ( !Invocations )
            return;
        
        long aCurrentTimestamp      = System.currentTimeMillis();
        long aTotalMemory           = Runtime.getRuntime().totalMemory();
        long aFreeMemory            = Runtime.getRuntime().freeMemory();
        LogRecord aLogRecord        = new LogRecord(kSeverityInvocations, kEnter, aCurrentTimestamp, (aCurrentTimestamp - theBaseTimestamp),
                                                    aTotalMemory, aFreeMemory);
        aLogRecord.setMessage("Entered");
        aLogRecord.associateObject(anObject);
        
        synchronized ( theDebugQueue ) {
            theDebugQueue.add(aLogRecord);
            theDebugQueue.notify();
        }
    }
    
    /**
     * Same as exit(), but with the object attached.
     */
    public static void exit(Object anObject) {
        if ( !Invocations )
            return;
        
        long aCurrentTimestamp      = System.currentTimeMillis();
        long aTotalMemory           = Runtime.getRuntime().totalMemory();
        long aFreeMemory            = Runtime.getRuntime().freeMemory();
        LogRecord aLogRecord        = new LogRecord(kSeverityInvocations, kExit, aCurrentTimestamp, (aCurrentTimestamp - theBaseTimestamp),
                                                    aTotalMemory, aFreeMemory);
        aLogRecord.setMessage("Exited");
        aLogRecord.associateObject(anObject);
        
        synchronized ( theDebugQueue ) {
            theDebugQueue.add(aLogRecord);
            theDebugQueue.notify();
        }
    }
    
    /**
     * Typed kUpdate, which shares code 6 with kGet. The object and the event are attached to the
     * record.
     */
    public static void logUpdate(Object anObject, Event anEvent) {
        if ( !M11 )
            return;
        
        long aCurrentTimestamp      = System.currentTimeMillis();
        long aTotalMemory           = Runtime.getRuntime().totalMemory();
        long aFreeMemory            = Runtime.getRuntime().freeMemory();
        LogRecord aLogRecord        = new LogRecord(kSeverityM11, kUpdate, aCurrentTimestamp, (aCurrentTimestamp - theBaseTimestamp),
                                                    aTotalMemory, aFreeMemory);
        aLogRecord.associateObject(anObject);
        aLogRecord.associateEvent(anEvent);
        
        synchronized ( theDebugQueue ) {
            theDebugQueue.add(aLogRecord);
            theDebugQueue.notify();
        }
    }
    
    /**
     * With no get type or value supplied, ResultMonitor receives 0 for the type and null for the
     * value.
     */
    public static void logGet(Object anObserver, ObjectId anObjectId, GetResult  aGetResult) {
        if ( !M11 )
            return;
        
        long aCurrentTimestamp      = System.currentTimeMillis();
        long aTotalMemory           = Runtime.getRuntime().totalMemory();
        long aFreeMemory            = Runtime.getRuntime().freeMemory();
        LogRecord aLogRecord        = new LogRecord(kSeverityM11, kGet, aCurrentTimestamp, (aCurrentTimestamp - theBaseTimestamp),
                                                    aTotalMemory, aFreeMemory);
        aLogRecord.associateObject(anObserver);
        aLogRecord.associateObjectId(anObjectId);
        
        // The result is registered with ResultMonitor whether or not any target later writes the
        // record.
        ResultMonitor.registerGetResult(anObserver, anObjectId, 0, null, aGetResult);
        
        synchronized ( theDebugQueue ) {
            theDebugQueue.add(aLogRecord);
            theDebugQueue.notify();
        }
    }
    
    /**
     * The caller's get type is stored on the record and also forwarded to ResultMonitor, so both
     * see the same number.
     */
    public static void logGet(Object anObserver, ObjectId anObjectId, int aGetType, GetResult aGetResult) {
        if ( !M11 )
            return;
        
        long aCurrentTimestamp      = System.currentTimeMillis();
        long aTotalMemory           = Runtime.getRuntime().totalMemory();
        long aFreeMemory            = Runtime.getRuntime().freeMemory();
        LogRecord aLogRecord        = new LogRecord(kSeverityM11, kGet, aCurrentTimestamp, (aCurrentTimestamp - theBaseTimestamp),
                                                    aTotalMemory, aFreeMemory);
        aLogRecord.associateObject(anObserver);
        aLogRecord.associateObjectId(anObjectId);
        aLogRecord.setGetType(aGetType);
        
        ResultMonitor.registerGetResult(anObserver, anObjectId, aGetType, null, aGetResult);
        
        synchronized ( theDebugQueue ) {
            theDebugQueue.add(aLogRecord);
            theDebugQueue.notify();
        }
    }
    
    /**
     * The value is attached to the record and also passed to ResultMonitor, with the get type
     * fixed at 0.
     */
    public static void logGet(Object anObserver, ObjectId anObjectId, Object aValue, GetResult aGetResult) {
        if ( !M11 )
            return;
        
        long aCurrentTimestamp      = System.currentTimeMillis();
        long aTotalMemory           = Runtime.getRuntime().totalMemory();
        long aFreeMemory            = Runtime.getRuntime().freeMemory();
        LogRecord aLogRecord        = new LogRecord(kSeverityM11, kGet, aCurrentTimestamp, (aCurrentTimestamp - theBaseTimestamp),
                                                    aTotalMemory, aFreeMemory);
        aLogRecord.associateObject(anObserver);
        aLogRecord.associateObjectId(anObjectId);
        aLogRecord.associateValue(aValue);
        
        ResultMonitor.registerGetResult(anObserver, anObjectId, 0, aValue, aGetResult);
        
        synchronized ( theDebugQueue ) {
            theDebugQueue.add(aLogRecord);
            theDebugQueue.notify();
        }
    }
    
    /**
     * The set counterpart of logGet. The value goes both onto the record and to
     * ResultMonitor.registerSetResult.
     */
    public static void logSet(Object anObserver, ObjectId anObjectId, Object aValue , SetResult aSetResult) {
        if ( !M11 )
            return;
        
        long aCurrentTimestamp      = System.currentTimeMillis();
        long aTotalMemory           = Runtime.getRuntime().totalMemory();
        long aFreeMemory            = Runtime.getRuntime().freeMemory();
        LogRecord aLogRecord        = new LogRecord(kSeverityM11, kSet, aCurrentTimestamp, (aCurrentTimestamp - theBaseTimestamp),
                                                    aTotalMemory, aFreeMemory);
        aLogRecord.associateObject(anObserver);
        aLogRecord.associateObjectId(anObjectId);
        aLogRecord.associateValue(aValue);
        
        ResultMonitor.registerSetResult(anObserver, anObjectId, aValue, aSetResult);
        
        synchronized ( theDebugQueue ) {
            theDebugQueue.add(aLogRecord);
            theDebugQueue.notify();
        }
    }
    
    /**
     * The thread is registered whenever OEM is on, but a record is queued only when Verbose is
     * also on.
     */
    public static void logThreadStart(Object anObject, String aDescription) {
        // The OEM flag gates this method even though the record it may queue carries
        // kSeverityVerbose.
        if ( !OEM )
            return;
        
        long aCurrentTimestamp      = System.currentTimeMillis();
        long aTotalMemory           = Runtime.getRuntime().totalMemory();
        long aFreeMemory            = Runtime.getRuntime().freeMemory();
        // Registration runs synchronously on the caller's thread, before the Verbose check and
        // without going through the queue.
        ThreadTracker.registerThread(anObject, aDescription);
        
        // The timestamps were taken before registration, so the record reflects the moment of the
        // call.
        if ( !Verbose )
            return;
        
        LogRecord aLogRecord        = new LogRecord(kSeverityVerbose, kThreadStart, aCurrentTimestamp, (aCurrentTimestamp - theBaseTimestamp),
                                                    aTotalMemory, aFreeMemory);
        aLogRecord.associateObject(anObject);
        
        synchronized ( theDebugQueue ) {
            theDebugQueue.add(aLogRecord);
            theDebugQueue.notify();
        }
    }
    
    /**
     * Also refreshes the public flags so they agree with the new severity; call it before the
     * flags are relied on.
     */
    public static void setFilterSeverity(Severity aFilterSeverity) {
        // The field changes before the flags are recomputed, so a log call on another thread in
        // between can see the new severity paired with the old flags. A null argument is stored
        // and then throws NullPointerException on the next line.
        theFilterSeverity   = aFilterSeverity;
        
        // Each flag is computed on its own from a single log test, so the order of these blocks
        // does not matter.
        if ( theFilterSeverity.log(kSeverityOEM) )	OEM = true;
        else 										OEM = false;
        
        if ( theFilterSeverity.log(kSeverityCritical) )	Critical = true;
        else											Critical = false;
        
        if ( theFilterSeverity.log(kSeverityDevelopment) )	Development = true;
        else												Development = false;
        
        if ( theFilterSeverity.log(kSeverityVerbose) )	Verbose = true;
        else											Verbose = false;
        
        if ( theFilterSeverity.log(kSeverityIO) )	IO = true;
        else										IO = false;
        
        if ( theFilterSeverity.log(kSeverityM11) )	M11 = true;
        else										M11 = false;
        
        if ( theFilterSeverity.log(kSeverityInvocations) )	Invocations = true;
        else												Invocations = false;
    }
    
    /**
     * Not synchronized against the logging thread's iteration; adding targets while records are
     * being written can throw ConcurrentModificationException.
     */
    static void addDebugTarget(DebugTarget aTarget) {
        // Vector.add is synchronized by itself. Duplicates are not checked, so adding the same
        // target twice makes it write each record twice.
        theDebugTargets.add(aTarget);
    }
    
    
    
    /**
     * Must run before logging. Logging is enabled only when the config file exists in the working
     * directory. The parser is expected to set the severity and register the targets. The args
     * parameter is not used.
     */
    public static void setupOEMDebug(String[] args) {
        // Set first, so records logged while the config file is parsed already get deltas measured
        // from this point.
        theBaseTimestamp    = System.currentTimeMillis();
        
        // The existence check alone decides the branch; the file is not read here.
        File aDebugFile = new File(theOEMDebugFile);
        
        if ( aDebugFile.exists() ) {
            // Runs before the thread starts, so any records queued during parsing simply wait in
            // the queue until the consumer begins.
            DebugConfigParser.parseConfigFile(theOEMDebugFile);
            // Exactly one consumer is created per call, and it runs runLoggingThread.
            Thread aThread  = new Thread(new RunAdapter(), "AliDebug Logging Thread");
            // Daemon, so a pending queue does not keep the JVM alive; records still queued at exit
            // are lost.
            aThread.setDaemon(true);
            aThread.start();
        }
        else {
            // No thread is started in this branch, and all flags end up false through the
            // zero-coded severity.
            setFilterSeverity(kSeverityNoDebug);
        }
    }
    
    /**
     * Adapts the static loop to Runnable so that it can serve as a thread body.
     */
    private static class RunAdapter implements Runnable {
        public void run() {
            OEMDebug.runLoggingThread();
        }
    }
    
    static void runLoggingThread() {
        // Only the daemon logging thread runs the loop, which guards against a direct call
        // blocking a caller forever.
        if (!Thread.currentThread().isDaemon())
            // Only the daemon logging thread runs the loop
            return;
        
        while (true) {
            // Reset on every pass so that a wakeup that finds the queue empty skips dispatch
            // rather than writing the previous record again.
            LogRecord aLogRecord = null;
            
            synchronized ( theDebugQueue ) {
                // An if, not a while: after a spurious wakeup or interrupt the queue is re-checked
                // below and the loop simply repeats.
                if ( theDebugQueue.isEmpty() ) {
                    try {
                        // wait releases the queue monitor while blocked, which lets producers add
                        // records and call notify; the monitor is held again before wait returns.
                        theDebugQueue.wait();
                    }
                    catch ( InterruptedException e ) {
                        // No problem, continue
                    }
                }
                
                if ( !theDebugQueue.isEmpty() ) {
                    // Taking index 0 gives first-in, first-out order. Vector shifts the remaining
                    // elements down, so each removal costs time proportional to the current queue
                    // length.
                    aLogRecord = (LogRecord)theDebugQueue.remove(0);
                }
            }
            
            // Targets are written outside the queue lock so producers are never blocked by file
            // I/O.
            if ( aLogRecord != null ) {
                // The record is offered to every target; each target's own formats then decide
                // whether it is written, and how many times.
                for ( Iterator anIter = theDebugTargets.iterator(); anIter.hasNext(); ) {
                    ((DebugTarget )anIter.next()).processLogRecord(aLogRecord);
                }
            }
        }
    }
}
