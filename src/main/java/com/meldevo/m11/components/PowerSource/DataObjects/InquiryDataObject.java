/*
 * Sends one inquiry command to the device while holding the device lock, returns the text reply,
 * and retries on timeouts. A successful query, a closed device, a lock error or an interrupt ends
 * the loop. Timeouts keep it looping until the retry limit or a lost cable raises
 * CommunicationException. The returned reply can be null, for example when the device was closed
 * on the first attempt.
 */
package com.meldevo.m11.components.PowerSource.DataObjects;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.CableLostException;
import com.meldevo.m11.components.PowerSource.DeviceClosedException;
import com.meldevo.m11.components.PowerSource.DeviceLockException;
import com.meldevo.m11.components.PowerSource.Interfaces.IDeviceTranslator;
import com.meldevo.m11.components.PowerSource.InterruptException;
import com.meldevo.m11.components.PowerSource.TimeoutException;
import com.meldevo.util.OEMDebug.OEMDebug;

public class InquiryDataObject {

    /**
     * Counts timeouts: the first six are retried, and the seventh throws.
     */
    private static final int kCommErrRetryCount = 7;

    public static String inquiryGetNonCached(IDeviceTranslator deviceTranslator, String inquiryCommand)
            throws CommunicationException {
        String response = null;
        boolean commandDone = false;
        int retryCount = 0;
        // The retry count lives only in this call, so separate inquiries never share it.
        while (commandDone == false) {
            try {
                // The lock is released on success and in the timeout, closed-device and interrupt
                // branches, so each retry takes it again.
                deviceTranslator.lockDevice();
                response = deviceTranslator.queryDevice(inquiryCommand);
                deviceTranslator.unlockDevice();
                // successful processing
                if (retryCount > 0) {
                    // communication restore info
                    retryCount = 0;
                    if ((response != null) && (OEMDebug.OEM)) {
                        OEMDebug.log("Received :" + inquiryCommand + ":" + response.length()
                                + ":" + response);
                    }
                }
                commandDone = true;
            } catch (TimeoutException e) {

                deviceTranslator.unlockDevice();
                if (OEMDebug.OEM) {
                    OEMDebug.log("Communication timeout :" + inquiryCommand + e.getMessage());
                }

                retryCount++;
                if (retryCount >= kCommErrRetryCount) {
                    // communication err
                    if (OEMDebug.OEM) {
                        OEMDebug.log("Communication will be lost. retry over");
                    }
                    throw new CommunicationException();
                }

                // a lost cable gives up after a few retries
                if (retryCount > 2) {
                    Throwable cause = e.getCause();
                    if (cause instanceof CableLostException) {
                        if (OEMDebug.OEM) {
                            OEMDebug.log("Communication will be lost. no response.");
                        }
                        throw new CommunicationException();
                    }
                }

            } catch (DeviceClosedException e) {
                if (OEMDebug.OEM) {
                    OEMDebug.log("Inquiry: A read was attempted while the device was closed :" + inquiryCommand);
                }
                deviceTranslator.unlockDevice();
                commandDone = true;
            } catch (DeviceLockException e) {
                if (OEMDebug.OEM) {
                    OEMDebug.log("Inquiry: An attempt to read from the device was made when the lock was not owned. :" + inquiryCommand);
                }
                // This branch ends without calling unlockDevice, and the reply stays as it was,
                // which is null on a first attempt.
                commandDone = true;
            } catch (InterruptException e) {
                if (OEMDebug.OEM) {
                    OEMDebug.log("Inquiry: A read was attempted while the device was closed :" + inquiryCommand);
                }
                deviceTranslator.unlockDevice();
                commandDone = true;
            }
        }
        return response;
    }
}
