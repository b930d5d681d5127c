/*
 * Stand-in for the tar library the installer's GZipper was written for (a variant of com.ice.tar
 * whose extra members no served package has): only the members GZipper calls, own code, working
 * through commons-compress. See README, Installers.
 */
package com.ice.tar;

import com.valbeza.ui.TextDisplayable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * Reads a tar stream into a folder, or writes files into a tar stream. Files whose extension is
 * one of the ascii extensions get the local line ends when read. A read archive is read once:
 * after one pass (extract, count, list) it is at its end.
 */
public class TarArchive
{
    private TarArchiveInputStream in;
    private TarArchiveOutputStream out;
    private String asciiExtensions = "";
    private String rootPath = null;
    private boolean keepOldFiles = false;
    private TextDisplayable textDisplay;

    public TarArchive(OutputStream os)
    {
        out = new TarArchiveOutputStream(os);
        out.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
    }

    public TarArchive(InputStream is, int blockSize)
    {
        in = new TarArchiveInputStream(is, blockSize);
    }

    /**
     * Debug is ignored in this stub, unlike com.ice.tar's TarArchive, where it turns on diagnostic
     * output.
     */
    public void setDebug(boolean debug)
    {
    }

    /**
     * Verbose is ignored here too; in com.ice.tar it reports each entry as it is written or read.
     */
    public void setVerbose(boolean verbose)
    {
    }

    public void setTarProgressDisplay(Object display)
    {
    }

    public void setAsciiFileExtensions(String extensions)
    {
        asciiExtensions = extensions == null ? "" : extensions;
    }

    public void setRootPath(String rootPath)
    {
        this.rootPath = rootPath;
    }

    public void setKeepOldFiles(boolean keepOldFiles)
    {
        this.keepOldFiles = keepOldFiles;
    }

    public void setTextDisplay(TextDisplayable textDisplay)
    {
        this.textDisplay = textDisplay;
    }

    public TextDisplayable getTextDisplay()
    {
        return textDisplay;
    }

    /**
     * Writes the entry's file, named relative to the root path, and with recurse the files of a
     * folder too.
     */
    public void writeEntry(TarEntry entry, boolean recurse) throws IOException
    {
        writeFile(entry.file, recurse);
    }

    private void writeFile(File file, boolean recurse) throws IOException
    {
        TarArchiveEntry te = new TarArchiveEntry(file, entryName(file));
        out.putArchiveEntry(te);
        if (file.isFile()) {
            FileInputStream fin = new FileInputStream(file);
            try {
                fin.transferTo(out);
            } finally {
                fin.close();
            }
        }
        out.closeArchiveEntry();
        if (recurse && file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                writeFile(files[i], recurse);
            }
        }
    }

    private String entryName(File file)
    {
        String path = file.getPath();
        if (rootPath != null && rootPath.length() > 0) {
            String root = new File(rootPath).getPath();
            if (path.startsWith(root)) {
                path = path.substring(root.length());
            }
        }
        path = path.replace(File.separatorChar, '/');
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        return path;
    }

    public void closeArchive() throws IOException
    {
        if (out != null) {
            out.finish();
            out.close();
        }
        if (in != null) {
            in.close();
        }
    }

    public void extractContents(File dest) throws IOException
    {
        TarArchiveEntry te;
        while ((te = in.getNextEntry()) != null) {
            extract(dest, te);
        }
    }

    /**
     * Extracts the named entry; false when the archive ends without it.
     */
    public boolean extractEntry(File dest, String entryName) throws IOException
    {
        TarArchiveEntry te;
        while ((te = in.getNextEntry()) != null) {
            if (te.getName().equals(entryName)) {
                extract(dest, te);
                return true;
            }
        }
        return false;
    }

    public long getTotalFilesizes() throws IOException
    {
        long total = 0;
        TarArchiveEntry te;
        while ((te = in.getNextEntry()) != null) {
            total += te.getSize();
        }
        return total;
    }

    public int getCount() throws IOException
    {
        return getFilenames().size();
    }

    public List getFilenames() throws IOException
    {
        List names = new Vector();
        TarArchiveEntry te;
        while ((te = in.getNextEntry()) != null) {
            names.add(te.getName());
        }
        return names;
    }

    private void extract(File dest, TarArchiveEntry te) throws IOException
    {
        File file = new File(dest, te.getName().replace('/', File.separatorChar));
        if (!file.getCanonicalPath().startsWith(dest.getCanonicalPath())) {
            throw new IOException("entry outside the destination: " + te.getName());
        }
        if (textDisplay != null) {
            textDisplay.displayText(te.getName());
        }
        if (te.isDirectory()) {
            file.mkdirs();
            return;
        }
        if (keepOldFiles && file.exists()) {
            return;
        }
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        OutputStream fout = new FileOutputStream(file);
        try {
            if (isAscii(te.getName())) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                String text = bytes.toString("ISO-8859-1").replace("\r\n", "\n");
                fout.write(text.replace("\n", System.getProperty("line.separator")).getBytes("ISO-8859-1"));
            } else {
                in.transferTo(fout);
            }
        } finally {
            fout.close();
        }
        if ((te.getMode() & 0100) != 0) {
            file.setExecutable(true, false);
        }
    }

    private boolean isAscii(String name)
    {
        StringTokenizer tk = new StringTokenizer(asciiExtensions, " ,;");
        while (tk.hasMoreTokens()) {
            String ext = tk.nextToken();
            if (!ext.startsWith(".")) {
                ext = "." + ext;
            }
            if (name.toLowerCase().endsWith(ext.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
