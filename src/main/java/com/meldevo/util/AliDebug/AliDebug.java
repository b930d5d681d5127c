package com.meldevo.util.AliDebug;

import java.util.Iterator;
import java.util.Vector;

/** AliDebug is the central access point for logging and instrumentation
  * within a running application.  To enable logging within an application
  * a single line must be coded in the main routine:<br>
  * <code>AliDebug.setupAliDebug(args);</code><br>
  * &nbsp;<br>
  * Once the setup routine has been called, the specialized AliDebug
  * calls may be invoked.  To emit an instrumentation log entry, use the
  * <code>AliDebug.log()</code> method:<br>
  * <code>AliDebug.log("My log message");</code><br>
  * <code>AliDebug.log(someExceptionObject);</code><br> 
  * &nbsp;<br>
  * For invocation instrumentation, use the <code>AliDebug.enter</code>
  * and <code>AliDebug.exit</code> calls.  These methods can take an object
  * or <code>null</code> as a parameter, representing the invoking instance:<br>
  * <code>AliDebug.enter(this);</code><br>
  * <code>AliDebug.enter(null);</code><br>
  *
  * @see com.meldevo.util.AliDebug.LogRecord
  */

public class AliDebug {

   /**
    * Every member is static, so no instance is ever needed.
    */
   private AliDebug() {}   // static members only, no instances

   /**
    * Lets runLoggingThread run as the body of the logging thread without making AliDebug itself
    * Runnable.
    */
   private static class RunAdapter implements Runnable {
      public void run()
      {
         AliDebug.runLoggingThread();
      }
   }

   // Level Definitions

   public static final Severity kSeverityCritical = new Severity(1, "Critical");
   public static final Severity kSeverityDevelopment = new Severity(2, "Development");
   public static final Severity kSeverityIO = new Severity(3, "IO");
   public static final Severity kSeverityM11 = new Severity(4, "M11");
   public static final Severity kSeverityInvocations = new Severity(5, "Invocations");

   /**
    * Private, so callers can't pass it to log; it is used only as the filter when setup receives
    * no arguments.
    */
   private static final Severity kSeverityNoDebug = new Severity(0, "NoDebug");

   // Log Record Type Definitions

   public static final LogRecordType kLog = new LogRecordType(1,"Log");
   public static final LogRecordType kException = new LogRecordType(2,"Exception");
   public static final LogRecordType kExceptionSubRecord = new LogRecordType(3,"ExceptionSubRecord");
   public static final LogRecordType kEnter = new LogRecordType(4,"Enter");
   public static final LogRecordType kExit = new LogRecordType(5,"Exit");
   public static final LogRecordType kUpdate = new LogRecordType(6,"Update");
   /**
    * Get and Update are given the same number here, so code that tells record types apart should
    * compare the objects, not the numbers.
    */
   public static final LogRecordType kGet = new LogRecordType(6,"Get");
   public static final LogRecordType kSet = new LogRecordType(7,"Set");
   public static final LogRecordType kThreadStart = new LogRecordType(8,"ThreadStart");
   public static final LogRecordType kGetResult = new LogRecordType(9,"GetResult");

   /**
    * A boolean reflecting whether a Critical logging call would actually
    * generate a log entry
    */

   public static boolean Critical;

   /**
    * A boolean reflecting whether a Development logging call would actually
    * generate a log entry
    */

   public static boolean Development;

   /**
    * A boolean reflecting whether a IO logging call would actually
    * generate a log entry
    */

   public static boolean IO;

   /**
    * A boolean reflecting whether a M11 logging call would actually
    * generate a log entry
    */

   public static boolean M11;

   /**
    * A boolean reflecting whether a Invocations logging call would actually
    * generate a log entry
    */

   public static boolean Invocations;

   // Filter Severity

   private static Severity theFilterSeverity;

   // Base Timestamp

   private static long theBaseTimestamp;

   // Debug Queueing Mechanism

   private static Vector theDebugQueue = new Vector();

