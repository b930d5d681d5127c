package com.valbeza.util;

import java.io.File;

/**
 * Options kept in a file of a directory, such as the developer's chosen browser in jex.developer.
 */
public class DefaultOptions extends PropertyList
{
    private String defaultDirectory = ".";
    private String defaultOptionsFilename = "";

    public void setDefaultDirectory(String directory)
    {
        // A null directory keeps the previous one, which starts as the working directory.
        if (directory != null) {
            defaultDirectory = directory;
        }
    }

    public void setDefaultOptionsFilename(String filename)
    {
        defaultOptionsFilename = filename;
    }

    public boolean load()
    {
        return load(getFile());
    }

    public boolean save()
    {
        return save(getFile());
    }

    private File getFile()
    {
        // Rebuilt on every call, so a setter called later affects the next load or save.
        return new File(defaultDirectory, defaultOptionsFilename);
    }
}
