package com.meldevo.lib.microlink;

import com.meldevo.components.MicrolinkMaster.MicrolinkMasterEngine;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Interfaces.IAdapterPowerSource;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.SerialPowerSourceFactory;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SimpleSignalingPowerSource.SimpleSignalingPowerSource;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.USBPowerSource.USBPowerSource;
import com.meldevo.components.MicrolinkSlave.Interfaces.ICommParameters;
import com.meldevo.components.MicrolinkSlave.Interfaces.IProtocolResourceLoader;
import com.meldevo.lib.microlink.interfaces.IDeviceTranslator;
import com.meldevo.lib.microlink.interfaces.IMicroLinkTranslator;
import com.melrerio.qf.QFJService;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Class MicroLinkTranslator writes and reads data from serial or micro link devices.
 *  Writes commands to ports, computes and verifies checksums of data received.
 */

public class MicroLinkTranslator implements IMicroLinkTranslator {
 /**
  * Get a Logger instance.
  **/
  static private final Logger theLogger = LogManager.getLogger(MicroLinkTranslator.class);
  
/** Microlink Acknowledge Byte */
  static public final char kACK = 0xFE;

  /** Microlink Negative Acknowledge Byte */
  static public final char kNAK = 0xFD;

  /** Microlink Stop Byte */
  static public final char kSTOP = 0xF7;

  /** Name that we use for the ReadRowTimer */
  private static final String kReadRowTimerName = "ReadRowTimer"; 

  /** Flag to determine if we started the read row time */
  private boolean theIsDeviceTranslatorStarted = false; 

  /** Reference to the class that handles the communications with USB attached device */
  private IDeviceTranslator theDeviceTranslator = null; 

  /**
   * Reference to the QFJ service that we publish slave engine signals to.
   */
  private QFJService theQFService = null; 

  /** Instance of the read row timer task */
  private Timer theReadRowTimer;
  private ReadRowTimerTask theReadRowTimerTask;

  /** Count of consecutive "STOP" bytes we have sent */
  private int theSentStopCount = 0; 

  private boolean theIsLinuxInstall = false;
	private boolean isSerial = false;

  /** Power source used by the Upslink / simple signaling configurations */
  private IAdapterPowerSource powerSource;

  public static final String kProtocolIdKey = "ProtocolId";
	
  /**
    * Constructor for MicroLinkTranslator.
	*
	* Creates a translator to be used for the UPS communication.  
	*
	* @param qfService reference to the qfj service is published signals to.
	* @param engine the slave engine
	* @param commParams the communication parameters for this port
	* @param protocolLoader the protocol resource loader
	*/
	public MicroLinkTranslator(QFJService qfService,SlaveEngine engine,ICommParameters commParams,IProtocolResourceLoader protocolLoader) {
		theQFService = qfService;
        // The OS name decides whether doReadRow schedules reads on non-serial installs.
        theIsLinuxInstall = System.getProperty("os.name").compareToIgnoreCase("Linux") == 0;

		try {
			int pcProtocolId = commParams.getProtocolId();
			theLogger.warn("ProtocolID:" + pcProtocolId);
			// Each protocol id selects one device translator. For any other id,
			// theDeviceTranslator stays null, and most later calls then throw
			// NullPointerException.
			if (pcProtocolId == 4)
			{
				theLogger.warn("Microlink USB device configuration");
				theDeviceTranslator = new USBTranslator(commParams, protocolLoader,engine,this,theIsLinuxInstall);
			}
			else {
				if (pcProtocolId == 5 || pcProtocolId == 7)
				{
					theLogger.warn("Upslink USB device configuration");
					isSerial = true;
					powerSource = new USBPowerSource();
					if (powerSource != null)
						theDeviceTranslator = new MicrolinkMasterEngine(this,powerSource);
				}
				else
				{
					if (pcProtocolId == 1)
					{
						theLogger.warn("Microlink Serial device configuration");
						theDeviceTranslator = new SerialTranslator(commParams.getCommProperty("SerialPort"),commParams.getDelayBetweenWriteAndRead());
						// Only this serial branch creates the read row timer, so doReadRow and
						// term depend on it having run.
						startReadRowTimer();
						isSerial = true;
					}
					else
						if (pcProtocolId == 6)
						{
							theLogger.warn("Upslink Serial device configuration");
							isSerial = true;
							powerSource = SerialPowerSourceFactory.INSTANCE.getSerialPowerSource();
							if (powerSource != null)
								theDeviceTranslator = new MicrolinkMasterEngine(this,powerSource);
						}
							else if (pcProtocolId == 2)
							{
								theLogger.warn("Simple Signaling device configuration");
								isSerial = true;
								powerSource = new SimpleSignalingPowerSource();
								if (powerSource != null)
									theDeviceTranslator = new MicrolinkMasterEngine(this,powerSource);
							}
				}
			}
		} catch (Exception e) {
			// Construction failures are logged, not thrown, so the object can exist without a
			// translator.
			theLogger.error(e);
		}
    }    

