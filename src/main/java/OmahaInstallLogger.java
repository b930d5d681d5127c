import com.valbeza.io.ErrorLog;
import com.valbeza.io.Log;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Logger adapter for installer use.  All calls will get delegated to associated
 * Log4J/JCL Logger calls.
 * 
 * Due to the fact that installer runs in headless mode sometimes, sometimes in admin users space
 * sometimes as regular user, we must create log files both in a location that all user's can write,
 * and in a location dependent on using running the installer.
 *
 */
public class OmahaInstallLogger {
	/**
	 * Shared by the debug log file and by both Log constructors in startLog.
	 */
	private final static String kLogFilename = "pcnsinst";
	private static Log debugLog, errorLog;

	private final static Logger logger = Logger.getLogger(OmahaInstallLogger.class);

	/**
	 * Attach a Debug level Log Message to NetworkShutdown debug log.
	 * 
	 * @param logMessage Message to be logged in debug log.
	 */
	public static void debug(String logMessage) {
		log(logMessage);
	}

	/**
	 * Extracts class, message, and stack trace info of the passed exception, and prints into log4j debug message.
	 * 
	 * @param ex The exception with info to be extracted.
	 */
	public static void debug(Throwable ex) {
		// Logs the class, the message and one line per stack frame through the debug log; the
		// cause chain is not followed.
		StackTraceElement[] stack = ex.getStackTrace();

		log("Exception Class: " + ex.getClass());
		log("Exception Message: " + ex.getMessage());

		for (StackTraceElement s : stack) {
			log("Stack Trace: " + s.toString());
		}
	}

	/**
	 * Attach a Error level Log Message to NetworkShutdown Error Log.
	 * 
	 * @param logMessage Message to be logged in error log.
	 */
	public static void error(String logMessage) {
		// Lazily opens both logs on first use, so callers need no setup step.
		startLog();
		errorLog.write(logMessage);
		errorLog.flush();

		logger.error(logMessage);
	}

	/**
	 * Attach a Error level Log Message to NetworkShutdown Error Log.
	 * 
	 * @param error throwable object containing an error.
	 */
	public static void error(Throwable error) {
		startLog();
		errorLog.write(error);
		errorLog.flush();

		logger.error(error);
	}

	/**
	 * Every debug message goes both to the installer debug log and to log4j at debug level.
	 */
	private static void log(String logMessage) {
		startLog();
		debugLog.write(logMessage);
		debugLog.flush();

		logger.debug(logMessage);
	}

	/**
	 * Opens the debug log first because the error log is then told to also log to it; reversing
	 * the order would hand it a null target.
	 */
	private static void startLog() {
		if (debugLog == null) {
			String directory = null;
			String primaryDir = null;
			String backupDir = null;
			try {
				// Prefers the working directory; the temp directory is the fallback when the
				// working directory cannot be written.
				primaryDir = System.getProperty("user.dir");
				backupDir = System.getProperty("java.io.tmpdir");
			} catch (Exception e) {
			}

			File logFile = null;

			logFile = new File(primaryDir + File.separator + kLogFilename);

			try {
				// Creating the file up front lets canWrite test the actual log file rather than
				// the directory.
				logFile.createNewFile();
				if (logFile.canWrite())
					directory = primaryDir;
				else
					directory = backupDir;
			} catch (IOException e) {
							directory = backupDir;
			}

			// If both system properties were unavailable, Log falls back to its own default
			// location.
			if (directory != null)
				debugLog = new Log(directory, kLogFilename);
			else
				debugLog = new Log(kLogFilename);

			debugLog.setLogging(true);
			debugLog.startLogging();
		}

		if(errorLog == null)
		{
			errorLog = ErrorLog.getLog();
			errorLog.setLogging(true);
			errorLog.startLogging();
			errorLog.setAlsoLogTo(debugLog);
		}
	}
}
