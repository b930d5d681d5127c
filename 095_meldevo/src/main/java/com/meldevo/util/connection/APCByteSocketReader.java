/*
 * Splits a byte stream into text lines and hands each non-empty line, as a StringBuffer, to the
 * read callback on the thread that runs it. Each byte is cast straight to a char, so one byte
 * gives one character. Reading goes on until stop sets the exit flag or an I/O error, end of
 * stream included, is reported once to the exception callback.
 */
package com.meldevo.util.connection;

import java.io.IOException;
import java.io.InputStream;

public class APCByteSocketReader implements IReader {
    private InputStream                theInputStream;

    private boolean                    theExitFlag;
    private boolean                    theErrorFlag;

    private IReadNotification          theReadCallBack;
    private IExceptionNotification     theExceptionCallBack;
    
    private static final int kEOFError = -1;

    public APCByteSocketReader(IReadNotification  read_callback,
                               IExceptionNotification exception_callback,
                               InputStream        inputstream
    ) throws IOException {
        if (read_callback == null) {
            throw new IOException("Read call back is null");
        }

        if (exception_callback == null) {
            throw new IOException("Exception call back is null");
        }

        if (inputstream == null) {
            throw new IOException("Output stream is null");
        }

        theReadCallBack = read_callback;
        theExceptionCallBack = exception_callback;
        theInputStream = inputstream;
    }

    ///////////////////////////////////////////////////////////////////
    //  Implement Runnable

    public void run() {
        while (!theExitFlag && !theErrorFlag) {
            try {
                int c;
                boolean done = false;
                StringBuffer response_string = new StringBuffer();
                while (!done) {
                    // read blocks until a byte arrives. End of stream returns -1, which is turned
                    // into an IOException so it takes the same path as a broken socket.
                    c = theInputStream.read();
                    if (c == kEOFError) {
                        throw new IOException();
                    }
                    // Either CR or LF ends a line. So "OK\r\n" delivers "OK", and the LF then
                    // yields an empty buffer that the length check below drops.
                    switch ((char)c) {
                    case '\r':
                    case '\n':
                        done = true;
                        break;

                    default:
                        response_string.append((char)c);
                        break;
                    }
                }

                if (response_string.length() > 0) {
                    theReadCallBack.notifyRead(response_string);
                }
            }
            catch(IOException e) {
                // Once stop has set the exit flag, the failure of a read cut short by closing the
                // stream is not reported.
                if (!theExitFlag) {
                    theExceptionCallBack.notifyException(e);
                    theErrorFlag = true;
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////
    //  Implement IReader

    public void stop() throws IOException {
        theExitFlag = true;
        // Closing the stream is what frees a read blocked inside run.
        theInputStream.close();
    }
}
