/*
 * Holds what is needed to reach and shut down a VxRail cluster: manager address, credentials,
 * timing, certificate and retry values. The two timing setters clamp their input; the other
 * accessors are generated by Lombok's @Data.
 */
package com.meldevo.pcns.vxrail;

import com.meldevo.m11.components.webserver.model.VMSettings;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.stream.Stream;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

@Data
public class VxRailDetails implements Serializable {

    private static final long serialVersionUID = 1695008443594954766L;

    public VxRailDetails(String vxRailManagerIp) {
        this.vxRailManagerIp = vxRailManagerIp;
    }

    public VxRailDetails(String vxRailManagerIp, String vxRailUsername, String vxRailPassword) {
        this.vxRailManagerIp = vxRailManagerIp;
        this.vxRailUsername = vxRailUsername;
        this.vxRailPassword = vxRailPassword;
    }

    private String vxRailManagerIp;
    private String vxRailUsername;
    private String vxRailPassword;
    /**
     * Field initializers run before either constructor's body, so these defaults apply whichever
     * constructor is used.
     */
    private Integer shutdownDelay = VMSettings.VXRAIL_DEFAULT_CLUSTER_SHUTDOWN_DELAY;
    private int shutdownDuration = 300; //in seconds
    private String pcnsIp; //PCNS ip address
    private X509Certificate vxRailCert; //VxRail appliance certificate

    private Integer retryLimit;
    private Integer retryInterval;
    private Integer networkTimeout;

    /**
     * Puts ACPM into dryrun mode on VxRail to simulate shutdown of VxRail cluster
     */
    private boolean dryrun = false;

    public boolean hasValidConnectionDetails() {
        // True only when IP, username and password are all non-blank; one null, empty or
        // whitespace-only value makes it false.
        return !Stream.of(vxRailManagerIp, vxRailUsername, vxRailPassword).anyMatch(StringUtils::isBlank);
    }

    public void setShutdownDelay(int timeInSeconds) {
        // Clamps to 0 through 172800 seconds: -5 becomes 0, 200000 becomes 172800, 3600 stays
        // 3600.
        timeInSeconds = NumberUtils.max(0, timeInSeconds);
        timeInSeconds = NumberUtils.min(2*24*60*60, timeInSeconds);//limit to two days
        this.shutdownDelay = timeInSeconds;
    }

    /**
     * Same clamping as setShutdownDelay; the 300-second default is assigned directly and does not
     * pass through it.
     */
    public void setShutdownDuration(int timeInSeconds) {
        timeInSeconds = NumberUtils.max(0, timeInSeconds);
        timeInSeconds = NumberUtils.min(2*24*60*60, timeInSeconds);//limit to two days
        this.shutdownDuration = timeInSeconds;
    }
}
