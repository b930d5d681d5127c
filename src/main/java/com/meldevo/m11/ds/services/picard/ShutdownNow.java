package com.meldevo.m11.ds.services.picard;

import com.meldevo.m11.arch.ObjectId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * This class provides a unique identifier that can be used to shutdown the control appliance.
 */

public class ShutdownNow implements Serializable {

    private static final String kUniqueOid = "17";

    /**
     * The unique Object Id. 
     */
    public static final ObjectId kOid = new ObjectId(Group.kOid + "." + kUniqueOid);

    //Shutdown Now attributes

    int    theShutdownDelay;  /* In seconds.     */
    /**
     * Expected to hold one of the InverterShutoffType codes; it may be null, because the
     * constructors never check it.
     */
    Integer theShutoffType;    /* InverterShutoffType */
    int    theRestartDelay;    /* In seconds.     */
    long    theShutdownTime;    /* absolute shutdown time in milliseconds */
    /**
     * The list is stored by reference, so later changes by the caller show up here; it must not be
     * null, or toString prints "null" where the empty "all outlets" list was meant.
     */
    ArrayList<Integer> theTargetOutlets;  /* IDs of target control devices; empty means all outlets of the target UPS */ 


    /**
     * Constructor for a {@link ShutdownNow} object without specifying a list of target control devices.
     * 
     * @param aShutdownDelay    the duration of the shutdown delay.
     * @param aShutoffType      the type of shutoff.
     * @param aRestartDelay     the duration of the restart delay.
     */
    public ShutdownNow (int aShutdownDelay, Integer aShutoffType, int aRestartDelay) {
       
       // An empty list means every outlet of the target UPS, not none.
       this (aShutdownDelay, aShutoffType, aRestartDelay, new ArrayList<Integer>());
        
    }
    
    /**
     * Constructor for a {@link ShutdownNow} object.
     * 
     * @param aShutdownDelay    the duration of the shutdown delay.
     * @param aShutoffType      the type of shutoff.
     * @param aRestartDelay     the duration of the restart delay.
     * @param aTargetOutlets    the list of IDs of target control devices; an
     *                          empty list means all control devices on the
     *                          target UPS.
     */
    public ShutdownNow (int aShutdownDelay, Integer aShutoffType, int aRestartDelay, 
                        ArrayList<Integer> aTargetOutlets) {
       
        this.theShutdownDelay = aShutdownDelay;  
        this.theShutoffType = aShutoffType;    
        this.theRestartDelay = aRestartDelay;    
        // The caller's list is kept without a copy.
        this.theTargetOutlets = aTargetOutlets;   
 
       // Wall-clock milliseconds since the epoch; rounding this value to a whole second makes the
       // shutdown time fall on a second boundary.
       long timeInMillis = (new Date()).getTime();
       long myMillis = timeInMillis % 1000;
       long curTimeInMillis;
       
       /*
        * Round time to nearest second.
        */
        if (myMillis >= 500)
        {
           // Rounds up. For example, 12,345,678 has a remainder of 678, so it becomes 12,346,000.
           curTimeInMillis = timeInMillis + (1000 - myMillis);
        }   
        else
        {
           // Rounds down. For example, 12,345,321 has a remainder of 321, so it becomes
           // 12,345,000.
           curTimeInMillis = timeInMillis - myMillis;
        }
       
       // The cast to long comes before the multiply, so large delays in seconds cannot overflow
       // int. For example, a delay of 30 adds 30,000 ms. A negative delay gives a time in the
       // past.
       theShutdownTime =
          curTimeInMillis + (long)theShutdownDelay * 1000;
    }

    /**
     * Retrieve attribute.
     * 
     * @return theShutdownTime      the absolute time to initiate the shutdown.
     */
    public long getShutdownTime() {
       // Fixed when the object is built; it does not move with the current time.
       return theShutdownTime;
    }

    /**
     * Retrieve attribute.
     * 
     * @return theShutdownDelay      the duration of shutdown delay.
     */
    public int getShutdownDelay() {
       return theShutdownDelay;
    }

    /**
     * Retrieve attribute.
     * 
     * @return theShutoffType      the type of shutoff.
     */
    public Integer getShutoffType() {
       return theShutoffType;
    }

    /**
     * Retrieve attribute.
     * 
     * @return theRestartDelay      the restart delay.
     */
    public int getRestartDelay() {
       return theRestartDelay;
    }

    /**
     * Retrieve list of control devices to activate.
     * 
     * @return theTargetOutlets      the list of control device objectIds 
     *                               or an empty list to indicate all control 
     *                               devices on the target UPS.
     */
    public ArrayList<Integer> getTargetOutlets() {
       // Returns the live list, so a caller that changes it changes this request too.
       return theTargetOutlets;
    }

    /**
     * Return a string representation of an object.
     * 
     * @return The string indicating the information in the object.
     */
    public String toString() {

        /* Return ShutdownNow object. */

        Calendar shutdownCalendar = Calendar.getInstance();
        // The Calendar only turns the millisecond time into a Date for printing, in the default
        // time zone.
        shutdownCalendar.setTimeInMillis(theShutdownTime);

        // The %d specifier accepts the Integer shutoff type, and a null value prints as "null"
        // instead of throwing.
        StringBuilder returnString = new StringBuilder(
            String.format(
                "ShutdownNow: SDdelay=%d, SDTime=%s, ShutOffType=%d, RestartDelay=%d, targetOutlets=%s",
                theShutdownDelay,
                shutdownCalendar.getTime(),
                theShutoffType,
                theRestartDelay,
                theTargetOutlets));

        return returnString.toString();
    }
}
