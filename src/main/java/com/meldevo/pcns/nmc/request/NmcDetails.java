package com.meldevo.pcns.nmc.request;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

/**
 * This class is a pojo specifying essential attributes of an NMC for connection establishment.
 */
@Getter
@Setter
@EqualsAndHashCode
public class NmcDetails {

    @NonNull
    private String nmcIp;
    /**
     * Defaults to 443 because the NMC is reached only over https.
     */
    private int port = 443;
    @NonNull
    private String username;
    /**
     * Passed unchanged to the RestService template factory; the unit is set there.
     */
    private Integer connectionTimeout = 10;
    @NonNull
    private String password;
    private boolean acceptUntrustedCerts = false;

    @Override
    public String toString() {
        // Password and username are left out so this can be logged.
        return String.format("NMCDetails( %s:%s, acceptUntrustedCert:%s )",
                nmcIp, port, acceptUntrustedCerts);
    }
}
