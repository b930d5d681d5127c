/*
 * Sends the console update file to consoles on a background thread. queueConsolePush, or its alias
 * retrieveConsoleUpdate, appends a CheckListEntry to the shared theCheckList and notifies the
 * thread running run, which takes entries first in, first out. For each entry, consolePush reads
 * the update file in 64 KB blocks and sends each block, Base64 encoded, as a two-request
 * ConsoleRequest through the data source, after which the entry's SetResult is marked successful.
 * stop ends the loop the next time it checks the flag.
 */
package com.meldevo.m11.components.LegacyConsoleCommunication;

import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.IEventProducer;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.Consolidator.CommunicateToConsole;
import com.meldevo.m11.ds.services.AutoUpdate.PushGUIUpdate;
import com.meldevo.m11.ds.services.AutoUpdate.UpdatePacket;
import com.meldevo.m11.ds.services.protocol.AgentRequest;
import com.meldevo.m11.ds.services.protocol.ConsoleRequest;
import com.meldevo.m11.util.Base64;

import java.io.FileInputStream;
import java.util.Vector;

public class PushUpdateWorker implements Runnable
{
    private IEventProducer   theEventProducer;

    /**
     * Receives every set made by doSet; the constructor supplies it once.
     */
    private IDataSource    theDataSource;

    /**
     * Guarded by its own monitor: producers add and notify under the lock, and run waits and
     * removes under the same lock.
     */
    private Vector         theCheckList    = new Vector(); // list of
                                                           // checkListEntries
                                                           // that need to be
                                                           // pushed

    private boolean        theQuitFlag     = false;     // flag to gracefully end
                                                           // Thread

    // start constants

    private static final int kBlockSize = 64 * 1024;

    private static final String kConsoleTag = "c";

    private static final String kDefaultCurrentVersion = "6.1.0"+kConsoleTag;

    /**
     * Relative path, resolved against the process working directory; it is opened fresh for every
     * push, so a replaced file is used by the next push.
     */
    private static final String kConsoleUpdateFile = "ProductUpdates\\consoleupdate.exe";

    private static final String kEntryCachedUpdateTable = "CachedUpdates";

    private static final String kProductNameField = "ProductName";

    private static final String kProductVersionField = "ProductVersion";

    private static final String kDevBuildField = "DevBuild";

    private static final String kOSNameField = "OSName";

    private static final String kOSVersionField = "OSVersion";

    private static final String kJVMVersionField = "JVMVersion";

    private static final String kLanguageField = "Language";

    private static final String kCountryField = "Country";

    // end constants

    private static final String kPushUpdateComponentName = "PushUpdate";

    public PushUpdateWorker(IDataSource aDataSource)
    {             
        theDataSource = aDataSource;
    }

    /**
     * Only sets the flag; a thread waiting on an empty checklist sees it after its next wakeup and
     * any entry it then takes.
     */
    public void stop()             // gracefully stops the thread
    {
        theQuitFlag = true;
    }

    public void retrieveConsoleUpdate(String theRemote, SetResult r)
    {
        queueConsolePush(theRemote, r);
    }

    /* put console on update checklist */

    public void queueConsolePush(String theRemote, SetResult r)
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        
        if (M11Debug.Development)
        {
            M11Debug.log(M11Debug.kSeverityDevelopment, theRemote,
                    "Console Requesting update.  Sending update.");
        }

        // The entry is added and notify called while holding the lock the worker waits on, so the
        // worker cannot miss the wakeup between its empty check and its wait.
        synchronized (theCheckList)
        {
            CheckListEntry e = new CheckListEntry();
            e.theRemote = theRemote;
            e.theSetResult = r;

            theCheckList.add(e);
            theCheckList.notify();
        }
        
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    public void run()
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        
        if (M11Debug.IO)
        {
            M11Debug.logThreadStart(this, "PushUpdate Thread");
        }

        CheckListEntry e;

