/*
 * Static helpers for the device protocol: packing dates into a 16-bit word and back, counting days
 * from the start of 2000, checking hex, alphanumeric and decimal text, cleaning device responses
 * and splitting comma lists. cleanResponse chains stripAsyncs and stripCrLf, and both
 * isDecimalString forms rely on isNumericString; the rest stand alone. Calendars use the JVM
 * default time zone, and no state is kept.
 */
package com.meldevo.m11.components.MicroLinkPowerSource;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;

public class DataObjectUtils {

    private DataObjectUtils() {
    }

    public static Vector convertAllowedValues ( Object[] permittedValues ) {

        Vector result = new Vector();

        // A null array yields an empty Vector; elements keep array order.
        for ( int i = 0; null!=permittedValues && i < permittedValues.length; i++ )
            result.addElement( permittedValues[i] );

        return result;

    }

	public static final long MILLIS_PER_SECOND = 1000L;
	public static final long MILLIS_PER_DAY = 24L * 60L * 60L * MILLIS_PER_SECOND;

	/**
	 * Epoch milliseconds of local midnight opening 2000, built one second earlier in the default
	 * time zone and then moved forward one second.
	 */
	public static final long theNumberOfMilliSecondsBetween1970And2000 = new GregorianCalendar(1999, Calendar.DECEMBER, 31, 23, 59, 59).getTimeInMillis() + MILLIS_PER_SECOND;

	public static Date makeDateFromUSB( int dateWord ) {

		// Bits 0-4 hold the day, bits 5-8 the month and bits 9-15 the years after 1980; 0x5021
		// gives day 1, month 1 and year offset 40.
		int day = (dateWord & 0x1F) ;
		int month = (dateWord & 0x1E0) >>> 5 ;
		int year = ((dateWord & 0xFE00) >>> 9 ) + 1980 ;

		// Month-1 because GregorianCalendar months start at zero; the time of day is local
		// midnight.
		GregorianCalendar calendar = new GregorianCalendar( year , month-1 , day ) ;

		return ( calendar.getTime() ) ;
	}

	public static int makeDateIntoUSB( Date date ) {

		GregorianCalendar calendar = new GregorianCalendar() ;
		calendar.setTime( date ) ;

		int day   = calendar.get(Calendar.DATE) ;
		int month = calendar.get(Calendar.MONTH) ;
		int year  = calendar.get(Calendar.YEAR) ;

		// Inverse of makeDateFromUSB: multiplying by 0x200 and 0x20 moves the year offset and
		// month into the decoder's bit positions, and month+1 undoes the zero base; the year must
		// lie from 1980 to 2107 to fit seven bits.
		return ( ((year - 1980) * 0x200) + ((month + 1) * 0x20) + day ) ;
	}

	public static long daysSince1Jan2000( Date date ) {
		GregorianCalendar since2000 = new GregorianCalendar(2000, 0, 1);
		GregorianCalendar toDate = new GregorianCalendar();
		toDate.setTime(date);

		// Example: 36 hours after the base gives (36+12)/24 = 2 and 35 hours gives 1; a one-hour
		// daylight-saving shift is absorbed, and negative spans truncate toward zero.
		long days;
		// GregorianCalendars can't be subtracted directly so I'm rounding to the nearest day.
		// There may be a better way.
		days = ((toDate.getTimeInMillis()
		    - since2000.getTimeInMillis()+ MILLIS_PER_DAY / 2)
			/ MILLIS_PER_DAY);

		return days;
	}

    public static boolean isHexString( String s ) {

        try {
            // Null, empty, non-hex or too large input such as 80000000 all return false.
            Integer.parseInt(s,16) ;
            return( true ) ;
        }
        catch (Exception e) {
            return false ;
        }
    }

    public static boolean isAlphaNumericString( String str ) {
        boolean isNumber = true;

        // Only ASCII letters and digits pass; an empty string returns true and null throws
        // NullPointerException.
        for ( int idx = 0; idx < str.length(); idx++ ) {
            char ch = str.charAt(idx);
            if (ch < 'a' || ch > 'z') {
                if ( ch < 'A' || ch > 'Z') {
                    if (ch < '0' || ch > '9')  {
                        isNumber = false;
                        break;
                    }
                }
            }
        }
        return (isNumber);
    }

    public static boolean isAlphaString( String str ) {
        boolean isNumber = true;

        for ( int idx = 0; idx < str.length(); idx++ ) {
            char ch = str.charAt(idx);
            if ((ch < 'a') || (ch > 'z')) {
                if ((ch < 'A') || (ch > 'Z')) {
                        isNumber = false;
                        break;
                }
            }
        }
        return (isNumber);
    }


