package com.meldevo.components.MicrolinkSlave.protocols;

/**
 * This exception will be thrown by implemented protocol Translators if it has failed to detect the communication
 * parameters for the detection. This exception classifies 3 levels of information: The <b>State</b> value is the level
 * of the Monitoring detection loop state machine that was calling detect when this occurred. While in this error state,
 * the <b>Detection Failure Cause</b> exists that indicates the reason for the failure. In addition, the error tells the
 * loop if <b>Detection is Retryable</b> or not.
 * 
 */
public class DeviceDetectionException extends Exception {

    /**
     * This indicates the Monitoring state that this wrapped exception occurred in
     */
    private Integer theCommState = null;

    /**
     * This indicates the specific part of the communications that caused the failure.
     */
    private Integer theDetectionFailureCause = null;

    /**
     * Flag to indicate if you need to mark permanent and change state or if I can just leave as is and reuse this
     * object again later if someone else calls detectDevice.
     */
    private boolean theRetryableFailureFlag = true;

    /**
     * Constructor indicating the Monitoring state that was operating when this exception was thrown.
     * 
     * @param aCommState The monitoring state loop that the MicroLinkMonitor was in when this error occurred
     * @param aDetectionFailureCause The prospective cause of the error in the detect that occurred
     * @param aRetryableFailureFlag The copy of whether or not the Detection Failure in the wrapped exception is
     *            Retryable.
     */
    public DeviceDetectionException(Integer aCommState, Integer aDetectionFailureCause,
            boolean aRetryableFailureFlag) {
        // Leaves the message and cause unset; the state, cause and retry flag carry the detail.
        super();
        theCommState = aCommState;
        theDetectionFailureCause = aDetectionFailureCause;
        // Both Integer values may be null; callers should treat a null cause or state as unknown.
        theRetryableFailureFlag = aRetryableFailureFlag;
    }

    /**
     * Constructor indicating the Monitoring state that was operating when this exception was thrown.
     * 
     * @param aMessage The message to be displayed with this exception.
     * @param aCommState The monitoring state loop that the MicroLinkMonitor was in when this error occurred
     * @param aDetectionFailureCause The prospective cause of the error in the detect that occurred
     * @param aRetryableFailureFlag The copy of whether or not the Detection Failure in the wrapped exception is
     *            Retryable.
     */
    public DeviceDetectionException(String aMessage, Integer aCommState, Integer aDetectionFailureCause,
            boolean aRetryableFailureFlag) {
        super(aMessage);
        theCommState = aCommState;
        theDetectionFailureCause = aDetectionFailureCause;
        theRetryableFailureFlag = aRetryableFailureFlag;
    }

    /**
     * Accessor to return the Monitoring state that was operating when this exception was thrown.
     * 
     * @return The MicroLinkMonitor state value of the failed Monitoring loop
     */
    public Integer getCommState() {
        return theCommState;
    }

    /**
     * Accessor to return the detection failure communication cause.
     * 
     * @return The Cause of this specific error in communications.
     */
    public Integer getDetectionFailureCause() {
        return theDetectionFailureCause;
    }

    /**
     * Convenience method to wrap the getting of the Detection Failure retryable flag.
     * 
     * @return boolean if the detection on this instance is retryable.
     */
    public boolean isDetectionRetryable() {
        // False means detection should stop; the initializing task cancels itself when it sees
        // false.
        return theRetryableFailureFlag;
    }

}
