/*
 * Translates logging settings and log contents between console text and Java values. getJavaType
 * turns setting strings into Integer or Boolean values chosen by OID, and covers the enable flags
 * of both logging groups. getString renders a requested log range: it first picks a date pattern
 * from the default locale and stores it in an instance field. It then hands the Vector to the
 * data-log or event-log helper, which reads that field. Because the pattern lives in the instance,
 * getString must set it before either helper runs, and concurrent calls on one instance share it.
 */
package com.meldevo.m11.components.ConsoleCommunication.TranslatorRules;

import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule;
import com.meldevo.m11.debug.M11Debug;
import com.meldevo.m11.ds.services.dataLoggingGroup.DataLogRecord;
import com.meldevo.m11.ds.services.dataLoggingGroup.EnableTruncation;
import com.meldevo.m11.ds.services.dataLoggingGroup.GetRange;
import com.meldevo.m11.ds.services.dataLoggingGroup.SampleRate;
import com.meldevo.m11.ds.services.dataLoggingGroup.TruncationPeriod;
import com.meldevo.m11.ds.services.eventLoggingGroup.EnableLogging;
import com.meldevo.m11.ds.services.eventLoggingGroup.FormattedEventInfo;
import com.meldevo.m11.ds.services.eventLoggingGroup.LogFileMaximumSize;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

public class LoggingRule implements ITranslatorRule {

    private static final String kRowDelimiter  = ";";
    private static final String kDataDelimiter = "\t";
    /**
     * The date and the time are separated by a tab, so each timestamp fills two columns of a row.
     */
    private static final String kTheDateFormatText = "MM/dd/yyyy" + kDataDelimiter + "HH:mm:ss";
    private static final String kTheDateFormatTextJp = "yyyy/MM/dd" + kDataDelimiter + "HH:mm:ss";
    /**
     * Set on every getString call and read by both range helpers; it starts as the month-first
     * pattern.
     */
    private String theDateFormatText = kTheDateFormatText;
    
    /*
     * 
     * @see com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule#getJavaType
     */
    public final Object getJavaType( ObjectId oid, String value )
        throws InvalidObjectIdException
    {
        Object retVal = null;
        
        // Numeric settings that fail to parse are rethrown as InvalidObjectIdException wrapping
        // the NumberFormatException, so callers see the same exception type as for an unknown OID.
        if( oid.equals( LogFileMaximumSize.kOid ) )
        {
            try
            {
                retVal = new Integer( value );
            }
            
            catch( NumberFormatException e )
            {
                throw new InvalidObjectIdException( e );
            }
    
        }
        
        else if( oid.equals( EnableLogging.kOid ) )
        {
            // This is the event-log group's flag; only "true", ignoring case, yields TRUE, and any
            // other text yields FALSE.
            retVal = new Boolean( value );
        }
        else if( oid.equals( com.meldevo.m11.ds.services.dataLoggingGroup.EnableLogging.kOid )
                )
        {       
            retVal = new Boolean( value );
        }
        else if( oid.equals( EnableTruncation.kOid ) )
        {    
            retVal = new Boolean( value );
        }
    
        else if( oid.equals( TruncationPeriod.kOid ) )
        {
            try
            {
                retVal = new Integer( value );
            }
            
            catch( NumberFormatException e )
            {
                throw new InvalidObjectIdException( e );
            }
        }
        else if( oid.equals( SampleRate.kOid ) )
        {
            try
            {
                retVal = new Integer( value );
            }
            
            catch( NumberFormatException e )
            {
                throw new InvalidObjectIdException( e );
            }
        }
        else
        {
            // Object ID is invalid
            throw new InvalidObjectIdException();
        }
        
        return( retVal );
        
    }   // getJavaType()
    
