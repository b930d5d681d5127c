package com.meldevo.lib.microlink;

import com.meldevo.lib.microlink.interfaces.IDeviceTranslator;
import com.meldevo.m11.arch.component.ComponentID;
import com.meldevo.m11.arch.storage.IPermanentStorage;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.ICommParameters;
import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IProtocolResourceLoader;
import com.meldevo.m11.debug.M11Debug;
import com.melrerio.qf.QFJService;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class MicroLinkTranslator {

	private static final Logger theLogger = Logger.getLogger(MicroLinkTranslator.class);

	private static final char kACK	  = 0xfe;
	private static final char kNAK	  = 0xfd;
	private static final char kPAUSE  = 0xfb;
	private static final char kSTOP   = 0xf7;

	private static final String kReadRowTimerName = "ReadRowTimer";
	
	/** Used to keep track if the specified comm driver has been opened. */
	private boolean theIsDeviceTranslatorStarted = false;
	
	private IDeviceTranslator theDeviceTranslator = null;
	private QFJService theQFService = null;
	private Timer theReadRowTimer;
	private ReadRowTimerTask theReadRowTimerTask;
	private int theSentStopCount = 0;
	
	/** Constructor.  This device translator implementation may be based on Serial comm or USB comm.
	 *  Note: for serial comm the device is opened here; for USB it is opened when 
	 *  startReadRowTimer() is called.
	 * @param inQFJService service used to publish received row events.
	 * @param inCommParameters holds protocol independent and dependent comm parameters.
	 * @param inPermStorage permanent storage passed to the USB translator.
	 * @param inComponentId used for loading/retrieving comm related resources.
	 * @param inProtocolResourceLoader handles the loading of USB resources.
	 * */
	public MicroLinkTranslator(QFJService inQFJService, ICommParameters inCommParameters,
							   IPermanentStorage inPermStorage, ComponentID inComponentId,
							   IProtocolResourceLoader inProtocolResourceLoader) {
		theQFService = inQFJService;
        // Protocol id 4 selects USB, whose device is opened later through startReadRowTimer;
        // anything else is treated as serial and opened at once.
        if (inCommParameters.getProtocolId() == 4) {
    		theDeviceTranslator = new USBTranslator(inCommParameters, inPermStorage, inComponentId, inProtocolResourceLoader, this);
        }
        else {
    		theDeviceTranslator = new SerialTranslator(inCommParameters.getCommProperty("SerialPort"));
    		startReadRowTimer();
        }
	}
	
	/** Opens the device and creates the timer used to read incoming rows, if not already done. */
	public void startReadRowTimer() {
		// The flag makes repeated calls harmless, so the device is opened and the timer created at
		// most once.
		if (! theIsDeviceTranslatorStarted) {
			theLogger.debug("Starting the ReadRowTimer");
			theIsDeviceTranslatorStarted = true;
			theDeviceTranslator.openDevice();
			theReadRowTimer = new Timer(kReadRowTimerName);
		}
	}
	

	/** Returns true if the associated device has been opened. */
	public boolean isOpen() {
		return theDeviceTranslator.isDeviceOpen();
	}


	/** Returns true if the specified microlink device is supported.
	 *  @see {@link IDeviceTranslator#isMicrolinkSupported() isMicrolinkSupported} for more details.
	 * */
	public boolean isSupported() {
		return theDeviceTranslator.isMicrolinkSupported();
	}
	
	
	/** Sends an ACK to the remote device. */
	public void sendAck() {
		if (theLogger.isInfoEnabled()) {
			theLogger.info("sending ACK");
		}
		if (theDeviceTranslator.writeSingleByteCommand(kACK)) {
			theSentStopCount = 0;
		}
	}
	

	/** Sends a NAK to the remote device. */
	public void sendNak() {
		if (theLogger.isInfoEnabled()) {
			theLogger.info("sending NAK");
		}
		if (theDeviceTranslator.writeSingleByteCommand(kNAK)) {
			theSentStopCount = 0;
		}
	}
	

	/** Sends a STOP to the remote device. */
	public void sendStop() {
		if (theLogger.isDebugEnabled()) {
			theLogger.debug("sending STOP (count = " + theSentStopCount + ")");
		}

		// If the DeviceTranslator is the USB translator and 10 STOP's have been sent
		// without getting a response from the remote device, close and reopen the device.
		if (theSentStopCount++ >= 9 && (theDeviceTranslator.getClass().getSimpleName().equals("USBTranslator"))) {		
			if (M11Debug.Development) {
				M11Debug.log("Sent 10 STOP's - closing and reopening device");
			}
			theSentStopCount = 0;
			theDeviceTranslator.closeDevice();
			theDeviceTranslator.openDevice();
		}

		if (theDeviceTranslator.writeSingleByteCommand(kSTOP)) {
			theSentStopCount = 0;
		}
	}


	/** Sends a MultiByteMessage over the communication channel. */
	public void sendRow(MultiByteMessage inMessage) {
		char[] message = inMessage.getMessage();
		if (theLogger.isDebugEnabled()) {
			theLogger.debug("sending row: " + getPrintableRow(message));
		}
		// A row whose checksum does not verify is dropped silently.
		if (Checksum.checkCheckSum(message)) {
			if (theDeviceTranslator.writeMultiByteMessage(message)) {
				theSentStopCount = 0;
			}
		}
	}
	
	
	/** Starts a new instance of ReadRowTimerTask for processing the incoming response from the remote device. */
	public void doReadRow() {
		// Before startReadRowTimer has run there is no timer, so read requests are ignored.
		if (theReadRowTimer != null) {
			theReadRowTimerTask = new ReadRowTimerTask();
			theReadRowTimer.schedule(theReadRowTimerTask, 0);
		}
	}


	/** Cancels the reading of rows from the UPS. */
	public void cancelReadRow() {
		if (theLogger.isDebugEnabled()) {
			theLogger.debug("stopping read row task");
		}
		if (theReadRowTimerTask != null) {
			theReadRowTimerTask.stop();
		}
	}


	/** Invokes read of the incoming respones from the remote device. 
	 *  @throws IOException on failure to read from the channel.
	 *  @throws TimeoutException on failure to read from the channel.
	 *  @return Row holding the data from the connected UPS monitoring device. */
	private Row readRow() throws IOException, TimeoutException {
		return theDeviceTranslator.readRow();
	}

	
	/** Terminates the connection to the UPS: cancels the timer and the read task and closes the device. */
	public void term() {
		// The timer is absent if it was never created, as with a USB device that was never started.
		if (theReadRowTimer != null) {
			theReadRowTimer.cancel();
		}
		cancelReadRow();		
		theDeviceTranslator.closeDevice();
	}


	/** Returns a formatted string for printing and logging purposes for the specified row of data. 
	 * @param inRow row to be formatted.
	 * @return formatted row */
	public static String getPrintableRow(char[] inRow) {
		StringBuffer string = new StringBuffer();

		for (int i = 0; i < inRow.length; i++) {
			string.append(getPrintableChar(inRow[i]) + " ");
		}

		return string.toString();
	}


	/** Formats the specified byte for printing and logging purposes. */
	public static String getPrintableChar(char inChar) {
		String string = "";
		// Pads single hex digits so each byte prints as two characters, e.g. 0x0A as "0A".
		if (inChar <= 0xf) {
			string = "0";
		}
		return string.concat(Integer.toHexString(inChar).toUpperCase());
	}

	
	/** Timer Task which handles the reading of a row of data from the UPS. */
	class ReadRowTimerTask extends TimerTask {
		private boolean thePublishSignalFlag = true;
		
		
		@Override
		public void run() {
			try {
				Row rowData = readRow();
				// Any successful read counts as a device response and resets the STOP counter.
				theSentStopCount = 0;
				// A stopped task still completes its read but publishes nothing, so a late row
				// cannot reach the state machine after cancellation.
				if (thePublishSignalFlag) {
					int signal = MicroLinkHSMSignals.RCV_ROW_SIG;
					if (!rowData.isValid()) {
						signal = MicroLinkHSMSignals.RCV_BADROW_SIG;
					} 
					else if (rowData instanceof Row0) {
						signal = MicroLinkHSMSignals.RCV_ROW0_SIG;
					} 
					theQFService.publish(new ReceiveRowEvent(signal, rowData));
				}	
				else {
					if (theLogger.isDebugEnabled()) {
						theLogger.debug(this.toString() + " ReadRowTimerTask was stopped");
					}
				}
		    } 
		    catch (Exception ex) {
		    	if (theLogger.isDebugEnabled()) {
		    		theLogger.debug("ReadRowTimerTask() - Failed to read a row: " + ex.toString());
		    	}
		    	try {
					// The pause keeps repeated failures from publishing timeout signals in a tight
					// loop.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					theLogger.error(e);
				}
				if (thePublishSignalFlag) {
					theQFService.publish(new ReceiveRowEvent(MicroLinkHSMSignals.RCV_TO_SIG, null));
				}
		    }
		}

		public void stop() {
			thePublishSignalFlag = false; 
		}
	}
	


}
