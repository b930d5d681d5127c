/*
 * Queues outgoing objects from any thread and serializes them, in queue order, from the single
 * thread that runs it. write adds to the shared work list and notifies it, and run waits on that
 * list while it is empty. run takes the head under the lock, then writes it without holding the
 * lock. Each object is flushed and the stream reset right after it is written. A write failure is
 * traced, reported once to the exception callback and ends the loop, and stop or an interrupt
 * during the wait ends it too.
 */
package com.meldevo.util.connection;

import com.meldevo.m11.debug.DEBUG;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class APCSocketWriter implements IWriter {
    private Vector                     theWorkList = new Vector();
    private ObjectOutputStream         theObjectOutputStream;

    private boolean                    theExitFlag;
    private boolean                    theErrorFlag;

    private IExceptionNotification     theExceptionCallBack;

    private static final int kFirstElement = 0;

    public APCSocketWriter (IExceptionNotification exception_callback,
                               ObjectOutputStream         ObjectOutputStream
    ) throws IOException {
        if (exception_callback == null) {
            throw new IOException ("Exception call back is null");
        }

        if (ObjectOutputStream == null) {
            throw new IOException ("Output stream is null");
        }

        theExceptionCallBack = exception_callback;
        theObjectOutputStream = ObjectOutputStream;
    }

    ///////////////////////////////////////////////////////////////////
    //  Implement Runnable

    public void run () {
        while (!theExitFlag && !theErrorFlag) {
            synchronized (theWorkList) {
                while (theWorkList.isEmpty () && !theExitFlag) {
                    try {
                        theWorkList.wait ();
                    }
                        catch (InterruptedException e) {
                        theExitFlag = true;
                    }
                }
            }

            if (!theExitFlag) {
                Object o = null;
                    synchronized (theWorkList) {
                        // Checked again because the lock was released after the wait.
                        if (theWorkList.size () > 0) {
                            o = theWorkList.elementAt (kFirstElement);
                            theWorkList.remove (kFirstElement);
                        }
                    }

                try {
                    if (o != null && theObjectOutputStream != null) {
                        // An object that is not Serializable makes writeObject throw
                        // NotSerializableException. That is an IOException, so it is reported
                        // below and stops the writer.
                        theObjectOutputStream.writeObject (o);
                        theObjectOutputStream.flush ();
                        // reset clears the stream's record of objects already sent. Writing the
                        // same object again after changing it then sends its new state instead of
                        // a back-reference, and the record does not grow for the life of the
                        // connection.
                        theObjectOutputStream.reset ();
                    }
                }
                catch (IOException e) {
                    if (!theExitFlag) {
                        DEBUG.Trace ("IOException (" + e + ") in APCSocketWriter");
                        theExceptionCallBack.notifyException (e);
                        theErrorFlag = true;
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////
    //  Implement IWriter

    public void write (Object outbound_string) {
        if (!theExitFlag) {
            synchronized (theWorkList) {
                theWorkList.add (outbound_string);
                theWorkList.notify ();
            }
        }
    }

    public void stop () throws IOException {
        theExitFlag = true;
        // The thread is woken before the stream is closed and cleared, and run's null check skips
        // a stream that has been cleared. The exit flag keeps a write failing during shutdown from
        // being reported.
        synchronized (theWorkList) {
            theWorkList.notify ();
        }

        if (theObjectOutputStream != null) {
            theObjectOutputStream.flush ();
            theObjectOutputStream.close ();
            theObjectOutputStream = null;
        }
    }
}
