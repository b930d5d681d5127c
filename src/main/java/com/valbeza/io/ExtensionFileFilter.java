package com.valbeza.io;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Lets a file chooser show directories and the files with one of the given extensions.
 */
public class ExtensionFileFilter extends FileFilter
{
    private String[] extensions;
    private String description;

    public ExtensionFileFilter(String[] extensions, String description)
    {
        this.extensions = extensions;
        this.description = description;
    }

    public boolean accept(File f)
    {
        // Directories always pass so the user can browse into them.
        if (f.isDirectory()) {
            return true;
        }
        String name = f.getName().toLowerCase();
        for (int i = 0; i < extensions.length; i++) {
            // Case-insensitive, and the dot is required: with extension gz, a.GZ passes but agz
            // does not.
            if (name.endsWith("." + extensions[i].toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public String getDescription()
    {
        return description;
    }
}
