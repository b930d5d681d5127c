/*
 * Watchdog that starts itself on construction and closes a socket once the wall clock passes a
 * deadline given in milliseconds since the epoch. It checks about once a second, so closing can
 * lag the deadline by up to a second, and the loop exits only after the deadline has passed.
 * isTimedOut lets the owner tell a closed socket from another failure.
 */
package com.valbeza.net;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;

class HTTPTimeoutThread extends Thread {

    final long OneSecond = 1000;

    Socket socket;
    long timeOutTime;
    boolean timedOut;

    public void run() {
        timedOut = false;
        long now = (new Date()).getTime();
        while (true) {
            if (timedOut)
                break;

            try {
                sleep(OneSecond);
            }
            catch (InterruptedException ie) {
                // ignore
            }

            now = (new Date()).getTime();
            timedOut = now > timeOutTime;

            Thread.yield();
        }

        if (timedOut) {
            // it took too long to get the data. kill the socket.
            try {
                socket.close();
            }
            catch (IOException ioe) {
                // ignore.
            }
        }

        return;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    HTTPTimeoutThread(Socket socket, long timeOutTime) {
        this.socket = socket;
        this.timeOutTime = timeOutTime;
        // Starts here, so both fields must be assigned before run reads them.
        start();
    }
}
