/*
 * Names one bit position, 5, for the internal-temperature-exceeded flag in this register.
 */
package com.meldevo.m11.components.StdPowerSource.DataObjects;

public class UpsFamilySpecificFaultRegister {
    public static final int kInternalTempExceededBit = 5;
}
