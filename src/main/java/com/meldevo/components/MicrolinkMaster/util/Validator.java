package com.meldevo.components.MicrolinkMaster.util;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class to hold all the validation methods.
 */
public class Validator
{
    
    /**
     * The field is named Logger, shadowing the type name, so in this class Logger refers to the
     * field.
     */
    private static final Logger Logger = 
        LogManager.getLogger( Validator.class );
    
    /**
     * Generates and throws the exception specifically for these validator
     * methods.
     * 
     * @param theSrc    The method name where the invalid parameter exists.
     * @param theParam  The parameter causing the error.
     * @param theDesc   A description of the error.
     * 
     * @throws Exception
     */
    private static void handleError( String theSrc, String theParam,
        String theDesc ) throws Exception
    {
        // These checks run only with assertions on; otherwise bad arguments still build a message.
        assert theSrc != null;
        assert theSrc.length() > 0;
        assert theParam != null;
        assert theParam.length() > 0;
        assert theDesc != null;
        assert theDesc.length() > 0;
        
        // Message shape: "src(): param is desc".
        Exception tempexc = new Exception( theSrc + "(): " + theParam
            + " is " + theDesc );
        // Every validation failure is logged at error level before it is thrown, so callers that
        // also log will record it twice.
        Logger.error( tempexc.toString(), tempexc );
        throw tempexc;
    }
    
    /**
     * Check if the object is null or not. If it is null, it 
     * throws an Exception.
     * @param theParameterName
     * @param theObject
     * @throws Exception 
     */
    public static void nullObject( String theParameterName, Object theObject )
        throws Exception
    {
        if( theObject == null )
        {
            // A null object is reported as "empty", not "null".
            handleError( "nullObject", theParameterName, "empty" );
        }
    }
    
    /**
     * Check if the string is null or zero length or not. If it is, it 
     * throws an Exception.
     * @param theParameterName
     * @param theString
     * @throws Exception 
     */
    public static void nullOrZeroLengthString( String theParameterName, 
        String theString ) throws Exception
    {
        if( theString == null )
        {
            handleError( "nullOrZeroLengthString", theParameterName, "null" );
        }
        
        // Reached only for a non-null string, since handleError always throws.
        if( theString.length() == 0 )
        {
            handleError( "nullOrZeroLengthString", theParameterName, "empty" );
        }
    }
    
    /**
     * Verifies the parameter is greater than or equal to zero, otherwise it
     * throws an Exception.
     * 
     * @param theParameterName
     * @param theLessThanZeroInt
     * @throws Exception
     */
    public static void intLessThanZero( String theParameterName, 
        int theLessThanZeroInt ) throws Exception
    {   
        int tempLimit = 0;
        // Zero passes; only negative values fail.
        intLessThanValue( theParameterName, theLessThanZeroInt, tempLimit );
    }
        
    
    /**
     * Verifies the parameter is greater than or equal to the limit, otherwise
     * it throws an Exception.
     * 
     * @param theParameterName
     * @param theLessThanValueInt
     * @param theLimit
     * @throws Exception
     */
    public static void intLessThanValue( String theParameterName, 
        int theLessThanValueInt, int theLimit ) throws Exception
    {   
        // Equal to the limit passes.
        if( theLessThanValueInt < theLimit )
        {
            handleError( "intLessThanValue", theParameterName, "less than "
                + theLimit );
        }
    }
    
    /**
     * Method to check if a File exists or not.
     * 
     * @param theFileName   - Name of the file to check.
     * @return boolean      - True if file exists otherwise throws Exception.
     * @throws Exception
     */
    public static boolean fileExists( String theFileName ) throws Exception
    {
        // Never returns false: a missing file throws instead.
        boolean tempBool = true;
        
        // A null file name makes new File throw NullPointerException.
        File tempFile = new File( theFileName );
    
        if( tempFile.exists() == false )
        {
            tempBool = false;
            String tempMessage = "File not Found: " + theFileName;
            throw new Exception( tempMessage );
        }
        
        return tempBool;
    }
}
