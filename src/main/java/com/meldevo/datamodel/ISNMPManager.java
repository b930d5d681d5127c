package com.meldevo.datamodel;

import java.util.Vector;

/**
 * Control of the SNMP agent and the traps it sends. sendTestTrap reports success as a boolean
 * instead of throwing, and clearCommsLostTrap pairs with sendCommsLostTrap.
 */
public interface ISNMPManager
{
    /**
     * start snmp agent
     */
    public void startSNMP();

    /**
     * restart snmp agent
     */
    public void restartSNMP();

    /**
     * @param message message to be sent as part of trap
     */
    public void sendShutdownTrap(
        String message);

    /**
     * Sends communication lost trap
     */
    public void sendCommsLostTrap();

    /**
     * sends new update trap with indicated version to users
     *
     * @param version String containing version number 
     */
    public void sendNewUpdateTrap(String version);

    /**
     * Clears communication lost trap
     */
    public void clearCommsLostTrap();

    /**
     * @param valueList : Values to be used for trap test
     * @return boolean : TRUE -- success FALSE - failure
     */
    public boolean sendTestTrap(
        Vector valueList);
    
    /**
     * removes the SNMP related entries from the INI.
     */
    public void cleanINIEntries();
}
