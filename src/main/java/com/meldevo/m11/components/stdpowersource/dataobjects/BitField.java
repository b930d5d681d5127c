package com.meldevo.m11.components.stdpowersource.dataobjects;

/**
 * Bit field reference class.
 *
 */
public class BitField
{
    /**
     * Returns true if the specified bit in this 64 bit integer is high.
     * 
     * @param bits
     *            the integer composed of the bit field to test
     * @param position
     *            the position to test within integer
     * @return true if the bit at the given position is set
     */
    public static boolean isBitSet(long bits, long position)
    {
        // Make the current bit
        long currentBit = (new Double(Math.pow((double) 2, (double) position))).longValue();
        
        // check to see what bitValue is
        if((bits & currentBit) == currentBit) {
            // All bits of the mask must be present; position 6 builds the mask 64 (0x40). A
            // position of 63 or more no longer gives a single-bit mask, because the double result
            // saturates at Long.MAX_VALUE.
            return true;
        } else {
            return false;
        }
    }   
}
