package com.meldevo.m11.components.http;

import com.meldevo.m11.debug.M11Debug;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * WebServerSettings is a container for the web server "settings" properties like the port number,
 * web file root, etc.  It will be used as a container for the
 * converting of the IDataSource properties into a single place, and it will be retrieved/passed around as a unit for the web server
 * application to fetch properties from.
 *
 */

public class WebServerSettings {
    // Associated port number (used with a SSL configured server).
    private int theHTTPSPort = 6547;

    // Max idle time (in ms).
    private int theMaxIdleTime = 30000;

    // SSL is enabled by default.
    private boolean theSslEnabledFlag = true;

    // File path of the keystore.
    private String theKeystorePath = "keystore";

    // Console id, generated on first request.
    private String theConsoleId = null;

    // Password for the keystore (if needed).
    private String theKeystorePwd = ""; //default empty password

    // Default location of the "webroot" directory (for file access)
    private String theWebRootPath = "comp/http/html";

    //      Default set address for the IP address of the hosting system
    private String theLocalIPAddress = "127.0.0.1";

    // Default Server Name of the hosting system. Defaults to be the same as the theLocalIPAddress.
    private String theServerName = theLocalIPAddress;

    public WebServerSettings() {
    }

    /**
     * Set the IP Port number.
     *
     * @param thePort The IP port number to use.<br>
     *                - Range: 0 to 65535 (inclusive)
     * @return true - successful setting
     * false - setting failed. Port number is invalid (outside of required range).
     */
    public boolean setHTTPSPort(int thePort) {
        boolean rvValue = false;

        if (thePort >= 0 && thePort <= 65535) {
            theHTTPSPort = thePort;
            rvValue = true;
        }
        return (rvValue);
    }

    /**
     * Get the IP Port number used.
     *
     * @return int - value set as the port number to use with a SSL configuration.
     */
    public int getHTTPSPort() {
        return (theHTTPSPort);
    }

    /**
     * Set the max idle time (in ms).
     *
     * @param theMaxIdleTime Max idle time (in ms)
     * @return true - successful setting
     * false - setting failed.  Invalid idle time period
     */
    public boolean setMaxIdleTime(int theMaxIdleTime) {
        boolean rvValue = false;

        if (theMaxIdleTime >= 0) {
            this.theMaxIdleTime = theMaxIdleTime;
            rvValue = true;
        }
        return (rvValue);
    }

    /**
     * Get the max idle time (in ms)
     *
     * @return Max idle time (in ms)
     */
    public int getMaxIdleTime() {
        return (this.theMaxIdleTime);
    }

    /**
     * Set if SSL is enabled.
     *
     * @param isSslEnabled true - SSL will be enabled
     *                     false - SSL will not be used
     */
    public void setSslEnabled(boolean isSslEnabled) {
        this.theSslEnabledFlag = isSslEnabled;
    }

    /**
     * Get whether SSL is enabled.
     *
     * @return true - SSL will be enabled
     * false - SSL will not be used
     */
    public boolean getSslEnabled() {
        return (this.theSslEnabledFlag);
    }

    public String getConsoleId() {
        return theConsoleId;
    }

    public void setConsoleId(String theConsoleId) {
        this.theConsoleId = theConsoleId;
    }

    /**
     * Set the URI/URL (file path) to the Keystore (if needed).
     *
     * @param theKeystorePath URI/URL file path to the keystore file.
     * @return true - successful setting the keystore path
     * false - setting failed. Cannot set an empty string for the keystore path.
     */
    public boolean setKeystorePath(String theKeystorePath) {
        boolean rvValue = false;

        if (theKeystorePath != null && theKeystorePath.length() > 0) {
            this.theKeystorePath = theKeystorePath;
            rvValue = true;
        }
        return (rvValue);
    }

    /**
     * Get the URI/URL (file path) of the stored keystore file.
     *
     * @return String containing the file path of the keystore.
     */
    public String getKeystorePath() {
        return (this.theKeystorePath);
    }

