package com.meldevo.pcns.vsan;

import com.meldevo.pcns.sshservice.SshSession;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.NonNull;

/**
 * Timeout defaults to zero in seconds; it is stored with its own unit and converted only when a
 * connection config is built.
 */
@Data
public class VsanHostDetails implements Serializable {

    private static final long serialVersionUID = 7598299352981885273L;

    private String host;
    private String username;
    private String password;
    private int keepAlivePeriod = 5;
    private TimeUnit timeoutUnit = TimeUnit.SECONDS;
    private long timeout = 0L;

    public VsanHostDetails(String host, String username, String password) {
        this.host = host;
        this.username = username;
        this.password = password;
    }

    /**
     * Converts these host details into an SshConnectionConfig object.
     *
     * @return SshConnectionConfig object
     */
    public SshSession.SshConnectionConfig toSshConnectionConfig() {
        SshSession.SshConnectionConfig sshConfig = new SshSession.SshConnectionConfig();
        sshConfig.host = this.host;
        sshConfig.username = this.username;
        sshConfig.password = this.password;
        // Converted to milliseconds and narrowed to int, so a timeout above about 24 days of
        // milliseconds wraps; e.g. 30 seconds becomes 30000.
        sshConfig.timeout = (int) getTimeout(TimeUnit.MILLISECONDS);
        sshConfig.keepAlivePeriod = this.keepAlivePeriod;
        return sshConfig;
    }

    /**
     * Gets timeout converted into requested time unit.
     *
     * @param unit requested time unit to convert timeout to
     * @return converted timeout
     */
    public long getTimeout(@NonNull TimeUnit unit) {
        // TimeUnit.convert truncates toward zero, so converting 1500 milliseconds to seconds
        // yields 1.
        return unit.convert(timeout, timeoutUnit);
    }
}
