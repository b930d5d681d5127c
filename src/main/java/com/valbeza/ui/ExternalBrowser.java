package com.valbeza.ui;

import com.valbeza.io.ExtensionFileFilter;
import com.valbeza.io.Log;
import com.valbeza.runtime.Exec;
import com.valbeza.runtime.OS;
import com.valbeza.runtime.WindowsOS;

import java.io.File;
import java.net.URL;

/**
 This class is responsible for bringing up a browser to display a web site. It
 will remember which browser the user specified and not re-prompt the user
 each time it starts up a new browser.

 Not a generic class! This is specific to our html help system.
 */
public class ExternalBrowser implements Runnable {

    String executable;
    URL baseUrl;

    public void showURL(String urlString) {
        try {
            URL url;
            if (getBaseURL() != null) {
                url = new URL(getBaseURL(), urlString);
                log("url with baseUrl: " + url.toString());
            } else {
                url = new URL(urlString);
                log("url without baseUrl: " + url.toString());
            }
            this.showURL(url);

        } catch (Exception e) {
            // Any failure to build the URL is shown to the user and logged, and no browser is
            // started.
            noteUrlException(urlString, e);
            log(e);
        }
    }

    /**
     * Set by showURL(URL) just before the thread starts, and read by run() on that thread.
     */
    URL url;

    public void showURL(URL url) {
        setExecutable();
        // If the user cancels the browser prompt, executable stays null or empty and the URL is
        // not shown.
        if ((executable != null) && (executable.length() > 0)) {
            this.url = url;
            // run() goes on a new thread, so this method returns without waiting for the launch.
            new Thread(this).start();
        }
    }

    boolean debugging;

    Log browserLog;

    public void setExecutable(String e) {
        executable = e;
    }

    /**
     Call this method before using the class. It makes sure that we have a 
     valid browser that can be opened.
     */
    public void setExecutable() {
        if ((executable != null) && (executable.length() > 0)) {
            // A preset path that is missing or is a directory prompts for another. On cancel,
            // executable keeps the rejected value.
            if (!browserOk(executable)) {
                String[] prompt = {
                    executable + " is not valid.",
                    "Please select another browser program"
                };
                UiUtilities.note(prompt);
                selectExecutable();
            }

        } else {
            executable = findExecutable();
            // findExecutable may return null, for example on an unsupported platform or an empty
            // registry value.
            if ((executable == null) || (executable.length() <= 0)) {
                String[] notes = {
                    "The help system uses your web",
                    "browser for maximum flexibility.",
                    " ",
                    "In the next dialog box, please enter",
                    "the full pathname to your browser."
                };
                UiUtilities.note(notes);
                selectExecutable();
            }
        }
    }

    public String getExecutable() {
        return executable;
    }

    public void run() {
        String arg = url.toString();
        String FilePrefix = "file:";
        String Slash = "/";

        if (arg.startsWith(FilePrefix)) {
            while (!arg.startsWith(FilePrefix + Slash + Slash + Slash)) {
                arg = FilePrefix + Slash + arg.substring(FilePrefix.length());
                log(" arg: " + arg);
            }
        }
        try {
            // The executable and URL go as separate array elements instead of one command string.
            String[] commands = {
                executable,
                arg
            };
            log("executable: " + executable);
            log("arg: " + arg);
            Exec.runCommand(commands);
        } catch (Exception e) {
            noteUrlException(arg, e);
            log(e);
        }
    }

    /**
     Returns a String that is the full pathname of an executable that will show
     our URL in a browser. On Windows this is looked up in the registry, on
     Unix in /usr/bin. May return null if we cannot find anything on the
     system that can show the URL.
     */
    public static String findExecutable() {
        String browserFilename = null;
        if (OS.isWindows()) {
            String KeyName = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Classes\\htmlfile\\shell\\open\\command";
            WindowsOS winOS = new WindowsOS();
            // Reads the default value of the open-command key, which usually holds a quoted path
            // followed by "%1".
            browserFilename = winOS.queryWindowsRegistry(KeyName, "");
            browserFilename = cleanupBrowserFilename(browserFilename);

            // Some Windows setups do not set htmlfile as above, but htmfile set
            if (!browserOk(browserFilename)) {
                KeyName = "HKEY_LOCAL_MACHINE\\SOFTWARE\\Classes\\htmfile\\shell\\open\\command";
                browserFilename = winOS.queryWindowsRegistry(KeyName, "");
                browserFilename = cleanupBrowserFilename(browserFilename);
            }
        } else if (OS.isUnix()) {
            // Only /usr/bin/netscape is tried. Platforms that are neither Windows nor Unix get
            // null.
            browserFilename = findUnixBrowser("netscape");
        }

        return browserFilename;

    }

