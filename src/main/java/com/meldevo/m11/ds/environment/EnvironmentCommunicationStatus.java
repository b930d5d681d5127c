package com.meldevo.m11.ds.environment;

import com.meldevo.m11.arch.ObjectId;

/**
 * This is the member portal class for the EnvironmentCommunicationStatus.
 * This reflects the current communications state between the UPS and its EMU.
 * The possible states are:
 *   unknown
 *   no communication since last reboot
 *   communication established
 *   communication lost
 *   integrated environment is uninitialized (when a device is diverted from a public top-level group
 *         into the initializing group, ups is integrated but env is not)
 */
public class EnvironmentCommunicationStatus
{
	/** communication between the UPS and the EMU is not known.  This value is re-initialized
	* to unknown on each power up of the UPS.
	*/
	public static final int kUnknown = 0;

	/** no communication between the UPS and the EMU has been established
	* since the UPS was last reset
	*/
	public static final int kNoCommSinceLastReboot = 1;


	/** acceptable communication between the UPS and the EMU has been established.
	*/
	public static final int kCommEstablished = 2;

	/** communication between the UPS and the EMU has been lost */
	public static final int kCommLost = 3;

	/**
	 *  integrated environment is uninitialized (when a device is diverted from a
	 *  public top-level group into the initializing group, ups is integrated but
	 *  env is not)
	 */
	public static final int kIntegratedEnvCommEstablished = 4;

	/**
	 *  The EnvironmentCommunicationStatus's unique OID within its group.
	 */
	private static final String kUniqueOid = "2";

	/**
	 *  The EnvironmentCommunicationStatus's ObjectId within the data space.
	 */
	public static final ObjectId kOid = new ObjectId( Group.kOid + "." + kUniqueOid );
}
