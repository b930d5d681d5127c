package com.meldevo.m11.components.PowerSource.Interfaces;

import com.meldevo.m11.components.PowerSource.DeviceClosedException;
import com.meldevo.m11.components.PowerSource.DeviceLockException;
import com.meldevo.m11.components.PowerSource.DeviceOpenException;
import com.meldevo.m11.components.PowerSource.InterruptException;
import com.meldevo.m11.components.PowerSource.TimeoutException;

/**
 * Main interface for Commands like query() and Write()
 */
public interface IDeviceTranslator {

    /**
     * Attempts to lock the device for multithreaded operations
     * 
     * @throws DeviceClosedException
     *             if the open port is not found
     * @throws InterruptException
     *             if the thread has been interrupted
     */
    public void lockDevice() throws DeviceClosedException,
            InterruptException;

    /**
     * Unlock a locked device
     */
    public void unlockDevice();

    /**
     * Close the previously opened port
     */
    public void closeDevice();

    /**
     * Open port based on contained DeviceData
     * 
     * @throws DeviceOpenException
     *             if an opened port is found
     */
    public void openDevice() throws DeviceOpenException;

    /**
     * query a change in the configuration of the device or read a register in
     * the device,the command instead of writeToDevice() in order to receive
     * the answer
     * 
     * @param inCommandData
     *            to the device
     * @return answer from the device
     * @throws TimeoutException
     *             Did not get an answer from the device
     * @throws DeviceClosedException
     *             No valid port has been opened with the
     *             communication device
     * @throws DeviceLockException
     *             did not get the lock to the device
     */
    public String queryDevice(final String inCommandData) throws TimeoutException,
            DeviceClosedException, DeviceLockException;

    /**
     * write command but did not wait for answer
     * 
     * @param inCommandData
     *            to the device
     * @throws DeviceLockException
     *             did not get the lock to the device
     * @throws DeviceClosedException
     *             No valid port has been opened with the
     *             communication device
     */
    public void writeToDevice(final String inCommandData) throws DeviceLockException,
            DeviceClosedException;

    /**
     * True while a port opened by openDevice is held and not yet closed. queryDevice and
     * writeToDevice throw DeviceClosedException when no port is open, so check this first.
     * openDevice throws DeviceOpenException if a port is already open, so callers should close
     * before reopening. A caller of lockDevice must pair it with unlockDevice, even when the
     * guarded query or write throws, or later callers will fail with DeviceLockException.
     */
    public boolean isDeviceOpen();
}
