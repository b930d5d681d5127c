/*
 * Read-write store keyed by string object ids, holding each id's usage data and access mask. It
 * also holds the communication state, the MicroLink series id and data version, and a Lynx DSP
 * flag.
 */
package com.meldevo.components.MicrolinkSlave.Interfaces;

import com.meldevo.components.MicrolinkSlave.Interfaces.UsageObjects.IUsageData;

public interface IMicroLinkUpdatablePublicDataCache {
    public void setCommStateValue(IReasonStateValue stateValue );
    public void setValue(String oid, IUsageData value );
    public void setAccessMask(String oid, Integer mask );

    public IReasonStateValue getCommStateValue();
    public IUsageData getValue(String oid );
    public Integer getAccessMask(String oid );

    public void setIsLynxDSP(boolean isLynxDSP);
    public boolean isLynxDSP();

    public void setMicrolinkSeriesID(int seriesID);
    public int getMicrolinkSeriesID();

    public int getMicrolinkSeriesDataVersion();
    public void setMicrolinkSeriesDataVersion(int seriesVersion);
}
