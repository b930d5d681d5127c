package com.meldevo.lib.microlink;

/**
 * Signals is the list of possible events.
 */
public class MicroLinkHSMSignals {
	/**
	 * Signal indicating that a row was received.
	 */
	public static final int RCV_ROW_SIG = 5;
	/**
	 * Signal sent to the FSM to force a shutdown.
	 */
	public static final int EXIT_HSM_SIG = 6;
	/**
	 * Signal sent to the FSM to move the F.S.M.'s update label.
	 */
	public static final int UPDATE_SIG = 7;
	/**
	 * Signal indicating that reading a row failed or timed out.
	 */
	public static final int RCV_TO_SIG = 4;
	/**
	 * Signal indicating that Row0 was received.
	 */
	public static final int RCV_ROW0_SIG = 8;
	/**
	 * Signal indicating that a bad row was received.
	 */
	public static final int RCV_BADROW_SIG = 9;
	/**
	 * Signal Indicating that the HSM should send a MicrolinkTxMessage.
	 */
	public static final int SEND_MESSAGE_SIG = 10;
	/**
	 * Signal sent to the FSM to notify that the comm channel has to be reset.
	 */
	public static final int COMM_RESET_SIG = 11;

	/** 
	 * Signal Indicating that data has been locked. 
	 */
	public static final int DATA_LOCKED_SIG = 12;

	/** 
	 * Signal Indicating that data has been unlocked. 
	 */
	public static final int DATA_UNLOCKED_SIG = 13;
	
	/**
	 * Signal Indicating that the next message to send is available.
	 */
	public static final int MESSAGE_TO_SEND_SIG = 14;
	
	/**
	 * Signal Indicating that a message has been sent.
	 */
	public static final int MESSAGE_SENT_SIG = 15;


	//
	// the following names are used to translate the above
	// signal numbers into strings.
	//
	private static final String[] theSignalNameList = { 
			"Q_EMPTY_SIG",	// reserved for the empty event
			"Q_INIT_SIG",	// reserved for use in init transitions
			"Q_ENTRY_SIG",	// reserved for use in entry actions
			"Q_EXIT_SIG",	// reserved for use in exit actions
			"IPTO_SIG",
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
			"MESSAGE_SENT_SIG"
			};
	/**
	 * One more than the number of names, so it is not the highest valid signal number.
	 */
	public static final int MAX_SIG = theSignalNameList.length + 1;

	private MicroLinkHSMSignals() {}

	/** Returns the name of the specified signal, or "Unknown signal". */
	public static String decodeSignal(int inSignalNum) {
		String signalName = "Unknown signal";
		// Names are indexed by signal number, so each constant must equal its position in the
		// list; entry 4 is listed as IPTO_SIG though RCV_TO_SIG holds 4.
		if ((inSignalNum >= 0) && (inSignalNum < theSignalNameList.length)) {
			signalName = theSignalNameList[inSignalNum];
		}
		return signalName;
	}
}
