/*
 * Sends a text command to a serial UPS and returns its reply. The second overload takes a flag for
 * whether reading stops at a carriage return.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces;

import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.TimeoutException;

import java.io.IOException;

public interface ISerialUPS
{
    String writeAndRead(String theTxData)
        throws IOException, DeviceClosedException, TimeoutException;
    
    String writeAndRead(String theTxData, boolean theEndOnCarriageReturnFlag)
            throws IOException, DeviceClosedException, TimeoutException;
    
    /**
     * Byte values 13 and 10, which implementations can use to find where a reply ends.
     */
    int kCarriageReturn = 0x0D;
    int kLineFeed = 0x0A;
    int kDefaultReadBufferSize = 10;
}
