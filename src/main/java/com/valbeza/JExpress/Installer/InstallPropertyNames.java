package com.valbeza.JExpress.Installer;

/**
 * Names of the install properties (the control file's keys) that the panels read by constant.
 */
public interface InstallPropertyNames
{
    /**
     * Key under which the install properties hold the theme pack's file name.
     */
    public static final String ThemePackFilename = "themePackFilename";
}
