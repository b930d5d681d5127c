/*
 * Declares what a transport adapter offers: reading data, control and configuration sets as
 * string-keyed tables, writing control data or a whole data set, setting and reading the host
 * port, and testing whether raw bytes are addressed to this host. Communication failures surface
 * as TransportCommException.
 */
package com.meldevo.m11.components.stdpowersource;

import java.util.Hashtable;

import javax.net.ssl.SSLException;

/**
 * Interface for all Transport Adapter Objects
 */
public interface ITransportAdapter {

    Hashtable<String, String> getDataSet(byte[] anAddressData)
            throws TransportCommException;

    Hashtable<String, String> getControlSet() throws TransportCommException, SSLException;

    Hashtable<String, String> getConfigurationSet(byte[] anAddressData)
            throws TransportCommException;

    void setControlData(String aData, Object aSubKey)
            throws TransportCommException, SecurityException;

    void setDataSet(Hashtable<String, String> aDataSet)
            throws TransportCommException;

    void setHostPort(Integer theHostPort);

    int getHostPort();

    boolean isAddressedToMe(byte[] aData);

}
