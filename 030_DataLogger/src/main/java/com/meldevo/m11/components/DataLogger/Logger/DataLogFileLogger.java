package com.meldevo.m11.components.DataLogger.Logger;

import com.meldevo.m11.arch.datasource.IDataSource;
import com.meldevo.m11.ds.services.dataLoggingGroup.DataLogColumn;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This sub-class provides the ability to perform a logging of a prescribed list of data objects
 * at a desired rate or manual trigger. 
 */
public class DataLogFileLogger extends FileLogger
{
/*
 *    Constants
 */   
            private static final int kDefaultSampleRate   = 20*60*1000;   // Default sample rate of 20 minutes
    
/*
 * 	Data Members
 */      
            // List of columns in file log.
            private Vector    theDataLogColumns               = new Vector();
            
            // Sample timer for recurring logging
            private SampleTimer  theSampleTimer;
            
            // Period in milliseconds at which a sample is taken by the SampleTimer (above).
            private int       theSampleRate                   = kDefaultSampleRate;

            // Logged data older than this period (in seconds) will be purged from file
            private  static final int kTruncatePeriod         = 60*60*24*14;    // Default is 2 weeks (in seconds)
            /**
             * Truncation period in seconds; it is multiplied by 1000L before use so large periods
             * do not overflow int arithmetic.
             */
            private int       theTruncatePeriod               = kTruncatePeriod;
            
            // Flag to signal if the truncate operation is enabled or not
            private boolean   theTruncateEnableFlag           = false;
            
            /**
             * Source read by each sample; stays null until setDataSource is called, and the
             * SampleTimer receives whatever value is set when it is first created.
             */
            private IDataSource  theDataSource;
            
            /**
             * Holds the Boolean object passed to setEnableLogging, so it can be null if a caller
             * passes null.
             */
            private Boolean   theEnableLoggingFlag            = Boolean.FALSE;

/*
 *    Methods
 */
            
    /**
     * Constructor using the default log file
     * @throws IOException
     */
	public DataLogFileLogger() throws IOException
        {
            super();
        }
    
	public DataLogFileLogger(String filename) throws IOException
        {
            super (filename);
        }
    
   
    /**
     * Handle notification of communication to the data source established
     *
     */
    public void setCommEstablished()
        {
            if (null != theSampleTimer )
            {
                // Restarts the timer period once communication returns; a null timer means logging
                // was never enabled, so there is nothing to reset.
                theSampleTimer.reset();
            }
        }
    
    /**
     * Handle notification of communication to the data source lost
     *
     */
    public void setCommLost()
        {
        }
        
    /**
     * Register data object id to be included in data log.  The column is added to the
     * list of columns unless a column with the same objectId is already present.
     * @param dataLogColumn prescribed column to add to the file log
     */
    public void registerDataObjectToLog(DataLogColumn dataLogColumn)
        {
            // Check if the objectId was already included in the list
            boolean idExists = false;
            // Duplicates are detected by objectId only, so a second column with the same id but a
            // different title or formatter is ignored.
            Enumeration iter = theDataLogColumns.elements();        
                
            while (iter.hasMoreElements() && !idExists)
            {
                DataLogColumn curObject = (DataLogColumn) iter.nextElement();
                    
                if (curObject.getObjectId().equals(dataLogColumn.getObjectId()))
                    idExists = true; 
            }
                
            // If it didn't exist, then add it to the list
            if (!idExists)
            {
                theDataLogColumns.add(dataLogColumn);
            }
        }
        
    /**
     * Removes objectId from the list of data objects to be logged.
     * @param dataLogColumn prescribed column to remove from the file log
     */
    public void unregisterDataObjectToLog(DataLogColumn dataLogColumn)
        {
            for (int i = 0; i < theDataLogColumns.size (); i++)
                {
                    DataLogColumn curObject = (DataLogColumn) theDataLogColumns.elementAt(i);
                    if (curObject.getObjectId().equals(dataLogColumn.getObjectId()))
                    {
                        // Only the first column with a matching objectId is removed; the break
                        // keeps the index loop valid after the removal shifts elements.
                        theDataLogColumns.remove(i);
                        break;
                    }
                }
        }
    
    /**
     * Retrieve a list of data object ids to be logged.
     * @return vector containing the data log columns
     */
    public Vector getListOfDataObjectsToLog()
        {
            // Returns the live list, so callers that modify it change the columns used by later
            // samples, parses and purges.
            return theDataLogColumns;
        }
    
    /**
     * Set the list of data object ids to be logged.
     * @param columns the data log column list to be used.
     */
    public void setListOfDataObjectsToLog(Vector columns)
        {
            // Replaces the list without copying it; the existing file header and records keep
            // their old column layout, so parsing older lines may misalign.
            theDataLogColumns = columns;
        }
    
    /**
     * Set the sample rate for the SampleTimer for recurring samples
     * @param timeout sample rate in milliseconds
     */
    public void setSampleRate(Integer timeout)
        {

            // Throws NullPointerException on a null argument; a running timer picks up the new
            // rate immediately.
            theSampleRate = timeout.intValue();
            if (null != theSampleTimer)
                theSampleTimer.setSampleRate(theSampleRate);
        }
    
    /**
     * Get sample rate for the sample timer
     * @return sample rate in milliseconds
     */
    public Integer getSampleRate()
        {
            return(new Integer(theSampleRate));
        }
    
    /**
     * Set the truncation period
     * @param truncatePeriod truncation period in seconds
     */
    public void setTruncationPeriod(Integer truncatePeriod)
        {
            // Takes effect on the next truncateFileByPeriod call; an existing file is not
            // rewritten immediately.
            theTruncatePeriod = truncatePeriod.intValue();
        }
    
