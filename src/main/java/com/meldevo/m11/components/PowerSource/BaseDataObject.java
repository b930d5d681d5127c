/*
 * Serves as the common base for device data objects. Subclasses record a display name and the
 * object ids they support, and override the get and set methods; by default those methods reject
 * every id with InvalidObjectIdException. Static helpers build events through the shared event
 * formatter, check string formats, and clean raw device responses. cleanResponse chains
 * stripAsyncs, stripCrLf and stripNulls in that order. getListItem splits a comma list and keeps
 * its empty fields.
 */
package com.meldevo.m11.components.PowerSource;

import com.meldevo.m11.arch.CommunicationException;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.InvalidValueException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.GetResult;
import com.meldevo.m11.arch.datasource.SetResult;
import com.meldevo.m11.arch.event.Event;
import com.meldevo.m11.components.PowerSource.Formatters.EventFormatter;
import com.meldevo.m11.ds.powersource.device.DetectDevice;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* 
* Base class of all data objects. This class currently serves as a convenience -
*  it gives any class which extends it a few protected common static data objects 
*  and a place to add static utility functions.
* 
*/
public class BaseDataObject
{
    protected static final ObjectId kDetectDeviceId = DetectDevice.kOid;

    protected static final int kDevNotResponding = 2;
    
    private String baseDataObjectName = "";
    /**
     * Holds ObjectIds in the order subclasses add them. Duplicates are not filtered.
     */
    private Vector baseSupportedOids = new Vector();
	
	protected void setDataObjectName(String name) { baseDataObjectName = name; }
	
	protected void addSupportedOid(ObjectId oid) { baseSupportedOids.addElement(oid); }

	public Enumeration getSupportedOids() 
	{
		Enumeration oids = null;
		if (baseSupportedOids != null) oids = baseSupportedOids.elements();
		return oids;
	}
       
	public String getDataObjectName() { return baseDataObjectName; }


    

    /**
     * Each of these defaults throws for any id. A subclass that adds supported oids has to
     * override them to answer those ids.
     */
    public GetResult getData(ObjectId objectId, int infoSpecifier)
        throws InvalidObjectIdException, NotInitializedException
    {
        throw new InvalidObjectIdException(); 
    }

    public GetResult getNonCachedData(ObjectId objectId)
        throws InvalidObjectIdException, CommunicationException
    {
        throw new InvalidObjectIdException(); 
    }

    public void setData(ObjectId objectId, Object newValue, SetResult requestResult)
        throws InvalidObjectIdException, CommunicationException, InvalidValueException
    {
        throw new InvalidObjectIdException(); 
    }

    /**
     * Utility for use by extenders of this class to build Events
     */
    public static Event makeEvent(ObjectId objectId)
    {
        return new Event(objectId,EventFormatter.getEventFormatter()); 
    }

    /**
     * Does nothing when lastEvent is null. Otherwise it appends a new Event for the same object
     * id, built with a false flag and the shared formatter, and leaves existing entries alone.
     */
    public static void undoLastEvent(Vector events, Event lastEvent)
    {
        if (lastEvent != null)
        {
            events.addElement(new Event(lastEvent.getObjectId(),false,EventFormatter.getEventFormatter()));
        }
    }
    
    /** 
     * Check whether the given string is valid hexadecimal.
     * 
     */
    public static boolean isHexString(String str) 
    {
        // With radix 16, parseInt accepts a leading sign, so "-1F" passes. Null, empty input and
        // values beyond int range such as "80000000" throw and yield false.
        try {
            Integer x = Integer.parseInt(str, 16);
            return true;
        }
        catch (Exception e) {
        }
        return false;
    }
    
    public static boolean isAlphaNumericString(String str)
    {
        char x;
        
        // Only ASCII letters and digits pass, so "ab1" is true and "a-1" is false. An empty string
        // returns true because the loop never runs. Null throws NullPointerException.
        for (int i=0; i<str.length(); i++) {
            x = str.charAt(i);
            if ( ((x<'a') || (x>'z')) && ((x<'A') || (x>'Z')) && ((x<'0') || (x>'9')) ) {
                return false;
            }
        }
        return true;
    }
    
    public static boolean isAlphaString(String str)
    {
        char x;
        
        // Applies the same rule with letters only, and empty input is again true.
        for (int i=0; i<str.length(); i++) {
            x = str.charAt(i);
            if ( ((x<'a') || (x>'z')) && ((x<'A') || (x>'Z')) ) {
                return false;
            }
        }
        return true;
    }
    
