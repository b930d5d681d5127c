/*
 * Holds one row of the tab-delimited data log: a timestamp plus one string per column of the
 * shared column vector. takeSample fills it from a data source, and formatHeader and formatLine
 * turn it into file text. parseLine rebuilds the date and values from a line in that form. Because
 * the column vector is shared with the owner, the same column list must be in force when a line is
 * written and when it is parsed.
 */
package com.meldevo.m11.components.DataLogger.Logger;

import com.meldevo.m11.arch.IFormatter;
import com.meldevo.m11.arch.InvalidObjectIdException;
import com.meldevo.m11.arch.ObjectId;
import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.ds.services.dataLoggingGroup.DataLogColumn;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Vector;

public class DataLogRecord 
{
    private Date            theDate;
    private Vector          theColumns;
    /**
     * One string per column, in column order; null until parseLine or takeSample runs, so
     * getValueByCol needs one of those calls first.
     */
    private Vector          theSample;    
    private String          kTheDateFormatText  = "MM/dd/yyyy HH:mm:ss";    
    private String          kDateTitle    = "Date and Time";
    private String          kDelim        = "\t";
    private String          kNA           = "N/A";
    
  
    public DataLogRecord(Vector columns)
    {        
        theColumns = columns;       
        
    }
    
    
    public String getValueByCol(int col)
        {
            return (String)theSample.elementAt(col);
        }
    
    
    public DataLogColumn getDataLogColumnByCol(int col)
        {
            return (DataLogColumn)theColumns.elementAt(col);
        }
    
    public Date getDate()
        {
            return theDate;
         }
    
    
    /**
     * Returns the first column whose object id matches; a missing id throws instead of returning
     * -1.
     */
    public int lookupObjectId(ObjectId objectId) throws InvalidObjectIdException
        {
            int idx = -1;
            
            for ( int i = 0; i < theColumns.size(); i++)
            {
                if (((DataLogColumn)theColumns.elementAt(i)).getObjectId().equals(objectId))
                {
                    idx = i;
                    break;
                }
            }
            if ( idx == -1 )
            {
                throw new InvalidObjectIdException();
            }
                
            return( idx );
        }
    
    /**
     * Example with two columns, "01/02/2003 04:05:06\t12\tab": the date parse stops at the tab at
     * index 19. The first column takes substring(20, 22) = "12". The second finds no further tab,
     * so it runs to the end and takes "ab".
     */
    public void parseLine(String line)
        {
            theSample = new Vector();
            
            
            try
            {
                ParsePosition  parsePos = new ParsePosition(0);

                // Parse date field    
            
                
                SimpleDateFormat    theDateFormat = new SimpleDateFormat(kTheDateFormatText);                       
            
                // The ParsePosition advances past the date text; a failed parse returns null
                // rather than throwing, hence the explicit check.
                theDate = theDateFormat.parse(line, parsePos);
                if (theDate == null)
                {
                    throw new IllegalArgumentException(line);
                }
            
             // Next, go through each column, handle delimitation
        
                int lastPos = 0;
                Enumeration colEnum = theColumns.elements();
                                
                lastPos = parsePos.getIndex();
                
                while (colEnum.hasMoreElements())
                {
                    DataLogColumn     dataLogColumn = (DataLogColumn)colEnum.nextElement();
                
                    int curPos   =  FindNextDelimiter(line, parsePos);
                
                    // Adding the delimiter length skips the tab at lastPos. If the line has fewer
                    // fields than columns, lastPos reaches the line end and this substring throws,
                    // sending the whole line to the fallback.
                    theSample.add(line.substring(lastPos + kDelim.length(), curPos));
                    
                    lastPos = curPos;
                }
            }
            catch (Exception e)
            {
                
            
                // Fall back to a placeholder date and N/A values if parsing failed
    
                Calendar calendar = new GregorianCalendar();
        
                // The lenient calendar normalises year 0, month 0, day 0 to a date far before any
                // sample; seconds and milliseconds keep the current time's values.
                calendar.set(0, 0, 0, 0, 0);
        	    theDate = calendar.getTime();
                // Drops any values added before the failure, so the record holds exactly one N/A
                // per column.
                theSample = new Vector();
                
                for (int i=0;i<theColumns.size();i++)
                    theSample.add(i, kNA);         
            }
    }
    
    /**
     * Each column is read on its own, and an exception leaves N/A for that column only. Returns
     * true if at least one column was read, so with no columns, or with every read failing, it
     * returns false.
     */
    public boolean takeSample(IDataSource dataSource)
        {
            boolean sampleSuccessFlag         = false;
            
            theDate   = new Date();
            
            theSample = new Vector ();
                
            for (int i=0;i<theColumns.size();i++)
            {
                
                String      readData = kNA;
                
                DataLogColumn dataLogColumn = (DataLogColumn)theColumns.elementAt(i);
                
                try
                {                
                    Object rawData = dataSource.get(dataLogColumn.getObjectId()).getValue();

                    IFormatter formatter = dataLogColumn.getFormatter();
                    
                    if (null == formatter)
                    {
                        // The fetched formatter is stored on the shared column object, so later
                        // samples skip this lookup; if none is found, the value falls back to
                        // toString().
                        formatter = (IFormatter)dataSource.get(dataLogColumn.getObjectId(), 3).getValue();
                        dataLogColumn.setFormatter(formatter);
                    }
                    
                    if (null != formatter)
                    {
                        readData = formatter.format(rawData);
                    }
                    else
                    {
                        readData = rawData.toString();
                    }
                    
                    sampleSuccessFlag = true;
                }
                catch (Exception e)
                {
                }
                
                theSample.add(i, readData);
            }
            
            return (sampleSuccessFlag);
    
        }
      
    /**
     * Writes the date, a tab, then the values separated by tabs with no trailing tab, which is the
     * form parseLine expects.
     */
    public String formatLine()
        {
            SimpleDateFormat    theDateFormat = new SimpleDateFormat(kTheDateFormatText);                       
            
            StringBuffer buffer  = new StringBuffer(theDateFormat.format(theDate));
            
            buffer.append(kDelim);
            
            Enumeration colEnum = theSample.elements();
                
            while (colEnum.hasMoreElements())
            {
                buffer.append((String)colEnum.nextElement());
                
                if (colEnum.hasMoreElements())
                {
                    buffer.append(kDelim);
                }
            }
        
            return(buffer.toString());
        }
    
      
    public String formatHeader()
        {
            String headerTitle   = new String(kDateTitle + kDelim); 
            
            Enumeration colEnum = theColumns.elements();
                
            while (colEnum.hasMoreElements())
            {
                DataLogColumn  dataLogColumn = (DataLogColumn)colEnum.nextElement();
                
                headerTitle = headerTitle.concat(dataLogColumn.getTitle());
                
                if (colEnum.hasMoreElements())
                {
                    headerTitle += (kDelim);
                }
            }
            return(headerTitle);
        }
    
    
    public int getNumCols()
        {
            return (theColumns.size());
        }
    
    
        
    /**
     * Searching starts one past the current index to skip the tab the position sits on. With no
     * further tab, the field ends at the line end. The position is left at the returned index for
     * the next call.
     */
    private int FindNextDelimiter(String line, ParsePosition pos)
        {
            int curPos = pos.getIndex() + 1;
            int endPos = line.indexOf(kDelim.charAt(0), curPos);
                
            if (endPos == -1)
                endPos = line.length();
                
            pos.setIndex(endPos);
                
            return(endPos);
    }
}
