/*
 * Runs as a background daemon that appends a timestamped line with the active thread count and
 * heap figures to a log file every five minutes until it is interrupted. run drives the loop, and
 * each log call first lets backupLogFile roll an oversized file to a single backup, then appends
 * to the file.
 */
package com.meldevo.m11.application;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.GregorianCalendar;

/**
 * Daemon thread that periodically logs the thread count and memory usage
 * to a log file.
 */
public class WatchDogThread extends Thread {

    private String theLogFileName = "proclog.txt";

    private final String kBackupFileExtension = ".bak";
    private final String kThreadName = "Watchdog Thread";
    private final int kMaxLogSize = 5000;
    /**
     * 5 * 60 * 1000 gives 300,000 ms, so one sample is written every five minutes.
     */
    private long theSleepTime = 5 * 60 * 1000;


    /**
     * Default constructor.
     */
    public WatchDogThread() {
        setName(kThreadName);
        setDaemon(true);
    }

    /**
     * Constructor with the given name.
     */
    public WatchDogThread(String aName) {
        setName(aName);
        setDaemon(true);
    }


    /**
     * Main operation loop.
     */
    @Override
    public void run() {

        log("start");

        while (true) {
            try {
                log(Thread.activeCount() + ", " + getMemoryInfo());
                // An interrupt, such as the one disableWatchDog sends, ends the wait here and
                // leaves the loop, so the file gets "interrupted" then "stop".
                sleep(theSleepTime);
            } catch (InterruptedException ex) {
                log("interrupted");
                break;
            }
        }

        log("stop");
    }

    private String getMemoryInfo() {

        DecimalFormat dfBytes = new DecimalFormat("####");
        DecimalFormat dfPercent = new DecimalFormat("##.#");

        long iMemFree = Runtime.getRuntime().freeMemory() / 1024;
        long iMemTotal = Runtime.getRuntime().totalMemory() / 1024;
        long iMemMax = Runtime.getRuntime().maxMemory() / 1024;
        long iMemUsed = iMemTotal - iMemFree;


        // Figures are in KB, in the order total, used, (percent), max; with 1000 total and 250
        // free this gives "1000 750 (75) max".
        return dfBytes.format(iMemTotal) + " " +
                dfBytes.format(iMemUsed) + " " +
                "(" + dfPercent.format((double) (iMemUsed * 100) / iMemTotal) + ") " +
                dfBytes.format(iMemMax);
    }


    /**
     * Log activity
     */
    private synchronized void log(String aText) {

        GregorianCalendar theCalendar = new GregorianCalendar();
        String theTimeStamp = "[" + theCalendar.getTime().toString() + "] - ";

        try {
            backupLogFile();

            // Opens in append mode, so lines build up across restarts until the size check rolls
            // the file over.
            FileOutputStream theFOS = new FileOutputStream(theLogFileName, true);
            OutputStreamWriter theOSW = new OutputStreamWriter(theFOS);
            theOSW.write(theTimeStamp + aText + "\n");
            theOSW.close();
            theFOS.close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void backupLogFile() {
        File theLogFile = new File(theLogFileName);
        // The file rolls over only once it passes 1024 * 5000 = 5,120,000 bytes; any older backup
        // is deleted first, so at most one .bak file is kept.
        if (theLogFile.exists() && theLogFile.length() > 1024 * kMaxLogSize) {
            File theBackupFile = new File(theLogFileName + kBackupFileExtension);
            if (theBackupFile.exists()) {
                theBackupFile.delete();
            }
            theLogFile.renameTo(theBackupFile);
        }
    }
}