   // Debug Targets

   private static Vector theDebugTargets = new Vector();

   /**
    * Logs a Critical message instance with the log specified message.
    *
    * @param message The message to include with the log entry
    */
   public static void log(String message)
   {
      if (Critical == false) return;

      long currentTimeMillis = System.currentTimeMillis();
      long totalMemory = Runtime.getRuntime().totalMemory();
      long freeMemory = Runtime.getRuntime().freeMemory();
      // The delta is measured from theBaseTimestamp, which is set at setup. For example, a call
      // 2500 ms after setupAliDebug records a delta of 2500. Memory figures are those of the JVM
      // at the moment of the call, not when the record is written out.
      LogRecord t_lr = new LogRecord(kSeverityCritical, kLog, currentTimeMillis,
         currentTimeMillis-theBaseTimestamp, totalMemory, freeMemory);
      t_lr.setMessage(message);
      // Adding and notifying under the same lock that the logging thread waits on keeps a notify
      // from being lost between its empty check and its wait.
      synchronized (theDebugQueue) {
         theDebugQueue.add(t_lr);
         theDebugQueue.notify();
      }
   }

   /**
    * Logs a instance of the specified severity with the log specified message.
    *
    * @param severity The severity of the log instance
    * @param message The message to include with the log entry
    */
   public static void log(Severity severity, String message)
   {
      // Requires setupAliDebug or setFilterSeverity to have run first; until then
      // theFilterSeverity has no value to call log on. The overloads that test a boolean flag
      // instead (Critical, Invocations, M11) just return false-quietly before setup, because a
      // static boolean defaults to false.
      if (theFilterSeverity.log(severity) == false) return;

      long currentTimeMillis = System.currentTimeMillis();
      long totalMemory = Runtime.getRuntime().totalMemory();
      long freeMemory = Runtime.getRuntime().freeMemory();
      LogRecord t_lr = new LogRecord(severity, kLog, currentTimeMillis,
         currentTimeMillis-theBaseTimestamp, totalMemory, freeMemory);
      t_lr.setMessage(message);
      synchronized (theDebugQueue) {
         theDebugQueue.add(t_lr);
         theDebugQueue.notify();
      }
   }

   /**
    * Logs a instance of the specified severity with the log specified message.
    *
    * @param objectRef An object associated with the logging instance
    * @param severity The severity of the log instance
    * @param message The message to include with the log entry
    */
   public static void log(Severity severity, Object objectRef, String message)
   {
      if (theFilterSeverity.log(severity) == false) return;

      long currentTimeMillis = System.currentTimeMillis();
      long totalMemory = Runtime.getRuntime().totalMemory();
      long freeMemory = Runtime.getRuntime().freeMemory();
      LogRecord t_lr = new LogRecord(severity, kLog, currentTimeMillis,
         currentTimeMillis-theBaseTimestamp, totalMemory, freeMemory);
      t_lr.setMessage(message);
      t_lr.associateObject(objectRef);
      synchronized (theDebugQueue) {
         theDebugQueue.add(t_lr);
         theDebugQueue.notify();
      }
   }

   /**
    * Logs a Critical Exception with details from the exception.
    *
    * @param ex The exception to log
    */
   public static void log(Exception ex)
   {
      if (Critical == false) return;

      long currentTimeMillis = System.currentTimeMillis();
      long totalMemory = Runtime.getRuntime().totalMemory();
      long freeMemory = Runtime.getRuntime().freeMemory();
      LogRecord t_lr = new LogRecord(kSeverityCritical, kException, currentTimeMillis,
         currentTimeMillis-theBaseTimestamp, totalMemory, freeMemory);
      t_lr.associateException(ex);
      synchronized (theDebugQueue) {
         theDebugQueue.add(t_lr);
         theDebugQueue.notify();
      }
   }

