package com.valbeza.io;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Fetches a file that stands beside the installer's control file (in the folder of the control
 * URL) into a local folder. A host that can not be resolved counts as a firewall error.
 */
public class JarInstaller
{
    private boolean ok = false;
    private boolean firewallError = false;

    public File downloadFile(String remoteFilename, String controlUrl, File dir)
    {
        // Both flags are reset so they describe only this call.
        ok = false;
        firewallError = false;
        File file = new File(dir, remoteFilename);
        try {
            URL url = new URL(new URL(controlUrl.trim()), remoteFilename);
            InputStream in = url.openStream();
            try {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                in.close();
            }
            ok = true;
        } catch (UnknownHostException e) {
            firewallError = true;
        } catch (Exception e) {
            ErrorLog.getLog().write(e);
        }
        return ok ? file : null;
    }

    public boolean isOk()
    {
        return ok;
    }

    public boolean isFirewallError()
    {
        return firewallError;
    }
}
