/*
 * Declares the stored licensing settings: the license file path, the proxy address and port, the
 * cloud server and portal addresses, the selected activation method, and the local licensing
 * server's address, port and protocol, most of them with a matching clear operation.
 */
package com.meldevo.pcns.licensing;

import com.meldevo.pcns.configservice.validation.HttpProtocol;

public interface ILicensingConfigManager {
    String getLicenseFilePath();

    String getProxyAddress();

    void setProxyAddress(String address);

    int getProxyPort();

    void setProxyPort(int port);

    void clearProxyDetails();

    String getCloudLicensingServerAddress();

    String getLicensingPortalAddress();

    ActivationMethod getActivationMethod();

    void setActivationMethod(ActivationMethod activationMethod);

    void clearActivationMethod();

    void setLLSAddress(String address);

    String getLLSAddress();

    void clearLLSAddress();

    int getLLSPort();

    void setLLSPort(int port);

    void clearLLSPort();

    String getLLSProtocol();

    boolean setLLSProtocol(HttpProtocol protocol); 

    void clearLLSProtocol();
}
