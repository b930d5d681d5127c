package com.meldevo.m11.components.commandfilerunner;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.util.GregorianCalendar;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Copies a child process stream into the log file, one time-stamped entry per line.
 */
public class ReadBufferThread extends Thread {
	private static final Logger logger = LogManager.getLogger(ReadBufferThread.class);
	private static final String kDefaultLogFile = "cmdfile.log";
	private BufferedInputStream theBis;
	private String              theLogFile = kDefaultLogFile;
	private boolean				theExecutionIsEnabled = true;


	public ReadBufferThread(final BufferedInputStream aBis, final String aLogFile) {
		theBis = aBis;
		theLogFile = aLogFile;
	} 

	/**
	 * Reads the stream and appends each line, time-stamped, to the log file
	 */
	public void run() {

		try {
			int i = 0;
			final Vector<Byte> theBuffer = new Vector<Byte>();
			// Reads byte by byte and flushes at each newline. Any trailing bytes without a newline
			// are written once the stream ends.
			while (isExecutionEnabled() && (i = theBis.read()) != -1) {
				theBuffer.addElement(Byte.valueOf((byte) i));
				if (i == '\n') {
					fileOut(theBuffer);
					theBuffer.removeAllElements();
				}
			}
			if (!theBuffer.isEmpty()) fileOut(theBuffer);
			theBis.close();
		} catch(final Exception e) {
			logger.error(e);
		}

	} 

	/**
	 * Disables execution
	 */
	public synchronized void disableExecution() {
		theExecutionIsEnabled = false;
	}

	/**
	 * Checks if execution is enabled
	 *
	 * @return true if it is enabled
	 */
	public synchronized boolean isExecutionEnabled() {
		return theExecutionIsEnabled;
	}


	/**
	 * Writes to a file
	 * @param aTarget Bytes that are to be written to the given file
	 */
	private synchronized void fileOut(final Vector<Byte> aTarget) {
		final byte[] _temp = new byte[aTarget.size()];
		for (int i = 0; i < aTarget.size(); i++) {
			_temp[i] = (aTarget.get(i)).byteValue();
		}
		// Uses the platform default charset, e.g. "[Mon Jan 01 00:00:00 UTC 2024] - " before each
		// line.
		final byte[] _dateTimeBytes = ("[" + new GregorianCalendar().getTime().toString() + "] - ").getBytes();

		try (FileOutputStream _filo = new FileOutputStream(theLogFile, true)) {
			_filo.write(_dateTimeBytes);
			_filo.write(_temp);
			_filo.flush();
		} catch (final Exception e) {
			logger.error(e);
		}
	}

}
