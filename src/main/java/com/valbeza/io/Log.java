package com.valbeza.io;

import com.valbeza.ui.TextDisplayable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Write messages to a log file.
 *
 * Example usage:
 <pre>

 import com.valbeza.io.Log;
 
 Log myLog = new Log("mylog.log");

 myLog.write("something happened");

 myLog.write(someException);

 myLog.end();
 </pre>
 *
 * The log file is created in the specified directory.  If no directory
 * is specified, then the default logging directory is used.
 */
public class Log
{
	private static final boolean debugging = false;
	private static final String ExceptionMessage = "Exception: ";
	private static final String StdLogSuffix = ".log";

	/**
	 * Flush all logs after every write.
	 */
	private static boolean alwaysFlush = false;

	/**
	 * The flag to create log files in the temporary directory.
	 */
	private static boolean useTempDir = false;

	/**
	 * The default directory for log files.
	 */
	private static File loggingDir = null;

	/**
	 * The log suffix for generated log file names.
	 */
	private static String logSuffix = StdLogSuffix;

	private RandomAccessFile out;
	private String logFilename;
	private boolean logging;
	private boolean enabled;
	private TextDisplayable statusDisplay;
	private Log log2 = null;

	/**
	 * Creates a log writer to the pathname in directory with the filename.
	 *
	 * @param logDirString  The directory where the log file should be created
	 * @param logFilename  The filename to use for the the log
	 *
	 * @see #Log(String)
	 */
	public Log(String logDirString, String logFilename)
	{
		File logDir = new File(logDirString);
		initLog(logDir, logFilename);
	}

	/**
	 * Creates a log writer to the pathname in directory with the filename.
	 *
	 * @param logDir  The directory where the log file should be created
	 * @param logFilename  The filename to use for the the log
	 *
	 * @see #Log(File, String)
	 */
	public Log(File logDir, String logFilename)
	{
		initLog(logDir, logFilename);
	}

	/**
	 * Create a log write to the pathname in the default directory
	 * with the given filename.
	 *
	 * @param name  The filename to use for the log
	 *
	 */
	public Log(String name)
	{
		// The first Log made without a directory fixes the shared default directory for all later
		// ones.
		if (Log.loggingDir == null) {
			Log.loggingDir = getDir();
		}
		initLog(name);
	}

	/**
	 * Sets the logging directory.
	 */
	public static void setLogDir(String pathname)
	{
		if (pathname == null || pathname.length() <= 0) {
			pathname = System.getProperty("user.dir", ".");
		}
		loggingDir = new File(pathname);
	}

	/**
	 * Sets the logging directory.
	 */
	public static void setLogDir(File dir)
	{
		if (dir == null) {
			dir = new File(System.getProperty("user.dir", "."));
		}
		Log.setLogDir(dir.getPath());
	}

	/**
	 * Returns the logging directory.
	 */
	public static String getLogDir()
	{
		String logDir = null;
		if (Log.loggingDir != null) {
			logDir = Log.loggingDir.getPath();
		}
		return (logDir);
	}

	/**
	 * Flush all logs after every write.
	 *
	 * @param flush The flag to flush the logs.
	 */
	public static void setAlwaysFlush(boolean flush)
	{
		Log.alwaysFlush = flush;
	}

	/**
	 * Returns the flag indicating if log files should always be flushed.
	 */
	public static boolean getAlwaysFlush()
	{
		return (Log.alwaysFlush);
	}

	/**
	 * Enable or disable the temporary directory
	 * where log files should be created.
	 *
	 * @see #getDir
	 */
	public static void setUseTempDirectory(boolean set)
	{
		useTempDir = set;
	}

	/**
	 * Return the flag to log to the temporary file directory.
	 */
	public static boolean getUseTempDirectory()
	{
		return (Log.useTempDir);
	}

	/**
	 * End the log.
	 */
	public void end()
	{
		stopLogging();
	}

	/**
	 * Write the string line to the log file.
	 *
	 * @param line  The message to write
	 */
	public synchronized void write(String line)
	{
		writeMessage(line);
	}