   /**
    * Logs a Exception with the specified severity, and with details from
    * the exception.
    *
    * @param severity The severity of the log instance
    * @param ex The exception to log
    */
   public static void log(Severity severity, Exception ex)
   {
      if (theFilterSeverity.log(severity) == false) return;

      long currentTimeMillis = System.currentTimeMillis();
      long totalMemory = Runtime.getRuntime().totalMemory();
      long freeMemory = Runtime.getRuntime().freeMemory();
      LogRecord t_lr = new LogRecord(severity, kException, currentTimeMillis,
         currentTimeMillis-theBaseTimestamp, totalMemory, freeMemory);
      t_lr.associateException(ex);
      synchronized (theDebugQueue) {
         theDebugQueue.add(t_lr);
         theDebugQueue.notify();
      }
   }

   /**
    * Logs a Exception with the specified severity, and with details from
    * the exception.
    *
    * @param objectRef An object associated with the logging instance
    * @param severity The severity of the log instance
    * @param ex The exception to log
    */
   public static void log(Severity severity, Object objectRef, Exception ex)
   {
      if (theFilterSeverity.log(severity) == false) return;

      long currentTimeMillis = System.currentTimeMillis();
      long totalMemory = Runtime.getRuntime().totalMemory();
      long freeMemory = Runtime.getRuntime().freeMemory();
      LogRecord t_lr = new LogRecord(severity, kException, currentTimeMillis,
         currentTimeMillis-theBaseTimestamp, totalMemory, freeMemory);
      t_lr.associateException(ex);
      t_lr.associateObject(objectRef);
      synchronized (theDebugQueue) {
         theDebugQueue.add(t_lr);
         theDebugQueue.notify();
      }
   }

   /**
    * Logs only the associated object, at the given severity, with no message.
    */
   public static void log(Severity severity, Object objectRef)
   {
      if (theFilterSeverity.log(severity) == false) return;

      long currentTimeMillis = System.currentTimeMillis();
      long totalMemory = Runtime.getRuntime().totalMemory();
      long freeMemory = Runtime.getRuntime().freeMemory();
      LogRecord t_lr = new LogRecord(severity, kLog, currentTimeMillis,
         currentTimeMillis-theBaseTimestamp, totalMemory, freeMemory);
      t_lr.associateObject(objectRef);
      synchronized (theDebugQueue) {
         theDebugQueue.add(t_lr);
         theDebugQueue.notify();
      }
   }

   public static void enter()
   {
      // Enter and exit records are all made at Invocations severity; they are filtered only by the
      // Invocations flag, not by a caller-chosen severity.
      if (Invocations == false) return;

      long currentTimeMillis = System.currentTimeMillis();
      long totalMemory = Runtime.getRuntime().totalMemory();
      long freeMemory = Runtime.getRuntime().freeMemory();
      LogRecord t_lr = new LogRecord(kSeverityInvocations, kEnter, currentTimeMillis,
         currentTimeMillis-theBaseTimestamp, totalMemory, freeMemory);
      t_lr.setMessage("Entered");
      synchronized (theDebugQueue) {
         theDebugQueue.add(t_lr);
         theDebugQueue.notify();
      }
   }

   public static void exit()
   {
      if (Invocations == false) return;

      long currentTimeMillis = System.currentTimeMillis();
      long totalMemory = Runtime.getRuntime().totalMemory();
      long freeMemory = Runtime.getRuntime().freeMemory();
      LogRecord t_lr = new LogRecord(kSeverityInvocations, kExit, currentTimeMillis,
         currentTimeMillis-theBaseTimestamp, totalMemory, freeMemory);
      t_lr.setMessage("Exited");
      synchronized (theDebugQueue) {
         theDebugQueue.add(t_lr);
         theDebugQueue.notify();
      }
   }

