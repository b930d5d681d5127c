package com.meldevo.m11.components.StdPowerSource.DataObjects;

/** 
 * Values for possible communication status conditions
 *
 * */

public class EnvironmentCommunicationStates 
{
		/* No communication since last reboot */
		public static final int kNoCommSinceLastReboot 		= 0;
		
		/* Environment communication is established */
		public static final int kCommEstablished 			= 1;
		
		/* Environment communication is lost */
		public static final int kCommLost 					= 2;
}
