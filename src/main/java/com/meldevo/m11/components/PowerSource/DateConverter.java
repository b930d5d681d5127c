package com.meldevo.m11.components.PowerSource;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Converts between dates and MM/dd/yy strings, with two-digit
 * years taken from 1980 onwards.
 */


public class DateConverter 
{

    /*
     * Variable to hold the instance
     * of the java SimpleDateFormatter
     */

    SimpleDateFormat theFormatter = new SimpleDateFormat();



    /**
     * Parses an MM/dd/yy string; two-digit years start at 1980.
     */

    public Date convertStringToDate(String theString) throws ParseException 
    {
        Object dummy = null;
        Date theOldestDate;
        String theOldestString = "1980";

        // Parsing "1980" with pattern "yyyy" gives the start of 1980, which becomes the pivot so
        // "79" parses as 2079 and "80" as 1980.
        theFormatter.applyPattern("yyyy");
        theOldestDate = theFormatter.parse(theOldestString);
        theFormatter.set2DigitYearStart(theOldestDate);

        // The pattern is set again on every call because the shared formatter is also changed by
        // convertDateToString; the formatter is not thread-safe.
        theFormatter.applyPattern("MM/dd/yy");
        return theFormatter.parse(theString);

    }


    /**
     * Formats a date as MM/dd/yy, or returns an empty string
     * if its year is outside 1980 to 2079.
     */
    
    public String convertDateToString(Date theDate) 
    {
        
        String theString = "";
        String theYearString;
        Integer theYear;

        theFormatter.applyPattern("MM/dd/yyyy");
        // Characters 6 to 10 of "MM/dd/yyyy" are the four-digit year, for example "2024" from
        // "03/15/2024".
        theYearString = theFormatter.format(theDate).substring(6, 10);
        theYear = new Integer(theYearString);
        // Years outside 1980..2079 would not come back unchanged through convertStringToDate's
        // two-digit window, so they are returned as "".
        if (theYear.intValue() >= 1980 && theYear.intValue() <= 2079)
        {
            theFormatter.applyPattern("MM/dd/yy");
            theString = theFormatter.format(theDate);
        }
        return theString;
    }

} // end DateConverter class
