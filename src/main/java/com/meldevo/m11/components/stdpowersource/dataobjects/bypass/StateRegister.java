/*
 * Gives each of the eight bypass state flags its own bit index from 0 to 7, so all of them fit in
 * one byte. For example, kManualBypassBit covers the mask 1 << 5, which is 0x20.
 */
package com.meldevo.m11.components.stdpowersource.dataobjects.bypass;

// Bit positions in the bypass state register
public class StateRegister
{
	
    public static final int kWakingUpBit = 0;
    
    public static final int kInternalFaultBypassBit = 1;
    
    public static final int kSoftwareBypassBit = 2;
    
    public static final int kSoftwareOrFaultBypassBit = 3;
    
    public static final int kReturnFromBypassBit = 4;
    
    public static final int kManualBypassBit = 5;
    
    public static final int kReadyToPowerUponUserCommandBit = 6;
    
    /**
     * This is the highest index used, and a further flag would need bit 8, beyond one byte.
     */
    public static final int kReadyToPowerUponLineReturnBit = 7;
}
