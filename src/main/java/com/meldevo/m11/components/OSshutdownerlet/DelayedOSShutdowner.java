package com.meldevo.m11.components.OSshutdownerlet;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * External thread to execute the OS shutdown command
 */
public class DelayedOSShutdowner extends Thread {

    private static final int kShareUPSSafetyMargin = 5000;
    private String[] theExecutable;
    private int theDelayTime = 0;

    private static final Logger logger = Logger.getLogger(DelayedOSShutdowner.class);
    /**
     * Creates a delayed OS Shutdwon thread
     *
     * @param commandLine  The shutdown command line to execute
     * @param theDelayTime The amount of time in seconds to wait before issuing
     *                     the OS shutdown command
     * @param name         Not used
     */
    public DelayedOSShutdowner(String[] commandLine, int theDelayTime, String name){

        // Copies the array, so later changes to the caller's array do not change the command that
        // runs.
        this.theExecutable = Arrays.copyOf(commandLine, commandLine.length);
        this.theDelayTime = theDelayTime;
    }

    /**
     * Wait for the given time period and issue an OS Shutdown
     */
    @Override
    public void run(){
        try
        {
            // Waits the delay converted to milliseconds plus a fixed 5000 ms margin. For example,
            // 10 s gives 10000 + 5000 = 15000 ms.
            sleep( TimeUnit.MILLISECONDS.convert(theDelayTime, TimeUnit.SECONDS) + kShareUPSSafetyMargin );  
            logger.info("Shutdowner command: " + Arrays.toString(theExecutable));
            // The process is started and not waited on; its exit code and output are not read.
            Runtime.getRuntime().exec(theExecutable);
        }
        catch( Exception e )
        {
            logger.error("Could not execute shutdown script", e);
        }
    }
}
