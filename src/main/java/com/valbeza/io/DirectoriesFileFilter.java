package com.valbeza.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Lets a file chooser show directories only.
 */
public class DirectoriesFileFilter extends FileFilter
{
    public boolean accept(File f)
    {
        // Plain files are never shown, only directories.
        return f.isDirectory();
    }

    public String getDescription()
    {
        return "Directories";
    }
}
