package com.meldevo.m11.components.StdPowerSource.DataObjects;

/**
 * Bit positions within the "abnormal condition register" data object.
 *
 */
public class AbnormalConditionRegister
{
    /**
     * Position of the KVA below threshold bit.
     */
    public static final int kKVAbelowThresholdBit = 4;

    /**
     * Position of the bypass contactor stuck in bypass bit.
     */
    public static final int kBypassContactorStuckInBypassBit = 8;

    /**
     * Position of the bypass contactor stuck on line bit.
     */
    public static final int kBypassContactorStuckOnLineBit = 9;

    /**
     * Position of the system level fan failure bit.
     */
    public static final int kSystemLevelFanFailureBit = 14;

}
