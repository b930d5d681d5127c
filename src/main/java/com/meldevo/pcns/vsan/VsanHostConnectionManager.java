/*
 * Turns vSAN host details into an SSH connection by taking a session from the shared SSH service,
 * applying the host's connection settings to it, and wrapping it in the vSAN connection type.
 */
package com.meldevo.pcns.vsan;

import com.meldevo.pcns.sshservice.SshService;
import com.meldevo.pcns.sshservice.SshSession;

import java.io.IOException;

import lombok.NonNull;

public class VsanHostConnectionManager {

    private SshService sshService;

    public VsanHostConnectionManager(@NonNull SshService sshService) {
        this.sshService = sshService;
    }

    public VsanHostConnection createConnection(@NonNull VsanHostDetails hostInfo) throws IOException {
        SshSession.SshConnectionConfig sshConfig = hostInfo.toSshConnectionConfig();
        SshSession sshSession = sshService.getSshSession();
        sshSession.setConnectionConfig(sshConfig);
        return new VsanHostSshConnection(sshSession);
    }
}
