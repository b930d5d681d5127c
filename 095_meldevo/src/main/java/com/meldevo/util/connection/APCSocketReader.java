/*
 * Reads serialized objects from a peer's object stream in a loop, passing each one to a read
 * callback and each read failure to an exception callback. run is meant to run on its own thread.
 * stop sets the exit flag and closes the stream, which ends a pending read so the loop stops
 * without reporting that close.
 */
package com.meldevo.util.connection;

import com.meldevo.m11.debug.DEBUG;

import java.io.IOException;
import java.io.ObjectInputStream;

public class APCSocketReader implements IReader {
    private ObjectInputStream                theObjectInputStream;

    /**
     * Only stop sets this; the error flag is set after a reported IOException; either one ends
     * run.
     */
    private boolean                    theExitFlag;
    private boolean                    theErrorFlag;

    private IReadNotification          theReadCallBack;
    private IExceptionNotification     theExceptionCallBack;

    public APCSocketReader (IReadNotification  read_callback,
                               IExceptionNotification exception_callback,
                               ObjectInputStream        ObjectInputStream
    ) throws IOException {
        // All three arguments are required, and a missing one fails construction with an
        // IOException.
        if (read_callback == null) {
            throw new IOException ("Read call back is null");
        }

        if (exception_callback == null) {
            throw new IOException ("Exception call back is null");
        }

        if (ObjectInputStream == null) {
            throw new IOException ("Output stream is null");
        }

        theReadCallBack = read_callback;
        theExceptionCallBack = exception_callback;
        theObjectInputStream = ObjectInputStream;

        // only classes of the product and of the JDK may be read from the peer
        theObjectInputStream.setObjectInputFilter (java.io.ObjectInputFilter.Config.createFilter ("com.meldevo.**;java.**;!*"));
    }

    ///////////////////////////////////////////////////////////////////
    //  Implement Runnable

    public void run () {
        while (!theExitFlag && !theErrorFlag) {
            try {
                Object o = (Object) theObjectInputStream.readObject ();
                theReadCallBack.notifyRead (o);
            }
            catch (IOException e) {
                // After stop, the IOException comes from the close and is ignored. An object the
                // filter rejects throws InvalidClassException, an IOException, so it also ends the
                // loop.
                if (!theExitFlag) {
                    DEBUG.Trace ("IOException (" + e + ") in APCSocketReader");
                    theExceptionCallBack.notifyException (e);
                    theErrorFlag = true;
                }
            } catch (ClassNotFoundException e) {
                DEBUG.Trace ("Class not found exception (" + e + ") in APCSocketReader");
                // Unlike an IOException, a missing class is reported but the loop goes on to read
                // the next object.
                theExceptionCallBack.notifyException (e);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////
    //  Implement IReader

    public void stop () throws IOException {
        theExitFlag = true;
        theObjectInputStream.close ();
    }
}
