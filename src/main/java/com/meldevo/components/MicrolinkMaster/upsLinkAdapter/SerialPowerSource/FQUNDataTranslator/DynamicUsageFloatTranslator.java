/*
 * Turns a null result from FloatTranslator.readData into an UnsupportedUsageException naming the
 * command, so callers of this translator get either a value or an exception, never null; reading
 * otherwise works as in FloatTranslator.
 */
package com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.FQUNDataTranslator;

import com.meldevo.components.MicrolinkMaster.data.IMicroLinkDataType;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.Exceptions.UnsupportedUsageException;
import com.meldevo.components.MicrolinkMaster.upsLinkAdapter.SerialPowerSource.Interfaces.ISerialUPS;

public class DynamicUsageFloatTranslator extends FloatTranslator
{
    public DynamicUsageFloatTranslator(String theUpslinkCmd)
    {
        super(theUpslinkCmd);
    }

    public IMicroLinkDataType readData(ISerialUPS theDevice) throws Exception
    {
        IMicroLinkDataType data = super.readData(theDevice);
        if (data == null)
            throw new UnsupportedUsageException("Unsupported Command:" + theUpslinkCmd);
        return data;
    }
}