	/**
	 * Log a stack trace for the specified exception.
	 */
	public synchronized void write(Exception e)
	{
		logThrowable(e);
	}

	/**
	 * Log a stack trace for the specified throwable.
	 */
	public synchronized void write(Throwable e)
	{
		logThrowable(e);
	}

	/**
	 * Log a stack trace and the specified message.
	 */
	public synchronized void write(Throwable e, String message)
	{
		write(message);
		logThrowable(e);
	}

	/**
	 * Returns the current state of the logging facility for the class instance.
	 *
	 * @return boolean value of true if logging, false if not
	 *
	 */
	public boolean getLogging()
	{
		return (logging);
	}

	/**
	 * Enables or disables logging for the class instance.  If logging has been
	 * disabled and then re-enabled, then the next call to write() will begin a
	 * new logging session.
	 *
	 * @param l  The enable or disable flag
	 *
	 */
	public void setLogging(boolean l)
	{
		if (l == true) {
			enabled = true;
		}
		else {
			disableLogging();
		}
	}

	/**
	 * Return the GUI interface for updates of log entries.
	 */
	public TextDisplayable getStatusDisplay()
	{
		return (statusDisplay);
	}

	/**
	 * Set the GUI interface for updates of log entries.
	 */
	public void setStatusDisplay(TextDisplayable display)
	{
		statusDisplay = display;
	}
	/**
	 * Returns the second log writer.
	 */
	public Log getAlsoLogTo()
	{
		return(log2);
	}

	/**
	 * Sets the second log writer.
	 */
	public void setAlsoLogTo(Log log2)
	{
		this.log2 = log2;
	}
	
	/**
	 * Start a new logging session
	 */
	public void startLogging()
	{
		enableLogging();
	}

	/**
	 * Stop the current logging session
	 */
	public void stopLogging()
	{
		disableLogging();
	}

	/**
	 * Flush the current log entries to the log file.
	 */
	public void flush()
	{
		forceWrite();
	}

	/**
	 * Check if the default log file exists.
	 */
	public boolean logFileExists()
	{
		File file = new File(logFilename);
		return (file.exists());
	}

	/**
	 * Sets the default log suffix used by the class.
	 */
	public void setLogExt(String suffix)
	{
		Log.logSuffix = suffix;
	}

	/**
	 * Returns the default log suffix used by the class.
	 */
	public String getLogExt()
	{
		return (logSuffix);
	}

	/**
	 * Adds a time stamp to the passed parameter string and outputs it to the log file.
	 *
	 * @param message  The message to write
	 *
	 * @see #write(String)
	 */
	private void writeMessage(String message)
	{
		// When enabled but not yet open, the file is opened on demand, creating it if needed.
		if (enabled == true) {
			if (logging == false) {
				enableLogging();
			}
			// With no file open, lines still go to the second log.
			if (logging == true || log2 != null) {
				writeData(message);
			}
			if (alwaysFlush == true) {
				forceWrite();
			}

			// also update the status display
			if (statusDisplay != null) {
				statusDisplay.displayText(message);
			}
		}
	}

	private void writeData(String message)
	{
		// this must be called from a synchronized method
		TimeZone tz = TimeZone.getTimeZone("GMT");
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		formatter.setTimeZone(tz);
		Date date = new Date();
		StringBuffer s = new StringBuffer(formatter.format(date));
		s.append(": ");
		s.append("[" + Thread.currentThread().toString() + "] ");
		s.append(message);
		s.append(System.getProperty("line.separator"));

		if (logging == true) {
			output(s.toString());
		}
		if (log2 != null) {
			// The line already has a timestamp and separator, so the second log adds its own
			// again.
			log2.write(s.toString());
		}
	}

