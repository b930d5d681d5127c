/*
 * Downloads a file named relative to a base URL into a local directory, reporting progress through
 * the inherited status, progress-bar and error methods. getFile resolves the URL and rejects any
 * target path that falls outside dir. It then streams the response to disk in 50000-byte chunks,
 * updates the status after each chunk and hides the dialog when done. Failures are passed to
 * setError instead of being thrown. userCancelled stops the thread field, if one is set, and
 * clears ok.
 */
package com.valbeza.io;

import com.valbeza.lang.TimeSharer;
import com.valbeza.ui.FileProgressUI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

/**
 * Download a file and display status.
 */

public class FileDownloader extends FileProgressUI
{

    public FileDownloader()
    {
        ok = true;
        // Display is enabled by default, but getFile still skips showing the dialog for file:
        // URLs.
        dialogEnabled = true;
        setTitle("Downloading...");
    }

    protected void userCancelled() {
        if (thread != null) {
            thread.stop();
        }
        setVisible(false);
        ok = false;
    }

    public void setDialogEnabled(boolean enabled) {
        this.dialogEnabled = enabled;
    }

    public boolean isDialogEnabled() {
        return dialogEnabled;
    }

    /**
     * Connect to the specified url and download the specified file to dir,
     * updating the status and progress bar as appropriate.
     */
    public void getFile(String filename, final String baseUrlName, final File dir) {

        this.filename = filename;
        this.baseUrlName = baseUrlName;
        this.dir = dir;

        URL baseUrl = null;
        try {
            int MaxBytes = 50000;
            int K = 1024;

            // setup the urls
            baseUrl = new URL(baseUrlName);
            URL url = new URL(baseUrl, filename);

            // Show the dialog unless the file is local
            if (dialogEnabled && !isVisible()) {
                if (!"file".equals(url.getProtocol())) {
                    setVisible(true);
                }
            }

            // For local drives
            filename = filename.replace('/', File.separatorChar);

            File outFile = new File(dir, filename);
            // The check is skipped when dir is null, and the new File then resolves against the
            // working directory.
            if (dir != null && !isInside(dir, outFile)) {
                throw new IOException("Invalid file name: " + filename);
            }

            setStatus("Connecting to " + url.getHost());

            // Make a connection
            URLConnection connection = url.openConnection();

            // Connect to the server
            connection.connect();

            InputStream inputStream = connection.getInputStream();

            // Create the parent if it doesn't exist
            String parentPath = outFile.getParent();
            if (parentPath != null) {
                File parentDir = new File(parentPath);
                parentDir.mkdirs();
            }

            FileOutputStream outputStream = new FileOutputStream(outFile);

            // getContentLength returns -1 when the server sends no length, and the loop then
            // reports only kilobytes, with no percentage.
            int totalBytes = connection.getContentLength();
            int bytesIn = 0;
            byte[] data = new byte[MaxBytes];
            // read returns -1 at end of stream, which ends the loop.
            int byteCount = inputStream.read(data);

            while (byteCount > 0) {
                bytesIn += byteCount;
                if (totalBytes > 0) {
                    // For example, 25000 of 100000 bytes gives 0.25 * 100 = 25 percent.
                    int percent = (int) (((float) bytesIn / totalBytes) * 100F);
                    if (percent < 0) percent = 1;
                    setProgressBar(percent);
                    setStatus(filename + ": " + String.valueOf(bytesIn/K) + "K bytes: " + String.valueOf(percent) + '%');
                } else {
                    setStatus(filename + ": " + String.valueOf(bytesIn/K) + "K bytes");
                }
                outputStream.write(data, 0, byteCount);
                byteCount = inputStream.read(data);
                // The thread yields once per chunk between reads.
                TimeSharer.yield();
            }

            outputStream.close();
            inputStream.close();

            setProgressBar(100);
            setStatus(filename + ": 100%");

            if (dialogEnabled && isVisible()) {
                setVisible(false);
            }
            // Returning here skips the handlers below, and on a failure the dialog is left
            // visible.
            return;
        } catch (FileNotFoundException fnfe) {
            setError(fnfe);
        } catch (java.net.UnknownHostException uhe) {
            setError(uhe);
            // firewallError is set only for unknown-host and no-route failures.
            firewallError = true;
        } catch (java.net.NoRouteToHostException nrte) {
            setError(nrte);
            firewallError = true;
        } catch (Exception e) {
            setError(e);
        }
    }

    public Thread getThread() {
        return thread;
    }

    /**
     * Canonical paths resolve ".." and links before the prefix test. Appending the separator keeps
     * base /a/b from matching /a/bc/x.
     */
    private static boolean isInside(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        return filePath.startsWith(basePath);
    }

    Thread thread;
    String filename;
    String baseUrlName;
    File dir;
    boolean dialogEnabled;

}
