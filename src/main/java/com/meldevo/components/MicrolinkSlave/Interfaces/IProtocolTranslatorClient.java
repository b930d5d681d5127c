package com.meldevo.components.MicrolinkSlave.Interfaces;

public interface IProtocolTranslatorClient {
    /**
     * Used to signal that the transport may have updated some state or actual value
     * that the client should be views as part of the state information of the protocol.
     */
    public void updateData(IPublicDataCache data);

    /**
     * Error messages sent from the driver back to the protocol stack.
     */
    public final static int kNoError = 0;
    /**
     * Error codes run from -10 to -20; kNoErrorNoChange (-20) reports success with nothing
     * altered, so a check for errors cannot simply test for a negative value.
     */
    public final static int kMonitoringInactive = -10;
    public final static int kNoDevice = -11;
    public final static int kNoAccessDefined = -12;
    public final static int kNonWritable = -13;
    public final static int kNoProtocolActive = -14;
    public final static int kValueNotAvailable = -15;
    public final static int kInvalidOid = -16;
    public final static int kInvalidValueType = -17;
    public final static int kInvalidValue = -18;
    public final static int kIOError = -19;
    public final static int kNoErrorNoChange = -20;
}