	/**
	 * Flush the log data from the buffer to the io stream.
	 */
	private void forceWrite()
	{
		if (enabled == true && logging == true) {
			try {
				// Closing and reopening is what flushes; the reopen seeks to the end so writes
				// keep appending.
				out.close();
				openLog();
			}
			catch (Exception e) {
				System.err.println(ExceptionMessage + e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the appropriate logging directory.
	 *
	 * @see #useTempDir
	 */
	private File getDir()
	{
		File dir = null;
		if (useTempDir == true) {
			dir = TempFiles.getDefaultDirectory();
			debug("using temp dir " + dir);
		}
		if (dir == null || dir.getPath().length() <= 0) {
			dir = new File(System.getProperty("user.dir", "."));
			debug("using user.dir " + dir);
		}
		return (dir);
	}

	private void initLog(File dir, String filename)
	{
		File tempDir = null;
		boolean switchDir = false;
		// The static loggingDir is borrowed for one call and then restored, so this is not safe
		// against concurrent construction.
		if (dir != null && dir.getPath().length() > 0) {
			tempDir = Log.loggingDir;
			Log.loggingDir = dir;
			switchDir = true;
		}
		else {
			Log.loggingDir = getDir();
		}

		initLog(filename);

		if (switchDir == true) {
			Log.loggingDir = tempDir;
		}
	}

	private void initLog(String filename)
	{
		StringBuffer filebuff = new StringBuffer(filename);
		// The suffix is added only if it is missing, for example "install" becomes "install.log".
		if (! filename.endsWith(Log.logSuffix)) {
			filebuff.append(Log.logSuffix);
		}
		File logFile = new File(Log.loggingDir, filebuff.toString());
		try {
			logFilename = logFile.getAbsolutePath();
			debug("initing absolute path for log " + logFilename);
		}
		catch (Exception e) {
			logFilename = logFile.getPath();
			debug("initing log " + logFilename);
		}
		boolean exists = logFileExists();
		debug("log exists " + exists);
		// Logging starts only if the file already exists, so creating the file beforehand is how
		// logging is turned on.
		setLogging(exists);
	}

	private void enableLogging()
	{
		if (logging == false) {
			try {
				openLog();
				logging = true;
				enabled = true;
				String crlf = System.getProperty("line.separator");
				// Each session begins with a blank line so it stands apart from earlier appended
				// output.
				output(crlf);
			}
			catch (IOException ioe) {
				System.err.println(ExceptionMessage + ioe);
				ioe.printStackTrace();
			}
			// If opening failed, out is null or stale; the empty catch swallows the resulting
			// error.
			if (logging == false) {
				try {
					out.close();
				}
				catch (Exception e) {
				}
			}
		}
	}

	private void disableLogging()
	{
		if (logging == true) {
			// The closing line is written before the file closes, so it lands in the log.
			writeMessage("Ended logging");
			try {
				out.close();
			}
			catch (IOException ioe) {
				System.err.println(ExceptionMessage + ioe);
				ioe.printStackTrace();
			}
			logging = false;
		}
		enabled = false;
	}

	/**
	 * Sets up the log file.
	 *
	 * @exception FileNotFoundException
	 * @exception IOException
	 */
	private void openLog() throws FileNotFoundException, IOException
	{
		File logFile = new File(logFilename);
		out = new RandomAccessFile(logFile, "rw");
		// move to the end of the file
		out.seek(out.length());
	}

  private void output(String string)
  {
    try {
      // writeBytes keeps only the low byte of each char, so characters above 0xFF are mangled.
      out.writeBytes(string);
    }
    catch (IOException ioe) {
      System.err.println(ExceptionMessage + ioe);
      ioe.printStackTrace();
    }
  }

	private void logThrowable(Exception e)
	{
		if (e != null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			// Each line of the stack trace becomes its own timestamped entry; blank lines are
			// dropped.
			StringTokenizer t = new StringTokenizer(sw.toString(), "\r\n");
			while (t.hasMoreTokens()) {
				write(t.nextToken());
			}
			pw.close();
		}
	}

	private void logThrowable(Throwable e)
	{
		if (e != null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			StringTokenizer t = new StringTokenizer(sw.toString(), "\r\n");
			while (t.hasMoreTokens()) {
				write(t.nextToken());
			}
			pw.close();
		}
	}

	private void debug(String s)
	{
		if (debugging) {
			System.err.println("Log:   " + s);
		}
	}
}