    /**
     * Get the keystore object.
     *
     * @return null - Failed to create the keystore object
     * Keystore object - for use with the certificates for SSL (currently); it is returned even if
     * loading it from the file path failed
     */
    public KeyStore getKeystore() {
        KeyStore tmpKeystore = null;

        FileInputStream tmpInStream = null;

        try {
            // Need to CREATE/ALLOCATE a new Keystore object
            tmpKeystore = KeyStore.getInstance(KeyStore.getDefaultType());

            // Read in the keystore data (if any) into an input stream for file I/O (read)
            tmpInStream = new FileInputStream(theKeystorePath);
            tmpKeystore.load(tmpInStream, theKeystorePwd.toCharArray());
        } catch (KeyStoreException ke) {
            M11Debug.log("Jetty Keystore - Get Instance Error (KeyStoreException): \n" +
                    ke.getMessage());
        } catch (FileNotFoundException fne) {
            M11Debug.log("Jetty Keystore - File Input Stream Error (FileNotFoundException): \n" +
                    fne.getMessage());
        } catch (NoSuchAlgorithmException nsae) {
            M11Debug.log("Jetty Keystore - Loading Error (NoSuchAlgorithmException): \n" +
                    nsae.getMessage());
        } catch (CertificateException ce) {
            M11Debug.log("Jetty Keystore - Loading Error (CertificateException): \n" +
                    ce.getMessage());
        } catch (IOException ioe) {
            M11Debug.log("Jetty Keystore - Loading Error (IOException): \n" +
                    ioe.getMessage());
        } finally {
            // clean up the input stream created...
            try {
                if (tmpInStream != null) {
                    tmpInStream.close();
                }
            } catch (IOException ioex1) {
            }
        }

        return (tmpKeystore);
    }

    /**
     * Set the password for the keystore file that is read.
     *
     * @param theKeystorePwd password set for the keystore file
     * @return true - setting the keystore password was successful
     * false - failed to set the keystore password (password is not valid to set). Null or empty keystore
     * passwords are not allowed.
     */
    public boolean setKeystorePassword(String theKeystorePwd) {
        boolean rvValue = false;

        if (theKeystorePwd != null && theKeystorePwd.length() > 0) {
            this.theKeystorePwd = theKeystorePwd;
            rvValue = true;
        }
        return (rvValue);
    }

    /**
     * Get the password for the keystore file that is read.
     *
     * @return password set for the keystore file
     */
    public String getKeystorePassword() {
        return (theKeystorePwd);
    }

    /**
     * Set the local filesystem path to the web root (location of all HTML, image, etc. files).
     *
     * @param theWebRootPath location in the filesystem for the web root location for web files.
     * @return true - setting the new web root path was successful
     * false - failed to set the new web root path (null or empty string). The current path is kept.
     */
    public boolean setWebRootPath(String theWebRootPath) {
        boolean rvValue = false;

        if (theWebRootPath != null && theWebRootPath.length() > 0) {
            this.theWebRootPath = theWebRootPath;
            rvValue = true;
        }
        return (rvValue);
    }

    /**
     * Get the local filesystem path to the web root (location of all HTML, image, etc. files).
     *
     * @return path set for the web root location of web files.
     */
    public String getWebRootPath() {
        return (theWebRootPath);
    }

    /**
     * This method will do a deep copy cloning for the object to be returned.
     */
    public WebServerSettings deepClone() {
        WebServerSettings rvSettings = new WebServerSettings();

        rvSettings.setHTTPSPort(theHTTPSPort);

        rvSettings.setMaxIdleTime(theMaxIdleTime);

        rvSettings.setSslEnabled(theSslEnabledFlag);

        rvSettings.setKeystorePath(theKeystorePath);

        rvSettings.setKeystorePassword(theKeystorePwd);

        rvSettings.setLocalIPAddress(theLocalIPAddress);

        rvSettings.setServerName(theServerName);

        rvSettings.setWebRootPath(theWebRootPath);

        rvSettings.setConsoleId(theConsoleId);

        return (rvSettings);
    }

    /**
     * Returns the server string (https://SERVERNAME:PORT)
     *
     * @return - the web server address (https://SERVERNAME:PORT) as a string
     */
    public String getHTTPSServerAddress() {
        return "https://" + getServerName() + ":" + getHTTPSPort();
    }

    /**
     * Return the local server's name/IP address.
     *
     * @return the server name for the hosting system.
     */
    public String getServerName() {
        return (theServerName);
    }

    public void setServerName(String theServerName) {
        if (theServerName == null) {
            //If server name is null, then set to local IP by default.
            this.theServerName = getLocalIPAddress();
        } else {
            // Server Name has been set to something else, use it.
            this.theServerName = theServerName;
        }
    }

    /**
     * Set the local IP address of the hosting system.
     *
     * @param theLocalIPAddress the local IP address
     * @return true - successful setting
     * false - setting failed. Null or empty addresses are not allowed.
     */
    public boolean setLocalIPAddress(String theLocalIPAddress) {
        boolean rvValue = false;

        if (theLocalIPAddress != null && theLocalIPAddress.length() > 0) {
            this.theLocalIPAddress = theLocalIPAddress;
            rvValue = true;
        }
        return (rvValue);
    }

    /**
     * Return the local IP address of the hosting system.
     *
     * @return the local IP address for the hosting system.
     */
    public String getLocalIPAddress() {
        return (theLocalIPAddress);
    }
}