   public static void enter(Object objectRef)
   {
      if (Invocations == false) return;

      long currentTimeMillis = System.currentTimeMillis();
      long totalMemory = Runtime.getRuntime().totalMemory();
      long freeMemory = Runtime.getRuntime().freeMemory();
      LogRecord t_lr = new LogRecord(kSeverityInvocations, kEnter, currentTimeMillis,
         currentTimeMillis-theBaseTimestamp, totalMemory, freeMemory);
      t_lr.setMessage("Entered");
      t_lr.associateObject(objectRef);
      synchronized (theDebugQueue) {
         theDebugQueue.add(t_lr);
         theDebugQueue.notify();
      }
   }

   public static void exit(Object objectRef)
   {
      if (Invocations == false) return;

      long currentTimeMillis = System.currentTimeMillis();
      long totalMemory = Runtime.getRuntime().totalMemory();
      long freeMemory = Runtime.getRuntime().freeMemory();
      LogRecord t_lr = new LogRecord(kSeverityInvocations, kExit, currentTimeMillis,
         currentTimeMillis-theBaseTimestamp, totalMemory, freeMemory);
      t_lr.setMessage("Exited");
      t_lr.associateObject(objectRef);
      synchronized (theDebugQueue) {
         theDebugQueue.add(t_lr);
         theDebugQueue.notify();
      }
   }

   public static void logUpdate(Object objectRef, com.meldevo.m11.arch.event.Event event)
   {
      // M11 records are filtered by the M11 flag alone; when it is off, ResultMonitor is not told
      // about the call either.
      if (M11 == false) return;

      long currentTimeMillis = System.currentTimeMillis();
      long totalMemory = Runtime.getRuntime().totalMemory();
      long freeMemory = Runtime.getRuntime().freeMemory();
      LogRecord t_lr = new LogRecord(kSeverityM11, kUpdate, currentTimeMillis,
         currentTimeMillis-theBaseTimestamp, totalMemory, freeMemory);
      t_lr.associateObject(objectRef);
      t_lr.associateEvent(event);
      synchronized (theDebugQueue) {
         theDebugQueue.add(t_lr);
         theDebugQueue.notify();
      }
   }

   public static void logGet(Object objectRef, com.meldevo.m11.arch.ObjectId objectId, com.meldevo.m11.arch.datasource.GetResult result)
   {
      if (M11 == false) return;

      long currentTimeMillis = System.currentTimeMillis();
      long totalMemory = Runtime.getRuntime().totalMemory();
      long freeMemory = Runtime.getRuntime().freeMemory();
      LogRecord t_lr = new LogRecord(kSeverityM11, kGet, currentTimeMillis,
         currentTimeMillis-theBaseTimestamp, totalMemory, freeMemory);
      t_lr.associateObject(objectRef);
      t_lr.associateObjectId(objectId);
      
      // register for monitoring
      ResultMonitor.registerGetResult(objectRef, objectId, 0, null, result);
      
      synchronized (theDebugQueue) {
         theDebugQueue.add(t_lr);
         theDebugQueue.notify();
      }
   }

   public static void logGet(Object objectRef, com.meldevo.m11.arch.ObjectId objectId, int getType, com.meldevo.m11.arch.datasource.GetResult result)
   {
      if (M11 == false) return;

      long currentTimeMillis = System.currentTimeMillis();
      long totalMemory = Runtime.getRuntime().totalMemory();
      long freeMemory = Runtime.getRuntime().freeMemory();
      LogRecord t_lr = new LogRecord(kSeverityM11, kGet, currentTimeMillis,
         currentTimeMillis-theBaseTimestamp, totalMemory, freeMemory);
      t_lr.associateObject(objectRef);
      t_lr.associateObjectId(objectId);
      t_lr.setGetType(getType);
      
      // register for monitoring
      ResultMonitor.registerGetResult(objectRef, objectId, getType, null, result);
      
      synchronized (theDebugQueue) {
         theDebugQueue.add(t_lr);
         theDebugQueue.notify();
      }
   }

