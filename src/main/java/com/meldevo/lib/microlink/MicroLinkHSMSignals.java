package com.meldevo.lib.microlink;

/** Class MicroLinkHSMSignals.
 * Contains the list of signals used in interacting with 
 * the MicroLink HSM.
 */ 
public class MicroLinkHSMSignals {

// Define the event signals... 
    
  /** signal requesting to read a row */
    public static final int RCV_TO_SIG = 4; 

  /** signal to indicate a row was received */
    public static final int RCV_ROW_SIG = 5; 

  /** signal to stop the HSM */
    public static final int EXIT_HSM_SIG = 6; 

  /** signal to indicate we should read the full device desciptor */
    public static final int UPDATE_SIG = 7; 

  /** signal to indicate row0 was receved */
    public static final int RCV_ROW0_SIG = 8; 

  /** signal to indicate we got a bad row */
    public static final int RCV_BADROW_SIG = 9; 

  /** signal to send a packet to the UPS */
    public static final int SEND_MESSAGE_SIG = 10; 

  /** signal to reset local state due to comm fail/reset */
    public static final int COMM_RESET_SIG = 11; 

  /** signal to indicate the RealtimeUpdate data was locked */
    public static final int DATA_LOCKED_SIG = 12; 

  /** signal to indicate the RealtimeUpdate data was unlocked */
    public static final int DATA_UNLOCKED_SIG = 13; 

  /** signal to to indicate the HSM needs to process a message to be sent to the UPS */
    public static final int MESSAGE_TO_SEND_SIG = 14; 

 /** signal to indicate the last message to send was sent sucessfully */
    public static final int MESSAGE_SENT_SIG = 15; 

 /** signal to indicate a timer as expired for watch dog processing */
    public static final int WATCHDOG_TO_SIG = 16; 

 /** signal to indicate no future data will be sent to the HSM to 
      process.  Indicates the OS is going to shutdown */
 public static final int OS_SHUTDOWN_STARTED = 17;

  /**
   * The array index equals the signal value. Entries 0 to 3 are the framework's reserved signals,
   * so a new constant must be added at its own index, in order.
   */
  private static final String[] theSignalNameList = {
		"Q_EMPTY_SIG",
    "Q_INIT_SIG",
    "Q_ENTRY_SIG",
    "Q_EXIT_SIG",
    "RCV_TO_SIG",
    "RCV_ROW_SIG",
    "EXIT_HSM_SIG",
    "UPDATE_SIG", 
    "RCV_ROW0_SIG",
    "RCV_BADROW_SIG",
    "SEND_MESSAGE_SIG",
    "COMM_RESET_SIG",
    "DATA_LOCKED_SIG",
    "DATA_UNLOCKED_SIG",
    "MESSAGE_TO_SEND_SIG",
    "MESSAGE_SENT_SIG",
    "WATCHDOG_TO_SIG",  
    "OS_SHUTDOWN_STARTED"
		};

    /**
     * This is one more than the number of names, so it is one past the highest value this list can
     * name.
     */
    public static final int MAX_SIG = MicroLinkHSMSignals.theSignalNameList.length + 1;

	  /** Hide constructor */
	private MicroLinkHSMSignals() {

	}


	/**
	 * Decode a signal byte to the proper ASCII text name.
	 *
	 * @param pcSignalByte - byte code of the signal to decode
	 *
	 * @return String of the matching name, or "Unknown signal" if no match
	 *
	 */
	public static String decodeSignal(int pcSignalByte) {
		// Values outside the array return this text rather than throwing.
		String retVal = "Unknown signal"; 

		if (pcSignalByte >= 0 && pcSignalByte < theSignalNameList.length) {
			retVal = theSignalNameList[pcSignalByte]; 	
		}
		
		return retVal;
	}
 
}
