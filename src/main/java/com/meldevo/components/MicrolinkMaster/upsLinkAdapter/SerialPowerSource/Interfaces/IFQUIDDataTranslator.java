/*
 * Defines how a translator exchanges data with a serial UPS. writeData sends characters and
 * readData returns a parsed value. The default read sends a command through
 * ISerialUPS.writeAndRead and passes the reply through TranslatorUtils.cleanResponse.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.DeviceClosedException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator.TranslatorUtils;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.TimeoutException;
import com.meldevo.m11.arch.component.ComponentID;

import java.io.IOException;

public interface IFQUIDDataTranslator
{
    ComponentID MICROLINKPOWERSOURCE_COMPONENT_ID = new ComponentID("MicroLinkPowerSource");

    /**
     * Returns null unless an implementation overrides it, so callers must handle a missing range.
     */
    default Integer[] getRange(ISerialUPS theUPS)
    {
        return null;
    }
    boolean writeData(ISerialUPS theUPS, char[] theDataToWrite) throws IOException, DeviceClosedException;
    IMicroLinkDataType readData(ISerialUPS theUPS)
            throws TimeoutException, DeviceClosedException, IOException, Exception;

    default String read(ISerialUPS theUPS, String theCommand) throws IOException, TimeoutException, DeviceClosedException
    {
        return(TranslatorUtils.cleanResponse(theUPS.writeAndRead(theCommand)));
    }
}
