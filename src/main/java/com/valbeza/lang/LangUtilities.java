/*
 * Finds classpath resources, copies them to files, and builds image icons from those copies.
 * Streams are sought from DataFinder first, then the class loader, then a resource URL. Failures
 * are not thrown but kept in one shared last-error slot that isError, getLastError and clearError
 * read or reset, with the latest error replacing the one before. Also makes a time-based number
 * for use as a temporary serial id.
 */
package com.valbeza.lang;

import com.valbeza.io.FileSystem;
import com.valbeza.io.TempFiles;
import com.valbeza.util.DataFinder;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.ImageIcon;

public class LangUtilities {

    private static final TimeZone gmt = TimeZone.getTimeZone("GMT");

    private static final SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");

    static Exception lastException;

    static String lastError;

    public static ImageIcon getImageIcon(String resource, String description) {
        ImageIcon icon = null;
        boolean ok = true;
        try {
            File tempDir = TempFiles.getDefaultDirectory();
            File userDir = new File(System.getProperty("user.dir", "."));
            // Icons are not dropped into the working directory: when the temp directory is the
            // working directory, the user's home is used.
            if (tempDir.getPath().equals(userDir.getPath())) {
                tempDir = new File(System.getProperty("user.home", userDir.getPath()));
            }
            File iconFile = new File(tempDir, resource);
            // Only a file extracted in this run is marked for deletion at exit; a file already
            // present is reused and kept.
            if (!iconFile.exists()) {
                iconFile.deleteOnExit();
            }
            if (!iconFile.exists()) {
                try {
                    // On a failed copy the icon stays null, and any exception, including one from
                    // a missing temp directory, also yields null.
                    ok = FileSystem.getResourceAsFile(resource, iconFile.getPath());
                } catch (Exception e) {
                    ok = false;
                }
            }
            if (ok) {
                icon = new ImageIcon(iconFile.getPath());
            }
            if (icon != null && description != null && description.length() > 0) {
                icon.setDescription(description);
            }
        } catch (Exception e) {
        }
        return icon;
    }

    public static boolean getResourceAsFile(String resource) {
        boolean ok = false;
        try {
            File file = new File(resource);
            // Only the last name part is looked up, e.g. "data/cfg.txt" fetches resource "cfg.txt"
            // and writes it to "data/cfg.txt".
            InputStream in = getResourceAsStream(file.getName());
            if (in != null) {
                FileSystem.copyStreamToFile(in, resource);
                ok = true;
            } else {
                LangUtilities.rememberError("Unable to get resource " + file.getName() + " as file " + resource);
            }
        } catch (Exception e) {
            LangUtilities.rememberError(e);
        }
        return ok;
    }

    public static URL getResource(String resource) {
        URL url = null;
        LangUtilities langUtilities = new LangUtilities();
        // Class.getResource resolves a relative name against this class's package, and a name with
        // a leading '/' against the classpath root.
        url = langUtilities.getClass().getResource(resource);
        return url;
    }

    public static InputStream getResourceAsStream(String resource) {
        // DataFinder is asked first; the class-loader and URL attempts follow only while no stream
        // has been found.
        InputStream in = DataFinder.getStream(resource);
        boolean ok = true;
        if (in == null) {
            try {
                LangUtilities langUtilities = new LangUtilities();
                in = langUtilities.getClass().getResourceAsStream(resource);
            } catch (Exception e) {
                ok = false;
            }
        }
        if (in == null || !ok) {
            try {
                URL url = getResource(resource);
                if (url != null) {
                    in = url.openStream();
                }
            } catch (Exception e) {
                LangUtilities.rememberError(e);
            }
        }
        return in;
    }

    public static long getTempSerialVersionUID() {
        df.setTimeZone(gmt);
        // The GMT time is formatted as a 17-digit number, and a random 0 to 999 is added to its
        // millisecond digits. The result fits in a long, whose limit has 19 digits.
        return Long.parseLong(df.format(new Date())) + ((int) (Math.random() * 1000.0));
    }

    public static boolean isError() {
        return lastException != null || lastError != null;
    }

    public static Exception getLastException() {
        return lastException;
    }

    public static String getLastError() {
        return lastError;
    }

    public static void clearError() {
        LangUtilities.lastException = null;
        LangUtilities.lastError = null;
    }

    /**
     * Each rememberError overwrites both fields, so only the latest error is kept; the String form
     * clears the stored exception.
     */
    public static void rememberError(Exception e) {
        LangUtilities.lastException = e;
        LangUtilities.lastError = e.toString();
    }

    public static void rememberError(String error) {
        LangUtilities.lastException = null;
        LangUtilities.lastError = error;
    }

    public static void rememberError(String error, Exception e) {
        LangUtilities.lastException = e;
        LangUtilities.lastError = error;
    }
}
