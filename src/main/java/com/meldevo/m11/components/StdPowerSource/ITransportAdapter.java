package com.meldevo.m11.components.StdPowerSource;

import java.util.Hashtable;

/**
 * Reads power source data pages into tables and writes control values back.
 */
public interface ITransportAdapter
{
    /**
     * @return hashtable of data object Ids -> value (as strings)
     * @exception TransportCommException if there is communication error
     */
    public Hashtable getDataSet(byte[] dataBuffer) throws TransportCommException;
    /**
     * @return hashtable of control Ids -> value (as strings)
     * @exception TransportCommException if there is communication error
     */
     public Hashtable getControlSet() throws TransportCommException;
    /**
     * @param dataBuffer containing the entire contents of the config page.
     * @exception TransportCommException if there is communication error
     */
    public Hashtable getConfigurationSet(byte[] dataBuffer) throws TransportCommException;
    /**
     * @param dataSet hashtable of data object Ids -> value (as strings) to write out
     * @exception TransportCommException if there is communication error
     */
    public void setDataSet(Hashtable dataSet) throws TransportCommException;
    /**
     * @param dataIdentifier the things to change. Must exactly match
     *  href's in the modification page
     * @param data an object to be converted to a string and set.
     * @exception TransportCommException if there is a communication error.
     */
    public void setControlData(String dataIdentifier, Object data)
        throws TransportCommException, SecurityException;
    /**
     * @param hostPort the host port the above host is listening to
     */
    public void setHostPort(Integer hostPort);
    /**
     * the host port this device is listening to.
     */
    public int getHostPort();
}
