package com.meldevo.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Helpers for value ranges, day counts from 1 Jan 2000, bitfields and time differences. Methods
 * are static and most are synchronized on the class.
 */
public class Utils {
    private static Logger logger = Logger.getLogger(Utils.class);

    /**
     * Use this method to create a range of values.
     * 
     * @param min_in
     *            [IN] Minimum Value
     * @param max_in
     *            [IN] Maximum Value
     * @return range of values
     */
    public synchronized static ArrayList createRangeOfValues(int min_in, int max_in) {
        // Picks a step from the span so lists stay short: span 20 gives step 1, 40 gives 2, 80
        // gives 4, 200 gives 5. max below min gives a negative span and step 1.
        int step = 1;
        int range = max_in - min_in;
        if (range <= 25) {
            step = 1;
        } else if (range <= 50) {
            step = 2;
        } else if (range <= 100) {
            step = 4;
        } else {
            step = 5;
        }
        // Uses the positive step, so the list always runs upward from min.
        return createRangeOfValues(min_in, max_in, step);
    }

    /**
     * Use this method to create a range of values.
     * 
     * @param min_in
     *            [IN] minimum value
     * @param max_in
     *            [IN] maximum value
     * @param stepSize_in
     *            [IN] step size
     * 
     * @return range of values
     */
    public synchronized static ArrayList createRangeOfValues(int min_in, int max_in, int stepSize_in) {
        // a negative step walks down from the maximum value
        boolean roundUp = false;
        // A zero step makes the division below throw ArithmeticException.
        int val = min_in;
        int stepSize = stepSize_in;
        if (stepSize < 0) {
            stepSize = -stepSize_in;
            val = max_in;
            roundUp = true;
        }

        Integer[] result;

        // Count of whole steps from the start, including the start. Example: min 0, max 10, step 3
        // gives 4 values 0,3,6,9.
        int sz = (max_in - min_in) / stepSize + 1;

        // when the step does not divide the range, the opposite bound is appended as the last value
        if ((max_in - min_in) % stepSize != 0) {
            // One extra slot holds the far bound, so 0..10 by 3 becomes 0,3,6,9,10.
            result = new Integer[sz + 1];

            if (roundUp) {
                result[sz] = min_in;
            } else {
                result[sz] = max_in;
            }

        } else {
            result = new Integer[sz];
        }

        for (int i = 0; i < sz; i++) {
            result[i] = new Integer(val);
            // Adds the signed input step, so a negative step counts down from max.
            val = val + stepSize_in;
        }

        // Returned as a new modifiable list, not the fixed size view from asList.
        return new ArrayList<Integer>(Arrays.asList(result));
    }

    /**
     * Converts AP_TIME value in Java Date representation
     * 
     * @param timeValue_in
     *            [IN] AP_TIME value to be converted
     * @return Java Date representation of AP_TIME value
     */
    public synchronized static Date convertuLDateToJavaDate( int timeValue_in) {
        // Stays null if the conversion throws.
        Date returnValue = null;

        try {
            // Day 0 is 1 Jan 2000 in the default time zone; month 0 is January.
            GregorianCalendar javaTime = new GregorianCalendar( 2000, 0, 1);
            // Pending total number of Days since 01jan2000 add to Greg Calendar
            javaTime.add( Calendar.DATE, timeValue_in);
            // extract date
            returnValue = javaTime.getTime();

        } catch (Exception e) {
            // The value is logged as seconds, though it is added as days.
            logger.error( "problem converting uL date (" + timeValue_in + " seconds) into java.util.Date: " + e);
        }

        return returnValue;
    }

