package com.meldevo.m11.components.CommandFileRunner;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.commandExecution.CommandFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

public class DelayedExecutor extends Thread {
	private static final int kSecondsToMilliSecondsConversion = 1000;
    private static final String kComponentName =
        "CommandFileRunner";
    private  static final String kDefaultLogFile = "cmdfile.log";
	private String theLogFile = kDefaultLogFile;
	private boolean theExecutionIsEnabled = true;
	private Vector theCommandList = null;
	private int theDelayTime = 0;


	/** the event that triggered this executor to run.
	 */
	private Event theEvent;


	/** The interval, in seconds, between repeated executions
	 * of the command file list.  Zero or less executes once.
	 */
	private int thePeriodicInterval = 0;

	/** Creates a command executor that delays for aDelayTime
	 * seconds before executing aCommandList.
	 * @param aCommandList  A collection of command files to execute.
	 * @param anEvent  The event that is triggering this delay
	 * @param aDelayTime  The delay time, in seconds, to wait before
	 * executing aCommandList
	 * @param aPeriod  If this value is greater than zero
	 * then this class will continue to execute the
	 * script at a periodic interval specified by this
	 * value.
	 */
	public DelayedExecutor(Vector aCommandList, Event anEvent,
                           int aDelayTime, int aPeriod) {
		theCommandList = aCommandList;
		theEvent = anEvent;
		theDelayTime = aDelayTime;
		thePeriodicInterval = aPeriod;
	}


	public void run() {
		try {
			sleep(theDelayTime * kSecondsToMilliSecondsConversion);
			if (thePeriodicInterval > 0) {
				int aPeriod =  thePeriodicInterval * kSecondsToMilliSecondsConversion;
				while (isExecutionEnabled()) {
					execute_command();
					sleep(aPeriod);
				}
			} else if (isExecutionEnabled()) {
				execute_command();
			}
		} catch (InterruptedException ie) {
		}
	}

	/** turn off any looping execution
	 */
	public void stayExecution() {
			disableExecution();
	}


	/** the Event that triggers this object.
	 */
	public ObjectId getTriggerId() {
		return theEvent.getObjectId();
	}

	private synchronized void disableExecution() {
		theExecutionIsEnabled = false;
	}

	private synchronized boolean isExecutionEnabled() {
		return theExecutionIsEnabled;
	}

	/** Runs the command files configured and registered
	 * for this component.  Once the commands are executed
	 * this function calls the ReadBufferThread to collect
	 * the output and write it to the log file.
	 */
	private void execute_command() {
		Runtime aShellAccess = Runtime.getRuntime();

		Enumeration theCommandFiles = theCommandList.elements();
		deleteLogFile(theLogFile);
		while (theCommandFiles.hasMoreElements()) {
			CommandFile aCommandFile = (CommandFile) theCommandFiles.nextElement();
			String aCommandLineToRun = stripHeadWhiteSpace(aCommandFile.getPath());

			if (aCommandLineToRun.length() > 0) {
				try {
                    String[] parms = new String[1];
                    parms[0] = aCommandLineToRun;
                    if (M11Debug.Development) {
                        Locale locale = Locale.getDefault();
                        parms = new String[4];
                        parms[0] = aCommandLineToRun;
                        parms[1] = theEvent.getFormatter().format(theEvent, locale);
                        parms[2] = theEvent.getTimestampFormatter().format(theEvent.getTimestamp(), locale);
                        parms[3] = String.valueOf(theDelayTime);
                    }
					Process aShellProcess = aShellAccess.exec(parms);
					BufferedInputStream theStdoutBuffer = new BufferedInputStream(aShellProcess.getInputStream());
					BufferedInputStream theStderrBuffer = new BufferedInputStream(aShellProcess.getErrorStream());
					ReadBufferThread theOutPutThread = new ReadBufferThread(theStdoutBuffer, theLogFile);
					ReadBufferThread theErrPutThread = new ReadBufferThread(theStderrBuffer, theLogFile);
					theOutPutThread.start();
					theErrPutThread.start();
				} catch (Exception e) {
					if (M11Debug.Development) {
						M11Debug.log(
							M11Debug.kSeverityDevelopment,
							kComponentName,
							"Could not launch command file");
					}
					if (M11Debug.Development) {
						M11Debug.log(M11Debug.kSeverityDevelopment, kComponentName, e.toString());
					}
					if (M11Debug.Development) {
						M11Debug.log(
							M11Debug.kSeverityDevelopment,
							kComponentName,
							"Command file = " + aCommandFile.getPath());
					}
					if (M11Debug.Development) {
						M11Debug.log(M11Debug.kSeverityDevelopment, kComponentName, e.getMessage());
					}
				}
			}
		}
	}
	/** Remove all white space at the front (head) of the arguument.
	 * @param aString  The string to strip head white space from.
	 */
	private String stripHeadWhiteSpace(String aString) {
		if (aString != null) {
			if (aString.startsWith(" ")) {
				aString = stripHeadWhiteSpace(aString.substring(1, aString.length()));
			}
		}
		return aString;
	}



	private synchronized void deleteLogFile(String theLogFile) {

		// If a configuration file is present then the log
		// file is kept
		File fd = new File("cmdfile.cfg");
		if (fd.exists() == true)
			return;

		File aFile = new File(theLogFile);
		if (aFile.exists()) {
			// then delete the file, results don't matter here
			aFile.delete();
		}
	}

}
