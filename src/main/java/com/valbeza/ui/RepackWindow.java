/*
 * Calls pack on a window from a new thread. It gets there directly when already on the Swing event
 * thread, or through invokeLater, which later calls run on that thread. A static flag shared by
 * all instances makes a repack that starts while another is packing do nothing.
 */
package com.valbeza.ui;

import com.valbeza.io.Log;

import java.awt.Window;

import javax.swing.SwingUtilities;

/**
    Repacks a window, skipping the repack if another one is in progress.
 */
public class RepackWindow implements Runnable {
    /**
     * Static, so a repack in progress blocks repacks of every window, not just this one.
     */
    private static boolean repacking = false;
    private Window window = null;
    private Log log = null;
    /**
     * Stays false here, so the log is created without setLogging(true).
     */
    private boolean debugging = false;
    private static final String LogFilename = "repack";


    /* Constructors ***********************************************************/

    /**
        Repack the given window.
     */
    public RepackWindow (Window window) {
        this.window = window;
    }


    /* Runnable Interface *****************************************************/

    public void run () {
        repackNow();
    }


    /* API ********************************************************************/

    /**
        Repack the window.
     */
    public void repack () {
        scheduleRepack();
    }


    /* Utility ****************************************************************/

    private void scheduleRepack () {
        // Exceptions from scheduling are logged rather than thrown to the caller.
        try {
            if (SwingUtilities.isEventDispatchThread()) {
                repackNow();
            } else {
                SwingUtilities.invokeLater(this);
                log("repacking window later");
            }
        } catch (Exception e) {
            log(e);
        }
    }

    /**
     * Each call starts a new thread; the busy check happens inside that thread.
     */
    private void repackNow () {
        (new RepackWindowNow()).start();
    }


    /* Log ********************************************************************/

    private void log (String s) {
        startLogging();
        log.write(s);
    }

    private void log (Exception e) {
        startLogging();
        log.write(e);
    }

    private void startLogging () {
        // The log is created on first use and then kept.
        if (log == null) {
            log = new Log(RepackWindow.LogFilename);
            if (debugging) {
                log.setLogging(true);
            }
        }
    }

    /**
     * Holds the flag for the duration of pack, so a thread that overlaps it returns without
     * packing.
     */
    private class RepackWindowNow extends Thread {
        public synchronized void run () {
            if ( ! RepackWindow.repacking) {
                RepackWindow.repacking = true;
                log("repacking window");
                window.pack();
                log("window repacked");
                RepackWindow.repacking = false;
            }
        }
    }
}