    /**
     * Starts the read row time.
     */
    public void startReadRowTimer() {
		// The flag makes repeat calls do nothing, so the device is opened and the timer created
		// only once.
		if(!theIsDeviceTranslatorStarted) {
				theLogger.info("Starting the ReadRowTimer after opening the device.");
				theIsDeviceTranslatorStarted = true;
                theDeviceTranslator.openDevice();
				theReadRowTimer = new Timer(kReadRowTimerName);
		}    
    }

	/**
	 * Determines if communications port is open.
	 *
	 * @return - true if port open, otherwise false.
	 *
	 */
  public boolean isOpen() {

	return theDeviceTranslator.isDeviceOpen();
  }

    /**
  	 * Determines if device is supported.
      	 * @return - true if device is supported, false if it is not
   	 *
     	 */
    public boolean isSupported(){
    	return theDeviceTranslator.isMicrolinkSupported();
    }



	/**
	 * Sends ACK to UPS. If the send byte can't be sent on the
	 * communications port, it's just dropped.
	 * 
	 */
	public void sendAck() {
		if (theLogger.isTraceEnabled()) { 
      theLogger.trace("sending ACK");
    }

    // Any successful write resets the count of STOPs sent in a row.
    if (theDeviceTranslator.writeSingleByteCommand(kACK)) {
      theSentStopCount = 0; 
    }
	}

	/** Sends NAK to UPS. If the send byte can't be sent on the
	 * communications port, it's just dropped.
	 */
	public void sendNak() {
    if (theLogger.isDebugEnabled()) { 
      theLogger.debug("sending NAK");
    }

    if (theDeviceTranslator != null && 
      theDeviceTranslator.writeSingleByteCommand(kNAK)) {
      theSentStopCount = 0; 
    }
	}

	/** Sends STOP to UPS. If the send byte can't be sent on the
	 * communications port, it's just dropped.
	 */
	public void sendStop() { 
    if (theLogger.isDebugEnabled()) {
      theLogger.debug("sending STOP (count = " + theSentStopCount + ")");
    }

    // after more than 3 STOPs in a row on a USB device, close and reopen it
    if(theSentStopCount++ >= 3 
			&& theDeviceTranslator.getClass().getSimpleName().equals("USBTranslator")){
      if(theLogger.isInfoEnabled()) {
        theLogger.info("Sent STOP - closing and reopening USB device"); 
      }
      theSentStopCount = 0; 
	  theDeviceTranslator.closeDevice(); 
     theDeviceTranslator.openDevice();
    } 

    if (theDeviceTranslator != null && 
      theDeviceTranslator.writeSingleByteCommand(kSTOP)) {
        theSentStopCount = 0; 
    }
	}

	/**
	 * Sends a packet of data to the ups.  The message is only sent if its
	 * checksum is valid.
	 *
	 * @param msg - packet of data to send
	 */
	public void sendRow(MultiByteMessage msg) {
      
      char[] chars = msg.getMessage();

      if (theLogger.isDebugEnabled()) {
        String hexRow = getPrintableRow(chars);
        theLogger.debug("sending row: " + hexRow);
      }

      // Check the checksum of the message just before sending
      if(Checksum.checkCheckSum(chars)) {
        if(theDeviceTranslator.writeMultiByteMessage(chars)) {
          theSentStopCount = 0; 
        } else { 
    	  theLogger.warn("write failure"); 
        } 
      }
	}

