/*
 * Serves one client connection on its own thread: it reads a single request line, decodes and
 * tokenizes it with DataSourceUtility.parseRequest, and dispatches on the first token. "UPSSLEEP"
 * hands the socket, writer and remaining tokens to a new ShutdownProcessMonitor thread, which then
 * owns the connection. "EXPORT" sets the export-log value in the data source and replies "OK".
 * Anything else closes the socket. handleEvent reaches the monitor only after run has created one.
 */
package com.meldevo.m11.components.PCBEProxy;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.eventLoggingGroup.ExportLogFile;
import com.meldevo.util.OEMDebug.OEMDebug;

import java.io.DataInputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Vector;

public class JobDispatcher extends Thread
{
	private Socket theSocket;
	private IDataSource theDataSource;
	private IMonitorThread theMonitorThread;
	private int theExecutionDelay, theTimeout;
	private static final String kUpssleep = "UPSSLEEP";
	private static final String kDumpEventLog = "EXPORT";
	private static final String kFeedBackOK = "OK";

	/**
	 * Both values are seconds, since run multiplies them by 1000 for the socket read timeout.
	 */
	public JobDispatcher(Socket aSocket, IDataSource theDS, int executionDelay, int timeout)
	{
		theSocket = aSocket;
		theDataSource = theDS;
		theMonitorThread = null;
		theExecutionDelay = executionDelay;
		theTimeout = timeout;
	}
	
	
	/**
	 * Events that arrive before a UPSSLEEP job has started, or during other job types, are only
	 * logged and dropped.
	 */
	public void handleEvent(Event e)
	{
		if (theMonitorThread != null)
			theMonitorThread.handleEvent(e);
		else
		{
			if (OEMDebug.OEM)
				OEMDebug.log("null MonitorThread.");
		}
	}
	
	public void run()
	{
		String				theRequest, theTaskType;
		Vector				theArguments;
		DataInputStream		theInput;
		PrintWriter	        theOutput;
		
		try
		{
			if (OEMDebug.OEM) OEMDebug.log("JobDispatcher started. (JobDispatcher)");
				
			// A delay of 3 and a timeout of 15 give (3 + 2 * 15) * 1000 = 33000 ms; a read that
			// waits longer throws a SocketTimeoutException, which the outer catch logs.
			theSocket.setSoTimeout((theExecutionDelay + 2*theTimeout) * 1000);
			theInput = new DataInputStream(theSocket.getInputStream());
			theOutput = new PrintWriter(theSocket.getOutputStream(), true);
            theRequest = theInput.readLine();
        
			theArguments = new Vector();
			DataSourceUtility.parseRequest(theRequest, theArguments);
			// Removes the task type so only its arguments remain for the handler; an empty request
			// makes remove(0) throw, and the outer catch logs it.
			theTaskType = (String)theArguments.remove(0);

			if (theTaskType.equals(kUpssleep))
			{
				// The field is assigned before the thread starts so handleEvent can reach it; this
				// thread then ends without closing the socket, leaving it to the monitor.
				theMonitorThread = new ShutdownProcessMonitor(theSocket, theOutput, theDataSource, theArguments, 
																theExecutionDelay+theTimeout);
				((Thread)theMonitorThread).start();
				
				if (OEMDebug.OEM) OEMDebug.log("UPSSleep job requested and dispatched. (JobDispatcher)");
			}
			else if (theTaskType.equals(kDumpEventLog))
			{
				SetResult r = null;
				
				if (theArguments.isEmpty())
					r = theDataSource.set(ExportLogFile.kOid, "");
				else
				{
					String logFileName = (String)theArguments.remove(0);
					// Tokens cannot contain whitespace, so '?' in the argument is turned back into
					// a space in the file name.
					r = theDataSource.set(ExportLogFile.kOid, logFileName.replace('?',' '));
				}
					
				if (OEMDebug.OEM)
				{
					if (r != null && r.wasSuccessful())
						OEMDebug.log("Export job requested and dispatched. (JobDispatcher)");
					else
						OEMDebug.log("Export job requested.  Faild to set. (JobDispatcher)");
				}
				
				// "OK" is sent whether or not the set succeeded.
				theOutput.println(kFeedBackOK);
			}
			else
			{
				// The request is something this monitor does not expect
				try
				{
					if (OEMDebug.OEM) OEMDebug.log("Task type is not expected. Socket closed.  (JobDispatcher)");
					theSocket.close();
				}
                catch (Exception e)
				{
					if (OEMDebug.OEM) M11Debug.log(e);
					if (OEMDebug.OEM) OEMDebug.log(e);
                }
			}
		}
        catch (Exception e)
		{
		    if (OEMDebug.OEM) M11Debug.log(e);
            if (OEMDebug.OEM) OEMDebug.log(e);
        }
	}
}