    public static boolean browserOk(String filename) {
        boolean ok = false;

        if ((filename != null) && (filename.length() > 0)) {
            File browserFile = new File(filename);
            // Only checks that the path exists and is not a directory. Whether it can be executed
            // is not checked.
            if (!browserFile.isDirectory() && browserFile.exists()) {
                ok = true;
            }
        }

        return ok;
    }

    public boolean selectExecutable() {
        boolean ok = false;

        FileSelectionDialog fileDialog = new FileSelectionDialog();
        fileDialog.setPrompt("Select the executable file for your web browser");
        if (OS.isWindows()) {
            String[] extensions = {
                "exe", "bat", "com"
            };
            ExtensionFileFilter filter = new ExtensionFileFilter(extensions, "Executables");
            fileDialog.setFileFilter(filter);
            // This default is static, so it also applies to every FileSelectionDialog opened
            // later.
            FileSelectionDialog.setDefaultDirectory("\\");
        }

        File f = fileDialog.getSelection();
        // On cancel, executable is left as it was and false is returned.
        if (f != null) {
            executable = f.getAbsolutePath();
            ok = true;
        }

        return ok;
    }

    /**
     On Windows browser programs are often registered in the Windows registry,
     and the filename will end with "%1", as in "C:\Netscape\Netscape.exe %1".
     We need to trim off the trailing "%1".
     */
    static String cleanupBrowserFilename(String filename) {
        int index;

        if ((filename != null) && (filename.length() > 0)) {
            // Trim off any quotes - like the one typically at the
            // beginning of filename as registered in the Windows registry.

            index = filename.indexOf("\"");
            // Only a quote at position 0 is handled. For example "\"C:\\B\\b.exe\" %1" becomes
            // C:\B\b.exe. Without a closing quote the string is left as it was, leading quote
            // included.
            if (index == 0) {
                String newFilename = filename.substring(1);
                index = newFilename.indexOf("\"");
                if (index > 0) {
                    filename = newFilename.substring(0, index);
                }
            }

            // Trim off the Windows-style substitution parameter
            if (OS.isWindows()) {
                // Cuts at the first '%' and trims. For example "C:\\b.exe %1" becomes "C:\\b.exe".
                // A '%' inside the path itself would also cut there.
                index = filename.indexOf("%");
                if (index >= 0) {
                    String newFilename = filename.substring(0, index);
                    filename = newFilename.trim();
                }
            }
        }

        return filename;
    }

    /**
     Returns a String that is the pathname of the browser (null if none is
     found). It assumes the browser is in /usr/bin.
     */
    static String findUnixBrowser(String browser) {
        String pathname = null;

        File f = new File("/usr/bin", browser);
        if (browserOk(f.getPath())) {
            pathname = f.getPath();
        }

        return pathname;
    }

    void noteUrlException(String url, Exception e) {
        String[] notes = {
            "Unable to show " + url + ": ",
            e.toString()
        };

        UiUtilities.note(notes);
    }

    URL getBaseURL() {
        String baseUrlString;

        // Built once and cached. Separators become '/' and a trailing '/' is ensured before the
        // dummy name "x" is added.
        if (baseUrl == null) {
            String dir = System.getProperty("user.dir", "");
            dir = dir.replace(File.separatorChar, '/');
            if (!dir.endsWith("/")) {
                dir += '/';
            }
            try {
                baseUrlString = "file:///" + dir + 'x';
                log("baseUrlString: " + baseUrlString);
                baseUrl = new URL(baseUrlString);
                log("base URL: " + baseUrl.toString());
            } catch (Exception e) {
            }
        }
        return baseUrl;
    }
    
    private final void log(String s) {
        startLogging();
        browserLog.write(s);
    }

    private final void log(Throwable e) {
        startLogging();
        browserLog.write(e);
    }
    
    private final void startLogging() {
        // The Log is created on the first message only.
        if (browserLog == null) {
            browserLog = new Log("browser");
        }
    }

    private final void initialize() {
        debugging = false;
        browserLog = null;
    }
    
    public ExternalBrowser() {
        initialize();
    }
}
