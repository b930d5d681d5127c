package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.ShutdownBehavior.ScheduleShutdown;
import com.meldevo.m11.ds.services.picard.InverterShutoffType;
import com.meldevo.m11.ds.services.picard.ShutdownNow;
import com.meldevo.m11.ds.services.picard.ShutdownNowInProgress;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 *  Translates ShutdownNow, ScheduleShutdown and ShutdownNowInProgress values.
 *  ShutdownNow: 300:restart:0
 *  ShutdownNow: 300:off:0
 */

public class ShutdownNowRule implements ITranslatorRule {

    public ShutdownNowRule() {
    }

    /**
     *  Translates a console string into a ShutdownNow or ScheduleShutdown value.
     *
     * @param aOid The ObjectId of the value.
     * @param aString The string to translate.
     * @return The translated Java value.
     * @exception InvalidObjectIdException The ObjectId is not handled by this rule.
     * @exception InvalidValueException The ShutdownNow string cannot be parsed.
     */
    @Override
    public Object
    getJavaType
    (
        ObjectId aOid,
        String aString
    )
    throws InvalidObjectIdException, InvalidValueException {

        Object   result = null;

        if (aOid.equals(ShutdownNow.kOid)) {
            try {

                // Tokens split on ':', so "300:restart:0" gives delay 300, type "restart", restart
                // delay 0; a missing token or non-integer surfaces as InvalidValueException.
                StringTokenizer  tokens = new StringTokenizer(aString, ":");
                int shutdownDelay = Integer.parseInt(tokens.nextToken());
                String shutOffType = tokens.nextToken();

                Integer  iShutoffType;

                // Any type other than "restart", in any case, including "off" or a typo, is read
                // as remains-off.
                if (shutOffType.equalsIgnoreCase("restart")) {
                    iShutoffType = InverterShutoffType.kUPSRestartsAfterDelay;
                }
                else {
                    iShutoffType = InverterShutoffType.kUPSRemainsOff;
                }

                int  restartDelay = Integer.parseInt(tokens.nextToken());

                result = new ShutdownNow(shutdownDelay, iShutoffType, restartDelay);
            }
            catch (Exception e) {
                // Wrapping every failure, including NoSuchElementException from a short string,
                // keeps the caller's contract to the two declared exception types.
                throw new InvalidValueException (e);
            }
        }
        else if (aOid.equals(ScheduleShutdown.kOid)) {

            if (M11Debug.Development) {
                M11Debug.log(M11Debug.kSeverityDevelopment, aString, "Processing a ScheduleShutdown string");
            }

			// Start with a definition for an empty ScheduleShutdown.
			//  (No entries)
            result = new ScheduleShutdown();

            // "false" is the only spelling of an empty schedule; any other string is parsed as
            // entries.
            if (aString.equals("false"))
            {
                // just return the empty set that was created above.
            }
            else {
                // Parse the string format into the ScheduleShutdown objects.
                // Entries are separated by a comma.  Each entry is comprised
                //  of the following items:
                //  <daily|weekly|other>|<MM/dd/yyyy HH:mm:ss GMT>|<interval>[|<point bindings>]
				StringTokenizer entries = new StringTokenizer(aString, ",");
                try {
                    while (entries.hasMoreTokens() ) {
                        String thisEntry = entries.nextToken();
                        // Each entry is "recurrence|start|interval[|bindings]", for example
                        // "daily|01/02/2020 10:00:00|3600".
                        StringTokenizer  entryItems = new StringTokenizer(thisEntry, "|");

                        String  strRecurrence = "";
                        int intRecurrence;
                        
                        long interval = 0;

                        // first item is the recurrence style
                        strRecurrence = entryItems.nextToken();

                        // Unknown recurrence words map to 2 rather than failing, so the entry is
                        // still added.
                        if (strRecurrence.equalsIgnoreCase("daily")) {
                            intRecurrence = 0;
                        }
                        else if (strRecurrence.equalsIgnoreCase("weekly")) {
                            intRecurrence = 1;
                        }
                        else {
                            intRecurrence = 2;
                        }

                        // second item is the startDate
                        String strStartTime = entryItems.nextToken();

                        // Start times are read as GMT regardless of the host zone; a "GMT" suffix
                        // after the seconds is ignored because parsing stops once the pattern is
                        // matched.
                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                        Date startDate = sdf.parse(strStartTime);

                        // third item is the interval
                        String   strInterval = entryItems.nextToken();

                        // A non-numeric interval becomes 0 instead of dropping the entry.
                        try { 
                            interval = Long.parseLong(strInterval);
                        } catch (NumberFormatException nfe) {
                            interval = 0;
                        }
                        
                        // Handle the optional POINT variable bindings
                        String strPointBindings = "";
                  
                         if (entryItems.hasMoreTokens()) {
                             strPointBindings = entryItems.nextToken();	
                         }
                        
                        ((ScheduleShutdown)result).addEntry(true, intRecurrence, startDate, interval, strPointBindings, new ArrayList());

                        if (M11Debug.Development) {
                           M11Debug.log(M11Debug.kSeverityDevelopment, "Added schedule entry " + ((ScheduleShutdown)result).toString());
                        }

                   
                    }
                }
                catch (Exception e11) {
                    // One bad entry discards the whole schedule, including entries already added;
                    // the caller receives an InvalidValueException, not an empty schedule.
                    throw new InvalidValueException (e11);
                }
            }
        }
        else {
            throw new InvalidObjectIdException();
        }

        return result;
    }

    /**
     *  Translates a ShutdownNow or ShutdownNowInProgress value into a string.
     *
     * @param aOid The ObjectId of the value.
     * @param aObject The value to translate.
     * @return The string representation of the value.
     * @exception InvalidObjectIdException The ObjectId is not handled by this rule.
     * @exception InvalidValueException The value cannot be translated.
     */
    @Override
    public String
    getString
    (
        ObjectId aOid,
        Object   aObject
    )
    throws InvalidObjectIdException, InvalidValueException {

        String   result = null;



        if (aOid.equals(ShutdownNow.kOid))
        {
            try
            {
                ShutdownNow sn = (ShutdownNow)aObject;

                // A null value formats as "none", which getJavaType cannot read back as a
                // ShutdownNow.
                if (sn == null)
                {
                    // Return empty shutdown and restart times.
                   result = new String("none");
                }
                else
                {
                    // The output mirrors the parse format "delay:restart|off:restartDelay", so
                    // values round-trip.
                    result = new String(sn.getShutdownDelay() + ":");

                    if (sn.getShutoffType().equals(InverterShutoffType.kUPSRestartsAfterDelay))
                    {
                       result += "restart:";
                    }
                    else
                    {
                       result += "off:";
                    }

                    result += sn.getRestartDelay();
                }
            }
            catch (NumberFormatException e)
            {
                throw new InvalidValueException (e);
            }
        }
        else if (aOid.equals(ShutdownNowInProgress.kOid))
        {
            try
            {
                   // A wrong object type or a null flag is reported as InvalidValueException.
                   Boolean b = ((ShutdownNowInProgress) aObject).isShutdownNowInProgress();
                   result = b.toString();
            }
            catch (Exception e11)
            {
                throw new InvalidValueException(e11);
            }
        }
        else
        {
            throw new InvalidObjectIdException();
        }


        
        return result;
    }

}