   public static void logGet(Object objectRef, com.meldevo.m11.arch.ObjectId objectId, Object value, com.meldevo.m11.arch.datasource.GetResult result)
   {
      if (M11 == false) return;

      long currentTimeMillis = System.currentTimeMillis();
      long totalMemory = Runtime.getRuntime().totalMemory();
      long freeMemory = Runtime.getRuntime().freeMemory();
      LogRecord t_lr = new LogRecord(kSeverityM11, kGet, currentTimeMillis,
         currentTimeMillis-theBaseTimestamp, totalMemory, freeMemory);
      t_lr.associateObject(objectRef);
      t_lr.associateObjectId(objectId);
      t_lr.associateValue(value);
      
      // register for monitoring
      ResultMonitor.registerGetResult(objectRef, objectId, 0, value, result);
      
      synchronized (theDebugQueue) {
         theDebugQueue.add(t_lr);
         theDebugQueue.notify();
      }
   }

   public static void logSet(Object objectRef, com.meldevo.m11.arch.ObjectId objectId, Object value, com.meldevo.m11.arch.datasource.SetResult result)
   {
      if (M11 == false) return;

      long currentTimeMillis = System.currentTimeMillis();
      long totalMemory = Runtime.getRuntime().totalMemory();
      long freeMemory = Runtime.getRuntime().freeMemory();
      LogRecord t_lr = new LogRecord(kSeverityM11, kSet, currentTimeMillis,
         currentTimeMillis-theBaseTimestamp, totalMemory, freeMemory);
      t_lr.associateObject(objectRef);
      t_lr.associateObjectId(objectId);
      t_lr.associateValue(value);
      
      // register for monitoring
      ResultMonitor.registerSetResult(objectRef, objectId, value, result);
      
      synchronized (theDebugQueue) {
         theDebugQueue.add(t_lr);
         theDebugQueue.notify();
      }
   }

   public static void logThreadStart(Object objectRef, String threadName)
   {
      // With Critical off, nothing is recorded, not even the ThreadTracker registration.
      if (Critical == false) return;
      long currentTimeMillis = System.currentTimeMillis();
      long totalMemory = Runtime.getRuntime().totalMemory();
      long freeMemory = Runtime.getRuntime().freeMemory();
      ThreadTracker.registerThread(objectRef, threadName);
      // The thread is registered with ThreadTracker whenever Critical is on, even when IO is off
      // and no ThreadStart record is queued. The timestamp and memory figures are read before
      // registration, so the record reflects the moment of the call.
      if (IO == false) return;

      LogRecord t_lr = new LogRecord(kSeverityIO, kThreadStart, currentTimeMillis,
         currentTimeMillis-theBaseTimestamp, totalMemory, freeMemory);
      t_lr.associateObject(objectRef);
      synchronized (theDebugQueue) {
         theDebugQueue.add(t_lr);
         theDebugQueue.notify();
      }
   }

   public static void setFilterSeverity(Severity severity)
   {
      // Each public flag is recomputed from the new filter, so the cheap boolean checks and the
      // Severity-based checks stay consistent. Assign new filters only through this method, not by
      // setting the flags directly.
      theFilterSeverity = severity;

      if (theFilterSeverity.log(kSeverityCritical)) {
         Critical = true;
      } else {
         Critical = false;
      }

      if (theFilterSeverity.log(kSeverityDevelopment)) {
         Development = true;
      } else {
         Development = false;
      }

      if (theFilterSeverity.log(kSeverityIO)) {
         IO = true;
      } else {
         IO = false;
      }

      if (theFilterSeverity.log(kSeverityM11)) {
         M11 = true;
      } else {
         M11 = false;
      }

      if (theFilterSeverity.log(kSeverityInvocations)) {
         Invocations = true;
      } else {
         Invocations = false;
      }
   }

   /**
    * Package access, so targets can be added by configuration code in this package. The Vector's
    * own locking covers adds made while the logging thread iterates.
    */
   static void addDebugTarget(DebugTarget target)
   {
      theDebugTargets.add(target);
   }