        while (!theQuitFlag)
        {
            e = null;

            /* get next entry */
            synchronized (theCheckList)
            {
                // Waits only when the list is empty; after a wakeup the list is checked again, and
                // if it is still empty e stays null and the loop restarts.
                if (theCheckList.isEmpty())
                {
                    try
                    {
                        theCheckList.wait();
                    }
                    catch (InterruptedException ex)
                    {
                        // An interrupt returns to the top of the loop, where the quit flag is
                        // checked.
                        continue;
                    }
                }

                if (!theCheckList.isEmpty())
                {
                    e = (CheckListEntry) theCheckList.remove(0);
                }
            } // end sync

            if (e == null)
            {
                continue;
            }

            /* push the update to the entry's console */
            consolePush(e.theRemote);
            // consolePush handles its own exceptions, so the result is marked successful once it
            // returns.
            e.theSetResult.setSuccessful(true);
        }
        
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    private boolean doSet(ObjectId oid, Object value)
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        
        try
        {
            // Returns the data source's success flag; any exception is logged when critical
            // logging is on and reported as false.
            return theDataSource.set(oid, value)
                    .wasSuccessful();
        }
        catch (Exception e)
        {
            if (M11Debug.Critical)
            {
                M11Debug.log(e);
            }
        }
        finally
        {
            if (M11Debug.Invocations)
            {
                M11Debug.exit(this);
            }
        }

        return false;
    }

    private void consolePush(String theRemote)
    {
        if (M11Debug.Invocations)
        {
            M11Debug.enter(this);
        }
        
        if (M11Debug.Development)
        {
            M11Debug
                    .log(M11Debug.kSeverityDevelopment,
                            "Sending Update to Console");
        }

        try
        {
            FileInputStream fin = new FileInputStream(kConsoleUpdateFile);

            long updateSize = fin.available();
            int sendIndex = 0;
            // For a 150000-byte file: 150000 / 65536 = 2, plus 1, gives 3 packets of 65536, 65536
            // and 18928 bytes; this total is sent in each packet's index value as n/total.
            int totalPackets = (int) updateSize / kBlockSize + 1;
            
            byte[] buffer = new byte[kBlockSize];
            String contents = null;

            while ((fin.available() > 0))
            {
                // The last, shorter block gets a buffer of exactly its size, because the whole
                // buffer is Base64 encoded below and a full-size buffer would carry leftover bytes
                // from the previous block.
                if (fin.available() < kBlockSize)
                    buffer = new byte[fin.available()];

                int size = fin.read(buffer);

                if (size <= 0)
                {
                    break;
                }
                sendIndex++;

                if (M11Debug.Development)
                {
                    M11Debug.log(M11Debug.kSeverityDevelopment,
                            "Sending update packet " + sendIndex + "/"
                                    + totalPackets);
                }

                contents = new String(Base64.encode(buffer));

                // create the requests for the packet index and the update content
                AgentRequest syntaxReq;
                AgentRequest updateReq;

                syntaxReq = new AgentRequest();
                // The index request uses type 2, so ConsoleTransport Base64 encodes its value; the
                // content request uses type 13, so its value, already Base64 encoded here, is sent
                // as it is.
                syntaxReq.setRequestType(2);
                syntaxReq.setObjectId(UpdatePacket.kOid);
                syntaxReq.setValue(Integer.toString(sendIndex) + "/" + totalPackets);

                updateReq = new AgentRequest();
                updateReq.setRequestType(13);
                updateReq.setObjectId(PushGUIUpdate.kOid);
                updateReq.setValue(contents);

                // stick the requests in the console request
                ConsoleRequest req = new ConsoleRequest();
                req.setRequestType(2);
                req.addRequest(syntaxReq);
                req.addRequest(updateReq);
                // Targets this packet at the console that requested the update.
                req.setConsoleId(theRemote);

                // push of update
                this.doSet(CommunicateToConsole.kOid, req);
                System.gc();
                // A 5 ms pause follows each block; an interrupt during it is ignored and sending
                // continues.
                try
                {
                    Thread.sleep(5);
                }
                catch (InterruptedException e)
                {
                }
            }
            fin.close();
        }
        catch (Exception e)
        {
            if (M11Debug.Critical)
            {
                M11Debug.log(e);
            }
        }
        
        if (M11Debug.Invocations)
        {
            M11Debug.exit(this);
        }
    }

    /**
     * 
     * An entry in the checklist: a console waiting for an update push and
     * the result to report once the push is done.
     * 
     */
    class CheckListEntry
    {

        /**
         * Console identifier passed to ConsoleRequest.setConsoleId for every packet of the push.
         */
        public String    theRemote;

        /**
         * Marked successful by run after consolePush returns.
         */
        public SetResult theSetResult;

    }

} // end class
