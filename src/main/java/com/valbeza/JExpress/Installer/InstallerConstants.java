package com.valbeza.JExpress.Installer;

/**
 * Fixed names the installer's panels share.
 */
public interface InstallerConstants
{
    /**
     * The package, under the application directory, that receives the installer's class files.
     */
    public static final String BuildPackage = "com.valbeza.JExpress.Build";
}