  /** Publishes a receive row signal built from the raw row data.
   */
  public void createRowRecvSignal(char[] rowData, byte rowBytesRead) {
    Row row = null; 
    int signalType = MicroLinkHSMSignals.RCV_TO_SIG;

    // When no bytes were read, a timeout signal with a null row is published.
    if (rowBytesRead > 0) {
      // A first byte of 0 marks row 0, which gets its own Row0 type and signal.
      if(rowData[0] == 0) {
        row = new Row0(rowData);
      } else {
        row = new Row(rowData);
      } 
      signalType = MicroLinkHSMSignals.RCV_ROW_SIG; 

      if(!row.isValid()) {
        signalType = MicroLinkHSMSignals.RCV_BADROW_SIG; 
      } else if (row instanceof Row0) 
      { 
        signalType = MicroLinkHSMSignals.RCV_ROW0_SIG;
      }
    }

	  theQFService.publish(new ReceiveRowEvent(signalType,row));
  }

	/**
	 * Schedules a read of the next row from the device for serial
	 * or Linux installs.
	 */
	public void doReadRow()
	{
      // The timer is null unless startReadRowTimer ran, so other configurations do not schedule
      // reads.
      if(isSerial || theIsLinuxInstall) {
      theLogger.trace("Scheduling new ReadRowTimerTask..");
      if(theReadRowTimer != null) {
        // One read is pending at a time: a read still waiting to run is replaced by the new one,
        // so a row is not read (and acknowledged) twice.
        if(theReadRowTimerTask != null) {
          theReadRowTimerTask.cancel();
        }
    	  theReadRowTimerTask = new ReadRowTimerTask();
        theReadRowTimer.schedule(theReadRowTimerTask,theDeviceTranslator.getDelayBetweenWriteAndRead());
      }
    }
  }

  public void cancelReadRow() {
    if(theLogger.isDebugEnabled()) {
		theLogger.debug("stopping read row task");
	}
	// Stopping only suppresses publishing. An already scheduled read still runs.
	if (theReadRowTimerTask != null)
		theReadRowTimerTask.stop();
  }

  private Row readRow() throws IOException, TimeoutException {

    return theDeviceTranslator.readRow();
  }

  public void term() {

	 // The timer is created only in the serial configuration, so it may be null here.
	 if (theReadRowTimer != null)
		 theReadRowTimer.cancel();
     cancelReadRow();
     theDeviceTranslator.closeDevice();
  }

  public boolean getIsLinuxInstall(){  
    return theIsLinuxInstall;
  }
  
  /**
   * This task does one read, then publishes a row or timeout signal unless stopped.
   */
  class ReadRowTimerTask extends TimerTask {

    private boolean thePublishSignalFlag = true;

	public void run() {
          try {
            // If a USB device does not send all STOP, then a read will
            // fail with a timeout.  If a serial device is unplugged
            // then a receive would fail with an I/O exception.
            Row row = readRow();
            // A successful read also resets the STOP count.
            theSentStopCount = 0; 

			if (thePublishSignalFlag) {
              int signalType = MicroLinkHSMSignals.RCV_ROW_SIG;
              if(!row.isValid()) {
                signalType = MicroLinkHSMSignals.RCV_BADROW_SIG; 
              } else if (row instanceof Row0) 	{ 
                signalType = MicroLinkHSMSignals.RCV_ROW0_SIG;
              } 
					
		      theQFService.publish(new ReceiveRowEvent(signalType,row));
      } else {
        if(theLogger.isDebugEnabled()) {
          theLogger.debug(this.toString() + " ReadRowTimerTask was stopped"); 
        } 
      }
					
          } catch (Exception ex) {
  				theLogger.debug("ReadRowTimerTask() - Failed to read a row: ",ex);

                // sleep after an error so a failing device doesn't hog the CPU
                try {
                 	// The pause is 100 ms.
                 	Thread.sleep(100); 
                } catch(InterruptedException iex) {
                  theLogger.error(iex); 
                }

				// if the publish flag is set let the slave engine know we had a communications error
            	if (thePublishSignalFlag)
            	{
            		theQFService.publish(new ReceiveRowEvent(MicroLinkHSMSignals.RCV_TO_SIG,null));
            	}
          }
    }

    public void stop() {
		thePublishSignalFlag = false;
    }
  }

  public static String getPrintableRow(char[] row) { 
    StringBuffer hexRow = new StringBuffer();
	if (row != null) {
      for(int i = 0; i < row.length; i++) {

        hexRow.append(getPrintableChar(row[i]) + " "); 
      }
    }

    return hexRow.toString(); 
  }

  public static String getPrintableChar(char cIn) {

    String out = ""; 

    // In hex add in a leading zero when needed
    if(cIn <= 0x0F) {
      out += "0"; 
    }

    out = out.concat(Integer.toHexString(cIn).toUpperCase());

    return out;
  }
}