    /**
     * Get the truncation period
     * @return truncation period in seconds
     */
    public Integer getTruncationPeriod()
        {
            return(new Integer(theTruncatePeriod));
        }
    
    /**
     * Set the truncation enable flag.  If true, file will be truncated to the truncation
     * period whenever data is retrieved from it or a sample is taken
     * @param enableTruncation truncation enable flag
     */
    public void setEnableTruncation(Boolean enableTruncation)
        {

            theTruncateEnableFlag = enableTruncation.booleanValue();
        }
    
    /**
     * Get the truncation enable flag
     * @return truncation enable flag
     */
    public Boolean getEnableTruncation()
        {
            return(new Boolean(theTruncateEnableFlag));
        }
    
    // ========================================================================
    //  Truncation Overrideables
    // ========================================================================
    /**
     * Truncates log file to a given date.  All dates prior will be excluded
     * @param truncateDate date to truncate file to
     */
    public void truncateFileByDate(Date truncateDate) throws IOException
        {
            
           PurgeFilter discardFilter = new DataLogPurgeFilter(truncateDate);
           purgeFile(discardFilter);
        }
    
  
    /**
     * Truncates log file to the truncation period (2 weeks by default)
     */
    public void truncateFileByPeriod() throws IOException
        {
            // Skips truncation while any accessor holds a lock, because purging rewrites the file
            // beneath line offsets the accessor is still using; an empty log has no first record
            // to check.
            if (theTruncateEnableFlag && (getLockCount()==0) && (size() != 0))    // Check if truncation is turned on
            {
                // Records are appended in time order, so the first record is the oldest and is
                // enough to decide whether any purge is needed.
                DataLogRecord record = (DataLogRecord)getElementAt(0);
            
                // For example, the default of 1209600 seconds becomes 1209600000 ms, so records
                // older than 14 days are purged.
                long truncLongTime = System.currentTimeMillis() - (theTruncatePeriod * 1000L);
        
                Date truncateDate  = new Date(truncLongTime);
            
                if (record.getDate().before(truncateDate))   // Only trunc file if it is necessary
                {
                    truncateFileByDate(truncateDate);
                }
            }
        }
    
    public Object getLoggedData()
        {
            try
            {
                // Truncation runs before the parent acquires its lock, because a held lock would
                // make truncateFileByPeriod do nothing; an IO failure here still returns the data
                // untruncated.
                truncateFileByPeriod();
            }
            catch (IOException e)
            {
            }

            return super.getLoggedData();
        }
    
    /**
     * Explicitly performs a sample and does not rely on SampleTimer
     */
    public void explicitSample() throws IOException
        {
            // Each sample gets a fresh record built on the current column list.
            DataLogRecord record = new DataLogRecord(theDataLogColumns);
            
            boolean sampleTaken = record.takeSample(theDataSource);
            
            if (sampleTaken)     // If something really was taken, then write it to log
            {
                // The header is written only when the file does not exist yet, so later column
                // changes do not alter an existing header.
                appendLine(record.formatHeader(), record.formatLine());
            }
            
            // Runs even when no sample was taken, so old data is still aged out while the data
            // source is unreachable.
            truncateFileByPeriod();
                        
        }        
     /**
     * Turn logging on and off
     */
    public void setEnableLogging(Boolean theEnableFlag)
        {
            theEnableLoggingFlag = theEnableFlag;
               
            if (theSampleTimer == null)
            {
               // The timer is created on the first call, whether enabling or disabling, and starts
               // in the state given by the flag; later calls only pause or resume it.
               theSampleTimer = new SampleTimer(theDataSource, theSampleRate, theEnableFlag);
               theSampleTimer.start();
            }
            else
            {
               if (theEnableLoggingFlag.booleanValue())
                  theSampleTimer.resumeLogging();
               else
                  theSampleTimer.pauseLogging();
            }          
        }        
            
    /**
     * Get logging enable state
     */
    public Boolean getEnableLogging()
        {
            return (theEnableLoggingFlag);
        }
    
    /**
     * This object acts as a filter when purging records.
     */
    public class DataLogPurgeFilter extends FileLogger.PurgeFilter
        {
            private Date    theChopDate;
            
            
            public DataLogPurgeFilter(Date chopDate)
            {
                super();                
                theChopDate = chopDate;
            }
            public boolean discardRecord(String record)
            {
                boolean discard = false;
                
                // Parses with the current column list, so a line written under a different layout
                // can parse poorly; unparseable lines get the placeholder date set in parseLine.
                DataLogRecord dataLogRecord = new DataLogRecord(theDataLogColumns);
                
                dataLogRecord.parseLine(record);
                
                // Strictly before the chop date is discarded; a record stamped exactly at the chop
                // date is kept.
                if (dataLogRecord.getDate().compareTo(theChopDate) < 0)
                    discard = true;
                    
                return discard;
            }
        }
        
    /**
     * Retrieve the logged element at a given line number
     * @param elem line number
     * @throws IOException
     * @return the parsed DataLogRecord
     */
    public Object getElementAt(int elem)
        throws IOException
    {
                // Line numbers here exclude the header, since getLineAt adds one before seeking.
                DataLogRecord record = new DataLogRecord(theDataLogColumns);
                
                record.parseLine(this.getLineAt(elem));
            
                return (Object) record;
    }

   public void setDataSource(IDataSource dataSource)
   {
      theDataSource = dataSource;
   } 
 
}
