package com.meldevo.components.MicrolinkSlave.Interfaces;

import com.meldevo.components.MicrolinkSlave.protocols.DeviceDetectionException;

public interface ITaskRunner {

    // Monitory state
    public static final int kMonitoringDevice = 0;
    // These are not used anymore but could be if the SerialPortServer gets stricter about using its own threads and does
    // not allow the protocol stacks to use their own.  Then do away with the start/stopMonitoring methods in the IProtocolTranslator
    // interface, so the constants might be used (hence not deleting them).
    public static final int kMonitoringNotStarted = 1;
    /**
     * The states kMonitoringNotStarted and kMonitoringStopped are kept although nothing currently
     * sets them.
     */
    public static final int kMonitoringStopped = 2;
    // Used to indicate that the task failed to detect a device, most likely because the protocol detection
    // function threw some kind of exception.
    public static final int kDeviceDetectionFailed = 3;


    // -----------------------------------------------------------------------------------------------------------------
    // Methods
    // -----------------------------------------------------------------------------------------------------------------
    // Is the task ready to run?
    public boolean shouldIRun(long sysTime);

    /**
     * Returns one of the four monitoring state constants, 0 to 3.
     */
    public int getMonitoringState();

    // Function called when the task is executed to actually read in the data required
    public IDeviceIdentity taskDetectDevice() throws DeviceDetectionException;

    // the device is detected
    public void taskCommEstablished(IDeviceIdentity transportAddress);

    // the device is lost
    public void taskCommNotEstablished(boolean dataUpdated, Integer reason);
}
