/*
 * Stand-in for the tar library the installer's GZipper was written for (a variant of com.ice.tar
 * whose extra members no served package has): only the members GZipper calls, own code, working
 * through commons-compress. See README, Installers.
 */
package com.ice.tar;

import java.io.File;

/**
 * A file to be written into a tar archive.
 */
public class TarEntry
{
    File file;

    public TarEntry(File file)
    {
        this.file = file;
    }

    /**
     * Entries are always written in the POSIX ustar format.
     */
    public void setUSTarFormat()
    {
    }
}