    /*
     * 
     * @see com.meldevo.m11.components.ConsoleCommunication.ITranslatorRule#getString
     */
    public String getString( ObjectId oid, Object value )
        throws InvalidObjectIdException
    {
        
        // Locale.JAPAN prints as "ja_JP", so only that exact default switches to the year-first
        // pattern; "ja" without a country, or a variant such as "ja_JP_JP", keeps month-first.
        if (Locale.getDefault().toString().compareTo(Locale.JAPAN.toString()) == 0)
        {
            theDateFormatText = kTheDateFormatTextJp;
        }
        else
        {
            theDateFormatText = kTheDateFormatText;
        }
                
        Object retVal = null;

        
        // The imported GetRange belongs to the data-log group; the event-log group's GetRange is
        // fully qualified in the next branch.
        if( oid.equals( GetRange.kOid ) )
        {
            retVal = getDataLogRange( value );
        }

        else if( oid.equals( com.meldevo.m11.ds.services.eventLoggingGroup.GetRange.kOid ) )
        {            
            retVal = getEventLogRange( value );
        }
        
        else
        {
            // Object ID is invalid
            throw new InvalidObjectIdException();
        }
        
        return( (String) retVal );
    
    }   // getString()
    

    /**
     * Perform translation for the Data Log
     * 
     * @param value - Vector of DataLogRecord w/ log contents
     * 
     * @return The String translation.
     */
    private String getDataLogRange( Object value )
    {
        StringBuffer buf = new StringBuffer();
        
        try
        {
    
            // A value that is not a Vector, or an empty Vector, yields an empty string rather than
            // an error.
            if( value instanceof Vector )
            {
                Vector data = (Vector) value;
                
                /*
                 * Build the string representation of the Data Log Range
                 */
                if( ( data != null ) && ( data.size() > 0 ) )
                {
                    Enumeration e = data.elements();
    
                    while( ( e != null ) && ( e.hasMoreElements() ) )
                    {
                        // Each row is the date, a tab, the time, a tab, then each column value
                        // followed by a tab, then a semicolon; two columns holding 21.5 and 40 end
                        // the row as "21.5\t40\t;".
                        DataLogRecord aRecord = (DataLogRecord) e.nextElement();
    
                        Date aDate = aRecord.getDate();
                        // A new formatter per record uses the pattern stored in theDateFormatText
                        // by the current getString call.
                        SimpleDateFormat format = new SimpleDateFormat( theDateFormatText );
                        buf.append( format.format( aDate ) + kDataDelimiter );
    
                        int numCols = aRecord.getNumCols();
    
                        for( int i = 0; i < numCols; ++i )
                        {
                            buf.append( aRecord.getValueByCol( i ) );
                            buf.append( kDataDelimiter );
                        }
    
                        buf.append( kRowDelimiter );
                    }
                }
            }
        }
        catch( Exception e )
        {
            // Any failure, such as an element that is not a DataLogRecord, is logged only when
            // M11Debug.Critical is set, and the rows appended before it are still returned.
            if( M11Debug.Critical )
                M11Debug.log( "Exception translating Data Log. " + e.getClass() );
        }

        return( buf.toString() );
    
    }   // getDataLogRange()
    

    /**
     * Perform translation for the Event Log
     * 
     * @param value - Vector of FormattedEventInfo w/ log contents
     * 
     * @return The String translation.
     */
    private String getEventLogRange( Object value )
    {
        StringBuffer buf = new StringBuffer();
        
        try
        {

            if( value instanceof Vector )
            {
                Vector data = (Vector) value;

                /*
                 * Build the string representation of the Event Log Range
                 */
                if( ( data != null ) && ( data.size() > 0 ) )
                {
                    Iterator iter = data.iterator();
        
                    while( ( iter != null ) && ( iter.hasNext() ) )
                    {
                        // Each row is the date, a tab, the time, a tab, the event text and a
                        // semicolon; the event text is written as it is.
                        FormattedEventInfo aFEI = (FormattedEventInfo) iter.next();
        
                        Date aDate = aFEI.getDate();
                        String anEventText = aFEI.getEventText();
        
                        SimpleDateFormat format = new SimpleDateFormat( theDateFormatText );
                        buf.append( format.format( aDate ) + kDataDelimiter );
        
                        buf.append( anEventText );
                        buf.append( kRowDelimiter );
                    }
                }
            }
        
        }
        
        catch( Exception e )
        {
            // A failure partway through leaves the earlier rows in the buffer, so a partial log is
            // returned.
            if( M11Debug.Critical )
                M11Debug.log( "Exception translating Data Log. " + e.getClass() );
        }

        return( buf.toString() );
        
    }   // getEventLogRange()
    
}   // class LoggingRule
