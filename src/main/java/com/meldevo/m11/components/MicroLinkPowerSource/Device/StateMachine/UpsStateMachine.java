package com.meldevo.m11.components.MicroLinkPowerSource.Device.StateMachine;

import com.meldevo.m11.components.MicroLinkPowerSource.Device.Interfaces.IDataUpdateListener;

import java.util.ArrayList;

/**
 * A UpsStateMachine handles the mapping between Status parameters and transitions between
 * what the ups is doing.
 */

public class UpsStateMachine implements IDataUpdateListener, IStateMachineUsages {
	
	/** Used to store the previous value reported for the UPS Status signal. */
	private long thePrevUPSStatus_BFValue = -1L;
	
	
	/** the name of the ReplaceBatteryTest Status monitorable detail */
	private static final String kReplaceBatteryTestStatus_BF = "02:11";
	
	/** the values that can appear in the ReplaceBatteryTestStatus Variable */
	private static final long kRBTPending                = 1L;          
	private static final long kRBTInProgress             = (1L << 1);         
	private static final long kRBTPassed                 = (1L << 2);         
	private static final long kRBTFailed                 = (1L << 3);         
	private static final long kRefused                   = (1L << 4);        
	private static final long kRBTAborted                = (1L << 5);          
	private static final long kRBTProtocol               = (1L << 6);
	private static final long kRBTLocalUI                = (1L << 7);
	private static final long kRBTInternal               = (1L << 8);
	private static final long kRBTInvalidState           = (1L << 9);
	private static final long kRBTInternalFault          = (1L << 10);
	private static final long kRBTStateOfChargeNotAcceptable  = (1L << 11);

	/** Used to store the previous value reported for the ReplaceBatteryTest Status signal. */
	private long thePrevRBTStatus_BFValue = -1L;

	/**
	 * Handle a change to a data parameter.
	 *
	 */
	@Override
	public void dataUpdate(String name, String profUsage, Object newValue, Object oldValue) {
		// this routine calls the generation of events
		generateEvents(name, profUsage, newValue);
	}

	/**
	 * Getter for the usages we want dataUpdate messages from
	 *
	 */
	/**
	 * The status events do not depend on the UPS being a Lynx DSP.
	 */
	public void setIsLynxDSP(boolean isLynxDSP) {
	}

	public ArrayList<String> getUsagesToBeMonitored()
	{
		// The initial capacity of 1 is only a sizing hint. The list grows to hold both usages.
		ArrayList<String> usagesToBeMonitored = new ArrayList<String>(1);

		// These are the only two usages that generateEvents dispatches. Anything added here needs
		// a matching branch there, or its updates are silently ignored.
		usagesToBeMonitored.add(kUPSStatus_BF);
		usagesToBeMonitored.add(kReplaceBatteryTestStatus_BF);

		return usagesToBeMonitored;
	}
	

	  /**
	   * This routine takes the update message and prints the status bits
	   *   that are set for the matching usage.
	   *
	   * @param name
	   */
	private  void generateEvents(String name, String profUsage, Object value)
	{
		// Matching ignores case, so "02:0a" selects the same handler as "02:0A". Any other usage
		// falls through with no output. A null profUsage throws a NullPointerException here.
		if (profUsage.equalsIgnoreCase(kUPSStatus_BF))
			generateUPSStatus_BF_Events(name, profUsage, value);
		else if (profUsage.equalsIgnoreCase(kReplaceBatteryTestStatus_BF))
			generateReplaceBatteryTestStatus_BF_Events(name, profUsage, value);
	}
	