    public static boolean isNumericString(String str)
    {
        // Unlike the character checks, empty or null input returns false here. Signs are accepted,
        // so "-5" counts as numeric.
        try {
            Integer i = Integer.parseInt(str);
        }
        catch (Exception ex) {
            return false;
        }
        return true;
    }
    
    public static boolean isDecimalString(String str, int dp)
    {
        // dp is the index of the decimal point in the string str
        if (isNumericString(str.substring(0, dp)) && isNumericString(str.substring(dp+1))) {
            if (str.charAt(dp) == '.') {
                return true;
            }
        } 
        return false;
    }
    
    /** 
     * Replaces every character other than letters, digits and '_'
     * with a space.
     * 
     */
    public static String formatStringForDevice(String str)
    {
        // replace swaps every occurrence of c at once, so the length is kept. For example, "a-b.c"
        // becomes "a b c".
        String x = new String(str);
        char c;
     
        for (int i=0; i<x.length(); i++) {
            c = x.charAt(i);
            if ((c<'a' || c>'z') && 
                (c<'A' || c>'Z') && 
                (c!='_') && 
                (c<'0' || c>'9') ) {
                x = x.replace(c, ' ');
            }
        } 
        return x;
    }
    
    
    /**
     * This method sanitizes the responses from the smart ups before
     * sending the information to subscribers
     * 
     */
    public static String cleanResponse(String response)
    {
        String cleansed = null;
    
        if (response != null) {
            // Async markers go first, then one trailing CRLF, then NUL characters. Because of this
            // order, "OK\r\n\0" keeps its CRLF and becomes "OK\r\n". Null input returns null.
            cleansed = stripNulls(stripCrLf(stripAsyncs(response)));
            // The comparison happens after stripping, so "NA\r\n" also becomes empty.
            if (cleansed.equals("NA"))
                cleansed="";
        }
        return cleansed;
    }
    
    /**
     * Function to remove Async Responses from UPS Responses
     */
    public static String stripAsyncs(String response)
    {
        String stripped = null;
        char currentByte;
        
        if (response != null) {
            stripped = new String("");
            for (int i=0; i<response.length(); i++) {
                currentByte = response.charAt(i);
                // Drops each of these nine characters wherever it appears, not only at the start,
                // so "!OK#" becomes "OK".
                if ( !((currentByte=='!')||
                       (currentByte=='#')||
                       (currentByte=='$')||
                       (currentByte=='%')||
                       (currentByte=='&')||
                       (currentByte=='+')||
                       (currentByte=='=')||
                       (currentByte=='?')||
                       (currentByte=='|')) ) {
                    stripped = stripped.concat(response.substring(i,i+1));
                }
            }
        }
        return stripped;
    }

    /**
     * Function to remove CRLFs from UPS Responses
     */
    public static String stripCrLf(String response)
    {
        if (response != null) {
            // Removes only one final "\r\n" pair. A lone "\r" or "\n" stays.
            if ((response.endsWith("\r\n"))) {
                response = response.substring(0, response.length() - 2);
            }
        }
        return response;
    }

    /**
     * Function to remove null bytes from UPS Responses
     */
    public static String stripNulls(String response)
    {
        String stripped = null;

        if (response != null) {
            stripped = new String("");
            for (int i=0; i<response.length(); i++) {
                if ((response.charAt(i))!=((char)0)) {
                    stripped = stripped.concat(response.substring(i,i+1));
                }
            }
        }
        return stripped;
    }
    
    /**
     * Returns the item at the given index of a comma separated list;
     * empty items are returned as empty strings.
     */
    public static String getListItem(String list, int index)
    {
        Vector vect = new Vector();
        String wrk = null;
        StringTokenizer st = null;
        String token = null;
        boolean lastWasToken = false;
        
        
        // Returning delimiters lets commas arrive as tokens. A comma that directly follows another
        // comma, or starts the list, records an empty item.
        st = new StringTokenizer(list, ",", true);
        while (st.hasMoreTokens()) {
            token = st.nextToken();
            if (token.equals(",")) {
                if (lastWasToken == false) {
                    vect.addElement(new String(""));
                } 
                lastWasToken = false;
            } else {
                lastWasToken = true;
                vect.addElement(new String(token));
            }
        }

        // A trailing comma or an empty list adds a final empty item. For example, "a,,b," yields
        // "a", "", "b", "", and "" yields one empty item.
        if (lastWasToken == false) {
            vect.addElement(new String(""));
        } 

        // An index outside the item count throws ArrayIndexOutOfBoundsException. A null list has
        // already thrown NullPointerException in the tokenizer.
        wrk = (String)(vect.elementAt(index));
        
        return wrk;
    } 

}