   /**
    * Sets up the AliDebug facility with the specified argument list.
    * If the argument list is empty, no logging is activated.  Each
    * argument that starts with the character '@' has the remainder of
    * the string treated as a file name that contains configuration
    * information.  Each argument equal (ignoring case) to "debug"
    * enables Critical logging with a basic debug target.
    *
    * @param argumentList The argument list from the main program
    */

   public static void setupAliDebug(String argumentList[])
   {
      // initialize base timestamp
      theBaseTimestamp = System.currentTimeMillis();

      // handle configuration
      if (argumentList.length > 0) {
         // Arguments are handled in order. An '@' file and a "debug" argument can both appear, and
         // each "debug" adds another target, so repeating it duplicates the output.
         for (int i=0; i<argumentList.length; i++) {
            if (argumentList[i].startsWith("@")) {
               // The leading '@' is stripped; the rest is passed as the file name. A bare "@"
               // passes an empty name.
               DebugConfigParser.parseConfigFile(argumentList[i].substring(1));
            } else if (argumentList[i].equalsIgnoreCase("debug")) {
               // basic debug target with a default format
               setFilterSeverity(kSeverityCritical);
               // The braces name fields that the target fills in from each record; the text
               // between them is copied as is.
               String debugFormat = "{DateTimestamp} {Severity}: {LogMessage}\n   {PackageName}.{ClassName}.{MethodName} ({SourceFile}:{SourceLine})\n   Thread: {ThreadName}    Delta Time +{DeltaTimestamp}\n   Total Memory: {TotalMemory}    Free Memory: {FreeMemory}\n   StackTrace:\n{StackTrace}";
               DebugTarget dt = new DebugTarget();
               // The two null arguments are passed as they stand; this single format is the only
               // one added to the target.
               dt.addFormat(null,null,debugFormat);
               // Added directly, the same as addDebugTarget does.
               theDebugTargets.add(dt);
            }
         }
         // animate the thread
         Thread loggingThread = new Thread(new RunAdapter(), "AliDebug Logging Thread");
         // As a daemon, this thread does not keep the application running, and runLoggingThread
         // refuses to run on a non-daemon thread. Records still queued when the JVM exits are not
         // written.
         loggingThread.setDaemon(true);
         loggingThread.start();
      } else {
         // With no arguments the filter is NoDebug, so every flag follows from that filter and no
         // logging thread is started; records that pass a filter check would still be queued but
         // never taken off the queue.
         setFilterSeverity(kSeverityNoDebug);
      }
   }

   /**
    * package static method used to run the logging thread
    */

   static void runLoggingThread()
   {
      // make sure we are a daemon thread
      if (Thread.currentThread().isDaemon() == false) return;

      // The loop never exits; it ends only when the JVM exits, because this thread is a daemon and
      // does not keep the process alive.
      while (true) {
         // wait on our queue
         LogRecord logRecord = null;
         synchronized (theDebugQueue) {
            // see if anything is there
            if (theDebugQueue.isEmpty()) {
               try {
                  // Waits only while the queue is empty; each producer calls notify after adding.
                  // Because wait can return early (an interrupt or a spurious wakeup), the queue
                  // is checked again below instead of assuming a record is there.
                  theDebugQueue.wait();
               } catch (InterruptedException ex) {
               }
            }
            // A record is taken only under the lock, so it can't be removed by two threads. If the
            // wait returned with nothing queued, logRecord stays null and the loop simply waits
            // again.
            if (theDebugQueue.isEmpty() == false) {
               // Removing index 0 takes records in the order they were added, so targets see them
               // in the order they were logged.
               logRecord = (LogRecord)theDebugQueue.remove(0);
            }
         }
         // process the result
         if (logRecord != null) {
            // Targets are processed outside the queue lock, so slow output does not block callers
            // that are adding records. Every target sees every record, in the order the targets
            // were added.
            for (Iterator i = theDebugTargets.iterator(); i.hasNext(); ) {
               DebugTarget target = (DebugTarget)i.next();
               target.processLogRecord(logRecord);
            }
         }
      }
   }
}
