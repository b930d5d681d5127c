/*
 * Validates a value by membership in a list of allowed values, either given directly or built
 * lazily as strings from a min, max and step. getAllowedValues and validateValue build the list on
 * first use through initValuesMap, which passes the numbers through convertAllowedFormat.
 * getLargeAllowedValue picks a listed value for a numeric string, using the list as it stands.
 */
package com.meldevo.m11.components.MicroLinkPowerSource.utils;

import com.meldevo.m11.components.MicroLinkPowerSource.Interfaces.IValueValidator;
import com.meldevo.m11.debug.M11Debug;

import java.util.Vector;

/*
 * For delay value for the M11 UI Components
 *
 */
public class DelayStringValidator implements IValueValidator
{
    private Object[] theValuesArray_m11 = null;
    private int theMin;
    private int theMax;
    private int theStep;

    public DelayStringValidator(Object[] theValuesArray_m11)
    {
        this.theValuesArray_m11 = theValuesArray_m11;
    }

    /**
     * The list is not built here; initValuesMap derives it on first use.
     */
    public DelayStringValidator(int theMin, int theMax, int theStep)
    {
        this.theMin = theMin;
        this.theMax = theMax;
        this.theStep = theStep;
    }

    /**
	 * Return a list of allowed values for ObjectId. 
	 * @return instance of Vector
	 */
    public Vector getAllowedValues()
    {
        if( theValuesArray_m11 == null )
        {
            initValuesMap();
        }

        Vector allowedValues = new Vector( theValuesArray_m11.length );
        for ( int i=0; i<theValuesArray_m11.length; i++ ) {
            allowedValues.addElement( theValuesArray_m11[i] );
        }

        return allowedValues;

    }

    
    /**
     * Returns the first entry, in list order, whose number is at least supported, and the last
     * entry if none is: with "10","20","30", "15" gives "20" and "40" gives "30". Entries must be
     * numeric Strings; a parse or cast failure is logged and returns what was found so far, and
     * null input returns null.
     */
    public String getLargeAllowedValue(String supported)
    {
        String ret = null;
        
        if ( supported != null)
        {
            try
            {
                for ( int i=0; i<theValuesArray_m11.length; i++ )
                {
                    if (Integer.parseInt(supported) <= Integer.parseInt((String)theValuesArray_m11[i]))
                    {
                        ret = (String)theValuesArray_m11[i];
                        break;
                    }
                    else
                        if (ret==null)
                            ret = (String)theValuesArray_m11[theValuesArray_m11.length-1];
                    
                }
            }
            catch(Exception e)
            {
                if (M11Debug.Development)
                    M11Debug.log( supported + ", " + e.toString());
            }
        }
        if (M11Debug.Development)
            M11Debug.log( supported + ", " + ret);
        return ret;
        
    }
    

    /**
     * For 0, 10, step 3 the list is "0","3","6","9"; with step -3 it starts at theMax and counts
     * down: "10","7","4","1".
     */
    protected void initValuesMap() {

        // Built only when theMin < theMax and the step is not zero; a negative step counts down
        // from theMax.
        if( theMin < theMax && theStep != 0 ) {

            // Cleared first so a failure below leaves no list.
            theValuesArray_m11 = null;

            try {

                int min = theMin;
                int step = theStep;
                if( step < 0 ) {
                    step = -theStep;
                    min  = theMax;
                }
                
                // Integer division drops a partial last step; the increment counts the start
                // value.
                int arrayLength = ( theMax - theMin ) / step;

                arrayLength++;

                Integer valuesArray[] = new Integer[ arrayLength ];

                for( int c = 0; c < arrayLength; c++, min+=theStep ) {
                    valuesArray[ c ] = new Integer( min );
                }

                theValuesArray_m11 = convertAllowedFormat( valuesArray );
                
            } catch( Exception e ) {
                if( M11Debug.Development ) {
                    M11Debug.log( e );
                }
            }

        } else {
            if( M11Debug.Critical ) {
                M11Debug.log( "Can't create allowed value " );
            }
        }

    }

    /**
     * Turns each element into its toString form; null in gives null out.
     */
    protected Object[] convertAllowedFormat( Object values[] ) {

        String[] allowedValues = null;

        if( values != null ) {
            allowedValues = new String[ values.length ];
            for( int c = 0; c < allowedValues.length; c++ ) {
                allowedValues[ c ] = values[ c ].toString();
            }
        }

        return allowedValues;

    }

	/**
	 * Checks if the value is valid
	 * @return true if value is a member of ObjectId's allowed values
	 */
    public boolean validateValue(Object value)
    {
        boolean found = false;

        if( value != null ) {

            if( theValuesArray_m11 == null ) {
                initValuesMap();
            }

            if( theValuesArray_m11 != null ) {
                for ( int i=0; (!found) && (i<theValuesArray_m11.length); i++ ) {
                    // Matching uses equals, so for a range-built list a value must be the String,
                    // e.g. "5", not the Integer 5; a null value returns false.
                    if( theValuesArray_m11[ i ].equals( value ) ) {
                        found = true;
                    }
                }
            }
        }

        return found;

    }
}
