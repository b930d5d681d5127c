/*
 * Stops the given WebServer on a thread of its own. Nothing happens until start() runs run(),
 * which logs and then calls stop().
 */
package com.meldevo.m11.components.http;

import org.apache.log4j.Logger;

/**
 * Thread used to shutdown the Web Server component. 
 */
public class ShutdownWebServerThread extends Thread 
{
	private static final Logger theLogger = Logger.getLogger( ShutdownWebServerThread.class );
	
	private WebServer theWebServer;
	
	public ShutdownWebServerThread( WebServer theWebServer ) 
    {
		theLogger.debug( "Created ShutdownWebServerThread" );
		this.theWebServer = theWebServer;
    }
    
    @Override
    public void run() 
    {
       theLogger.info( "Shutting down WebServer component" );
       theWebServer.stop();
    }
}
