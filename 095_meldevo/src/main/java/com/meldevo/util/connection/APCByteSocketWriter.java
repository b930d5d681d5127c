/*
 * Queues outgoing messages from any thread and writes them, in the order queued, from the single
 * thread that runs it. Each message goes out as the bytes of its toString in the platform default
 * charset, with no separator added, and is flushed. The work list is both queue and monitor: write
 * adds to it and notifies, and run waits on it while it is empty. The loop ends on stop, on an
 * interrupt during the wait, or after the first write failure, which goes once to the exception
 * callback.
 */
package com.meldevo.util.connection;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class APCByteSocketWriter implements IWriter {
    private Vector                     theWorkList = new Vector();
    private OutputStream               theOutputStream;

    private boolean                    theExitFlag;
    private boolean                    theErrorFlag;

    private IExceptionNotification     theExceptionCallBack;

    private static final int kFirstElement = 0;

    public APCByteSocketWriter(IExceptionNotification exception_callback,
                               OutputStream           outputstream
    ) throws IOException {
        if (exception_callback == null) {
            throw new IOException("Exception call back is null");
        }

        if (outputstream == null) {
            throw new IOException("Output stream is null");
        }

        theExceptionCallBack = exception_callback;
        theOutputStream = outputstream;
    }

    ///////////////////////////////////////////////////////////////////
    //  Implement Runnable

    public void run() {
        while (!theExitFlag && !theErrorFlag) {
            synchronized(theWorkList) {
                // The wait sits in a loop, so waking with nothing queued goes back to waiting. An
                // interrupt counts as a request to exit.
                while (theWorkList.isEmpty() && !theExitFlag) {
                    try {
                        theWorkList.wait();
                    }
                    catch(InterruptedException e) {
                        theExitFlag = true;
                    }
                }
            }

            if (!theExitFlag) {
                Object next = null;
                // The lock was released after the wait, so the list is checked again. The stream
                // write then runs outside the lock, so callers of write never block on network
                // I/O.
                synchronized(theWorkList) {
                    if (theWorkList.size() > 0) {
                        next = theWorkList.elementAt(kFirstElement);
                        theWorkList.remove(kFirstElement);
                    }
                }

                try {
                    if (next != null && theOutputStream != null) {
                        theOutputStream.write(next.toString().getBytes());
                        theOutputStream.flush();
                    }
                }
                catch(IOException e) {
                    if (!theExitFlag) {
                        theExceptionCallBack.notifyException(e);
                        theErrorFlag = true;
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////
    //  Implement IWriter

    public void write(Object outbound_string) {
        // Messages offered after stop are dropped without error.
        if (!theExitFlag) {
            synchronized(theWorkList) {
                theWorkList.add(outbound_string);
                theWorkList.notify();
            }
        }
    }

    public void stop() throws IOException {
        theExitFlag = true;

        if (theOutputStream != null) {
            theOutputStream.flush();
            theOutputStream.close();
        }

        synchronized(theWorkList) {
            // This wakes a run thread blocked in wait so it sees the exit flag and leaves.
            // Anything still queued is not sent.
            theWorkList.notify();
        }
    }
}