    public static boolean isNumericString( String s ) {
        boolean answer = true ;

        try {
            // Accepts a leading sign; empty text or values beyond the int range such as 2147483648
            // give false.
            Integer.parseInt ( s );
        }
        catch ( Exception e ) {
            answer = false;
        }
        return answer;
    }

    /**
     * check if the passed string is a position delimited numeric
     * float that physically has the decimal point at it's correct offset
     * according to the offset.
     */
    public static boolean isDecimalString( String str, int decimalOffset ) {
        boolean answer = true;

        // For "12.5" with offset 2 both parts parse and '.' sits at position 2, so true; ".5"
        // fails because each part needs a digit, and an offset above the length throws.
        if (
            !isNumericString( str.substring( 0, decimalOffset ) ) ||
            !isNumericString( str.substring( decimalOffset+1 ) ) ||
            !(str.charAt(decimalOffset)=='.')
        )
            answer = false;

        return answer;
    }

    /**
     * check if the passed string is a numeric float
     */
    public static boolean isDecimalString( String str ) {
        boolean answer = true;

        // With no '.' indexOf gives -1 and substring throws StringIndexOutOfBoundsException; a
        // second '.' leaves a non-numeric fraction, so the result is false.
        int decimalPointPos = str.indexOf('.');

        if (
            !isNumericString( str.substring( 0, decimalPointPos ) ) ||
            !isNumericString( str.substring( decimalPointPos+1 ) )
        )
            answer = false;

        return answer;
    }

    public static String formatStringForDevice( String arg ) {

        // There does not seem to be much doc on the supported
        // character set for UPS strings.
        // Using: '0'-'9','a'-'z','A'-'Z','_'.
        // Map invalid to ' '

        String result = new String( arg );

        // replace() swaps every copy of the character at once and keeps the length, so the index
        // stays valid.
        for ( int i = 0; i < result.length(); ++i ) {
            char ch = result.charAt( i );
            if ( !((ch>='a'&&ch<='z')||(ch>='A'&&ch<='Z')||ch=='_'||(ch>='0'&&ch<='9')) )
                result = result.replace( ch, ' ' );
        }

        return result;
    }

    public static String cleanResponse ( String response ) {

        String result = null;

        if ( null != response ) {
            // Markers go first so one sent after the line ending cannot keep the CR LF from being
            // stripped; a bare NA becomes the empty string.
            result = stripCrLf ( stripAsyncs ( response ) );

            if ( result.equals ( new String ("NA") ) )
                result = "";
        }

        return result;

    }

    public static String stripAsyncs ( String response ) {

        String result = null;

        if ( null != response ) {
            result = new String ( "" );

            // skip asyncronous messages denoted by the following characters
            // W - UPS address has been changed
            // X - invalid UPS address
            // Z - UPS has reset address to default when address changed to 0
            // computer-receive;W;X;Z = $%&?+#!|=

            for (int i = 0 ; i < response.length () ; i++) {
                // Marker characters are dropped wherever they occur, not only at the start.
                switch ( response.charAt ( i ) ) {
                    case '!':
                    case '#':
                    case '$':
                    case '%':
                    case '&':
                    case '+':
                    case '=':
                    case '?':
                    case '|':
                        break;

                    default:
                        result = result.concat ( response.substring ( i, i + 1 ) );
                        break;
                }
            }
        }

        return result;

    }

    public static String stripCrLf ( String response ) {

        String result = response;

        // Only one trailing CR LF pair is removed; a lone CR or LF stays.
        if ( null != result && result.endsWith ( "\r\n" ) )
            result = result.substring ( 0, result.length () - 2 );

        return result;
    }

	public static String getListItem(String list, int item) {
		Vector items = new Vector();
		boolean comma = false;
		// Commas come back as tokens; comma is true right after a field, so a comma seen while it
		// is false, or a list ending that way, adds an empty item: "a,,b" gives a, empty, b and ""
		// gives one empty item.
		StringTokenizer tokens = new StringTokenizer(list, ",", true);
		while (tokens.hasMoreTokens()) {
			String substring = tokens.nextToken();
			if (substring.equals(",")) {
				if (comma == false) {
					items.addElement(new String(""));
				}
				comma = false;
			} else {

                comma = true;

				items.addElement(new String(substring));
			}
		}
		if (comma == false) {
			items.addElement(new String(""));
		}
		// An index beyond the parsed items throws ArrayIndexOutOfBoundsException.
		return (String) items.elementAt(item);
	}
}