	private void generateUPSStatus_BF_Events(String name, String profUsage, Object value) {
		// Only Long values are decoded. An Integer or a String is reported and dropped, and in
		// that case the stored previous value is left unchanged.
		if (value instanceof Long) {
			Long newUPSStatus_BFValue = (Long)value;
			// The initial previous value is -1, which has every bit set, so the first real reading
			// is always reported unless the device itself sends -1. Long.equals against the boxed
			// previous value compares by value, not by identity.
			if (!value.equals(thePrevUPSStatus_BFValue)) {
				System.out.println(String.format("UPSStatus_BF (%s) changed from %s to %s", name, thePrevUPSStatus_BFValue, newUPSStatus_BFValue));
				
				// test each bit to see if it is set.
				
				boolean status_change               = testBitfieldBit( newUPSStatus_BFValue, kStatusChange );
				// The flags are tested independently, so a value such as 0x6 prints both "online"
				// and "onbattery". Nothing here enforces that the states are mutually exclusive.
				boolean state_online                = testBitfieldBit( newUPSStatus_BFValue, kStateOnline );
				boolean state_onbattery             = testBitfieldBit( newUPSStatus_BFValue, kStateOnbattery );
				boolean state_bypass                = testBitfieldBit( newUPSStatus_BFValue, kStateBypass );
				boolean state_outputoff             = testBitfieldBit( newUPSStatus_BFValue, kStateOutputOff );
				boolean status_fault                = testBitfieldBit( newUPSStatus_BFValue, kUPSStatusFault );
				boolean status_inputbad             = testBitfieldBit( newUPSStatus_BFValue, kUPSStatusInputBad );
				boolean status_test                 = testBitfieldBit( newUPSStatus_BFValue, kUPSStatusTest );
				boolean status_pendingoutputon      = testBitfieldBit( newUPSStatus_BFValue, kUPSStatusPendingOutputOn );
				boolean status_pendingoutputoff     = testBitfieldBit( newUPSStatus_BFValue, kUPSStatusPendingOutputOff );
				boolean status_commanded            = testBitfieldBit( newUPSStatus_BFValue, kUPSStatusCommanded );
				boolean state_maintenance           = testBitfieldBit( newUPSStatus_BFValue, kUPSStatusMaintenance );

				if ( status_change )                System.out.println("status_change");
				if ( state_online )                 System.out.println("online");
				if ( state_onbattery )              System.out.println("onbattery");
				if ( state_bypass )                 System.out.println("bypass");
				if ( state_outputoff )              System.out.println("outputoff");
				if ( status_fault )                 System.out.println("fault");
				if ( status_inputbad )              System.out.println("inputbad");
				if ( status_test )                  System.out.println("test");
				if ( status_pendingoutputon )       System.out.println("pendingoutputon");
				// This prints the same text as the output-off bit, so the console output alone
				// cannot tell the two bits apart.
				if ( status_pendingoutputoff )      System.out.println("outputoff");
				if ( status_commanded )             System.out.println("commanded");
				if ( state_maintenance )            System.out.println("maintenance");

				
			}

			// The previous value is updated even when nothing changed, so it always holds the last
			// Long value received.
			thePrevUPSStatus_BFValue = (Long)value;
		} else {
			System.out.println("expected a long value for UPSStatus_BF");
		}
	}
	private void generateReplaceBatteryTestStatus_BF_Events(String name, String profUsage, Object value) {
		if (value instanceof Long) {
			Long newRBTStatus_BFValue = (Long)value;
			// As with UPS status, the starting value of -1 forces the first Long reading to be
			// reported.
			if (!value.equals(thePrevRBTStatus_BFValue)) {
				// This message names UPSStatus_BF even though it reports the replace-battery-test
				// status, so the log text alone does not show which usage changed.
				System.out.println(String.format("UPSStatus_BF (%s) changed from %s to %s", name, thePrevRBTStatus_BFValue, newRBTStatus_BFValue));
				
				// test each bit to see if it is set.
				
				boolean rbt_pending                 = testBitfieldBit( newRBTStatus_BFValue, kRBTPending );
				// Each result bit is a separate power of two, so several may be set together, for
				// example pending and in progress.
				boolean rbt_inprogress              = testBitfieldBit( newRBTStatus_BFValue, kRBTInProgress );
				boolean rbt_passed                  = testBitfieldBit( newRBTStatus_BFValue, kRBTPassed );
				boolean rbt_failed                  = testBitfieldBit( newRBTStatus_BFValue, kRBTFailed );
				boolean rbt_refused                 = testBitfieldBit( newRBTStatus_BFValue, kRefused );
				// The aborted bit is printed under the label "rbt_fault", so that label does not
				// match the constant's name.
				boolean rbt_fault                   = testBitfieldBit( newRBTStatus_BFValue, kRBTAborted );
				boolean rbt_protocol                = testBitfieldBit( newRBTStatus_BFValue, kRBTProtocol );
				boolean rbt_local_ui                = testBitfieldBit( newRBTStatus_BFValue, kRBTLocalUI );
				boolean rbt_internal                = testBitfieldBit( newRBTStatus_BFValue, kRBTInternal );
				boolean rbt_invalid_state           = testBitfieldBit( newRBTStatus_BFValue, kRBTInvalidState );
				boolean rbt_internal_fault          = testBitfieldBit( newRBTStatus_BFValue, kRBTInternalFault );
				boolean rbt_sos_not_acceptable      = testBitfieldBit( newRBTStatus_BFValue, kRBTStateOfChargeNotAcceptable );

				if ( rbt_pending )                System.out.println("rbt_pending");
				if ( rbt_inprogress )             System.out.println("rbt_inprogress");
				if ( rbt_passed )                 System.out.println("rbt_passed");
				if ( rbt_failed )                 System.out.println("rbt_failed");
				if ( rbt_refused )                System.out.println("rbt_refused");
				if ( rbt_fault )                  System.out.println("rbt_fault");
				if ( rbt_protocol )               System.out.println("rbt_protocol");
				if ( rbt_local_ui )               System.out.println("rbt_local_ui");
				if ( rbt_internal )               System.out.println("rbt_internal");
				if ( rbt_invalid_state )          System.out.println("rbt_invalid_state");
				if ( rbt_internal_fault )         System.out.println("rbt_internal_fault");
				if ( rbt_sos_not_acceptable )     System.out.println("rbt_sos_not_acceptable");
				
			}

			// The previous value is stored unconditionally, the same way as in the UPS status
			// handler.
			thePrevRBTStatus_BFValue = (Long)value;
		} else {
			System.out.println("expected a long value for UPSStatus_BF");
		}
	}
	
	/**
	 * Test the state of a bit in a bitfield variable
	 * @param bitfield the bitfield value
	 * @param flag the bit(s) to test
	 * @return true if all bits of flag are set in bitfield
	 */
	
	private boolean testBitfieldBit (long bitfield, long flag) {
		long test_val = bitfield;
		// All bits of flag must be present, so a multi-bit flag returns false if only part of it
		// is set. A zero flag always returns true.
		return (test_val & flag) == flag;
	}
	
}
