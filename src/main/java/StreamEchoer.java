/*
 * Runs as a thread that reads a stream line by line and logs each line as "prefix: line" until end
 * of stream. Read errors end the loop quietly, and the stream is closed on exit.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamEchoer extends Thread 
{
	private InputStream theInputStream = null ;
	private String theEchoPrefix = null ;
	
	/**
	 * With no prefix, lines are logged as ": text".
	 */
	public StreamEchoer(InputStream anInputStream) {
		theInputStream = anInputStream ;
		theEchoPrefix = "" ;
	}
	
	public StreamEchoer(InputStream anInputStream, String anEchoPrefix) {
		theInputStream = anInputStream ;
		if (anEchoPrefix != null)
			theEchoPrefix = anEchoPrefix ;
		else
			theEchoPrefix = "" ;
		
	}
	
	/**
	 * Echoes each line of the stream to the install log, prefixed with the echo prefix.
	 */
	public void run() {
		InputStreamReader isr = null ;
	    BufferedReader reader = null ;
		try {
			String line = null ;
			isr = new InputStreamReader(theInputStream);
			reader = new BufferedReader(isr);
			while ((line = reader.readLine()) != null) 
				OmahaInstallLogger.debug(theEchoPrefix + ": " + line) ;
		} 
		catch(Exception e) 
		{
		}
		finally {
		    // Closing isr already closes the underlying stream, so the reader's close after it
		    // acts on a closed stream.
		    if (isr != null) {
		        try {
		        	isr.close() ;
		        	isr = null ;
		        }
		        catch(IOException e){}		            
		    }
		    if (reader != null) {
		        try {
		            reader.close();
		        	reader = null ;
		        }
		        catch(IOException e) {}
		    }
		}		 
	}
}
