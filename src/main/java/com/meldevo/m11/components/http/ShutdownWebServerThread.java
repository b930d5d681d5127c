/*
 * Runs a WebServer's stop() on its own thread when this Thread is started. It logs once at
 * construction and again when the stop begins.
 */
package com.meldevo.m11.components.http;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShutdownWebServerThread extends Thread
{
    private static final Logger theLogger = LogManager.getLogger(ShutdownWebServerThread.class);

    private WebServer theWebServer;

    public ShutdownWebServerThread(WebServer theWebServer)
    {
        theLogger.debug("Created ShutdownWebServerThread");
        this.theWebServer = theWebServer;
    }

    @Override
    public void run() 
    {
    	theLogger.info("Shutting down WebServer component");
    	theWebServer.stop();
    }
}
