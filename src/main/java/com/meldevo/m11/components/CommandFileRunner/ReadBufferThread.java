/*
 * Copies one output stream of a launched process into a log file, line by line, on its own thread.
 * run reads single bytes until the stream ends or disableExecution clears the flag. It gathers
 * bytes until a newline byte (10), then fileOut appends that line to the log file, prefixed with
 * the current time in brackets. A trailing partial line is written before the stream is closed.
 */
package com.meldevo.m11.components.CommandFileRunner;

import com.meldevo.m11.debug.M11Debug;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.util.GregorianCalendar;
import java.util.Vector;

/**
 * Read the output buffer(s) from the OS's command shell
 * and write them to the log file configured for this component.
 *
 */
public class ReadBufferThread extends Thread {
    private static final String    kDefaultLogFile = "cmdfile.log";
    private BufferedInputStream theBis;
	private String theLogFile = kDefaultLogFile;
	private boolean theExecutionIsEnabled = true;

	public ReadBufferThread(BufferedInputStream aBis, String theLogFile) {
		theBis = aBis;
		this.theLogFile = theLogFile;
	}

	public void run() {
		try {
			int byteread = 0;
			Vector aVec = new Vector();
			// The flag is checked only between reads, so disabling takes effect after the current
			// read returns.
			while (theExecutionIsEnabled) {
				byteread = theBis.read();
				if (byteread == -1) {
					break;
				}
				aVec.addElement(new Byte((byte) byteread));
				// For output "ok" followed by a newline, one entry of the form "[time] - ok" plus
				// the newline is appended.
				if (byteread == 10) {
					fileOut(aVec);
					aVec.removeAllElements();
				}
			}
			if ( ! aVec.isEmpty()) {
				fileOut(aVec);
			}
			theBis.close();
		} catch (Exception e) {
			if (M11Debug.Critical) {
				M11Debug.log("Exception :" + e);
			}
		}
	}
	public synchronized void disableExecution() {
		theExecutionIsEnabled = false;
	}

	/** write everything in the buffer and to the log file.
	 */
	private synchronized void fileOut(Vector cmdBuf) {
		byte[] buf = new byte[cmdBuf.size()];

		for (int i = 0; i < cmdBuf.size(); i++) {
			buf[i] = ((Byte) cmdBuf.get(i)).byteValue();
		}

		String date = new String();
		GregorianCalendar gc = new GregorianCalendar();
		date = "[" + gc.getTime().toString() + "] - ";
		byte[] databytes = date.getBytes();

		try {
			// Opened in append mode and closed after each line, so earlier log content is kept.
			FileOutputStream foStream = new FileOutputStream(theLogFile, true);
			foStream.write(databytes);
			foStream.write(buf);
			foStream.flush();
			foStream.close();
		} catch (Exception e) {
			if (M11Debug.Critical) {
				M11Debug.log("Failed output to log file: " + e);
			}
		}
	}
}