    /**
     * Use this method to convert a PowerBase bit mask into a list of enabled bits in the mask, scanning from the least significant bit.
     * 
     * @param bitfield_in
     *            [IN] input value
     * @param numBitsToScan_in
     *            [IN] number of bits to scan
     * @return an Array of every enabled bit index value:
     */
    public synchronized static int[] convertuLBitfieldToListOfEnabledBits( int bitfield_in, int numBitsToScan_in) {
        // Bit 0 is the least significant bit; only the first numBitsToScan_in bits are looked at.
        ArrayList<Integer> intList = new ArrayList<Integer>();
        int bitfield = bitfield_in;
        for (int i = 0; i < numBitsToScan_in; i++) {
            // Example: 0b1011 with 4 bits gives indices 0, 1 and 3.
            if (1 == (bitfield & 1)) {
                intList.add( i);
            }
            // right shift (sign don't matter)
            bitfield = bitfield >> 1;
        }

        int[] returnValue = new int[intList.size()];

        for (int i = 0; i < returnValue.length; i++) {
            returnValue[i] = intList.get( i).intValue();
        }

        return returnValue;
    }

    /**
     * Days from 1 Jan 2000 midnight in the default time zone to the date, rounded to the nearest
     * day. A null date fails in setTime.
     */
    public synchronized static long daysSince1Jan2000( Date date) {
        // Month 0 is January.
        GregorianCalendar refDate = new GregorianCalendar( 2000, 0, 1);

        GregorianCalendar date2000 = new GregorianCalendar();
        date2000.setTime( date);

        // time difference in millis
        long returnValue = date2000.getTimeInMillis() - refDate.getTimeInMillis();

        // add half a day so the division rounds to the nearest day
        returnValue = returnValue + (1000 * 60 * 60 * 12);

        // switch from millis to days.
        returnValue = returnValue / (1000 * 60 * 60 * 24);

        return returnValue;
    }

    /**
     * Whole minutes from initialDate to finalDate, rounded to the nearest minute; negative if
     * finalDate is earlier.
     */
    public synchronized static long getMinutesBetweenDates( Date initialDate, Date finalDate) {
        // convert date to gregorian calendar
        GregorianCalendar fd = new GregorianCalendar();
        fd.setTime( initialDate);

        GregorianCalendar td = new GregorianCalendar();
        td.setTime( finalDate);

        // time difference in millis
        long returnValue = td.getTimeInMillis() - fd.getTimeInMillis();

        // add half a minute so the division rounds to the nearest minute
        returnValue = returnValue + (1000 * 30);

        // switch from millis to min.
        returnValue = returnValue / (1000 * 60);

        return returnValue;
    }

    /**
     * Returns the Daylight Savings BIAS. A negative value indicates that the current timezone entered DST between the two dates. A positive
     * value indicates that the current timezone left DST between the two dates. Zero is returned otherwise or if either date is null.
     * 
     * @param formerDate
     * @param latterDate
     * @return Daylight Savings BIAS
     */
    public static int getDaylightSavingsBias( Date formerDate, Date latterDate) {
        // Stays 0 unless exactly one of the two dates is in daylight time.
        int returnValue = 0;

        if (null != formerDate && null != latterDate) {
            Calendar gcFormerDate = Calendar.getInstance();
            Calendar gcLatterDate = Calendar.getInstance();

            gcFormerDate.setTime( formerDate);
            gcLatterDate.setTime( latterDate);

            // Both calendars use the default zone, so the former date's zone serves for both.
            TimeZone tz = gcFormerDate.getTimeZone();

            // if the former date is not in Daylight Time but the latter is in Daylight Time, then return the negated DST savings
            if (!tz.inDaylightTime( gcFormerDate.getTime()) && tz.inDaylightTime( gcLatterDate.getTime())) {
                // Result is in milliseconds, for example -3600000 for a one hour shift.
                returnValue = -1 * tz.getDSTSavings();

            }

            // if the former date is in Daylight Time but the latter is not in Daylight Time, then return the DST savings
            else if (tz.inDaylightTime( gcFormerDate.getTime()) && !tz.inDaylightTime( gcLatterDate.getTime())) {
                returnValue = tz.getDSTSavings();

            }
        }

        return returnValue;
    }

}
