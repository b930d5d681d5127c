/*
 * Downloads a list of URLs into a local directory on a background thread, keeping each saved
 * file's path relative to that directory. run resolves each list entry against a base URL and
 * skips any file whose server last-modified value matches the one recorded in a table file in the
 * directory. It also converts the line endings of files that look like ASCII text. Failed or
 * timed-out entries collect in reDownloads and are retried in further passes of getFiles. Progress
 * goes to an optional DownloaderStatus, and the userCanceled flag stops both the current pass and
 * any retries.
 */
package com.valbeza.net;

import com.valbeza.io.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class Downloader implements Runnable {

    static Log errorLog;
    static Log log;

    /**
     * Name of the table file, kept in the download directory, that maps each resolved URL to the
     * last-modified value it had when saved; a list entry with this file name is skipped rather
     * than downloaded.
     */
    final String LastModifiedFilename = "install.lm";

    URL baseUrl;
    File directory;
    /**
     * Entries are Strings, either absolute URLs or paths relative to baseUrl; each entry also
     * becomes the file path under directory, with '/' turned into the platform separator.
     */
    Vector urlList;

    DownloaderStatus downloaderStatus;

    /**
     * Fallback for baseUrl in run, set by setUrl and setUrlVectorFromUrl; with setUrlVector alone
     * it stays null.
     */
    String defaultBaseUrl;

    boolean downloading;
    boolean userCanceled;

    /**
     * Entries that failed in the current getFiles pass; redoDownloads swaps in a fresh vector
     * before each retry pass.
     */
    Vector reDownloads = new Vector();

    public static void setErrorLog(Log el) {
        errorLog = el;
    }

    public void setUrlVector(Vector urlList) {
        this.urlList = urlList;
    }

    public void setUrl(String url) {
        urlList = new Vector();
        urlList.addElement(url);
        defaultBaseUrl = url;
    }

    /**
     * Fetches indirectList and uses its lines as the URL list; the list file's own URL becomes the
     * default base, so relative entries resolve beside it.
     */
    public void setUrlVectorFromUrl(String indirectList) {
        if (downloaderStatus != null) {
            downloaderStatus.setFilename(indirectList);
            downloaderStatus.setTotalFileCount(0); // will get set from the vector size
            downloaderStatus.setFileIndex(0);
        }

        urlList = getUrlAsVectorOfStrings(indirectList);
        defaultBaseUrl = indirectList;
    }

    public void setDownloaderStatus(DownloaderStatus downloaderStatus) {
        this.downloaderStatus = downloaderStatus;
    }

    public void setBaseUrl(URL baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Returns at once; call the setters first, since run reads the list, base and status on the
     * new thread.
     */
    public void startDownload() {
        (new Thread(this)).start();
    }

    // from Runnable - download files from urlList into directory
    public void run() {
        // Stays true for the whole run, including retries, so isDownloading can be polled from
        // another thread.
        downloading = true;

        if (directory != null) {
            if (urlList != null) {
                // A base given through setBaseUrl wins; otherwise the default is tried, and if
                // that fails baseUrl stays null and each entry must then be an absolute URL.
                if (baseUrl == null) {
                    try {
                        baseUrl = new URL(defaultBaseUrl);
                    }
                    catch (Exception e) {
                        errorLog.write("Bad url: " + defaultBaseUrl);
                    }
                }

                getFiles(directory, urlList);
                redoDownloads();
            }
            else {
                logError("No files to download");
            }
        }
        else {
            logError("No destination directory for download");
        }

        downloading = false;
    }

    void getFiles(File directory, Vector urlList) {
        if (downloaderStatus != null)
            downloaderStatus.setTotalFileCount(urlList.size());

        // Created even when the list is empty, because the table file is written into it at the
        // end of the pass.
        directory.mkdirs();

        // for each url in the list, save the contents of the url
        Enumeration enumeration = urlList.elements();
        // Reloaded on every pass, so a retry pass sees what the previous pass wrote with
        // setLastModifiedTable.
        Hashtable lastMods = getLastModifiedTable(directory);
        int index = 0;
        while (enumeration.hasMoreElements() && !userCanceled) {
            String urlString = (String)enumeration.nextElement();

            try {
                final int MaxBytes = 50000;
                URL url;

                if (baseUrl != null) {
                    url = new URL(baseUrl, urlString);
                }
                else {
                    url = new URL(urlString);
                }

                // replace the / symbols with File.separatorChar
                String filename = urlString.replace('/', File.separatorChar);
                File f = new File(directory, filename);

                // Canonical paths resolve '..' segments, so an entry such as '../x' that lands
                // outside directory is logged and skipped without counting toward index.
                if (!isInDirectory(directory, f)) {
                    logError("File is outside the download directory: " + urlString);
                    continue;
                }

                if (f.getParent() != null) {
                    new File(f.getParent()).mkdirs(); // make sure any needed sub-directories exist
                }

                // index counts only entries that passed the directory check, so it can end lower
                // than the total set from the list size.
                ++index;

                if (!LastModifiedFilename.equalsIgnoreCase(f.getName())) {
                    if (downloaderStatus != null) {
                        downloaderStatus.setFilename(f.getName());
                        downloaderStatus.setFileIndex(index);
                    }
                    int pending = reDownloads.size();
                    getFile(url, f, lastMods);
                    if (reDownloads.size() > pending)
                        reDownloads.setElementAt(urlString, pending); // retry with the original name from the list
                }
                else {
                    if (downloaderStatus != null) {
                        downloaderStatus.setFilename("Skipped " + f.getName());
                        downloaderStatus.setFileIndex(index);
                    }
                }
            }
            catch (Exception e) {
                log(e);
            }
        }

        // Marked done at the end of every pass, including each retry pass from redoDownloads.
        if (downloaderStatus != null)
            downloaderStatus.setDone(true);

        // Runs even after a cancel, so files saved before the cancel keep their recorded versions.
        setLastModifiedTable(directory, lastMods);
    }

    /**
     * Throws IOException if a canonical path can't be computed; getFiles then logs it and moves on
     * to the next entry.
     */
    private static boolean isInDirectory(File directory, File f) throws IOException {
        String base = directory.getCanonicalPath();
        // The trailing separator stops a sibling such as /dl2/x from matching a base of /dl.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return f.getCanonicalPath().startsWith(base);
    }

    Hashtable getLastModifiedTable(File directory) {
        Hashtable h = new Hashtable();

        try {
            File f = new File(directory, LastModifiedFilename);
            if (f.exists()) {
                BufferedReader in = new BufferedReader(new FileReader(f));
                String url = in.readLine();
                String lastMod = in.readLine();
                // Lines come in pairs, URL then last-modified value; a final URL line with no
                // value after it is dropped. A read error is logged and the pairs read so far are
                // returned.
                while (url != null && lastMod != null) {
                    h.put(url, new String(lastMod));
                    url = in.readLine();
                    lastMod = in.readLine();
                }
                in.close();
            }
        }
        catch (Exception e) {
            log(e);
        }

        return h;
    }

    /**
     * Rewrites the whole table in the same two-lines-per-entry form, in the Hashtable's own key
     * order.
     */
    void setLastModifiedTable(File directory, Hashtable h) {
        try {
            File f = new File(directory, LastModifiedFilename);
            PrintWriter out = new PrintWriter(new FileWriter(f));

            Enumeration keys = h.keys();
            while (keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                out.println(key);

                String lastMod = (String)h.get(key);
                out.println(lastMod);
            }

            out.close();
        }
        catch (Exception e) {
            log(e);
        }
    }


    /**
     * Fetches only the header first; the body is downloaded when no last-modified value is stored
     * for the resolved URL or the stored one differs from the server's.
     */
    void getFile(URL url, File f, Hashtable lastMods) {
        WebFile webFile = new WebFile();
        webFile.getHeader(url.toString());
        if (webFile.isOk()) {
            // check to see if the file is new or the same as on disk
            String existingVersion = (String)lastMods.get(url.toString());
            if (existingVersion != null && webFile.getLastModified().equals(existingVersion)) {
                log(f.getPath() + " is up to date");
            }
            else {
                log("Getting " + f.getName() + " from " + url.toString());
                webFile.getFile(url.toString(), f);

                try {
                    // convert the line endings of text files
                    if (isText(f)) {
                        convertText(f);
                    }

                    // Recorded only after the file is written and converted, so a disk failure
                    // leaves the old value and a later run downloads the file again.
                    lastMods.put(url.toString(), new String(webFile.getLastModified()));
                    logSaved(url, f.getPath());
                }
                catch (IOException ioe) {
                    logError("Unable to write to disk: " + url.toString());
                }
            }
        }
        else if (webFile.isTimedOut()) {
            // Both failure branches queue the resolved URL; getFiles replaces it with the list
            // entry right after this returns.
            reDownloads.addElement(url.toString());
            log(url.toString() + ": Timed out. Rescheduled.");
        }
        else {
            reDownloads.addElement(url.toString()); // knock off the first-time failures and try them again next time
            log(url.toString() + ": Unable to get page. Rescheduled.");
        }
    }

    /**
     * Allows at most five retry passes: retries counts 4 down to 0 before the loop test fails.
     * Each pass works on the previous pass's failures, and the loop ends early once none are left
     * or the user cancels.
     */
    void redoDownloads() {
        int retries = 5;
        while (!userCanceled && --retries >= 0 && !reDownloads.isEmpty()) {
            // failures during this pass are collected in a fresh vector
            Vector downloads = reDownloads;
            reDownloads = new Vector();
            getFiles(directory, downloads);
        }
        if (!reDownloads.isEmpty()) {
            logError("After many retries still unable to complete download.");
        }
    }

    /**
     * Reads at most the first 2000 bytes; a signed byte is negative exactly when its value is
     * above 127, so the test accepts only 0 to 127. In a shorter file the rest of the buffer stays
     * zero and passes, so only the bytes present decide. Any error returns false, and the file is
     * kept as downloaded.
     */
    boolean isText(File f) {
        final int MaxBytesToCheck = 2000;
        final int MaxAsciiValue = 127;

        byte[] bytes = new byte[MaxBytesToCheck];
        boolean allText = false;

        try {
            // read up to MaxBytesToCheck bytes; it's a text file if they are all ASCII
            FileInputStream in = new FileInputStream(f);
            in.read(bytes, 0, MaxBytesToCheck);
            in.close();
            allText = true;
            for (int i = 0; allText && (i < MaxBytesToCheck) && (i < bytes.length); ++i) {
                allText = (bytes[i] >= 0) && (bytes[i] <= MaxAsciiValue);
            }
        }
        catch (Exception e) {
            errorLog.write("Unable to test file for text " + f.getPath() + ": " + e);
            allText = false;
        }

        return allText;
    }

    /**
     * Moves the file to a temporary name in the same directory, then streams it back to the
     * original path, dropping CR and writing the platform line separator for each LF; for example
     * a CR LF b and a LF b both become a, separator, b. A lone CR is removed with no separator.
     */
    void convertText(File f) throws IOException {

        String TempFilename = "qzsaveqz";
        byte CR = 13;
        byte LF = 10;

        String path = f.getPath();
        String parent = f.getParent();
        File tempFile;

        if (parent == null)
            tempFile = new File(TempFilename);
        else
            tempFile = new File(parent, TempFilename);

        // Any earlier temporary file is removed first, since renameTo can fail when the target
        // exists; a failed rename throws before the original is touched.
        tempFile.delete();
        if (!f.renameTo(tempFile))
            throw new IOException("Unable to rename " + path);
        f = new File(path); // get the original name again

        // Read the temp file and write to the original, dropping CRs and writing the platform's line separator for each LF
        FileReader fin = new FileReader(tempFile);
        FileWriter fout = new FileWriter(f);
        int b = fin.read();
        while (b >= 0) {
            if (b == CR) {
                // write nothing -- the line separator is written for the LF
            }
            else if (b == LF) {
                // write the platform's standard line separator
                fout.write(System.getProperty("line.separator"));
            }
            else {
                fout.write(b);
            }

            b = fin.read();
        }
        fout.close();
        fin.close();
    }

    /**
     * Splits on CR and LF characters, so CRLF, CR or LF line ends all work and blank lines are
     * dropped; an unreadable URL gives an empty vector after logging.
     */
    public static Vector getUrlAsVectorOfStrings(String urlString) {
        Vector strings = new Vector();
        String urlListString = getUrlAsString(urlString);
        if (urlListString != null) {
            StringTokenizer t = new StringTokenizer(urlListString, "\r\n");
            while (t.hasMoreTokens()) {
                strings.addElement(new String(t.nextToken()));
            }
        }
        else {
            logError("Unable to load " + urlString);
        }
        return strings;
    }

    /**
     * Returns the whole body decoded as ISO-8859-1, or null when the host is unknown, the resource
     * isn't found, or any other error occurs; only the last case is logged.
     */
    public static String getUrlAsString(String urlString) {
        String text = null;

        try {
            URL url = new URL(urlString);
            URLConnection connection = url.openConnection();
            InputStream inputStream = connection.getInputStream();

            int length = connection.getContentLength();
            byte[] data;
            // A negative content length means the server sent none, so bytes are read one at a
            // time until end of stream.
            if (length < 0) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int b;
                while ((b = inputStream.read()) >= 0)
                    buffer.write(b);
                data = buffer.toByteArray();
            }
            else {
                data = new byte[length];
                int offset = 0;
                int count = inputStream.read(data, offset, length);
                // read may return fewer bytes than asked, so the loop advances offset until length
                // reaches 0 or the stream ends; a short stream leaves the tail of data as zero
                // bytes.
                while (count >= 0 && length > 0) {
                    offset += count;
                    length -= count;
                    count = inputStream.read(data, offset, length);
                }
            }

            text = new String(data, "8859_1");
            inputStream.close();
        }
        catch (UnknownHostException uhe) {
            text = null;
        }
        catch (FileNotFoundException fnfe) {
            text = null;
        }
        catch (Exception e) {
            logError(e);
        }

        return text;
    }


    public boolean isDownloading() {
        return downloading;
    }

    /**
     * Only sets a flag; getFiles checks it before each entry and redoDownloads before each pass,
     * so a file already in progress finishes.
     */
    public void userCanceled() {
        userCanceled = true;
    }

    /**
     * Writes to the error log when one is set, then to the regular log and standard output.
     */
    static void logError(String msg) {
        if (errorLog != null)
            errorLog.write(msg);
        log(msg);
        System.out.println(msg);
    }

    static void logError(Exception e) {
        if (errorLog != null)
            errorLog.write(e);
        System.out.println(e);
        e.printStackTrace();
    }

    static void logError(String msg, Exception e) {
        logError(msg);
        logError(e);
    }

    static void log(String msg) {
        if (log != null)
            log.write(msg);
        System.out.println(msg);
    }

    static void log(Exception e) {
        logError(e);
        if (log != null)
            log.write(e);
        System.out.println(e);
        e.printStackTrace();
    }

    static void log(String msg, Exception e) {
        logError(msg, e);
        log(msg);
        log(e);
    }

    void logSaved(URL u, String filename) {
        log(u.toString() + ": Saved as " + filename);
    }

    public Downloader(File directory) {
        this.directory = directory;
        // The log is static, so each new Downloader replaces the log used by every instance.
        log = new Log("downloader");
    }
}
