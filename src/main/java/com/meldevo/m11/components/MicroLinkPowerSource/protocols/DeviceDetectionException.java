/*
 * Checked exception from device detection that carries a comm state, a failure cause and a
 * retryable flag. All three are fixed at construction and read through getters.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.protocols;

/**
 * This class caries information with exception thrown by device detection methods of the program.
 */
public class DeviceDetectionException extends Exception
{
    private Integer  theCommState;
    private Integer  theDetectionFailureCause;
    private boolean  theRetryableFailureFlag;

    /**
     * This constructor stores the same three values as the other one but leaves the exception
     * message null.
     */
    public DeviceDetectionException (Integer aCommState, Integer aDetectionFailureCause, boolean aRetryableFailureFlag)
    {
        super();
        this.theCommState = aCommState;
        this.theDetectionFailureCause = aDetectionFailureCause;
        this.theRetryableFailureFlag = aRetryableFailureFlag;
    }

    public DeviceDetectionException (String aMessage, Integer aCommState, Integer aDetectionFailureCause, boolean aRetryableFailureFlag)
    {
        super(aMessage);
        this.theCommState = aCommState;
        this.theDetectionFailureCause = aDetectionFailureCause;
        this.theRetryableFailureFlag = aRetryableFailureFlag;
    }

    public Integer getCommState()
    {
        return this.theCommState;
    }

    /**
     * InitializingCommStateTask passes this value to taskCommNotEstablished as the reason the
     * detection failed.
     */
    public Integer getDetectionFailureCause()
    {
        return this.theDetectionFailureCause;
    }

    /**
     * When this is false, InitializingCommStateTask cancels itself after reporting the failure
     * instead of retrying.
     */
    public boolean isDetectionRetryable()
    {
        return this.theRetryableFailureFlag;
    }
}
