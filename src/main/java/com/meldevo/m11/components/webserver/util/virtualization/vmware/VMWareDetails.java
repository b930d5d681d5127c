/*
 * Holds the protocol, port, server address, credentials and plugin flags for one vCenter server as
 * a serializable bean, with Lombok generating accessors for the certificate and hyperconverged
 * fields. Only the protocol and credential setters check their input: setProtocol keeps the
 * earlier value unless given "http" or "https", and the credential setters turn null into an empty
 * string. The six-argument constructor sets protocol through setProtocol but assigns the other
 * fields directly.
 */
package com.meldevo.m11.components.webserver.util.virtualization.vmware;

import com.meldevo.pcns.userinterface.HyperconvergedSupport;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

/**
 * A POJO to hold details relating to a vCenter server, Including connection protocol (HTTP, HTTPS), Port number,
 * IP address as well as credentials used to connect to the server.
 *
 */
public class VMWareDetails implements Serializable {

    private static final long serialVersionUID = -5123405881607091610L;

    /**
     * Stays "https" unless setProtocol receives an accepted value.
     */
    private String            protocol         = "https";
    private String            port             = "";

    private String            serverIp         = "";
    private String            username         = "";
    private String            password         = "";
    private boolean           vCenterPlugin    = false;
    private boolean           vCenterWebPlugin = false;
    private boolean           vCenterInstalledOnaVM       = false;
    /**
     * Lombok generates isSkipCertCheck and setSkipCertCheck for this boolean field.
     */
    @Getter
    @Setter
    private boolean           skipCertCheck               = false;
    @Getter
    @Setter
    private HyperconvergedSupport hyperconvergedSupport   = HyperconvergedSupport.NONE;

    /**
     * An unsupported protocol such as "ftp" leaves the default "https". Username and password
     * bypass their setters here, so a null passed in is stored as null.
     */
    public VMWareDetails(String protocol, String port, String serverIp, String username, String password,
            boolean skipCertCheck) {
        this.setProtocol(protocol);
        this.port = port;
        this.serverIp = serverIp;
        this.username = username;
        this.password = password;
        this.skipCertCheck = skipCertCheck;
    }

    public VMWareDetails() {

    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        // equalsAnyIgnoreCase is false for null, so null and "ftp" are ignored. "HTTP" passes and
        // is stored in upper case as given.
        if (StringUtils.equalsAnyIgnoreCase(protocol, "http", "https")) {
            this.protocol = protocol;
        }
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        // Mapping null to "" means getUsername never returns null after this setter, though it can
        // after the constructor.
        if (username == null) {
            this.username = "";
        }
        else {
            this.username = username;
        }
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        // Mapping null to "" means getPassword never returns null after this setter, though it can
        // after the constructor.
        if (password == null) {
            this.password = "";
        }
        else {
            this.password = password;
        }
    }

    public boolean getVCenterPlugin() {
        return vCenterPlugin;
    }

    public void setVCenterPlugin(boolean vCenterPlugin) {
        this.vCenterPlugin = vCenterPlugin;
    }

    public boolean getVCenterWebPlugin() {
        return vCenterWebPlugin;
    }

    public void setVCenterWebPlugin(boolean vCenterWebPlugin) {
        this.vCenterWebPlugin = vCenterWebPlugin;
    }

    public boolean isVCenterInstalledOnaVM() {
        return vCenterInstalledOnaVM;
    }

    public void setVCenterInstalledOnaVM(boolean vCenterInstalledOnaVM) {
        this.vCenterInstalledOnaVM = vCenterInstalledOnaVM;
    }
}
