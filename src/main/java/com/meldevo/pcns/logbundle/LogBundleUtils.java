package com.meldevo.pcns.logbundle;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The log bundle service the Spring context hands out as "logBundleUtils": packs the program's
 * log files (the event log, the command file log and the other .log and .txt files of the
 * application folder and of the settings folder) into one zip file.
 */
public class LogBundleUtils
{
    /**
     * Writes the log bundle, a zip of the log files, to the stream.
     *
     * @param out the stream the zip is written to; it is finished, not closed
     * @throws IOException when a log file can not be read or the stream written
     */
    public void writeLogBundle(final OutputStream out) throws IOException
    {
        final ZipOutputStream zip = new ZipOutputStream(out);
        // The linked set drops the ini folder when it is the working folder, so no file is zipped
        // twice, and keeps this order.
        final Set<File> folders = new LinkedHashSet<>();
        folders.add(new File(".").getCanonicalFile());
        // The folder holding the ini file named by the iniFile system property, by default
        // pcnsconfig.ini in the working folder.
        folders.add(new File(System.getProperty("iniFile", "pcnsconfig.ini")).getCanonicalFile().getParentFile());
        for (final File folder : folders)
        {
            final File[] files = folder.listFiles((dir, name) -> name.endsWith(".log") || name.endsWith(".txt"));
            // listFiles gives null when the folder can not be read; that counts as empty.
            for (final File file : (files == null ? new File[0] : files))
            {
                // Entry names start with the folder name, so the zip groups the files by folder.
                zip.putNextEntry(new ZipEntry(folder.getName() + "/" + file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        // finish writes the end of the zip but leaves the stream open for the caller to close.
        zip.finish();
    }
}
