/*
 * Holds the web server's certificate thumbprint, application directory and session timeout. Every
 * accessor is synchronized on the instance, so a value set by one thread is seen by the others.
 */
package com.meldevo.m11.components.webserver.util;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ApplicationSettings {
    private static final Logger logger = LogManager.getLogger(ApplicationSettings.class);
    /**
     * This is 600 seconds, i.e. 10 minutes, and it applies until setSessionTimeoutSeconds is
     * called.
     */
    private static final int DEFAULT_SESSION_TIMEOUT_SECONDS = 600;
    
    private String webCertificateThumbPrint = null;
    private String applicationDirectory = "";
    private int sessionTimeoutSeconds = DEFAULT_SESSION_TIMEOUT_SECONDS;
    
    public ApplicationSettings () {
        applicationDirectory = System.getProperty("user.dir");
    }

    public synchronized String getWebCertificateThumbPrint() {
        return webCertificateThumbPrint;
    }

    public synchronized void setWebCertificateThumbPrint(String webCertificateThumbPrint) {
        this.webCertificateThumbPrint = webCertificateThumbPrint;
    }

    /**
     * A blank directory falls back to the working directory and logs a warning each time that
     * happens.
     */
    public synchronized String getApplicationDirectory() {
        if (StringUtils.isBlank(applicationDirectory)) {
            logger.warn("applicationDirectory not initialized");
            return  System.getProperty("user.dir");
        }
        
        return applicationDirectory;
    }

    /**
     * Null or blank values are ignored, so the directory stored earlier is kept.
     */
    public synchronized void setApplicationDirectory(String applicationDirectory) {
        if (StringUtils.isNotBlank(applicationDirectory)) {
            logger.debug("applicationDirectory={}", applicationDirectory);
        this.applicationDirectory = applicationDirectory;
        }
    }

    public synchronized int getSessionTimeoutSeconds() {
        return sessionTimeoutSeconds;
    }

    /**
     * No range check is made here; zero and negative values are stored as given.
     */
    public synchronized void setSessionTimeoutSeconds(int sessionTimeoutSeconds) {
        logger.info("session timeout in seconds: {}", sessionTimeoutSeconds);
        this.sessionTimeoutSeconds = sessionTimeoutSeconds;
    }
    
}
